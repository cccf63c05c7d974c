/*
 * Implements the ProviderEngine operations by forwarding each one to a static Engine call, turning
 * Java certificate and key objects into encoded bytes where Engine needs them. One SKSEngineCtx
 * per instance goes with the calls that take a context: provider setup, container clearing,
 * signing, verification, CMS creation and chain validation. Key import and export, certificate
 * storage, key generation and existence checks go to Engine without it. engineInitializeProv hands
 * the provider, container and effective mode to Engine.setProv.
 */
package cft.isd.security.sks.engine;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.consts.PROVIDER_INIT_MODE;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.provider.service.ProviderEngine;
import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.tools.utils.ByteUtils;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public abstract class EngineWrapperProvider extends ProviderEngine
{
    /**
     * Context object owned by this instance and passed to every context-taking Engine call; it
     * carries the error, certificate-expired and digester-handle fields declared by SKSEngineCtx.
     */
    private SKSEngineCtx engineCtx = new SKSEngineCtxImpl();
    protected EngineWrapperProvider(SKS_PROVIDER info)
    {
        super(info);
    }

    @Override
    protected PROVIDER_INIT_MODE engineInitializeProv(String container, PROVIDER_INIT_MODE mode)
    {
        PROVIDER_INIT_MODE _mode=mode;
        // Verify-only mode is kept only for GPK_RSA. For any other provider FOR_VERIFY is raised
        // to FOR_SIGN, and the caller learns the effective mode from the return value.
        if( mode == PROVIDER_INIT_MODE.FOR_VERIFY && sksInfo != SKS_PROVIDER.GPK_RSA )
        {
            _mode = PROVIDER_INIT_MODE.FOR_SIGN;
            if (log.isInfoEnabled()) log.warn("verify_only flag is for gpk_rsa only!");
        }

        // The mode reaches Engine as its ordinal, so FOR_SIGN is 0 and FOR_VERIFY is 1; reordering
        // PROVIDER_INIT_MODE would change the number sent.
        Engine.setProv(engineCtx, sksInfo, container, _mode.ordinal());

        return _mode;
    }

    @Override
    protected void engineTerminateProv()
    {
        // Any Exception from terminating is logged with the provider name and swallowed, so
        // shutdown does not fail on it.
        try
        {
            Engine.terminateProv();
        } catch (Exception ex){
            if (log.isInfoEnabled()) log.warn("internal error when terminate " + getName());
        }
    }

    @Override
    protected void engineClearContainer()
    {
        Engine.clearContainer(engineCtx);
    }

    @Override
    protected void engineLoadKey(String file, char[] pswd, IMPORT_KEY_MODE mode) throws IOException
    {
        Engine.importKey(file, pswd, mode);
    }

    @Override
    protected void engineLoadKey(int keyUsage) throws IOException
    {
        Engine.importKey(keyUsage);
    }

    @Override
    protected void engineStoreKey(int keyUsage, String file, char[] pswd, boolean needIncludeChain) throws IOException
    {
        Engine.exportKey(keyUsage, file, pswd, needIncludeChain);
    }

    @Override
    protected boolean enginePutCertificate(X509Certificate cer) throws CertificateEncodingException
    {
        return Engine.putCertificate(cer);
    }

    @Override
    protected X509Certificate engineGetCertificate(int keyUsage) throws CertificateException
    {
        return Engine.getCertificate(keyUsage);
    }

    @Override
    protected void engineGenerateKayPair(int keyUsage, int keySize)
    {
        Engine.genKeyPair(keyUsage, keySize);
    }

    @Override
    protected boolean engineCheckKeyExistence(int keyUsage)
    {
        // Engine.isKeyExist is called only for its effect: returning normally means the key exists
        // and NoKeyException means it does not. Any other exception still propagates.
        try
        {
            Engine.isKeyExist(keyUsage);
            return true;
        }
        catch (SKSException.NoKeyException ex)
        {
            return false;
        }
    }

    @Override
    protected byte[] engineGenerateCertRequestPKCS10(int keyUsage, CertificateRequestInfo requestInfo)
            throws IOException, CertificateEncodingException
    {
        // Subject DN and EKU OIDs go to Engine as byte arrays made by ByteUtils.string2cbytes.
        // When the request has no certificate, null is passed in place of its encoding.
        byte[] bSubjDN = ByteUtils.string2cbytes(requestInfo.getSubjectDN());
        X509Certificate cert = requestInfo.getCertificate();
        byte[] certEncoded = cert != null ? cert.getEncoded() : null;
        byte[] bEduOIDs = ByteUtils.string2cbytes(requestInfo.getEkuOIDs());
        return Engine.genCertRequestPKCS10(keyUsage, bSubjDN, certEncoded, requestInfo.isPaired(), bEduOIDs);
    }

    @Override
    protected byte[] engineSign(byte[] data)
    {
        return Engine.sign(engineCtx, data);
    }

    @Override
    protected boolean engineVerify(byte[] data, byte[] sign, PublicKey pubKey)
    {
        // The public key reaches Engine only in its encoded form.
        return Engine.verify(engineCtx, data, sign, pubKey.getEncoded());
    }

    @Override
    protected boolean engineVerify(byte[] data, byte[] sign, Certificate certificate) throws CertificateEncodingException
    {
        // Unlike the public-key overload, this one sends the encoded certificate to the Engine
        // call that also validates it.
        return Engine.verifyWithValidateCertificate(engineCtx, data, sign, certificate.getEncoded());
    }

    @Override
    protected byte[] engineCreateCMS(int keyUsage, String data)
    {
        return Engine.createCMS(engineCtx, keyUsage, data);
    }

    @Override
    protected void engineValidateCertificateChain(X509Certificate cer, boolean allowCertExpired, StringBuilder dnInfo)
            throws CertPathValidatorException
    {
        // dnInfo is handed to Engine as is, together with the allowCertExpired flag.
        Engine.validateCertificatesChain(engineCtx, cer, allowCertExpired, dnInfo);
    }
}
