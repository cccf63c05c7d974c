package com.taltavia.tools.sql;

import com.taltavia.tools.AppErr;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 Class for processing Sql-string which return result (select). <br>
 class construct statement, execute statement & return offer ResultSet.<br>
 Statements are created on the connection from DBConnect.getConnect<br>
 Sample :<br>
 ..............<br>
 SelectStatement s = new SelectStatement("select * from romashka");<br>
 rs = s.getResultSet();<br>
 ..............<br>
 while (rs.next()) {<br>
 System.out.println("fname = " + rs.getString(2));<br>
 System.out.println("lname = " + rs.getString(3));<br>
 }<br>
 s.close();<br>
 */
public class SelectStatement {
	private String _selectString;

	private String __class = "SelectStatement::";

	protected Statement stmt;

	public SelectStatement(String inSelectString) throws AppErr {
		try {
			_selectString = inSelectString;
			// The statement is created immediately on DBConnect's connection. Any failure becomes
			// an AppErr carrying the SQL text.
			stmt = DBConnect.getConnect().createStatement();
		} catch (Exception ex) {
			throw new AppErr(ex, "Can't create statement:" + inSelectString);
		}
	}

	/**
	 * Return ResultSet
	 */
	public ResultSet getResultSet() throws AppErr {
		try {
			ResultSet _rowSet;
			// Each call runs the query again on the same statement. Under JDBC this closes the
			// ResultSet from the previous call.
			_rowSet = stmt.executeQuery(getStatement());
			return _rowSet;

		} catch (SQLException ex) {
			throw new AppErr(ex, "Can't execute statement:" + getStatement());
		} catch (Exception ex) {
			throw new AppErr(ex, "Can't execute statement:" + getStatement());
		}
	}

	// Execute constant-statement & return offer
	public static ResultSet getResultSet(String inSelectString) throws AppErr {
		Statement aStmt = null;
		try {
			// On success this statement is not closed here. The caller reaches it through the
			// ResultSet's getStatement and must close it.
			aStmt = DBConnect.getConnect().createStatement();
			ResultSet _rowSet;
			_rowSet = aStmt.executeQuery(inSelectString);
			return _rowSet;

		} catch (SQLException ex) {
			closeQuietly(aStmt);
			throw new AppErr(ex, "Can't execute statement:" + inSelectString);
		} catch (Exception ex) {
			closeQuietly(aStmt);
			throw new AppErr(ex, "Can't execute statement:" + inSelectString);
		}
	}

	private static void closeQuietly(Statement aStmt) {
		if (aStmt == null) return;
		try {
			aStmt.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * Return text of statement
	 */
	public String getStatement() {
		return _selectString;
	}

	/**
	 * Close statement
	 */
	public SelectStatement close() {
		// After close, getStatement returns null. A second close hits the null statement, and that
		// error is ignored.
		_selectString = null;
		try {
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
		}
		return this;
	}
}
