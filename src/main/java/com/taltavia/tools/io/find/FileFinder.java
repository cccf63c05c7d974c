package com.taltavia.tools.io.find;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds files under a directory, as the find command does. The filter maps option names to
 * values: TYPE "f" keeps plain files, "d" directories; without TYPE everything is kept.
 */
public class FileFinder {
    public static final String TYPE = "TYPE";

    /**
     * Everything below dir, at any depth, that passes the filter; dir itself is left out.
     */
    public File[] find(File dir, Map filter) {
        List result = new ArrayList();
        collect(dir, (String) (filter != null ? filter.get(TYPE) : null), result);
        return (File[]) result.toArray(new File[result.size()]);
    }

    private void collect(File dir, String type, List result) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (int i = 0; i < children.length; i++) {
            File f = children[i];
            if (type == null || ("f".equals(type) && f.isFile()) || ("d".equals(type) && f.isDirectory()))
                result.add(f);
            if (f.isDirectory())
                collect(f, type, result);
        }
    }
}
