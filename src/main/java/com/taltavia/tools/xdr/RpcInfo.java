/*
 * Holds an ONC RPC program, version and procedure number triple, with no setters, and compares and
 * hashes by all three so it can serve as a map key. XdrCall carries one per call.
 */
package com.taltavia.tools.xdr;

public class RpcInfo {
    private long program;
    private long version;
    private long procedure;

    public RpcInfo(long program, long version, long procedure) {
        this.program = program;
        this.version = version;
        this.procedure = procedure;
    }

    public long getProgram() {
        return program;
    }

    public long getVersion() {
        return version;
    }

    public long getProcedure() {
        return procedure;
    }

    /**
     * Equal only when the other object is exactly this class and all three numbers match, so a
     * subclass instance never compares equal.
     */
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RpcInfo rpcInfo = (RpcInfo) o;

        if (procedure != rpcInfo.procedure)
            return false;
        if (program != rpcInfo.program)
            return false;
        if (version != rpcInfo.version)
            return false;

        return true;
    }

    /**
     * Folds each long's high 32 bits into its low 32 by XOR, then combines the fields with
     * multiplier 29. For program 1, version 1 and procedure 1 the result goes 1, then 30, then
     * 871.
     */
    public int hashCode() {
        int result;
        result = (int) (program ^ (program >>> 32));
        result = 29 * result + (int) (version ^ (version >>> 32));
        result = 29 * result + (int) (procedure ^ (procedure >>> 32));
        return result;
    }

    public static String classVersion() {
        return "$Id: RpcInfo.java,v 1.2 2005/09/27 03:41:31 devuser1 Exp $";
    }

    public String toString() {
        return new StringBuffer()
                .append("RpcInfo{")
                .append("procedure=").append(procedure)
                .append(", program=").append(program)
                .append(", version=").append(version)
                .append("}").toString();
    }
}
