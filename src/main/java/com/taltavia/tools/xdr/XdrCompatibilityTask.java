/*
 * Ant task that keeps procedure ids stable when an XDR mapping file is regenerated. It reads the
 * old and new files into XdrMap objects keyed by request class name. It then builds a merged map:
 * classes present in both files keep their old id, classes only in the new file get fresh ids
 * above the old file's highest id, and classes only in the old file are dropped. The merged map is
 * written back over the new file using the new file's Java package. Both attributes must be set
 * before execute runs.
 */
package com.taltavia.tools.xdr;

import com.taltavia.tools.print.ConsolePrinter;
import com.taltavia.tools.utils.FileUtils;
import com.taltavia.tools.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class XdrCompatibilityTask extends Task {
    private String oldXdrMap;
    private String newXdrMap;

    public void setOldXdrMap(String oldXdrMap) {
        this.oldXdrMap = oldXdrMap;
    }

    public void setNewXdrMap(String newXdrMap) {
        this.newXdrMap = newXdrMap;
    }

    public void execute() throws BuildException {
        // A missing attribute is reported to the console and fails the build before any file is
        // read or written.
        if (oldXdrMap == null) {
            String err = "Не указан обязательный атрибут 'oldXdrMap'";
            ConsolePrinter.errln(err);
            throw new BuildException(err);
        }
        if (newXdrMap == null) {
            String err = "Не указан обязательный атрибут 'newXdrMap'";
            ConsolePrinter.errln(err);
            throw new BuildException(err);
        }

        try {
            // Only the old file's existence is checked here. A missing new file fails later inside
            // the XdrMap constructor and is reported through the catch below.
            if (!new File(oldXdrMap).exists()) {
                String err = "Отсутствует файл " + new File(oldXdrMap).getAbsolutePath() + ", содержащий информацию необходимую для обеспечения XDR совместимости";
                ConsolePrinter.errln(err);
                throw new BuildException(err);
            }

            XdrMap old = new XdrMap(oldXdrMap);
            int maxIndex = old.getMaxIndex();

            XdrMap neW = new XdrMap(newXdrMap);


            Set oldClasses = old.getMap().keySet();
            Set newClasses = neW.getMap().keySet();


            // Classes found in both maps keep their ids. For example, old {ReqA=3, ReqB=5} and new
            // {ReqA, ReqC} keep ReqA=3 and drop ReqB.
            Iterator it = oldClasses.iterator();
            Map newMap = new HashMap();

            while (it.hasNext()) {
                String oldClass = (String) it.next();
                if (newClasses.contains(oldClass)) {
                    newMap.put(oldClass, old.getMap().get(oldClass));
                }
            }

            it = newClasses.iterator();
            while (it.hasNext()) {
                String newClass = (String) it.next();
                if (newMap.containsKey(newClass)) {
                    continue;
                } else {
                    // Continuing that example, maxIndex is 5, so ReqC becomes 6. When there are
                    // several new classes, they are numbered in HashMap key-set iteration order,
                    // not in file order.
                    newMap.put(newClass, new Integer(++maxIndex));
                }
            }

            XdrMap compatibility = new XdrMap(newMap, neW.getJavaPackage());
            FileUtils.writeByteArrayToFile(new File(newXdrMap), compatibility.toString().getBytes());
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw new BuildException(ex.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        XdrCompatibilityTask task = new XdrCompatibilityTask();
        task.oldXdrMap = "D:/old.xml";
        task.newXdrMap = "D:/new.xml";
        task.execute();
    }

    /**
     * Parses each line that holds a procedure element into a class-name-to-id map, tracking the
     * largest id and taking the Java package from the first such line. toString renders the map
     * back in the same element form.
     */
    private static class XdrMap {
        private final String START_ID = "<procedure id=\"";
        private final String CLASS_ID = ".Req";

        private Map class2id = new HashMap();
        private int maxIndex = 0;
        private String javaPackage;

        public XdrMap(Map class2id, String javaPackage) {
            this.class2id = class2id;
            this.javaPackage = javaPackage;
        }

        public XdrMap(String file) throws IOException {
            String s = new String(FileUtils.readFileToByteArray(new File(file)));
            String[] lines = StringUtils.split(s, "\n");

            for (int i = 0; i < lines.length; i++) {
                // For a line without the procedure marker, indexOf returns -1, so startId equals
                // START_ID.length() - 1, which is exactly what the skip test on the next line
                // checks.
                int startId = lines[i].indexOf(START_ID) + START_ID.length();

                if (startId == -1 + START_ID.length()) continue; //пропустить, не содержаться искомые параметры
                int id = Integer.parseInt(lines[i].substring(startId, lines[i].indexOf("\"", startId)));

                // The class name starts just after the dot of the first ".Req" on the line. For
                // example, requestType="a.b.ReqFoo" gives "ReqFoo", and the package taken below is
                // the text before that dot, "a.b".
                int startClass = lines[i].indexOf(CLASS_ID) + 1;
                String clazz = lines[i].substring(startClass, lines[i].indexOf("\"", startClass));

                if (maxIndex < id) {
                    maxIndex = id;
                }

                if (javaPackage == null) {
                    String pStart = "requestType=\"";
                    int pS = lines[i].indexOf(pStart) + pStart.length();

                    javaPackage = lines[i].substring(pS, lines[i].indexOf(".Req", pS));
                }

                class2id.put(clazz, new Integer(id));
            }


        }

        public String getJavaPackage() {
            return javaPackage;
        }

        public int getMaxIndex() {
            return maxIndex;
        }

        public Map getMap() {
            return class2id;
        }

        /**
         * The program and version elements are fixed literals. Only the procedure elements come
         * from the map, one per entry, in HashMap order.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer("<xdrTable>\n")
                    .append("  <program id=\"600000000\">\n")
                    .append("    <version id=\"1\">\n");

            Iterator it = class2id.keySet().iterator();

            while (it.hasNext()) {
                String clazz = (String) it.next();
                int id = ((Integer) class2id.get(clazz)).intValue();
                sb.append("      <procedure id=\"").append(id).append("\" ")
                        .append("requestType=\"").append(javaPackage).append(".").append(clazz).append("\"/>\n");
            }
            sb.append("    </version>\n")
                    .append("  </program>\n")
                    .append("</xdrTable>");
            return sb.toString();
        }
    }
}
