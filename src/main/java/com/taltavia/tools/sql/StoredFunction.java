package com.taltavia.tools.sql;

import com.taltavia.tools.AppErr;
import com.taltavia.tools.log;

import java.sql.ResultSet;

import oracle.jdbc.OracleCallableStatement;

/**
 Class for executing ORACLE stored function.<br>
 As base it expanding StoredProcedure.<br>
 Execution of stored function return single value. Value as string can be get by method getReturnString().<br>
 In case of execution error AppErr will be thrown.<br>
 */

public class StoredFunction extends StoredProcedure {

    /**
     this.execute return string as value returned by oracle function 'return' statement
     @param inName full sp name with package prefix `package.sp`
     */
    public StoredFunction(String inName) throws AppErr {
        // By default the function result is read as VARCHAR text.
        this(inName, oracle.jdbc.OracleTypes.VARCHAR);
    }

    public StoredFunction(String inName, int outParameterType)
            throws AppErr {
        super(inName);
        _isResultNeeded = true;
        // The function result is registered as parameter 1, the same index getReturnCursor reads.
        _outParametersTypes.put("1", new Integer(outParameterType));
    }

    /**
     Return string with returned value.
     got single argument as result
     @return  Coded result
     */
    public String getReturnString() {
        log.dbg(4, this, "StoredFunction::getReturnString> result>" + _returnResult);
        return _returnResult;
    }

    /**
     Return returned execution result code as int. Valid after execute.
     @return Int return code.
     */

    public int getReturnInt() {
        // Throws NumberFormatException when the result is null or not an integer.
        return Integer.parseInt(getReturnString());
    }

    /**
     Method for getting returned SYS_REFCURSORS.
     @return result set of stored procedure result
     */
    public ResultSet getReturnCursor() throws AppErr {
        try {
            // Works only after execute, and only when parameter 1 was registered as a cursor type.
            return ((OracleCallableStatement) this.cstmt).getCursor(1);
        }
        catch (Exception ex) {
            throw new AppErr(ex, "StoredFunction::getReturnString> unexpected");
        }
    }

    public StoredFunction executeAsserted() throws AppErr {
        super.execute();
        int rc = getReturnInt();
        // Any non-zero return code raises an AppErr naming the code and the function.
        if (getReturnInt() != 0) {
            throw new AppErr("Unexpected return code <" + rc + "> in call of :" + getName());
        }
        return this;
    }
}
