package com.taltavia.tools.security;

/**
 *  Indicates problem occured while initializing authenticated SSL.
 *  
 */
public class AuthSSLInitializationException extends Error
{
    /**
     * Creates a new AuthSSLInitializationException with a default detail message.
     */
    public AuthSSLInitializationException()
    {
        // Extends Error, so it is unchecked and need not be declared by methods that throw it.
        super();
    }

    /**
     * Creates a new AuthSSLInitializationException with the specified detail message.
     *
     * @param message the exception detail message
     */
    public AuthSSLInitializationException( String message )
    {
        super( message );
    }

}
