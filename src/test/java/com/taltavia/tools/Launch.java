package com.taltavia.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Runs a class's main in its own JVM, as a command does: arguments starting with "-" go to the JVM, the rest to main. */
class Launch {
    static String main(File dir, Class<?> cls, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        int at = cmd.size();
        cmd.add(cls.getName());
        for (String a : args)
            cmd.add(a.startsWith("-") ? at++ : cmd.size(), a);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }
}
