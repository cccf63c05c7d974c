/*
 * Ant task that copies inFile to outFile with each newline replaced by "<br/>" followed by a
 * newline. Both attributes are required, and any later failure is printed and rethrown as a
 * BuildException.
 */
package com.taltavia.tools.ant;

import com.taltavia.tools.utils.FileUtils;
import com.taltavia.tools.utils.StringUtils;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Задача для замены в файле перевода строки на тэг &lt;br&gt.
 *
 */
public class NewLine2BRTagTask extends Task {

    private String inFile;
    private String outFile;

    public void setInFile(String inFile) {
        this.inFile = inFile;
    }

    public void setOutFile(String outFile) {
        this.outFile = outFile;
    }

    public void execute() throws BuildException {
        if (inFile == null) {
            throw new BuildException("inFile must be specified");
        }
        if (outFile == null) {
            throw new BuildException("outFile must be specified");
        }
        try {
            // A newline is prepended so the output also starts with a break: "a\nb" becomes
            // "<br/>\na<br/>\nb". Bytes are decoded and re-encoded with the platform default
            // charset.
            String s = "\n" + new String(FileUtils.readFileToByteArray(new File(inFile)));
            FileUtils.writeByteArrayToFile(new File(outFile), StringUtils.replace(s, "\n", "<br/>\n").getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            throw new BuildException(e.getMessage());
        }
    }
}
