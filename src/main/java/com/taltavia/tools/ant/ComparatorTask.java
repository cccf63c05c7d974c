/*
 * Ant task that compares an old and a new directory tree byte by byte, copies every added or
 * changed file from the new tree into a patch directory under the same relative subpath, and
 * writes a text report with HTML markup listing added, modified and deleted paths. execute
 * validates the required attributes with check, then doIt calls compareFolders, which builds a
 * path-to-content map per tree with toMap and fills a ComparatorBean. Relative keys come from
 * separateKey and are turned back into source files by concat and into target subdirectories by
 * separateCatalog. The static finder and filter are shared by all instances.
 */
package com.taltavia.tools.ant;

import com.taltavia.tools.io.find.FileFinder;
import com.taltavia.tools.print.ConsolePrinter;
import com.taltavia.tools.utils.FileUtils;
import com.taltavia.tools.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Сборщик отличий версий дистрибутивов.
 *
 */
public class ComparatorTask extends Task {

    /**
     * Holds a single entry that is handed to FileFinder.find on every directory scan; because it
     * is static, changing it affects every task instance.
     */
    private static Map filter = new HashMap();
    private static FileFinder finder = new FileFinder();

    private String patchDir;
    private String oldDir;
    private String oldVersion;
    private String newDir;
    private String newVersion;
    private String reportFile;
    private String encoding;

