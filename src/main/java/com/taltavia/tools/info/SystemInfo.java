/*
 * Produces a framed listing of the JVM system properties, leaving out any property whose name
 * contains, ignoring case, one of the substrings loaded once at class initialisation from a
 * resource next to this class. getSystemInfo copies the kept properties into a fresh Properties
 * and prints it with Properties.list. main shows the filtering with a test property.
 */
package com.taltavia.tools.info;

import com.taltavia.tools.utils.IOUtils;
import com.taltavia.tools.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * @version $Revision: 1.3 $
 */
public class SystemInfo
{
    /**
     * Lowercase name substrings, filled only by the static initialiser and read by every
     * getSystemInfo call.
     */
    private static List secret = new ArrayList();

    // список подстрок имён секретных свойств; при ошибке чтения - только "password"
    static
    {
        try
        {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            IOUtils.copy( SystemInfo.class.getResourceAsStream( "secret.properties" ), os );
            final String s[] = StringUtils.split( os.toString(), ", " );
            for ( int i = 0; i < s.length; i++ ) {
                secret.add( s[ i ].toLowerCase() );
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            secret.add( "password" );
        }

    }

    public static String getSystemInfo()
    {
        Properties systemProps = System.getProperties();
        Properties safeProp = new Properties();
        Enumeration en = systemProps.propertyNames();
        while ( en.hasMoreElements() )
        {
            String name = ( String )en.nextElement();
            boolean isSecretProperty = false;
            Iterator it = secret.iterator();
            while ( it.hasNext() )
            {
                String sec = ( String )it.next();
                // Only the property name is lowercased here, because the substrings were already
                // lowercased on load; with the substring password, testPassword is hidden.
                if ( name.toLowerCase().indexOf( sec ) != -1 )
                {
                    isSecretProperty = true;
                    break;
                }
            }
            if ( !isSecretProperty )
            {
                safeProp.put( name, systemProps.getProperty(name) );
            }
        }
        StringWriter sys = new StringWriter();
        // Properties.list shortens long values for display, so this output is a readable summary
        // rather than an exact dump.
        safeProp.list( new PrintWriter( sys ) );

        return "\n========================================================\n" +
            sys.toString() +
            "\n========================================================\n";
    }

    public static void main(String[] args)
    {
        // The property name contains password, so the output shows it filtered out whenever that
        // substring is in the list.
        System.setProperty( "testPassword", "!!!!!!!!!!!!" );
        System.out.println( getSystemInfo() );
    }

    public static String classVersion()
    {
        return "$Id: SystemInfo.java,v 1.3 2007/02/15 11:19:44 devtwo Exp $";
    }
}
