/*
 * Builds two maps from a keystore, alias to private key and alias to X.509 certificate chain, and
 * answers key-manager queries from them by matching the requested key type against the public key
 * algorithm of each chain's first certificate. Only the constructor fills the maps. The
 * get...Aliases methods filter the aliases, server aliases also by issuer names. The choose
 * methods return element 0 of that result, whose order follows HashMap iteration. Every lookup
 * logs its input and result through log4j.
 */
package com.taltavia.tools.security;

import com.sun.net.ssl.X509KeyManager;
import com.sun.net.ssl.internal.ssl.X500Name;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import sun.security.util.Debug;

public class PatchedX509KeyManagerImpl implements X509KeyManager {
    private final Logger syslog;

    /**
     * Maps alias to the Key recovered with the constructor's keypass; getPrivateKey returns only
     * values that are PrivateKey instances.
     */
    private HashMap privateKeys = new HashMap();
    /**
     * Maps alias to an X509Certificate[] chain of at least one element; every alias here also has
     * an entry in privateKeys.
     */
    private HashMap certificateChains = new HashMap();
    private static final Debug debug = Debug.getInstance("ssl");

    /**
     * Maps key type to the String[] that getServerAliases returned for it without principals; it
     * is filled lazily and never cleared.
     */
    private HashMap serverAliasCache = new HashMap();

    /**
     * Construct an X509KeyManagerImpl. The "keystore" KeyStore should be
     * initialized with each private key using it's alias as the entry name. The
     * keypass specifies the password used to protect the private keys.
     */
    public PatchedX509KeyManagerImpl(KeyStore keystore, char[] keypass)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        // logger
        syslog = Logger.getLogger(com.taltavia.tools.security.PatchedX509KeyManagerImpl.class);
        /*
        * If the keystore was not provided, the manager stays empty.
        */
        if (keystore == null) {
            // With no keystore both maps stay empty, so alias queries return empty arrays and
            // chain or key lookups return null.
            return;
        }

        /*
        * Iterate over each private key in the keystore, recording key
        * entries and their certificate chains.
        */
        for (Enumeration e = keystore.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();

            // Private key entries have at least one cert in their chain.
            if (!keystore.isKeyEntry(alias)) {
                // Trusted certificate entries carry no private key and are ignored.
                continue;
            }

            // make sure we have a matching set to deal with
            Certificate chain[] = keystore.getCertificateChain(alias);
            if ((chain == null) || (chain.length == 0)) {
                continue;
            }

            // We only deal with X.509 certificates
            if (!(chain[0] instanceof X509Certificate)) {
                continue;
            }
            // The chain is retyped as X509Certificate[] because getCertificateChain accepts only
            // that array type and getClientAliases and getServerAliases cast to it.
            if (!(chain instanceof X509Certificate[])) {
                X509Certificate x509Chain[] = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, x509Chain, 0, chain.length);
                chain = x509Chain;
            }

            // extract the key entry
            Key key = keystore.getKey(alias, keypass);
            certificateChains.put(alias, chain);
            StringBuffer mySB = new StringBuffer(alias + "  -----> "
                    + chain.length + "\n" + "===========================");
            // Lists each certificate's issuer name, numbered from 1; a name that fails to parse is
            // logged and skipped, so the summary and the key registration still go ahead.
            for (int i = 0; i < chain.length; i++) {
                try {
                    X500Name name = new X500Name(((X509Certificate) chain[i])
                            .getIssuerDN().getName());
                    mySB.append("\n" + (i + 1) + ". " + name + "\n");
                } catch (Exception ex) {
                    syslog.error(ex.getMessage());
                }
            }
            mySB.append("=============================");
            syslog.info(mySB.toString());

