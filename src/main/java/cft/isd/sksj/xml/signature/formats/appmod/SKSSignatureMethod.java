/*
 * Adapts a JCA Signature from the SKS provider to the library's SignatureMethod API, forwarding
 * each init, update, sign and verify call to it. The constructor gets a provider for the signature
 * URI from Utils.initSKS and requests the named algorithm from it, reporting a provider failure as
 * NoSuchProviderException. The usual order is one init call, then update calls, then sign or
 * verify.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.security.sks.SKS;
import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.xml.dsig.SignatureMethod;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class SKSSignatureMethod extends SignatureMethod {
    static SKSJLogger log = new SKSJLogger(SKSSignatureMethod.class);
    Signature signature;
    String signatureUri;
    String signatureAlgorithm;
    String digestUri;
    String provider;

    /**
     * The provider argument is only stored; the Signature is always obtained from the SKS provider
     * returned for the URI.
     */
    SKSSignatureMethod(String signatureUri, String signatureAlgorithm, String digestUri, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        this.signatureUri = signatureUri;
        this.signatureAlgorithm = signatureAlgorithm;
        this.digestUri = digestUri;
        this.provider = provider;

        SKSProvider p;
        try {
            p = Utils.initSKS(signatureUri);
        } catch (SKSException e) {
            log.error("No provider for signature uri [%s]", signatureUri);
            log.error("Cause: %s", e.getMessage());
            throw new NoSuchProviderException("No provider for signature uri " + signatureUri);
        }

        signature = Signature.getInstance(signatureAlgorithm, p);
    }

    public String getURI() {
        return signatureUri;
    }

    public String getDigestUri() {
        return digestUri;
    }

    public void initSign(PrivateKey pkey) throws InvalidKeyException {
        signature.initSign(pkey);
    }

    public void initVerify(PublicKey pkey) throws InvalidKeyException {
        signature.initVerify(pkey);
    }

    public void initVerify(Certificate certificate) throws InvalidKeyException {
        signature.initVerify(certificate);
    }

    /**
     * The certificate goes to SKS.setCrtForVerifying, a static call, before the Signature is
     * initialized with the public key alone.
     */
    public void initVerify(X509Certificate x509Certificate, PublicKey publicKey) throws InvalidKeyException {
        SKS.setCrtForVerifying(x509Certificate);
        signature.initVerify(publicKey);
    }

    public void update(byte[] data) throws SignatureException {
        signature.update(data);
    }

    public byte[] sign() throws SignatureException {
        return signature.sign();
    }

    public boolean verify(byte[] signatureValue) throws SignatureException {
        return signature.verify(signatureValue);
    }
}