    static {
        filter.put("TYPE", "f");
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * check runs before any disk access, so a missing attribute fails the build before the patch
     * directory is created; an IOException is printed and rethrown as a BuildException carrying
     * only its message.
     */
    public void execute() throws BuildException {
        check();
        try {
            doIt();
        } catch (IOException e) {
            e.printStackTrace();
            throw new BuildException(e.getMessage());
        }
    }

    private void doIt() throws IOException {
        File oldCatalog = new File(oldDir);
        File newCatalog = new File(newDir);
        ComparatorBean compareResult = compareFolders(oldCatalog, newCatalog);
        File patchCatalog = new File(patchDir);
        // The patch root is created even when nothing differs, so an empty comparison still leaves
        // the directory in place.
        if (!patchCatalog.exists()) {
            patchCatalog.mkdirs();
        }
        StringBuffer report = new StringBuffer();
        Iterator it = compareResult.getNew();
        // Each section header is written only when its list is non-empty, and numbering restarts
        // at 1 for every section.
        report.append("Изменения от версии ").append(oldVersion).append(" к версии ").append(newVersion).append("\n");
        if (it.hasNext()) {
            report.append("\n<br/><br/>Новых файлов: ").append(compareResult.getNewSize()).append("\n");
        }
        int counter = 0;
        // New files are copied from the new tree in HashMap iteration order from compareFolders,
        // not in alphabetical order.
        while (it.hasNext()) {
            Object key = it.next();
            move(key, newCatalog, patchCatalog);
            report.append("<br/>").append(++counter).append(".&nbsp;");
            report.append(key);
            report.append("\n");
        }
        it = compareResult.getModified();
        if (it.hasNext()) {
            report.append("\n<br/><br/>Модифицированных файлов: ").append(compareResult.getModifiedSize()).append("\n");
        }
        counter = 0;
        while (it.hasNext()) {
            Object key = it.next();
            move(key, newCatalog, patchCatalog);
            report.append("<br/>").append(++counter).append(".&nbsp;");
            report.append(key);
            report.append("\n");
        }
        it = compareResult.getDeleted();
        if (it.hasNext()) {
            report.append("\n<br/><br/>Удаленных файлов: ").append(compareResult.getDeletedSize()).append("\n");
        }
        counter = 0;
        // Deleted paths exist only in the old tree, so they are listed but nothing is copied or
        // removed for them.
        while (it.hasNext()) {
            report.append("<br/>").append(++counter).append(".&nbsp;");
            report.append(it.next()).append("\n");
            report.append("\n");
        }
        // The report uses UTF-8 when no encoding attribute is set; a relative reportFile path
        // resolves against the working directory.
        FileUtils.writeStringToFile(new File(reportFile), report.toString(), encoding != null ? encoding : "UTF-8");
    }

    /**
     * Example: with fromCatalog /a/new and key "/lib/x.jar", src is /a/new/lib/x.jar and
     * parentPath is "/lib/", so the file is copied into toCatalog/lib, and that directory is
     * created first if it is missing.
     */
    private static void move(Object keyName, File fromCatalog, File toCatalog) throws IOException {
        File src = concat(fromCatalog, keyName);
        String parentPath = separateCatalog(fromCatalog, src);
        File pathCatalog = new File(toCatalog, parentPath);
        if (!pathCatalog.exists()) {
            pathCatalog.mkdirs();
        }
        FileUtils.copyFileToDirectory(src, pathCatalog);
    }

    /**
     * Проверяет атрибуты задачи.
     */
    public void check() throws BuildException {
        // Attributes are checked in a fixed order and only the first missing one is reported, both
        // on the console and as the exception message; encoding is optional and is not checked.
        if (patchDir == null) {
            String err = "Не указан обязательный атрибут 'patchDir'";
            ConsolePrinter.errln(err);
            throw new BuildException(err);
        }
        if (oldDir == null) {
            String err = "Не указан обязательный атрибут 'oldDir'";
            ConsolePrinter.errln(err);
            throw new BuildException(err);
        }
        if (oldVersion == null) {
            String err = "Не указан обязательный атрибут 'oldVersion'";
            ConsolePrinter.errln(err);
            throw new BuildException(err);
        }
        if (newDir == null) {
            String err = "Не указан обязательный атрибут 'newDir'";
            ConsolePrinter.errln(err);
            throw new BuildException(err);
        }
        if (newVersion == null) {
            String err = "Не указан обязательный атрибут 'newVersion'";
            ConsolePrinter.errln(err);
            throw new BuildException(err);
        }
        if (reportFile == null) {
            String err = "Не указан обязательный атрибут 'reportFile'";
            ConsolePrinter.errln(err);
            throw new BuildException(err);
        }
    }

    /**
     * Вычмсляет отличия между двумя каталогами с файлами.
     *
     * @param oldFolder старый каталог.
     * @param newFolder новый каталог.
     */
    public static ComparatorBean compareFolders(File oldFolder, File newFolder) throws IOException {
        // Both trees are read fully into memory before comparing. A path found only in the new map
        // is new, a path in both maps with differing bytes is modified, and a path found only in
        // the old map is deleted; identical files are not recorded.
        ComparatorBean result = new ComparatorBean();
        Map oldMap = toMap(oldFolder);
        Map newMap = toMap(newFolder);
        Iterator it = newMap.keySet().iterator();
        while (it.hasNext()) {
            String filePath = (String) it.next();
            if (!oldMap.containsKey(filePath)) {
                result.addNew(filePath);
            } else {
                if (!isEquals((byte[]) oldMap.get(filePath), (byte[]) newMap.get(filePath))) {
                    result.addModified(filePath);
                }
            }
        }
        it = oldMap.keySet().iterator();
        while (it.hasNext()) {
            String filePath = (String) it.next();
            if (!newMap.containsKey(filePath)) {
                result.addDeleted(filePath);
            }
        }
        return result;
    }

    /**
     * Two nulls count as equal and a single null as different. Otherwise lengths are compared
     * first, so arrays of 3 and 4 bytes differ without entering the loop, and equal-length arrays
     * are scanned up to the first differing byte.
     */
    private static boolean isEquals(byte[] a1, byte[] a2) {
        if (a1 == null && a2 == null) {
            return true;
        } else if (a1 == null) {
            return false;
        } else if (a2 == null) {
            return false;
        }
        if (a1.length != a2.length) {
            return false;
        }
        for (int i = 0; i < a1.length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return Возвращает Map из файлов в каталоге - key (строка, представляющая имя файла,
     * путь к файлу в каталоге ) -> value (массив байтов с сожержимым файла)
     */
    private static Map toMap(File file) throws IOException {
        // Each found file is keyed by its path relative to the scanned directory, so the same
        // relative key from both trees lines up in compareFolders. Values are whole file contents.
        Map result = new HashMap();
        File[] content = finder.find(file, filter);
        for (int i = 0; i < content.length; i++) {
            Object fileKey = separateKey(file, content[i]);
            result.put(fileKey, FileUtils.readFileToByteArray(content[i]));
        }
        return result;
    }

    private static String separateCatalog(File dir, File target) {
        // Removes the directory's absolute path from the target's path and then cuts the file name
        // off the end, leaving the relative parent with its separators; for dir /a/new and target
        // /a/new/lib/x.jar the result is "/lib/".
        String absPathFile = StringUtils.replace(target.getAbsolutePath(), dir.getAbsolutePath(), "");
        return absPathFile.substring(0, absPathFile.length() - target.getName().length());
    }

    private static Object separateKey(File dir, File target) {
        // Applies the same removal but keeps the name, so /a/old/lib/x.jar under /a/old gives
        // "/lib/x.jar"; concat relies on that leading separator.
        return StringUtils.replace(target.getAbsolutePath(), dir.getAbsolutePath(), "");
    }

    private static File concat(File dir, Object separateResult) {
        // Plain string joining: appending "/lib/x.jar" to /a/new yields /a/new/lib/x.jar.
        return new File(new StringBuffer(dir.getAbsolutePath()).append(separateResult).toString());
    }

    /**
     * <code>Main</code> метод - сравнивает заданные в коде каталоги.
     */
    public static void main(String[] args) throws Exception {
        // Sets the fields directly and calls doIt, bypassing both check and Ant; encoding stays
        // null, so the report is written in UTF-8.
        ComparatorTask task = new ComparatorTask();
        task.oldDir = "d:/1/1";
        task.newDir = "d:/1/2";
        task.patchDir = "D:/1/result";
        task.reportFile = "report.txt";
        task.oldVersion = "DSE 1.1.1";
        task.newVersion = "DSE 1.1.2";
        task.doIt();
    }

    public void setNewDir(String newDir) {
        this.newDir = newDir;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public void setOldDir(String oldDir) {
        this.oldDir = oldDir;
    }

    public void setOldVersion(String oldVersion) {
        this.oldVersion = oldVersion;
    }

    public void setPatchDir(String patchDir) {
        this.patchDir = patchDir;
    }

    public void setReportFile(String reportFile) {
        this.reportFile = reportFile;
    }

    public static String classVersion() {
        return "$Id: ComparatorTask.java,v 1.4 2008/11/20 09:49:15 devuser2 Exp $";
    }
}
