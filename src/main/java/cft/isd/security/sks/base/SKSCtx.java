/*
 * Per-session context state: the key, cached key and certificate store paths, two keystore
 * passwords, the key import mode and its flags, the container name, the selected card and the
 * native engine context. SKSCtxImpl is the implementation in this package.
 */
package cft.isd.security.sks.base;

import cft.isd.security.sks.card.SKSCardInfo;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.engine.SKSEngineCtx;

public interface SKSCtx {
	public SKSEngineCtx getEngineCtx();
	void setKeyStorePath(String p);
    String getKeyStorePath();
    void setCachedKeyStorePath(String p);
    String getCachedKeyStorePath();
    void setCertStorePath(String p);
    String getCertStorePath();
    /**
     * The toSign flag picks one of two independent password slots, so signing and non-signing
     * passwords are kept apart.
     */
    void setKeyStorePassword(boolean toSign, char[] p);
    char[] getKeyStorePassword(boolean toSign);
    void clearPassword(boolean toSign);
    void clearPasswords();

    void setCurKeyToSign(boolean f);
    boolean isCurKeyToSign();

    void setUseRegValForCachedKey(boolean f);
    boolean needUseRegValForCachedKey();

    public void setImportKeyMode(IMPORT_KEY_MODE mode);
    public IMPORT_KEY_MODE getImportKeyMode();
    public void setKeyImported(boolean isKeyImported);
    public boolean isKeyImported();
    public void setContainerName(String containerName);
    public String getContainerName();

    public void setCurrentCardSelector(SKSCardInfo selector);
    public SKSCardInfo getCurrentCardSelector();

}
