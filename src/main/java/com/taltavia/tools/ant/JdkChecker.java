/*
 * Ant task that fails the build when the running VM's java.vm.version does not start with the
 * configured jdkVersion, printing the required version to the console before throwing.
 */
package com.taltavia.tools.ant;

import com.taltavia.tools.print.ConsolePrinter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Проверяет версию JDK. 
 * 
 */
public class JdkChecker extends Task { 
    
    private String jdkVersion;
    
    private static final String JAVA_VM_VERSION = "java.vm.version";
    
    public void execute() throws BuildException {
        // When the property is absent the check is skipped and the build passes. The test is a
        // plain prefix match, so "1.4" accepts any version string starting with those characters.
        if (System.getProperty(JAVA_VM_VERSION) != null) {
            if (!System.getProperty(JAVA_VM_VERSION).startsWith(jdkVersion)) {
                String errMsg = new StringBuffer("Требуемая версия JDK: ").append(jdkVersion).toString();
                ConsolePrinter.outln(errMsg);
                throw new BuildException(errMsg);
            }
        }
    }
    
    public void setJdkVersion(String jdkVersion) {
        this.jdkVersion = jdkVersion;
    }

    public static String classVersion() {
        return "$Id: JdkChecker.java,v 1.2 2005/09/26 05:38:25 devuser1 Exp $";
    }
}
