package cft.isd.tools.utils;

/**
 * Утилиты массивов.
 */
public class ArrayUtils {

    /**
     * Reverses the array in place; null is left alone.
     */
    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            byte b = array[i];
            array[i] = array[j];
            array[j] = b;
        }
    }
}
