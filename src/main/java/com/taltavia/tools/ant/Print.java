/*
 * Ant task that prints its message attribute to the console through ConsolePrinter.
 */
package com.taltavia.tools.ant;

import com.taltavia.tools.print.ConsolePrinter;
import com.taltavia.tools.utils.StringUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Печатает заданное сообщение.
 *
 */
public class Print extends Task {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    } 
    
    public void execute() throws BuildException {
        // The two-character sequence backslash-n in the attribute becomes a real line break, so
        // "a\nb" prints on two lines.
        ConsolePrinter.outln(StringUtils.replace(message, "\\n", "\n"));   
    }

    public static String classVersion() {
        return "$Id: Print.java,v 1.1 2005/09/16 06:03:07 devuser1 Exp $";
    }
}
