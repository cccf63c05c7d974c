/*
 * Ant task that loads the class named by className and writes the implementation version that
 * PackageInfo reports for it into a UTF-8 text file. Any failure, including an unknown class name,
 * is printed and rethrown as a BuildException with its message.
 */
package com.taltavia.tools.ant;

import com.taltavia.tools.info.PackageInfo;
import com.taltavia.tools.utils.ClassUtils;
import com.taltavia.tools.utils.FileUtils;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Задача для получения вресии приложения.
 *
 */
public class EchoVersion extends Task {

    private String className;
    private String outFile;

    public void execute() throws BuildException {
        try {
            FileUtils.writeStringToFile(new File(getOutFile()),
                    PackageInfo.getImplementationVersion(Class.forName(className)), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new BuildException(ex.getMessage());
        }
    }

    public String getOutFile() {
        // When outFile is not set, the file name is the short class name from ClassUtils followed
        // by ".txt", recomputed on every call.
        return outFile != null ? outFile : new StringBuffer().append(ClassUtils.getShortClassName(className)).append(".txt").toString();
    }

    public void setOutFile(String outFile) {
        this.outFile = outFile;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public static String classVersion() {
        return "$Id: EchoVersion.java,v 1.1 2005/11/02 03:23:20 devuser1 Exp $";
    }
}
