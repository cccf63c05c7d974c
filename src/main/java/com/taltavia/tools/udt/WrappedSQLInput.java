/*
 * SQLInput decorator that passes every read straight to the wrapped input, except readTimestamp.
 * When the useGMT parameter is enabled, readTimestamp shifts the value from GMT to local time.
 * Calls must follow the attribute order of the SQL type being read, as with any SQLInput, since
 * each read consumes the wrapped stream.
 */
package com.taltavia.tools.udt;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.log4j.Category;

public class WrappedSQLInput implements SQLInput {

	private final SQLInput wrapped;
	private final org.apache.log4j.Category log;
    /**
     * Fixed at construction, so later configuration changes do not reach an existing instance.
     * Utils.isUse gives true for "yes" or "true", in any case, checking the global config first
     * and then the class loader's context config.
     */
    private boolean useGMT;

	public WrappedSQLInput(SQLInput wrapped, Category log) {
		super();
		this.wrapped = wrapped;
		this.log = log;
        // Only the useGMT parameter is consulted here, whereas Utils.parseDate also accepts
        // useTimezone.
        useGMT = com.taltavia.tools.udt.Utils.isUse(new String[] {com.taltavia.tools.udt.Constants.USE_GMT_PARAM},log);
	}

	public String readString() throws SQLException {
		return wrapped.readString();
	}

	public boolean readBoolean() throws SQLException {
		return wrapped.readBoolean();
	}

	public byte readByte() throws SQLException {
		return wrapped.readByte();
	}

	public short readShort() throws SQLException {
		return wrapped.readShort();
	}

	public int readInt() throws SQLException {
		return wrapped.readInt();
	}

	public long readLong() throws SQLException {
		return wrapped.readLong();
	}

	public float readFloat() throws SQLException {
		return wrapped.readFloat();
	}

	public double readDouble() throws SQLException {
		return wrapped.readDouble();
	}

	public BigDecimal readBigDecimal() throws SQLException {
		return wrapped.readBigDecimal();
	}

	public byte[] readBytes() throws SQLException {
		return wrapped.readBytes();
	}

	/**
	 * Dates and times pass through unshifted; only timestamps are adjusted.
	 */
	public Date readDate() throws SQLException {
		return wrapped.readDate();
	}

	public Time readTime() throws SQLException {
		return wrapped.readTime();
	}

	public Timestamp readTimestamp() throws SQLException {
		if (log != null && log.isDebugEnabled()) {
			log.debug("readTimestamp: <- useGMT=" + useGMT);
		}
		// A SQL NULL arrives as null and is returned as is, without a shift.
		Timestamp x = wrapped.readTimestamp();
		if (useGMT && x != null) {
			if (log != null && log.isDebugEnabled()) {
				log.debug("readTimestamp: timestamp=" + x);
			}
			// Adds the default time zone's offset at that instant. For example, with the zone at
			// UTC+3, a stored 10:00 becomes 13:00. Near a daylight-saving change, the offset used
			// is the one in force at the stored moment.
			x = com.taltavia.tools.udt.Utils.fromGMTToLocal(x);
		}
		if (log != null && log.isDebugEnabled()) {
			log.debug("readTimestamp: -> timestamp=" + x);
		}
		return x;
	}

	public Reader readCharacterStream() throws SQLException {
		return wrapped.readCharacterStream();
	}

	public InputStream readAsciiStream() throws SQLException {
		return wrapped.readAsciiStream();
	}

	public InputStream readBinaryStream() throws SQLException {
		return wrapped.readBinaryStream();
	}

	public Object readObject() throws SQLException {
		return wrapped.readObject();
	}

	public Ref readRef() throws SQLException {
		return wrapped.readRef();
	}

	public Blob readBlob() throws SQLException {
		return wrapped.readBlob();
	}

	public Clob readClob() throws SQLException {
		return wrapped.readClob();
	}

	public Array readArray() throws SQLException {
		return wrapped.readArray();
	}

	/**
	 * Reports on the wrapped stream's last read. readTimestamp reads the wrapped stream exactly
	 * once, so wasNull stays correct after it.
	 */
	public boolean wasNull() throws SQLException {
		return wrapped.wasNull();
	}

    public java.net.URL readURL() throws java.sql.SQLException {
        return wrapped.readURL();
    }

	public NClob readNClob() throws SQLException {
		return wrapped.readNClob();
	}

	public String readNString() throws SQLException {
		return wrapped.readNString();
	}

	public SQLXML readSQLXML() throws SQLException {
		return wrapped.readSQLXML();
	}

	public RowId readRowId() throws SQLException {
		return wrapped.readRowId();
	}

}
