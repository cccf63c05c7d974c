/*
 * Runs the provider engine in software, holding one RSA private key, public key and certificate in
 * instance fields that the other methods share. Keys enter either by loading a PKCS12 file, which
 * sets the private key and certificate, or by generating a pair, which sets both keys. From there
 * a PKCS#10 request can be built, a returned certificate checked and attached, and the key written
 * back to a file. Signing and verifying use SHA1withRSA. Initialization registers BouncyCastle for
 * the whole JVM, and PKCS12 work asks for the "BC" provider by name, so it must follow
 * initialization.
 */
package cft.isd.security.sks.provider.cps.suncp;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.cert.CertificatesStoreManager;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.consts.PROVIDER_INIT_MODE;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.engine.Engine;
import cft.isd.security.sks.engine.SKSEngineCtxImpl;
import cft.isd.security.sks.provider.service.ProviderEngine;
import cft.isd.security.sks.req.CertificateRequestInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class SunWrapperProvider extends ProviderEngine {
  /**
   * Set by file loading or key generation; read by signing, storing, request building and the
   * certificate match check.
   */
  private PrivateKey privateKey;
  /**
   * Only key generation sets this, and the PKCS#10 request embeds it.
   */
  private PublicKey publicKey;
  /**
   * Set by file loading or enginePutCertificate; returned whatever key usage is asked for.
   */
  private X509Certificate cert;
  private static final String KEYSTORE_ALG = "PKCS12";
  private static final String KEY_GEN_ALG = "RSA";
  private static final String SIG_ALG = "SHA1withRSA";

  SunWrapperProvider(SKS_PROVIDER info) {
    super(info);
  }

  @Override
  protected PROVIDER_INIT_MODE engineInitializeProv(String container, PROVIDER_INIT_MODE mode) {
    // Installs BouncyCastle in the JVM-wide provider list; addProvider does nothing if one with
    // the same name is already there. The container and mode are ignored, and the result is always
    // FOR_SIGN.
    Security.addProvider(new BouncyCastleProvider());
    return PROVIDER_INIT_MODE.FOR_SIGN;
  }

  @Override
  protected void engineTerminateProv() {
    // Removes BouncyCastle by its registered name "BC", which affects every user of it in the JVM.
    Security.removeProvider("BC");
  }

  /**
   * Nothing is cleared here; the key and certificate fields keep their values.
   */
  @Override
  protected void engineClearContainer() {
  }

  @Override
  protected void engineLoadKey(String file, char[] pswd, IMPORT_KEY_MODE mode) throws IOException {
    try {
      // Fails with NoSuchProviderException, which ends up as ProviderException, if BouncyCastle
      // has not been registered.
      KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
      try (FileInputStream is = new FileInputStream(file)) {
        ks.load(is, pswd);
      }
      // Cleared before the scan so that a store with no key entry ends in the IOException below,
      // instead of keeping an earlier key.
      privateKey = null;
      cert = null;
      Enumeration<String> aliases = ks.aliases();
      // the first key entry in the store is taken
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        if (ks.isKeyEntry(alias)) {
          // The store password is also used as the key password.
          privateKey = (PrivateKey) ks.getKey(alias, pswd);
          cert = (X509Certificate) ks.getCertificate(alias);
          break;
        }
      }
    } catch (FileNotFoundException ex) {
      // Caught separately because it is itself an IOException and would otherwise be reported as a
      // wrong password.
      throw ex;
    } catch (Exception ex) {
      // a store that doesn't open with the password is a wrong password, as PKCS12KeyStore expects
      throw ex instanceof IOException ? new SKSException.InvalidPasswordException(ex.getMessage()) : new ProviderException(ex);
    }
    // Thrown outside the try block, so it reaches the caller as a plain IOException.
    if (privateKey == null) throw new IOException("Can't find private key");
  }

  @Override
  protected void engineLoadKey(int keyUsage) {
    // Keys can only come from a file, not be selected by usage.
    throw new UnsupportedOperationException("It will never be supported");
  }

  @Override
  protected void engineStoreKey(int keyUsage, String file, char[] pswd, boolean needIncludeChain) {
    try {
      try (FileOutputStream wh = new FileOutputStream(file)) {
        if (DEBUG) {
          log.debug(new StringBuilder().append("Creating file '").append(file)
                  .append("' using Algorithm '").append(KEYSTORE_ALG).append("'").toString());
        }
        // With the chain, a new empty PKCS12 store gets one entry, alias "1", holding the private
        // key and the current certificate. load(null, null) is what initializes the empty store.
        if (needIncludeChain) {
          KeyStore store = KeyStore.getInstance("PKCS12", "BC");
          store.load(null, null);
          String alias = "1";
          store.setKeyEntry(alias, privateKey, pswd, new Certificate[]{cert});
          store.store(wh, pswd);
        } else {
          // Without the chain, FunPFX.storeKey builds the file bytes from the key's encoded form.
          byte[] b = FunPFX.storeKey(keyUsage, privateKey.getEncoded(), pswd);
          wh.write(b);
        }
        File newKeyFile = new File(file);
        // A missing or zero-length file becomes an IOException, which the outer catch wraps.
        if (!newKeyFile.exists() || newKeyFile.length() == 0) {
          throw new IOException("File not found or empty size, " + file);
        }
        if (DEBUG) {
          log.debug("Finished keystore creation");
        }
      }
    } catch (Exception ex) {
      // Every failure, I/O included, leaves as an unchecked ProviderException.
      throw new ProviderException(ex);
    }
  }

  @Override
  protected boolean enginePutCertificate(X509Certificate cer) {
    if (log.isDebugEnabled())
      log.debug("Put certificate '" + cer.getSubjectDN().getName() + "'");
    try {
      // The chain is checked with expired certificates allowed, and an invalid chain returns false
      // without attaching the certificate.
      checkCertChainValidity(cer);
    } catch (CertPathValidatorException e) {
      log.debug("Certificate chain not valid");
      return false;
    }
    // Matches key and certificate by RSA modulus; this needs an RSA CRT private key and an RSA
    // public key in the certificate. A mismatch throws rather than returning false.
    if (!Objects.equals(((RSAPrivateCrtKey) privateKey).getModulus()
            , ((RSAPublicKey) cer.getPublicKey()).getModulus()))
      throw new IllegalStateException("Certificate not match with private key");
    cert = cer;
    return true;
  }

  @Override
  protected X509Certificate engineGetCertificate(int keyUsage) throws CertificateException {
    return cert;
  }

  @Override
  protected void engineGenerateKayPair(int keyUsage, int keySize) {
    try {
      KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_GEN_ALG);
      // For example, flags 3 give a 2048-bit key, and unknown flags throw inside keySize and come
      // out as ProviderException.
      keyGen.initialize(keySize(keySize), new SecureRandom());
      KeyPair keyPair = keyGen.generateKeyPair();
      privateKey = keyPair.getPrivate();
      publicKey = keyPair.getPublic();
    } catch (Exception ex) {
      throw new ProviderException(ex);
    }
  }

  // maps key flags to an RSA key length in bits
  private static int keySize(int keyFlags) {
    switch (keyFlags) {
      case 0:
        // Flag 0 picks 4096 bits when CertificatesStoreManager reports a 4k key, and 1024 bits
        // otherwise.
        return (CertificatesStoreManager.has4kKey()) ? 4096 : 1024;
      case 1:
        return 1024;
      case 2:
        return 4096;
      case 3:
        return 2048;
      default:
        throw new IllegalArgumentException("illegal key flags, " + keyFlags);
    }
  }

  @Override
  protected boolean engineCheckKeyExistence(int keyUsage) {
    throw new UnsupportedOperationException("It will never be supported");
  }

  @Override
  protected byte[] engineGenerateCertRequestPKCS10(int keyUsage, CertificateRequestInfo requestInfo)
          throws IOException {
    try {
      X509Certificate cert = requestInfo.getCertificate();
      // The subject comes from the supplied certificate's X.500 name when one is present, and from
      // the request's subject DN string when it is not.
      String subjectDN = (cert == null) ? requestInfo.getSubjectDN() : cert.getSubjectX500Principal().getName();
      // Signed with SHA1withRSA by the private key over the generated public key; the attributes
      // are null when no EKU OIDs are given.
      PKCS10CertificationRequest request = new PKCS10CertificationRequest(SIG_ALG, new X500Principal(subjectDN)
              , publicKey, getAttributes(requestInfo.getEkuOIDs()), privateKey);
      return request.getEncoded();
    } catch (Exception ex) {
      throw new ProviderException(ex);
    }
  }

  @Override
  protected byte[] engineSign(byte[] data) throws SignatureException {
    try {
      // A new Signature for each call, taken from the JCA providers in preference order.
      Signature instance = Signature.getInstance(SIG_ALG);
      instance.initSign(privateKey);
      instance.update(data);
      return instance.sign();
    } catch (Exception e) {
      throw new SignatureException(e);
    }
  }

  @Override
  protected boolean engineVerify(byte[] data, byte[] sign, PublicKey pubKey) throws SignatureException {
    try {
      Signature instance = Signature.getInstance(SIG_ALG);
      // No chain check is made for a bare public key, unlike the certificate overload.
      instance.initVerify(pubKey);
      instance.update(data);
      return instance.verify(sign);
    } catch (Exception e) {
      throw new SignatureException(e);
    }
  }

  @Override
  protected boolean engineVerify(byte[] data, byte[] sign, Certificate certificate) throws SignatureException {
    try {
      Signature instance = Signature.getInstance(SIG_ALG);
      // An invalid chain throws and is reported as SignatureException rather than as a false
      // result.
      checkCertChainValidity(certificate);
      instance.initVerify(certificate);
      instance.update(data);
      return instance.verify(sign);
    } catch (Exception e) {
      throw new SignatureException(e);
    }
  }

  private void checkCertChainValidity(Certificate cer) throws CertPathValidatorException {
    // Holds the DN details the validator appends; they are not used afterwards.
    StringBuilder dn = new StringBuilder();
    engineValidateCertificateChain((X509Certificate) cer, true, dn);
  }

  @Override
  protected byte[] engineCreateCMS(int keyUsage, String data) {
    // The data and key usage are ignored, and an empty array is returned.
    return new byte[0];
  }

  @Override
  protected void engineValidateCertificateChain(X509Certificate cer, boolean allowCertExpired, StringBuilder dnInfo)
          throws CertPathValidatorException {
    // Each validation gets a new engine context.
    Engine.validateCertificatesChain(new SKSEngineCtxImpl(), cer, allowCertExpired, dnInfo);
  }

  private ASN1Set getAttributes(String eduOIDs) throws IOException {
    // With no OIDs, the request has no extensionRequest attribute.
    if (eduOIDs == null) return null;
    // Comma-separated: "1.3.6.1.5.5.7.3.2,1.3.6.1.5.5.7.3.4" gives two KeyPurposeIds.
    String[] OIDs = eduOIDs.split(",");
    KeyPurposeId[] keyPurposeIds = new KeyPurposeId[OIDs.length];
    for (int i = 0; i < OIDs.length; i++) {
      keyPurposeIds[i] = new KeyPurposeId(OIDs[i]);
    }
    ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(keyPurposeIds);
    Hashtable<Object, Object> map = new Hashtable<Object, Object>() {
      {
        // The extended key usage extension is marked non-critical.
        put(X509Extensions.ExtendedKeyUsage, new X509Extension(false, new DEROctetString(extendedKeyUsage)));
      }
    };
    X509Extensions extensions = new X509Extensions(map);
    // Wrapped in the PKCS#9 extensionRequest attribute, through which a PKCS#10 request asks the
    // CA for extensions, and returned as a one-attribute set.
    Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions));
    return new DERSet(attribute);
  }
}
