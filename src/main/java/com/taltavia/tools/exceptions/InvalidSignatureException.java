/*
 * Checked exception that carries only a text message, with no cause; classVersion returns a fixed
 * revision identifier string.
 */
package com.taltavia.tools.exceptions;

/**
 * Signature is not valid
 *
 * @version $Revision: 1.1 $
 */
public class InvalidSignatureException extends Exception
{
    public InvalidSignatureException( String message )
    {
        super( message );
    }

    public static String classVersion()
    {
        return "$Id: InvalidSignatureException.java,v 1.1 2009/03/05 06:38:04 devthree Exp $";
    }
}
