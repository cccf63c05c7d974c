package com.taltavia.tools.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Class: Executor 
 * 
 * This class provides a low-level interface to
 * running commands that are external to Java.  Platform
 * specific issues are common, so your mileage
 * may vary :)
 * 
 *
 */
public class Executor
{
    /**
     * Executes the specified command.
     *  
     * @param command   a valid command e.g. : date ; or the program and its arguments, each
     *                  passed whole
     * @throws ExecuteException if the command yielded an error
     * @return a String representation of anything written to stdout
     */
    public static String run( String... command ) throws ExecuteException
    {
        StringBuffer out = new StringBuffer();
        final StringBuffer err = new StringBuffer();
        Process process = null;
		
        try 
        {
            // A single command string is split on whitespace; neither form runs a shell, so
            // quotes, pipes and redirection are not interpreted.
            process = command.length == 1 ? Runtime.getRuntime().exec( command[0] ) : Runtime.getRuntime().exec( command );
            
            // stderr is drained on its own thread so a full stderr pipe cannot stall stdout
            final BufferedReader errReader = new BufferedReader( new InputStreamReader( process.getErrorStream() ) );
            Thread errThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        String errLine;
                        while( ( errLine = errReader.readLine() ) != null )
                        {
                            err.append( errLine ).append( "\n" );
                        }
                    }
                    catch( IOException ignored )
                    {
                    }
                }
            };
            errThread.start();
            
            BufferedReader outReader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            
            String line ;
            while( ( line = outReader.readLine() ) != null )
            {
                out.append( line ).append( "\n" );
            }
            
            errThread.join();
            // Failure is decided only by stderr content, not by the exit status. Any stderr line,
            // even an empty one, adds a newline and makes the call throw.
            if( err.toString().length() > 0 )
            {
            	System.out.println( out.toString() );
                System.out.println( err.toString() );
                throw new ExecuteException( err.toString() );
            }
            return out.toString();
            
        } 
        catch (IOException ex) 
        {
            ex.printStackTrace();
        	// Also covers a command that cannot be started, keeping the original message.
        	throw new ExecuteException( ex.getMessage() );
        }
        catch (InterruptedException ex) 
        {
            Thread.currentThread().interrupt();
            throw new ExecuteException( ex.getMessage() );
        }
        finally
        {
            if( process != null )
            {
                try { process.getOutputStream().close(); } catch( IOException ignored ) { }
                try { process.getInputStream().close(); } catch( IOException ignored ) { }
                try { process.getErrorStream().close(); } catch( IOException ignored ) { }
                process.destroy();
            }
        }
    }
    
    public static String classVersion() { return "$Id: Executor.java,v 1.2 2005/09/02 10:14:37 dev01 Exp $"; }
}
