/*
 * Calls a server-side package function over a pooled connection, sending a request object and
 * extra info as structured types, and returns the answer object or, if that is null, the fault
 * object. The caller's type map is set on each borrowed connection before the call, and the
 * connection is closed after every call.
 */
package com.taltavia.tools.test;

import com.taltavia.tools.db.OraConnectionPool;
import com.taltavia.tools.db.OraDbAccess;
import com.taltavia.tools.db.SqlCallBean;
import com.taltavia.tools.db.SqlObjectParameter;
import com.taltavia.tools.udt.DataHolder;
import com.taltavia.tools.utils.DbUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import javax.sql.DataSource;

public class CallServer {


    private OraConnectionPool сonnectionPool;
    private String packagePrefix;
    private Map holderTableMap;
    protected static String EXT_INFO_SQL_TYPE_PREFIX = "EXTINFOTYPE";
    protected static String FAULT_SQL_TYPE_PREFIX = "FAULT";

    public CallServer(OraDbAccess oraDbAccess, String packagePrefix, Map holderTableMap) throws SQLException{
        this.packagePrefix = packagePrefix;
        this.holderTableMap = holderTableMap;
        сonnectionPool = DbUtils.getPool(oraDbAccess);
    }


    public DataHolder getAnswer(DataHolder request, DataHolder extInfo) throws SQLException{

        DataSource dataSource = сonnectionPool.getDataSource();
        Connection connection = dataSource.getConnection();
        try {
        connection.setTypeMap(holderTableMap);
        // The suffix keeps the last underscore. For example, "REQ_X" gives "_X", so the ext-info
        // type is "EXTINFOTYPE_X" and the fault type is "FAULT_X". A name with no underscore makes
        // substring throw.
        String fuaSqlTypeSuffix = request.getSQLTypeName().substring(request.getSQLTypeName().lastIndexOf('_'), request.getSQLTypeName().length());

        SqlCallBean callBean = new SqlCallBean("{? = call "+ packagePrefix + "$client.call_server(?, ?, ?, ?, ?)}");
        // Indexes follow the placeholders: 1 is the function result and 2 to 6 are the arguments.
        // Parameter 3 is added after 4 but still binds the third placeholder.
        callBean.addParameter(new SqlObjectParameter(false, null, 1, Types.INTEGER, null));
        callBean.addParameter(new SqlObjectParameter(true, request, 2, Types.STRUCT, request.getSQLTypeName()));
        // Replaces the first three characters with "ANS", so "REQ_X" becomes "ANS_X".
        callBean.addParameter(new SqlObjectParameter(false, null, 4, Types.STRUCT, "ANS" + request.getSQLTypeName().substring("REQ".length())));
        callBean.addParameter(new SqlObjectParameter(true, extInfo, 3, Types.STRUCT, EXT_INFO_SQL_TYPE_PREFIX + fuaSqlTypeSuffix));
        callBean.addParameter(new SqlObjectParameter(false, null, 5, Types.STRUCT, EXT_INFO_SQL_TYPE_PREFIX + fuaSqlTypeSuffix));
        callBean.addParameter(new SqlObjectParameter(false, null, 6, Types.STRUCT, FAULT_SQL_TYPE_PREFIX + fuaSqlTypeSuffix));
        callBean.executeCall(connection);

        DataHolder answer = (DataHolder) callBean.getOutParameter(4);

        if (answer != null){
            return answer;
        }

        // Reached only when the answer is null; the fault value may itself be null.
        return (DataHolder)callBean.getOutParameter(6);
        } finally {
            connection.close();
        }
    }

}
