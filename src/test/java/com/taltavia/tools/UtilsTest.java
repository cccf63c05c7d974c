/*
 * Covers the utility classes one area per test: the ZIP and RAR archivers, Executor's handling of
 * stdout and stderr, encoding and binary format helpers, name synonyms and manifest info. It also
 * runs three command-line classes as separate programs through Launch. External tools are replaced
 * by small shell scripts or standard Unix commands, and outputs are compared as exact strings or
 * bytes.
 */
package com.taltavia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.tools.info.PackageInfo;
import com.taltavia.tools.info.SystemInfo;
import com.taltavia.tools.runtime.ExecuteException;
import com.taltavia.tools.runtime.Executor;
import com.taltavia.tools.utils.ArchiverUtils;
import com.taltavia.tools.utils.EncodingUtils;
import com.taltavia.tools.utils.ParamUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The archiver, process executor, encodings, formats, package and system info, and the commands JV, SystemInfo, HellCoder. */
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void archivesTheGivenFiles() throws Exception {
        File a = tmp.newFile("a.txt"), zip = new File(tmp.getRoot(), "out.zip");
        Files.write(a.toPath(), "statement".getBytes());
        // Only regular files that exist are archived: the null entry, the missing path and the
        // directory are skipped, and the entry keeps just the file name.
        ArchiverUtils.createZipArchive(zip, new File[] {a, null, new File(tmp.getRoot(), "missing"), tmp.newFolder("dir")});
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals("[a.txt]", Collections.list(z.entries()).toString());
            assertEquals("statement", new String(z.getInputStream(z.getEntry("a.txt")).readAllBytes()));
        }
        // the RAR archiver hands each path, spaces and all, to its executable as one argument
        File dir = tmp.newFolder("my tools"), rar = new File(dir, "rar"), archive = new File(dir, "out put.rar");
        // The fake rar writes each argument on its own line to an args file beside itself, then
        // prints Done.
        Files.write(rar.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$(dirname \"$0\")/args\"\necho Done\n".getBytes());
        assertTrue(rar.setExecutable(true));
        // excludeFilePaths adds -ep, the password arrives as -ppw and the true flag as -df;
        // createRar returns the archive file.
        assertEquals(archive, ArchiverUtils.getRarInstance(rar.getPath()).excludeFilePaths().createRar(archive.getPath(), new String[] {a.getPath()}, "pw", true));
        // Paths containing spaces arrive as whole lines, each one a single argument.
        assertEquals(Arrays.asList("-ep", "a", "-ppw", "-df", archive.getPath(), a.getPath()), Files.readAllLines(new File(dir, "args").toPath()));
    }

    /**
     * The timeout makes a stall on a full stderr pipe fail the test rather than hang it.
     */
    @Test(timeout = 20000)
    public void executorReturnsOutputAndFailsOnErrors() throws Exception {
        // Standard output is returned as is, trailing newline included.
        assertEquals("hello\n", Executor.run("echo hello"));
        try {
            Executor.run("ls /no/such/dir");
            fail("ls writes to stderr");
        } catch (ExecuteException expected) {
            assertTrue(expected.getMessage().contains("/no/such/dir"));
        }
        File noisy = tmp.newFile("noisy.sh");
        // Writes 70000 x characters to stderr before anything reaches stdout.
        Files.write(noisy.toPath(), "head -c 70000 /dev/zero | tr '\\0' x >&2\necho done\n".getBytes());
        try {
            Executor.run("sh " + noisy.getPath());
            fail("writes to stderr");
        } catch (ExecuteException expected) {
            // The message holds all 70000 characters plus one more, so none of the stderr output
            // is cut off.
            assertEquals(70001, expected.getMessage().length());
        }
    }

    @Test
    public void encodingsFormatsAndNames() throws Exception {
        // Valid entities become characters; a malformed one is kept as PARSE_ERROR(...) around its
        // text, and parsing continues after it.
        assertEquals("Пи=PARSE_ERROR(zz;x)=", EncodingUtils.parseUnicodeString("&#041F;&#1080;&#zz;x;"));
        // Two uppercase hex digits per byte: 10 gives 0A and -1 gives FF.
        assertEquals("0AFF", EncodingUtils.toHexString(new byte[] {10, -1}));
        assertTrue(EncodingUtils.isSupported(EncodingUtils.KOI8_R));
        assertFalse(EncodingUtils.isSupported("no-such-charset"));

        byte[] buf = new byte[12];
        // -2 fills bytes 0 to 3; packUInt then takes bytes 4 to 7 for a value above
        // Integer.MAX_VALUE that still fits in 32 unsigned bits.
        FmtUtils.packInt(buf, 0, -2);
        FmtUtils.packUInt(buf, 4, 4000000000L);
        // Packed decimal in 3 bytes: 12345 is padded to the six digits 012345, two per byte, as
        // the hex check below shows.
        FmtUtils.putDCB(buf, 8, 3, 12345);
        assertEquals(-2, FmtUtils.unpackInt(buf, 0));
        assertEquals(4000000000L, FmtUtils.unpackUInt(buf, 4));
        assertEquals("012345", FmtUtils.toHexString(new byte[] {buf[8], buf[9], buf[10]}));
        assertEquals(12345, FmtUtils.getDCB(buf, 8, 3));
        // Bytes 01 02 03 04 read big-endian give 0x01020304.
        assertEquals(0x01020304, FmtUtils.UnpackNetInt(FmtUtils.parseHexString("01020304")));
        byte[] key = "8bytekey".getBytes(), text = "payment of 100 to 40702".getBytes(), data = text.clone();
        // Encrypt and Decrypt work in place on data; the 23-byte text, not a multiple of 8, still
        // comes back byte for byte.
        FmtUtils.Encrypt(key, new byte[8], data);
        assertFalse(new String(data).contains("payment"));
        FmtUtils.Decrypt(key, new byte[8], data);
        assertArrayEquals(text, data);
        // Parsing and formatting in the default zone give back the same wall-clock time.
        assertEquals("2009-10-29 05:05", FmtUtils.date2String(FmtUtils.parseDate("dd.MM.yyyy HH:mm", "29.10.2009 05:05"), "yyyy-MM-dd HH:mm"));
        // Fixing the zone to GMT makes the millisecond value the same on any machine.
        assertEquals(1256792700000L, FmtUtils.parseDate("dd.MM.yyyy HH:mm", "29.10.2009 05:05", TimeZone.getTimeZone("GMT")).getTime());

        // Dots and underscores are dropped, the letter after each is uppercased and the first
        // letter lowercased.
        assertEquals("dbConnectionPoolSize", ParamUtils.getSynonymName("Db.connection_pool.size"));
        // Reads the manifest attributes of the jar that holds Ant's Project class.
        assertTrue(PackageInfo.getInfo(org.apache.tools.ant.Project.class).contains("Implementation Version: 1.7.1\n"));
    }

    @Test
    public void commandsRunAsTheirMains() throws Exception {
        // The -D options become system properties of the launched SystemInfo; its output shows
        // bank.url but none of the password properties.
        String info = Launch.main(tmp.getRoot(), SystemInfo.class, "-Dbank.dbPasswd=x", "-Dbank.url=jdbc:x");
        assertTrue(info, info.contains("bank.url=jdbc:x") && info.contains("java.version=") && !info.contains("testPassword") && !info.contains("dbPasswd"));

        // Runs JV in a child JVM with this test's class path so its exit code can be read.
        Process jv = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), JV.class.getName()).start();
        // The exit code equals the specification version with dots removed: 1.8 gives 18 and 17
        // gives 17.
        assertEquals(Integer.parseInt(System.getProperty("java.specification.version").replace(".", "")), jv.waitFor());

        // HellCoder reads /tmp/uu.dat: a uuencoded PKCS#7, here one without signers, padded with spaces (zero bytes)
        byte[] der = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray("платёж".getBytes(StandardCharsets.UTF_8)), true).getEncoded();
        // Copies the encoding into a 415-byte array; the next line overwrites everything past the
        // real encoding with spaces.
        byte[] uu = Arrays.copyOf(HellCoder.encode(der), 415);
        Arrays.fill(uu, HellCoder.encode(der).length, uu.length, (byte) ' ');
        File in = new File("/tmp/uu.dat"), out = new File("/tmp/uuout.dat"), out2 = new File("/tmp/uuout2.dat");
        Files.write(in.toPath(), uu);
        try {
            // The export opens sun.security.pkcs to code in the unnamed module, which HellCoder
            // needs on module-based JDKs.
            Launch.main(tmp.getRoot(), HellCoder.class, "--add-exports=java.base/sun.security.pkcs=ALL-UNNAMED");
            byte[] decoded = Files.readAllBytes(out.toPath());
            // Only the prefix is compared, since the decoded file may carry extra bytes from the
            // padding.
            assertArrayEquals(der, Arrays.copyOf(decoded, der.length));
            // uuout2.dat must be the re-encoding of whatever uuout.dat holds.
            assertArrayEquals(HellCoder.encode(decoded), Files.readAllBytes(out2.toPath()));
        } finally {
            // The fixed /tmp files are removed so later runs start without them.
            in.delete();
            out.delete();
            out2.delete();
        }
    }
}
