/*
 * Sets the os.name property to Linux, Mac and Windows names and checks that SystemUtils reports
 * the matching OS type and predicates.
 */
package cft.isd.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start chain picks the native library's name by the OS that SystemUtils reports. */
public class SystemUtilsTest {

    @Test
    public void linuxIsNx() {
        // The real value is kept so the finally block can restore it, because the property is
        // JVM-wide and later tests read it.
        String os = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Linux");
            assertEquals(SystemUtils.OS_NX, SystemUtils.getOSType());
            assertTrue(SystemUtils.isNxOS());
            System.setProperty("os.name", "Mac OS X");
            assertTrue(SystemUtils.isMacOS());
            System.setProperty("os.name", "Windows 10");
            assertTrue(SystemUtils.isWinOS());
        } finally {
            System.setProperty("os.name", os);
        }
    }
}
