/*
 * Keeps each context value in a plain field. The digester handle has a validity flag that
 * setDigesterHandle sets and clearDigesterHandle resets.
 */
package cft.isd.security.sks.engine;

public class SKSEngineCtxImpl implements SKSEngineCtx
{
    private long majorErrCode;
    private long minorErrCode;
    private String errMessage;
    private Throwable throwable;
    private long digesterHandle;
    private byte[] curOpAdditionalData;
    private boolean certExpired;
    private boolean digesterHandleValid;
    private int funCtxId;

    @Override
    public void setMajorErrCode(long majorErrCode)
    {
        this.majorErrCode = majorErrCode;
    }

    @Override
    public long getMajorErrCode()
    {
        return majorErrCode;
    }

    @Override
    public void setMinorErrCode(long minorErrCode)
    {
        this.minorErrCode = minorErrCode;
    }

    @Override
    public long getMinorErrCode()
    {
        return minorErrCode;
    }

    @Override
    public void setErrMessage(byte[] errMsg)
    {
        // The bytes are decoded with the platform default charset, and a null array throws
        // NullPointerException.
        this.errMessage = new String(errMsg);
    }

    @Override
    public String getErrMessage()
    {
        return errMessage;
    }

    @Override
    public void setThrowable(Throwable th)
    {
        throwable = th;
    }

    @Override
    public Throwable getThrowable()
    {
        return throwable;
    }

    @Override
    public void setCurOpAdditionalData(byte[] info)
    {
        // Stores the array reference itself, so later changes to the caller's array show through
        // the getter.
        curOpAdditionalData = info;
    }

    @Override
    public byte[] getCurOpAdditionalData()
    {
        return curOpAdditionalData;
    }

    @Override
    public void setCertExpired(boolean certExpired)
    {
        this.certExpired = certExpired;
    }

    @Override
    public boolean isCertExpired()
    {
        return certExpired;
    }

    @Override
    public void setFunCtxId(int funId)
    {
        this.funCtxId = funId;
    }

    @Override
    public int getFunCtxId()
    {
        return funCtxId;
    }


    @Override
    public void clearDigesterHandle()
    {
        // Before any set, the handle is 0 with the flag false, and after clearing it is -1.
        // Validity must be read from the flag, not from the handle value.
        digesterHandle = -1;
        digesterHandleValid = false;
    }
    @Override
    public long getDigesterHandle()
    {
        return digesterHandle;
    }

    @Override
    public boolean isDigesterHandleValid()
    {
        return digesterHandleValid;
    }

    @Override
    public void setDigesterHandle(long digesterHandle)
    {
        this.digesterHandle = digesterHandle;
        // Any handle value, including -1, counts as valid once set here.
        this.digesterHandleValid = true;
    }

    @Override
    public void clean()
    {
        // Resets the error fields, extra data and expired flag. funCtxId and the digester handle
        // and flag are left as they were, so a digester handle survives clean.
        this.minorErrCode = 0;
        this.majorErrCode = 0;
        this.errMessage = null;
        this.throwable = null;
        this.curOpAdditionalData = null;
        this.certExpired = false;
    }
}
