/*
 * Adds a pipe name to the inherited connection settings. The name is not null-checked, and because
 * equals is inherited, it does not affect equality.
 */
package com.taltavia.tools.db;

import java.sql.SQLException;

public class PipeAccessImpl extends OraDbAccessImpl implements PipeAccess{
    private String pipeName;

    public PipeAccessImpl(String dbUrl, String dbUser, String dbPassword, String pipeName) throws SQLException {
        super(dbUrl, dbUser, dbPassword);
        this.pipeName = pipeName;
    }

    public String getPipeName() {
        return pipeName;
    }

    public static String classVersion() {
        return "$Id: PipeAccessImpl.java,v 1.1 2005/11/02 03:23:20 jdoe Exp $";
    }
}
