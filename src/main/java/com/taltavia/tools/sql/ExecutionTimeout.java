/*
 * Checked exception with no members of its own; only its type carries meaning.
 */
package com.taltavia.tools.sql;

public class ExecutionTimeout extends Exception {
}
