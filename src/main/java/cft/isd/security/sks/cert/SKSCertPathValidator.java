/*
 * Provides the SKS CertPathValidator by handing the first certificate of an SKSCertPath to
 * ProviderEngine.validateCertificateChain, which writes a DN into a buffer used for the result.
 * Parameters are optional and can only turn on acceptance of expired certificates. The result
 * reports a root index only when the path holds more than one certificate.
 */
package cft.isd.security.sks.cert;

import cft.isd.security.sks.consts.PARAM_NAMES;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.security.sks.provider.service.ProviderEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * CertPathValidator service provider implementation for the SKS
 */
@SuppressWarnings("rawtypes")
public class SKSCertPathValidator extends CertPathValidatorSpi implements SKSProvider.Service {
	protected ProviderEngine prov;
	protected SKS_PROVIDER provider;
	
	public SKSCertPathValidator(Provider provider) {
		// The provider has to be a ProviderEngine, or the cast throws ClassCastException;
		// initialize() runs once for each validator created.
		this.prov = (ProviderEngine) provider;
		this.prov.initialize();
	}
	
	@Override
	public CertPathValidatorResult engineValidate(CertPath certPath,
			CertPathParameters params) throws CertPathValidatorException, InvalidAlgorithmParameterException {
		// retrieve parameter values:
		boolean allowCertExp = false;
		if (params != null) {
			if (!(params instanceof SKSCertPathParameters)) {
				throw new IllegalArgumentException("This parameters type is not allowed");
			}
			SKSCertPathParameters sksParams = (SKSCertPathParameters) params;
			// Only a Boolean value changes the default of false; a missing value or one of another
			// type is ignored.
			if (sksParams.getParameter(PARAM_NAMES.ALLOWCERTEXPIRED.getName()) instanceof Boolean) {
				allowCertExp = (Boolean) sksParams.getParameter(PARAM_NAMES.ALLOWCERTEXPIRED.getName());
			}
		}
		
		if (!(certPath instanceof SKSCertPath)) {
			throw new IllegalArgumentException("This certificates path type is not allowed");
		}
		SKSCertPath sksCertPath = (SKSCertPath) certPath;

		// An empty path makes lst.get(0) below throw IndexOutOfBoundsException.
		List<X509Certificate> lst = sksCertPath.getCertificates();
		List<X509Certificate> chain = null;
		// The chain is only tested for null when the result is built; it is not passed to
		// validation.
		if (lst.size() > 1) {
			chain = new ArrayList<X509Certificate>();
			chain.add(lst.get(1));
		}
		
		StringBuilder dn = new StringBuilder();
		int[] rootIdx = new int[1];

		try {
			// Any failure, checked or unchecked, is wrapped in CertPathValidatorException.
			prov.validateCertificateChain(lst.get(0), allowCertExp, dn);
		} catch (Exception ex) {
			throw new CertPathValidatorException(ex);
		}
		
		// If validation left dn empty, the result constructor throws IllegalArgumentException.
		return new SKSCertPathValidatorResult(dn.toString(), chain == null 
				? SKSCertPathValidatorResult.UNDEF_ROOT_INDEX	: rootIdx[0]);
	}
}
