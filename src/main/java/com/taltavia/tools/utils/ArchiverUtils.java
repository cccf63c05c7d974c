package com.taltavia.tools.utils;

import com.taltavia.tools.runtime.ExecuteException;
import com.taltavia.tools.runtime.Executor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utils for create archives.
 *
 **/
public class ArchiverUtils {
    // static fields
    private static RarArchiver rarArchiver;
    // static attributes
    /**
     * Buffer size for read/write operations, default is 10k
     */
    public static int BUFFER_SIZE = 10240;
    // public static methods
    /**
     * Returns the shared RAR archiver, creating it on the first call;
     * later calls ignore rarPath.
     *
     * @param rarPath path to the RAR executable
     *
     * @return specialized object that implements Rar-archive creation
     *
     * @exception IOException if can't find the RAR executable
     *
     **/
    public static RarArchiver getRarInstance(String rarPath) throws IOException {
        if (rarArchiver==null)
            rarArchiver = new RarArchiver(rarPath);
        return rarArchiver;
    }
    /**
     * Creates ZIP archive from the given files; missing files,
     * directories and null entries are skipped.
     *
     * @param to archive
     *
     * @param from source files
     *
     * @exception IOException for any IO errors
     *
     **/
    public static void createZipArchive(File to, File[] from) throws IOException {
        final byte[] buf = new byte[BUFFER_SIZE];
        // Create the ZIP file
        FileOutputStream stream = new FileOutputStream(to);
        ZipOutputStream out = new ZipOutputStream(stream);
        try {
        // Compress the files
        for (int i=0; i<from.length; i++) {
            if (from[i]==null || !from[i].exists() || from[i].isDirectory())
                continue;
            // Add ZIP entry to output stream
            ZipEntry zipAdd = new ZipEntry(from[i].getName());
            zipAdd.setTime(from[i].lastModified());
            out.putNextEntry(zipAdd);
            // Transfer bytes from the file to the ZIP file
            FileInputStream in = new FileInputStream(from[i]);
            try {
                int nRead = 0;
                while ( (nRead = in.read(buf, 0, buf.length)) > 0 )
                    out.write(buf, 0, nRead);
            } finally {
                // Complete the entry
                in.close();
            }
        }
        } finally {
            // Complete the ZIP file
            try {
                out.close();
            } finally {
                stream.close();
            }
        }
    }

    // -------------- inner static classes --------------
    /**
     * Class to create RAR archives with an external RAR executable.
     *
     * @see #getRarInstance
     *
     **/
    public static class RarArchiver {
        // static constants
        /**
         * Add files to archive RAR command
         */
        public static final String ADD_COMMAND = "a";
        /**
         * Password option for RAR -
         * <i>&lt;password&gt;</i>
         */
        public static final String PASSWORD_SWITCH = "-p";
        /**
         * Delete source files;
         */
        public static final String DELETE_AFTER_SWITCH = "-df";
        // RAR command parameters
        public static final String EXCLUDE_FILE_PATHS_OPTION = " -ep";
        public static final String SPACE = " ";
        // fields
        /**
         * Name of the RAR archiver executable, for instance "C:\Program Files\WinRar\rar.exe"
         */
        private String rarPath;
        private boolean excludeFilePaths = false;
        // public constructor
        /**
         * Creates RAR archiver.
         *
         * @param rarPath path to the RAR executable
         *
         * @exception IOException if can't find the RAR executable
         *
         **/
        public RarArchiver(String rarPath) throws IOException {
            this.rarPath = rarPath;
            // some checks
            if (!new File(rarPath).exists())
                throw new IOException("Can't find file "+rarPath);
        }
        // public instance methods
        /**
         * Excludes filepaths from created archive.
         *
         * @return RarArchiver
         *
         **/
        public RarArchiver excludeFilePaths() {
            excludeFilePaths = true;
            return this;
        }
        /**
         * Creates RAR archive using the RAR executable.
         * 
         * @param zipName target archive
         *
         * @param files source files names
         *
         * @param password password for rar archive
         *
         * @param deleteAfter if true - delete source
         * files after archiving
         *
         * @return created archive
         *
         * @exception ExecuteException if external call failed
         *
         **/
        public File createRar(String zipName, String[] files
            , String password, boolean deleteAfter)
            throws ExecuteException {
            List<String> cmdLine = new ArrayList<String>();
            cmdLine.add(rarPath);
            if (excludeFilePaths)
                cmdLine.add(EXCLUDE_FILE_PATHS_OPTION.trim());
            cmdLine.add(ADD_COMMAND);
            if (password!=null)
                cmdLine.add(PASSWORD_SWITCH + password);
            if (deleteAfter)
                cmdLine.add(DELETE_AFTER_SWITCH);
            // append rar archive name
            cmdLine.add(zipName);
            // append source files
            for (int i=0; i<files.length; i++)
                cmdLine.add(files[i]);
            // run, each path as one argument
            String results = Executor.run(cmdLine.toArray(new String[0]));
            if (!results.trim().toLowerCase().endsWith("done"))
                throw new ExecuteException("["+results+"]");
            // return archive file
            return new File(zipName);
        }
        /**
         * Creates RAR archive using the RAR executable.
         * 
         * @param zipName target archive
         *
         * @param files source files names
         *
         * @param password password for rar archive
         *
         * @return created archive
         *
         * @exception ExecuteException if external call failed
         *
         **/
        public File createRar(String zipName, String[] files, String password)
            throws ExecuteException {
            return createRar(zipName, files, password, false);
        }
        /**
         * Creates RAR archive using the RAR executable.
         * 
         * @param zipName target archive
         *
         * @param files source files names
         *
         * @return created archive
         *
         * @exception ExecuteException if external call failed
         *
         **/
        public File createRar(String zipName, String[] files)
            throws ExecuteException {
            return createRar(zipName, files, null);
        }
    }

}
