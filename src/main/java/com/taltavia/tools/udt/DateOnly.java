package com.taltavia.tools.udt;

import java.util.Date;

/**
 * A date without its time of day: DataHolder and Utils write it as yyyy-MM-dd.
 */
public class DateOnly extends Date {
    public DateOnly(long date) {
        super(date);
    }
}
