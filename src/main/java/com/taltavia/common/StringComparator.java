package com.taltavia.common;

import java.util.Comparator;

/**
 * Orders strings in their natural (String.compareTo) order.
 */
public class StringComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        return ((String) o1).compareTo((String) o2);
    }
}
