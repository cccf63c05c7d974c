/*
 * Mutable holder behind SKSCtx. Passwords live in a two-slot array and are copied on the way in
 * and on the way out, so the stored arrays are never shared with callers and can be zeroed when
 * cleared. Paths pass through the same StringUtils normalization when set. Most other fields use
 * plain setters, but the container name rejects null or empty values. No method synchronizes.
 */
package cft.isd.security.sks.base;

import cft.isd.security.sks.card.SKSCardInfo;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.engine.SKSEngineCtx;
import cft.isd.security.sks.engine.SKSEngineCtxImpl;
import cft.isd.tools.utils.StringUtils;

import java.util.Arrays;

public class SKSCtxImpl implements SKSCtx {

	private String keyStorePath, extKeyStorePath, certStorePath, containerName;
	private boolean keyImported, useRegValForExternKey;
	/**
	 * A new context uses CRYPT_EXPORTABLE until setImportKeyMode changes it.
	 */
	private IMPORT_KEY_MODE importKeyMode = IMPORT_KEY_MODE.CRYPT_EXPORTABLE;
	/**
	 * Each context owns its own engine context, created with it and never replaced.
	 */
	private SKSEngineCtx ctx = new SKSEngineCtxImpl();
	private SKSCardInfo cardSelector = null;

	@Override
	public SKSEngineCtx getEngineCtx() {
		return ctx;
	}
	
	/**
	 * Slot 1 holds the signing password and slot 0 the other one; both start as null.
	 */
	private char[][] keyStorePswd = new char[2][];

	private boolean curKeyToSign;

	private static int idxKeyStorePswd(boolean toSign) {
		return toSign ? 1 : 0;
	}

	@Override
	public void setKeyStorePassword(boolean toSign, char[] pswd) {
		// Stores a copy, so the caller may wipe its own array right away. For example, passing
		// {'a','b'} and then zeroing that array leaves the stored value intact.
		keyStorePswd[idxKeyStorePswd(toSign)] = pswd == null ? null : pswd.clone();
	}

	@Override
	public char[] getKeyStorePassword(boolean toSign) {
		// Returns a fresh copy each time, so a caller that zeroes the result does not erase the
		// stored password. Returns null when the slot is empty or has been cleared.
		return keyStorePswd[idxKeyStorePswd(toSign)] == null ? null : keyStorePswd[idxKeyStorePswd(toSign)].clone();
	}
	
	private static void _clearPassword(char[] p) {
		if(p != null) {
			Arrays.fill(p, (char)0);
			// Clears only the local reference. The callers empty the slot afterwards, so the
			// getter then returns null.
			p = null;
		}
	}

	@Override
	public void clearPassword(boolean toSign) {
		char[] p = keyStorePswd[idxKeyStorePswd(toSign)];
		_clearPassword(p);
		keyStorePswd[idxKeyStorePswd(toSign)] = null;
	}
	
	@Override
	public void clearPasswords() {
		for(char[] p : keyStorePswd) {
			_clearPassword(p);
		}
		// Each password is zeroed first through its old reference; then both slots are set to null
		// so the getters return null.
		Arrays.fill(keyStorePswd, null);
	}
	
	@Override
	public boolean isCurKeyToSign() {
		return curKeyToSign;
	}

	@Override
	public void setCurKeyToSign(boolean toSign) {
		this.curKeyToSign = toSign;
	}


	/**
	 * Shared by all three path setters, so every stored path is normalized the same way.
	 */
	protected static String pathChecker(String s) {
		return StringUtils.sureFinSlashPresent(StringUtils.fillBackSlash(s));
	}

	@Override
	public void setKeyStorePath(String p) {
		this.keyStorePath = pathChecker(p);
	}

	@Override
	public String getKeyStorePath() {
		return this.keyStorePath;
	}

	@Override
	public void setCachedKeyStorePath(String p) {
		this.extKeyStorePath = pathChecker(p);
	}

	@Override
	public String getCachedKeyStorePath() {
		return this.extKeyStorePath;
	}

	@Override
	public void setCertStorePath(String p) {
		this.certStorePath = pathChecker(p);
	}

	@Override
	public String getCertStorePath() {
		return this.certStorePath;
	}

	@Override
	public boolean isKeyImported() {

		return keyImported;
	}

	@Override
	public void setKeyImported(boolean isKeyImported) {
		this.keyImported = isKeyImported;
	}

	@Override
	public void setImportKeyMode(IMPORT_KEY_MODE m) {
		this.importKeyMode = m;
	}

	@Override
	public IMPORT_KEY_MODE getImportKeyMode() {
		return this.importKeyMode;
	}

	@Override
	public String getContainerName() {
		return this.containerName;
	}

	@Override
	public void setContainerName(String cntName) {
		// The explicit null check runs before StringUtils.isEmpty, so the helper never receives
		// null. On rejection, the previous name is kept.
		if(cntName == null || StringUtils.isEmpty(cntName)){
			throw new IllegalArgumentException("Container name parameter has illegal value: null or empty");
		}
		containerName = cntName;
	}

	@Override
	public boolean needUseRegValForCachedKey() {
		return useRegValForExternKey;
	}

	@Override
	public void setUseRegValForCachedKey(boolean need) {
		useRegValForExternKey = need;
	}

	@Override
	public SKSCardInfo getCurrentCardSelector() {
		return cardSelector;
	}

	@Override
	public void setCurrentCardSelector(SKSCardInfo selector) {
		cardSelector = selector;
	}
}
