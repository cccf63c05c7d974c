package com.taltavia.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Ant tasks, run by Ant from a build file. */
public class AntTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void tasksRunFromABuildFile() throws Exception {
        HttpServer staff = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        staff.createContext("/", ex -> {
            byte[] page = ("<html>" + ex.getRequestURI() + "<table><tr><td><a href=\"mailto:ivanov@bank.example\">Ivanov</a></td></tr></table></html>").getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        staff.start();
        file("old/a.txt", "1");
        file("old/sub/b.txt", "2");
        file("old/c.txt", "3");
        file("new/a.txt", "1");
        file("new/sub/b.txt", "22");
        file("new/d.txt", "4");
        file("notes.txt", "line 1\nline 2");
        String procedure = "<procedure id=\"%d\" requestType=\"bank.xdr.%s\"/>\n";
        file("old.xml", String.format(procedure, 1, "ReqPay") + String.format(procedure, 2, "ReqRate"));
        file("new.xml", String.format(procedure, 1, "ReqRate") + String.format(procedure, 2, "ReqStatement"));
        File build = file("build.xml", """
                <project name="tools" default="all">
                  <taskdef name="jdk" classname="com.taltavia.tools.ant.JdkChecker"/>
                  <taskdef name="print" classname="com.taltavia.tools.ant.Print"/>
                  <taskdef name="echoversion" classname="com.taltavia.tools.ant.EchoVersion"/>
                  <taskdef name="nl2br" classname="com.taltavia.tools.ant.NewLine2BRTagTask"/>
                  <taskdef name="compare" classname="com.taltavia.tools.ant.ComparatorTask"/>
                  <taskdef name="userinfo" classname="com.taltavia.tools.ant.UserInfoTask"/>
                  <taskdef name="xdrmap" classname="com.taltavia.tools.xdr.XdrCompatibilityTask"/>
                  <target name="all">
                    <jdk jdkVersion="${java.specification.version}"/>
                    <print message="building\\nversion 2"/>
                    <echoversion className="org.apache.tools.ant.Project" outFile="${basedir}/ant.txt"/>
                    <nl2br inFile="${basedir}/notes.txt" outFile="${basedir}/notes.html"/>
                    <compare oldDir="${basedir}/old" newDir="${basedir}/new" patchDir="${basedir}/patch"
                             oldVersion="1.0" newVersion="1.1" reportFile="${basedir}/report.html"/>
                    <userinfo userId="ivanov" url="${staff}" emailOnly="true" outFile="${basedir}/mail.txt"/>
                    <userinfo userId="ivanov" url="${staff}" outFile="${basedir}/user.html"/>
                    <xdrmap oldXdrMap="${basedir}/old.xml" newXdrMap="${basedir}/new.xml"/>
                  </target>
                  <target name="old-jdk"><jdk jdkVersion="1.4"/></target>
                </project>
                """);
        Project ant = new Project();
        ant.init();
        ant.setBaseDir(tmp.getRoot());
        ant.setUserProperty("staff", "http://127.0.0.1:" + staff.getAddress().getPort());
        ProjectHelper.configureProject(ant, build);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ant.executeTarget("all");
        } finally {
            System.setOut(old);
            staff.stop(0);
        }
        assertEquals("building\nversion 2\n", out.toString());
        assertEquals("1.7.1", read("ant.txt"));
        assertEquals("<br/>\nline 1<br/>\nline 2", read("notes.html"));
        String report = read("report.html");
        assertTrue(report, report.startsWith("Изменения от версии 1.0 к версии 1.1\n") && report.contains("Новых файлов: 1\n<br/>1.&nbsp;/d.txt")
                && report.contains("Модифицированных файлов: 1\n<br/>1.&nbsp;/sub/b.txt") && report.contains("Удаленных файлов: 1\n<br/>1.&nbsp;/c.txt"));
        assertEquals("22", read("patch/sub/b.txt"));
        assertEquals("ivanov@bank.example", read("mail.txt"));
        assertTrue(read("user.html").startsWith("<table><tr><td><a href=\"mailto:ivanov@bank.example\">"));
        String xdr = read("new.xml");
        assertTrue(xdr, xdr.contains("<procedure id=\"2\" requestType=\"bank.xdr.ReqRate\"/>") && xdr.contains("<procedure id=\"3\" requestType=\"bank.xdr.ReqStatement\"/>")
                && !xdr.contains("ReqPay"));
        try {
            ant.executeTarget("old-jdk");
            fail("not JDK 1.4");
        } catch (BuildException expected) {
            assertEquals("Требуемая версия JDK: 1.4", expected.getMessage());
        }
    }
}
