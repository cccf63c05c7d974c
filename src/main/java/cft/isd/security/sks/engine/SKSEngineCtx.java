/*
 * Declares a mutable per-operation context holding major and minor error codes, an error message,
 * a throwable, a function id, extra operation data and a certificate-expired flag. It also holds a
 * digester handle with its own validity flag, plus clean.
 */
package cft.isd.security.sks.engine;

public interface SKSEngineCtx
{
    void setMajorErrCode(long majorErrCode);
    long getMajorErrCode();

    void setMinorErrCode(long minorErrCode);
    long getMinorErrCode();

    void setErrMessage(byte[] errMsg);
    String getErrMessage();

    void setThrowable(Throwable th);
    Throwable getThrowable();

    void setFunCtxId(int funId);
    int getFunCtxId();

    void setCurOpAdditionalData(byte[] info);
    byte[] getCurOpAdditionalData();

    void setCertExpired(boolean certExpired);
    boolean isCertExpired();

    void setDigesterHandle(long digesterHandle);
    long getDigesterHandle();
    void clearDigesterHandle();
    boolean isDigesterHandleValid();

    void clean();
}
