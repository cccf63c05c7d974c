/*
 * Maps the os.name system property to one of three constant strings, and each boolean helper
 * recomputes that result and compares it with one constant.
 */
package cft.isd.tools.utils;

/**
 * Утилиты, не до конца зависящие от ОС.
 */
public class SystemUtils {

    /**
     * Определение ОС.
     */
    public static final String OS_WIN = "windows";
    public static final String OS_MAC = "mac";
    public static final String OS_NX = "unix|linux";

    /**
     * Определяет тип ОС.
     *
     * @return OS
     */
    public static String getOSType() {
        String os, osName = "";
        // If the property is absent or matches no check, the result is the empty string. The
        // checks are not exclusive, so a later match overwrites an earlier one.
        if ((os = System.getProperty("os.name")) != null) {
            os = os.toLowerCase();
            if (os.contains("win"))
                osName = OS_WIN;
            if (os.contains("mac"))
                osName = OS_MAC;
            if (os.contains("nix") || os.contains("nux"))
                osName = OS_NX;
        }
        return osName;
    }

    public static boolean isWinOS() {
        return getOSType().equals(OS_WIN);
    }

    public static boolean isMacOS() {
        return getOSType().equals(OS_MAC);
    }

    public static boolean isNxOS() {
        return getOSType().equals(OS_NX);
    }

}
