/*
 * Checks configuration loading and the plain JDBC helpers. Each test writes its files in
 * ISO-8859-1 into a temporary folder and names them through the Cfg.CFG_FILE_PROPERTY system
 * property. The @After method clears that property so one test's file never reaches the next. The
 * database test uses an in-memory H2 database in Oracle mode through DBConnect's static
 * connection. The last test runs WSDDParamsSupport's main through Launch, with the temporary
 * folder as its location.
 */
package com.taltavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.tools.config.MacroConfig;
import com.taltavia.tools.sql.DBConnect;
import com.taltavia.tools.sql.SelectStatement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Configuration (Cfg with XmlCfgSupportImpl, MacroConfig, WSDDParamsSupport and its main) and plain-JDBC paths on H2 in Oracle mode. */
public class ConfigDbTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as ISO-8859-1, so only characters of that charset survive, and returns the
     * file for building paths and properties.
     */
    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        return f;
    }

    @After
    public void clear() {
        System.clearProperty(Cfg.CFG_FILE_PROPERTY);
    }

    @Test
    public void cfgReadsPropertiesAndXmlFiles() throws Exception {
        // Before any file is set, a lookup without a default is expected to throw
        // IllegalArgumentException, while a lookup with a default returns the default.
        try {
            Cfg.getProperty("dbURL");
            fail("no config file set");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("UTF8", Cfg.getProperty("xdrCharset", "UTF8"));
        // For an .xml file, keys are paths into the document, so db/@url gives the url attribute.
        System.setProperty(Cfg.CFG_FILE_PROPERTY, write("app.xml", "<cfg><db url=\"jdbc:x\"/></cfg>").getPath());
        assertEquals("jdbc:x", Cfg.getProperty("db/@url"));
        // The test expects Cfg to follow the changed property to a key=value file, where the
        // file's value wins over the default.
        System.setProperty(Cfg.CFG_FILE_PROPERTY, write("app.cfg", "KEYFILE=conf/other").getPath());
        assertEquals("conf/other", Cfg.getProperty("KEYFILE", "conf/key"));
    }

    @Test
    public void macroConfigResolvesReferences() throws Exception {
        write("ext.cfg", "host=bank.example");
        // ${host|file} takes host from the file named after the bar, and ${path} comes from this
        // file. Forward slashes keep backslashes out of the text, since the properties format
        // would read them as escapes. The value of size, 12, carries surrounding spaces that
        // getPropertyInt is expected to tolerate.
        final File main = write("macro.cfg", "url=http://${host|" + new File(tmp.getRoot(), "ext.cfg").getPath().replace('\\', '/') + "}/${path}\npath=pay\nsize= 12 ");
        // An anonymous subclass overrides the file-name hook so that MacroConfig reads the
        // temporary file.
        MacroConfig cfg = new MacroConfig() {
            protected String getPropertyFileName() {
                return main.getPath();
            }
        };
        assertEquals("http://bank.example/pay", cfg.getProperty("url"));
        assertEquals(12, cfg.getPropertyInt("size", 1));

        Map map = new Hashtable();
        map.put("b", "x");
        map.put("c", "${b}-y");
        // With b=x and c=${b}-y, the value ${b}/${c}/${b} resolves to x/x-y/x, and the reference
        // inside c is resolved as well.
        assertEquals("x/x-y/x", WSDDParamsSupport.resolveParamValue("a", "${b}/${c}/${b}", map, new Hashtable(), false));
        // Mapping a to ${a} creates a cycle, which parse must reject with a RuntimeException.
        map.put("a", "${a}");
        try {
            WSDDParamsSupport.parse(map);
            fail("a refers to itself");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void dbConnectFromCfgAndSelects() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and
        // MODE=Oracle lets H2 accept varchar2 and number columns.
        System.setProperty(Cfg.CFG_FILE_PROPERTY, write("db.cfg",
                "dbURL=jdbc:h2:mem:libs;MODE=Oracle;DB_CLOSE_DELAY=-1\ndbUser=sa\ndbPassword=pw").getPath());
        // The constructor is called only for its effect; the test relies on getConnect returning a
        // connection afterwards.
        new DBConnect();
        try (Statement st = DBConnect.getConnect().createStatement()) {
            st.execute("create table acc (num varchar2(20), sum number(10,2))");
            st.execute("insert into acc values ('40702', 100.5)");
        }
        DBConnect.commit();
        ResultSet rs = new SelectStatement("select num, sum from acc").getResultSet();
        rs.next();
        assertEquals("40702", rs.getString(1));
        // selectRows returns each row as a String array, so the number 100.5 comes back as the
        // text 100.5.
        Vector rows = DBConnect.selectRows("select sum from acc");
        assertEquals("100.5", ((String[]) rows.get(0))[0]);
        DBConnect.close();
    }

    @Test
    public void wsddParamsMainResolvesReferencesAcrossFiles() throws Exception {
        write("appmod.cfg", "test=file\ntest3=${test}-x");
        // Launch.main returns the main's output, with the temporary folder holding appmod.cfg and
        // app.cfg named through -D. The output must contain the test1, test2 and test3 values that
        // the main builds from both files.
        String out = Launch.main(tmp.getRoot(), WSDDParamsSupport.class, "-D" + Cfg.CFG_FILE_PROPERTY + "=" + write("app.cfg", "test=cfg").getPath());
        assertTrue(out, out.contains("test1=bbbbmmmmeeeebbbbfiledddfile-x") && out.contains("test2=bbbbfile") && out.contains("test3=mmmmeeee"));
    }
}
