/*
 * Reads the implementation title, version and vendor that the Package of a given class reports,
 * usually from its jar manifest, and formats them as a framed text block. logInfo and outInfo send
 * that block to the log or to standard output. Both lookups return null with a warning when the
 * class has no Package.
 */
package com.taltavia.tools.info;

import org.apache.log4j.Logger;

public class PackageInfo
{
    private static Logger syslog = Logger.getLogger(PackageInfo.class);
    
    public static void logInfo( Class clazz )
    {
        syslog.info( getInfo( clazz ) );
    }

    public static void outInfo( Class clazz )
    {
        System.out.println( getInfo( clazz ) );
    }
    
    /**
     * Unlike getInfo, this returns the raw version, which is null when the package declares none.
     */
    public static String getImplementationVersion(Class clazz) {
        Package pack = clazz.getPackage();
        if (pack == null) {
            syslog.warn("Class " + clazz.getName() + " have null package");
            return null;
        }
        return pack.getImplementationVersion(); 
    }

    public static String getInfo( Class clazz )
    {
        // A null class yields null, so callers of getInfo must handle a null result.
        if ( clazz == null )
        {
            syslog.warn( "Can't get info for null" );
            return null;
        }
        Package pack = clazz.getPackage();
        if ( pack == null )
        {
            syslog.warn( "Class " + clazz.getName() + " have null package" );
            return null;
        }

        StringBuffer result = new StringBuffer( "\n========================================================\n" );

        if ( pack.getImplementationTitle() != null )
            result.append( "Implementation Title: " ).append( pack.getImplementationTitle() ).append( "\n" );

        // The version line is always written, falling back to "unspecified", while the title and
        // vendor lines appear only when present.
        result.append( "Implementation Version: ").append( pack.getImplementationVersion() == null ? "unspecified" : pack.getImplementationVersion() ).append( "\n" );

        if ( pack.getImplementationVendor() != null )
            result.append( "Implementation Vendor: ").append( pack.getImplementationVendor() ).append( "\n" );

        result.append( "========================================================\n" );

        return result.toString();

    }

    public static String classVersion()
    {
        return "$Id: PackageInfo.java,v 1.4 2005/11/02 03:23:20 devtwo Exp $";
    }

}
