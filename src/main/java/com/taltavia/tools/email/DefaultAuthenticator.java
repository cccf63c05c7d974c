/*
 * Supplies one fixed user name and password, built once in the constructor, as the credentials
 * JavaMail gets whenever a session asks for authentication.
 */
package com.taltavia.tools.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class DefaultAuthenticator extends Authenticator
{
    private PasswordAuthentication authentication;

    public DefaultAuthenticator(String userName, String password)
    {
        authentication = new PasswordAuthentication ( userName, password );
    }

    protected PasswordAuthentication getPasswordAuthentication()
    {
        return authentication;
    }

}
