package com.taltavia.tools.security;

import com.taltavia.tools.utils.StringUtils;
import com.sun.net.ssl.X509TrustManager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import sun.security.util.Debug;

/**
 * An implementation of the TrustManager interface that reads in a set of
 * trusted certs from a keystore. If a client/server certificate chain
 * reaches one of the trusted certs, the chain is considered valid.
 */
public final class PatchedX509TrustManagerImpl implements X509TrustManager {
    /**
     * The map of trusted certificates. Used for lookup in isTrusted.
     */
    private Map trustedCerts = new HashMap();

    private X509Certificate[] acceptedIssuers;

    /**
     * Initialize the X509TrustManagerImpl with trusted certs from the
     * specified keystore.
     */
    public PatchedX509TrustManagerImpl(KeyStore keystore) throws KeyStoreException {
        /*
        * If the keystore was not provided, there are no trusted certs.
        */
        if (keystore == null) {
            acceptedIssuers = new X509Certificate[0];
            return;
        }

        /*
        * Grab all the certificates from the keystore. For key entries the
        * first certificate of the chain is trusted as well.
        */
        for (Enumeration e = keystore.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            if (keystore.isCertificateEntry(alias)) {
                Certificate certificate = keystore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    if ((debug != null) && Debug.isOn("trustmanager")) {
                        System.out
                                .println("adding as trusted cert: " + certificate);
                    }
                    trustedCerts.put(certificate, certificate);
                }
            } else if (keystore.isKeyEntry(alias)) {
                Certificate certificates[] = keystore.getCertificateChain(alias);
                if ((certificates != null) && (certificates.length > 0)
                        && (certificates[0] instanceof X509Certificate)) {
                    if ((debug != null) && Debug.isOn("trustmanager")) {
                        System.out.println("adding private entry as trusted cert: "
                                + certificates[0]);
                    }
                    trustedCerts.put(certificates[0], certificates[0]);
                }
            }
        }
        acceptedIssuers = new X509Certificate[trustedCerts.size()];
        trustedCerts.values().toArray(acceptedIssuers);
    }

    /**
     * Replace out-of-date certificates of the chain with valid ones from the
     * keystore and append a missing local root certificate.
     */
    private X509Certificate[] fixChain(X509Certificate[] chain) {
        ArrayList fixedList = new ArrayList(chain.length);
        boolean changed = false;

        // 0 size means stop checking, and return an empty list during
        // the validity check.
        if (chain.length == 0) {
            return chain;
        }

        Date datenow = new Date();

        // run across the chain and make sure we have valid certificates
        // for each element
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];

            boolean isValid = true;

            try {
                String checkVal = System.getProperty("javax.net.ssl.nocertvaliditycheck");

                if (StringUtils.equalsIgnoreCase(checkVal, "true")) {
                    isValid = true;
                } else {
                    cert.checkValidity(datenow);
                }
            } catch (Exception e) {
                // not found to be valid.
                isValid = false;
            }

            if (!isValid) {
                if ((debug != null) && Debug.isOn("trustmanager")) {
                    System.out.println("out of date cert: " + cert);
                }

                cert = findUpdatedCertificate(cert);

                // this certificate isn't found in the keystore. Bail.
                if (cert == null) {
                    return new X509Certificate[0];
                }

                if ((debug != null) && Debug.isOn("trustmanager")) {
                    System.out.println("updated cert with: " + cert);
                }
                changed = true;
            }

            fixedList.add(cert);
        }

        // make sure the last element is a root cert ...
        int last = chain.length - 1;
        Principal sub = chain[last].getSubjectDN();
        Principal iss = chain[last].getIssuerDN();

        if (!iss.equals(sub)) {
            X509Certificate cert = findLocalRoot(chain[last]);

            if (cert != null) {
                if ((debug != null) && Debug.isOn("trustmanager")) {
                    System.out.println("add missing root cert: " + cert);
                }
                changed = true;
                fixedList.add(cert);
            }
        }

        if (changed == true) {
            X509Certificate[] newChain = (X509Certificate[]) fixedList
                    .toArray(new X509Certificate[fixedList.size()]);
            return newChain;
        }

        // else
        return chain;
    }

    /**
     * Check if basic constraints of the given X509Certificate is consistent
     * with the certchain's position. In case of an error throws an
     * Exception.
     */
    private void checkBasicConstraints(X509Certificate cert,
                                       Set critCertExt, int certchainSeqno) throws Exception {
        if ((critCertExt == null) || critCertExt.isEmpty()) {
            return;
        } else if (!critCertExt.contains(BASIC_CONSTRAINS_OID)) {
            return;
        } else {
            int constraintSize = cert.getBasicConstraints();

            if ((constraintSize >= 0) || (certchainSeqno > 0)) {
                if (certchainSeqno > 0) {
                    if ((certchainSeqno - 1) > constraintSize) {
                        // violation of basic constraint size
                        throw new Exception("Violated basic constraints");
                    }
                }
            }
        }
    }

    /**
     * Check the critical extensions of the given X509Certificate: only basic
     * constraints (2.5.29.19) and key usage (2.5.29.15) are known, and they
     * must fit the certchain's position. In case of an error throws an
     * Exception.
     */
    private void checkCriticalExtensions(X509Certificate cert, int certchainSeqno)
            throws Exception {

        // only extensions marked critical are checked
        Set ces = cert.getCriticalExtensionOIDs();

        if ((ces == null) || (ces.size() == 0)) {
            return;
        } else {
            checkUnknownCriticalExtensions(ces);
            checkBasicConstraints(cert, ces, certchainSeqno);

            if (certchainSeqno == 0) {
                // check if the KeyUsage has digitalSignature enabled,
                // for the end entity certificate...
                checkDigitalSignatureUsage(cert, ces);
            } else {
                // check if the KeyUsage has keyCertSign enabled,
                // in case of an CA certificate ...
                // this will check also self-issued certificates..
                checkKeyCertSignUsage(cert, ces);
            }
        }
    }

    /**
     * Check if the KeyUsage of the given X509Certificate has digitalSignature
     * enabled in case key usage (2.5.29.15) is marked as critical.
     */
    private void checkDigitalSignatureUsage(X509Certificate cert,
                                            Set critCertExt) throws Exception {
        if ((critCertExt == null) || critCertExt.isEmpty()) {
            return;
        } else if (critCertExt.contains(KEY_USAGE_OID) == false) {
            return;
        } else {
            boolean[] bkus = cert.getKeyUsage();

            if ((bkus != null) && (bkus.length > 0)) {
                // has digitalSignature enabled?
                if (bkus[0] == false) {
                    throw new Exception("Wrong key usage");
                }
            }
        }
    }

    /**
     * Check if the KeyUsage of the given X509Certificate has keyCertSign
     * enabled in case key usage (2.5.29.15) is marked as critical.
     */
    private void checkKeyCertSignUsage(X509Certificate cert, Set critCertExt)
            throws Exception {
        if ((critCertExt == null) || critCertExt.isEmpty()) {
            return;
        } else if (critCertExt.contains(KEY_USAGE_OID) == false) {
            return;
        } else {
            boolean bkus[] = cert.getKeyUsage();

            if ((bkus != null) && (bkus.length > 5)) {
                // has keyCertSign enabled?
                if (bkus[5] == false) {
                    throw new Exception("Wrong key usage");
                }
            }
        }
    }

    /**
     * Check if the given X509Certificate does not contain unknown critical
     * extensions. In case of an error throws an Exception.
     * 
     * @currently we recognise basic constraints and key usage.
     */
    private void checkUnknownCriticalExtensions(Set crit) throws Exception {
        if (crit.size() == 1) {
            if (crit.contains(BASIC_CONSTRAINS_OID)
                    || crit.contains(KEY_USAGE_OID)) {
                return;
            } else {
                throw new Exception("Contains unknown critical extensions");
            }
        } else if (crit.size() == 2) {
            if (crit.contains(BASIC_CONSTRAINS_OID)
                    && crit.contains(KEY_USAGE_OID)) {
                return;
            } else {
                throw new Exception("Contains unknown critical extensions");
            }
        } else if (crit.size() > 2) {
            throw new Exception("Contains unknown critical extensions");
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers.clone();
    }

    /**
     * Find the provided certificate in the TrustedCerts collection. Used in
     * dealing with out-of-date certificates.
     */
    private X509Certificate findUpdatedCertificate(X509Certificate cert) {
        Principal sub = cert.getSubjectDN();
        Principal iss = cert.getIssuerDN();
        PublicKey key = cert.getPublicKey();

        Date date = new Date();

        // run over all certs, and see if any match
        for (Iterator iter = trustedCerts.values().iterator(); iter.hasNext();) {
            X509Certificate tcert = (X509Certificate) iter.next();

            if (tcert.getSubjectDN().equals(sub)
                    && tcert.getIssuerDN().equals(iss)
                    && tcert.getPublicKey().equals(key)) {
                try {
                    String checkVal = System.getProperty("javax.net.ssl.nocertvaliditycheck");

                    if (StringUtils.equalsIgnoreCase(checkVal, "true")) {
                        return (tcert);
                    } else {
                        tcert.checkValidity(date);
                        return (tcert);
                    }
                } catch (Exception e) {
                    // out of date as well, keep looking
                }
            }
        }

        return null;
    }

    /**
     * Find the root certificate of this certificate, if any of the
     * registered roots have issued it.
     */
    private X509Certificate findLocalRoot(X509Certificate cert) {
        Principal iss = cert.getIssuerDN();

        Date date = new Date();

        // run over all certs, and see if any match
        for (Iterator iter = trustedCerts.values().iterator(); iter.hasNext();) {
            X509Certificate tcert = (X509Certificate) iter.next();

            // match only the ownership on this certificate, not the key.
            if (tcert.getSubjectDN().equals(iss)) {
                try {
                    String checkVal = System.getProperty("javax.net.ssl.nocertvaliditycheck");

                    if (StringUtils.equalsIgnoreCase(checkVal, "true")) {
                        return (tcert);
                    } else {
                        tcert.checkValidity(date);
                        return (tcert);
                    }
                } catch (Exception e) {
                    if ((debug != null) && Debug.isOn("trustmanager")) {
                        System.out.println("local root cert is invalid: " + tcert);
                    }
                }
            }
        }

        return (null);
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        return checkChain(chain);
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        return checkChain(chain);
    }

    private boolean checkChain(X509Certificate chain[]) {
        chain = fixChain(chain);

        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];

            //
            // first check our unknown critical extensions.
            //
            try {
                checkCriticalExtensions(cert, i);
            } catch (Exception e) {
                if ((debug != null) && Debug.isOn("trustmanager")) {
                    System.out.println("failed critical extension check: " + e);
                }
                return false;
            }

            //
            // Next see if the cert is in our key store
            //
            if (isTrusted(cert)) {
                if ((debug != null) && Debug.isOn("trustmanager")) {
                    System.out.println("stop on trusted cert: " + cert);
                }
                return true;
            }

            //
            // See if the next cert signed the current one. The last cert
            // is checked against itself.
            //
            Principal iss = cert.getIssuerDN();
            X509Certificate next;

            if (i + 1 >= chain.length) {
                next = cert; // technically not correct, but should work.
            } else {
                next = chain[i + 1];
            }

            Principal prn = next.getSubjectDN();

            if (!iss.equals(prn)) {
                if ((debug != null) && Debug.isOn("trustmanager")) {
                    System.out.println("issuer != subject DN");
                }
                return false;
            }

            try {
                cert.verify(next.getPublicKey());
            } catch (Exception e) {
                if ((debug != null) && Debug.isOn("trustmanager")) {
                    System.out.println("verify failed: " + cert);
                    System.out.println("verify exception was: " + e);
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Is certificate in our trusted cert list?
     */
    private boolean isTrusted(X509Certificate cert) {
        return (trustedCerts.containsKey(cert));
    }

    /*
     * Debug instance for SSL tracing.
     */
    private static final Debug debug = Debug.getInstance("ssl");

    /*
     * Basic constraints extension's OID is 2.5.29.19.
     */
    private static final String BASIC_CONSTRAINS_OID = "2.5.29.19";

    /*
     * Key usage extension's OID is 2.5.29.15.
     */
    private static final String KEY_USAGE_OID = "2.5.29.15";
}
