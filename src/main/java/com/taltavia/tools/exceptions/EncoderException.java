/*
 * Checked exception that carries only a text message; classVersion returns a fixed revision
 * identifier string.
 */
package com.taltavia.tools.exceptions;

/**
 * @version $Revision: 1.1 $
 */
public class EncoderException extends Exception
{
    public EncoderException( String message )
    {
        super( message );
    }

    public static String classVersion()
    {
        return "$Id: EncoderException.java,v 1.1 2005/11/15 04:33:19 devtwo Exp $";
    }
}
