/*
 * Holds a PGP encryption key and a signing key, and copies their key bundles and the sign
 * passphrase into a new PGPBean together with the data handed in.
 */
package com.taltavia.tools.beans.mail;

import com.taltavia.tools.beans.security.PGPBean;
import com.taltavia.tools.utils.ArrayUtils;

import java.security.Key;

import net.suberic.crypto.cryptix.CryptixPGPEncryptionKey;

public class PgpExtMailBean extends ExtMailBean {
    private CryptixPGPEncryptionKey encrKey;
    private CryptixPGPEncryptionKey signKey;

    public PgpExtMailBean(CryptixPGPEncryptionKey encrKey, CryptixPGPEncryptionKey signKey) {
        this.encrKey = encrKey;
        this.signKey = signKey;
    }

    public Key getEncrKey() {
        return encrKey;
    }

    public Key getSignKey() {
        return signKey;
    }

    /**
     * Calls signKey directly, so it throws NullPointerException when no signing key was given.
     */
    public char[] getSignKeyPhrase() {
        return ArrayUtils.clone(signKey.getPassphrase());
    }


    /**
     * Either key may be null, which leaves the matching bundle and passphrase null; compression is
     * turned on for every bean built here and armoring stays at its default false.
     */
    public PGPBean getPGPBean(byte[] data) {
        PGPBean bean = new PGPBean();
        bean.setSignKeyBundle(signKey != null ? signKey.getKeyBundle() : null);
        bean.setSignKeyBundlePasswd(signKey != null ? signKey.getPassphrase() : null);
        bean.setKeyBundle(encrKey != null ? encrKey.getKeyBundle() : null);
        bean.setData(data);
        bean.setCompressed(true);
        return bean;
    }
}
