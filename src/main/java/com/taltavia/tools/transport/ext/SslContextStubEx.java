/*
 * Wraps an existing SslContextStub and adds a key alias to it. The superclass is built from the
 * wrapped stub's store and password values. Every store, password and key-store-type accessor then
 * forwards to the wrapped stub. Equality and hashing combine the wrapped stub with the alias.
 */
package com.taltavia.tools.transport.ext;

import com.taltavia.tools.security.SslContextStub;

public class SslContextStubEx extends SslContextStub {
    private final SslContextStub delegate;
    private final String keyAlias;

    public SslContextStubEx(SslContextStub delegate, String keyAlias) {
        // The superclass receives the delegate's values as they are at construction, so its own
        // fields start out matching. The overrides below still read through to the delegate
        // afterwards.
        super(
                delegate.getSslKeyStore(),
                delegate.getSslKeyStorePassword(),
                delegate.getSslKeyPassword(),
                delegate.getSslTrustStore(),
                delegate.getSslTrustStorePassword()
        );
        this.delegate = delegate;
        this.keyAlias = keyAlias;
    }

    @Override
    public String getKeyStoreType() {
        return delegate.getKeyStoreType();
    }

    @Override
    public void setKeyStoreType(String keyType) {
        // The type is written to the delegate, not to this object's inherited state, so the change
        // is also seen by anyone else holding the same delegate.
        delegate.setKeyStoreType(keyType);
    }

    @Override
    public char[] getSslKeyPassword() {
        return delegate.getSslKeyPassword();
    }

    @Override
    public String getSslKeyStore() {
        return delegate.getSslKeyStore();
    }

    @Override
    public char[] getSslKeyStorePassword() {
        return delegate.getSslKeyStorePassword();
    }

    @Override
    public String getSslTrustStore() {
        return delegate.getSslTrustStore();
    }

    @Override
    public char[] getSslTrustStorePassword() {
        return delegate.getSslTrustStorePassword();
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so a plain SslContextStub never equals a wrapper, even one
        // built around it.
        if (o == null || getClass() != o.getClass()) return false;

        SslContextStubEx that = (SslContextStubEx) o;

        if (!delegate.equals(that.delegate)) return false;
        if (!keyAlias.equals(that.keyAlias)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination of the same two fields that equals compares, so
        // equal wrappers hash alike.
        int result = delegate.hashCode();
        result = 31 * result + keyAlias.hashCode();
        return result;
    }
}
