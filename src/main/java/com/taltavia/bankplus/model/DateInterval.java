/*
 * Serializable holder of an id and a begin and end date, with getters only for the two dates.
 */
package com.taltavia.bankplus.model;

import java.io.Serializable;
import java.util.Date;

public class DateInterval implements Serializable {
    protected Long id;

    protected Date beginDate;

    protected Date endDate;

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