            // Add the key to the alias map
            privateKeys.put(alias, key);
            // Console tracing appears only when SSL debugging is on with the keymanager option.
            if ((debug != null) && Debug.isOn("keymanager")) {
                System.out.println("found key for : " + alias);
            }
        }
        syslog.info("PatchedX509KeyManagerImpl created");
    }

    /**
     * Choose the first matching value from getClientAliases.
     */
    public String chooseClientAlias(String s, Principal[] principal) {
        // Returns null when no alias has a key of type s.
        String[] aliases = getClientAliases(s, principal);
        String retValue = null;

        if (aliases.length == 0) {
            retValue = null;
        } else {
            retValue = aliases[0];
        }

        syslog.info("chooseClientAlias : (" + s + ") <-> " + retValue);

        return (retValue);
    }

    /**
     * Choose the first matching value from getServerAliases. Without
     * principals the aliases are cached per key type.
     */
    public synchronized String chooseServerAlias(String s, Principal[] principal) {
        String[] aliases = null;

        // The result is cached only without principals, because then it depends on s alone; with
        // principals the aliases are recomputed on every call.
        if ((principal == null) || (principal.length == 0)) {
            aliases = (String[]) serverAliasCache.get(s);

            if (aliases == null) {
                aliases = getServerAliases(s, principal);
                serverAliasCache.put(s, aliases);
            }
        } else {
            aliases = getServerAliases(s, principal);
        }

        String retValue = null;

        // getServerAliases always returns an array, possibly empty, so only the empty case maps to
        // null.
        if (aliases.length == 0) {
            retValue = null;
        } else {
            retValue = aliases[0];
        }

        syslog.info("chooseServerAlias : (" + s + ") <-> " + retValue);

        return (retValue);
    }

    public X509Certificate[] getCertificateChain(String s) {
        Object obj = certificateChains.get(s);

        X509Certificate[] retValue = null;

        // An unknown alias yields null, since get returns null and null is not an instance of the
        // array type.
        if (!(obj instanceof X509Certificate[])) {
            retValue = null;
        } else {
            retValue = (X509Certificate[]) obj;
        }

        syslog.info("getCertificateChain : (" + s + ") <-> "
                + (retValue == null ? null : Arrays.asList(retValue)));
        return (retValue);
    }

    /**
     * Returns the aliases whose public key algorithm matches the given key
     * type.
     */
    public String[] getClientAliases(String s, Principal[] principal) {

        Iterator iter = certificateChains.keySet().iterator();
        HashMap hm = new HashMap();

        // Principals are only logged here; they do not narrow the client aliases.
        int plen = (principal == null) ? 0 : principal.length;

        while (iter.hasNext()) {
            String alias = (String) iter.next();
            X509Certificate[] aliasChain = (X509Certificate[]) certificateChains
                    .get(alias);
            StringBuffer mySB = new StringBuffer(s + "  -----> "
                    + aliasChain.length + "\n" + "===========================");

            syslog.info("getClientAliases s = " + s);
            for (int i = 0; i < plen; i++) {
                syslog.info("  * principal = " + principal[i]);
            }

            // The key type must equal the algorithm name exactly, case included: s "RSA" keeps an
            // alias whose first certificate has an RSA key and drops one with a DSA key.
            String sdef = aliasChain[0].getPublicKey().getAlgorithm();
            if (s.equals(sdef)) {
                hm.put(alias, alias);
            }
        }

        // The HashMap serves as a set of aliases, so each alias appears once.
        String[] retValue = (String[]) hm.values().toArray(new String[hm.size()]);
        // dump
        syslog.info("getClientAliases : (" + s + ", "
                + (principal == null ? null : Arrays.asList(principal)) + ") <-> "
                + Arrays.asList(retValue));
        return (retValue);
    }

    public PrivateKey getPrivateKey(String s) {
        Object obj = privateKeys.get(s);

        PrivateKey retValue = null;

        // Null is returned both for an unknown alias and for a stored key that is not a
        // PrivateKey.
        if (!(obj instanceof PrivateKey)) {
            retValue = null;
        } else {
            retValue = (PrivateKey) obj;
        }

        syslog.info("getPrivateKey : (" + s + ") <-> " + retValue);
        return (retValue);
    }

    /**
     * Returns the aliases whose public key algorithm matches the given key
     * type and whose chain has an issuer among the given principals.
     */
    public String[] getServerAliases(String s, Principal[] principal) {
        Iterator iter = certificateChains.keySet().iterator();
        HashMap hm = new HashMap();

        int plen = (principal == null) ? 0 : principal.length;

        while (iter.hasNext()) {
            String alias = (String) iter.next();
            X509Certificate[] aliasChain = (X509Certificate[]) certificateChains
                    .get(alias);
            // Only the first certificate's key algorithm decides the key-type match, as in
            // getClientAliases.
            String sdef = aliasChain[0].getPublicKey().getAlgorithm();

            if (!s.equals(sdef)) {
                continue;
            }

            // if no principals found, add it without checking
            for (int i = 0; i < plen; i++) {
                for (int n = 0; n < aliasChain.length; n++) {

                    X500Name x500Name = null;

                    try {
                        x500Name = new X500Name(aliasChain[n].getIssuerDN()
                                .getName());
                    } catch (IOException ioe) {
                        if ((debug != null) && Debug.isOn("keymanager")) {
                            System.out.println("X500Name threw: " + ioe);
                        }
                        continue;
                    }

                    // The comparison is X500Name.equals against the given Principal, so a match
                    // depends on how that method treats the principal's class.
                    if (x500Name.equals(principal[i])) {
                        hm.put(alias, alias);
                        if ((debug != null) && Debug.isOn("keymanager")) {
                            System.out.println("matching server alias : "
                                    + alias);
                        }
                        break;
                    }
                }
            }

            // Without principals every alias with a matching key algorithm is accepted, as the
            // loop above ran zero times.
            if (plen == 0) {
                hm.put(alias, alias);
                if ((debug != null) && Debug.isOn("keymanager")) {
                    System.out.println("matching server alias : " + alias);
                }
            }
        }

        String[] retValue = (String[]) hm.values().toArray(new String[hm.size()]);
        // dump
        syslog.info("getClientAliases : (" + s + ", "
                + (principal == null ? null : Arrays.asList(principal)) + ") <-> "
                + Arrays.asList(retValue));
        return (retValue);
    }
}
