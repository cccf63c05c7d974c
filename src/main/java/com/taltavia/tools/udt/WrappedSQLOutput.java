package com.taltavia.tools.udt;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLOutput;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * This class wraps {@link SQLOutput} and, when GMT usage is enabled,
 * converts timestamps from local time to GMT in {@link #writeTimestamp}.
 *
 **/
public class WrappedSQLOutput implements SQLOutput {
    // fields
    /**
     * Wrapped SQLOutput
     */
    private final SQLOutput wrapped;
    private final Category log;
    private boolean useGMT;
    // constructor
    /**
     * Constructor
     *
     * @param wrapped the source SQLOuput
     *
     * @param log log4j logger
     *
     **/
    public WrappedSQLOutput(SQLOutput wrapped, Category log) {
        this.wrapped = wrapped;
        this.log = log;
        useGMT = Utils.isUse(new String[] {"useGMT"}, log);
    }
    // public methods
    public void writeURL(URL x) throws SQLException {
        wrapped.writeURL(x);
    }
    public void writeByte(byte x) throws SQLException {
        wrapped.writeByte(x);
    }
    public void writeDouble(double x) throws SQLException {
        wrapped.writeDouble(x);
    }
    public void writeFloat(float x) throws SQLException {
        wrapped.writeFloat(x);
    }
    public void writeInt(int x) throws SQLException {
        wrapped.writeInt(x);
    }
    public void writeLong(long x) throws SQLException {
        wrapped.writeLong(x);
    }
    public void writeShort(short x) throws SQLException {
        wrapped.writeShort(x);
    }
    public void writeBoolean(boolean x) throws SQLException {
        wrapped.writeBoolean(x);
    }
    public void writeBytes(byte[] x) throws SQLException {
        wrapped.writeBytes(x);
    }
    public void writeAsciiStream(InputStream x) throws SQLException {
        wrapped.writeAsciiStream(x);
    }
    public void writeBinaryStream(InputStream x) throws SQLException {
        wrapped.writeBinaryStream(x);
    }
    public void writeCharacterStream(Reader x) throws SQLException {
        wrapped.writeCharacterStream(x);
    }
    public void writeString(String x) throws SQLException {
        wrapped.writeString(x);
    }
    public void writeBigDecimal(BigDecimal x) throws SQLException {
        wrapped.writeBigDecimal(x);
    }
    public void writeArray(Array x) throws SQLException {
        wrapped.writeArray(x);
    }
    public void writeBlob(Blob x) throws SQLException {
        wrapped.writeBlob(x);
    }
    public void writeClob(Clob x) throws SQLException {
        wrapped.writeClob(x);
    }
    public void writeDate(Date x) throws SQLException {
        wrapped.writeDate(x);
    }
    public void writeRef(Ref x) throws SQLException {
        wrapped.writeRef(x);
    }
    public void writeObject(SQLData x) throws SQLException {
        wrapped.writeObject(x);
    }
    public void writeStruct(Struct x) throws SQLException {
        wrapped.writeStruct(x);
    }
    public void writeTime(Time x) throws SQLException {
        wrapped.writeTime(x);
    }
    public void writeNString(String x) throws SQLException {
        wrapped.writeNString(x);
    }
    public void writeNClob(NClob x) throws SQLException {
        wrapped.writeNClob(x);
    }
    public void writeRowId(RowId x) throws SQLException {
        wrapped.writeRowId(x);
    }
    public void writeSQLXML(SQLXML x) throws SQLException {
        wrapped.writeSQLXML(x);
    }
    /**
     * Writes timestamp x to DB, converting it from local time to GMT
     * if GMT usage was enabled for this instance.
     *
     * @param x the timestamp for writing
     *
     * @throws SQLException if DB erros occured
     * @see #writeTimestamp(Timestamp, boolean)
     *
     **/
    public void writeTimestamp(Timestamp x) throws SQLException {
        writeTimestamp(x, useGMT);
    }
    /**
     * Writes timestamp x to DB with local/GMT conversion
     * using parameter useGMT.
     * Behavior:
     * <ul>
     * <li>useGMT == false : x is written as is
     * <li>useGMT == true : x is converted from local time to GMT before writing
     * </ul>
     *
     * @param x the timestamp for writing
     *
     * @param useGMT use gmt reperes for result timestamp
     *
     * @throws SQLException if DB erros occured
     *
     **/
    public void writeTimestamp(Timestamp x, boolean useGMT) throws SQLException {
        if (log!=null && log.isDebugEnabled())
            log.debug("writeTimestamp: <- timestamp="+x+" useGMT="+useGMT);
        if (useGMT && x!=null) {
            x = Utils.fromLocalToGMT(x);
            if (log!=null && log.isDebugEnabled())
                log.debug("writeTimestamp: timestamp="+x);
        }
        wrapped.writeTimestamp(x);
        if (log!=null && log.isDebugEnabled())
            log.debug("writeTimestamp: -> ");
        return;
    }
}
