/*
 * Adds a pipe name to the Oracle connection settings.
 */
package com.taltavia.tools.db;

public interface PipeAccess extends OraDbAccess {

	public static final String PIPE_ID_PARAM = "pipeId";


    public String getPipeName();
}
