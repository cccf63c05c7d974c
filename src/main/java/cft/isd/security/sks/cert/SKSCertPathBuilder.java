/*
 * Provides the SKS CertPathBuilder without searching for a path: it takes the certificate to check
 * and an optional chain from SKSCertPathParameters and wraps them unchanged in an SKSCertPath. The
 * certificate is required, while a chain that is present has to be a List.
 */
package cft.isd.security.sks.cert;

import cft.isd.security.sks.consts.PARAM_NAMES;
import cft.isd.security.sks.provider.SKSProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * CertPathBuilder service provider implementation for the SKS
 */
public final class SKSCertPathBuilder extends CertPathBuilderSpi implements SKSProvider.Service {

	@Override
    public CertPathBuilderResult engineBuild(CertPathParameters params) 
    		throws CertPathBuilderException, InvalidAlgorithmParameterException {
		// retrieve parameter values:
		if (!(params instanceof SKSCertPathParameters)) {
			// Any other parameter class is rejected with an unchecked exception, not with the
			// declared checked ones.
			throw new IllegalArgumentException("This parameters type is not allowed");
		}
		SKSCertPathParameters sksParams = (SKSCertPathParameters) params;
		// The instanceof test also fails on null, so a missing certificate is reported the same
		// way as one of the wrong type.
		if (!(sksParams.getParameter(PARAM_NAMES.CERT2CHK.getName()) instanceof X509Certificate)) {
			throw new IllegalArgumentException("There are no required parameter: certificate for validating");
		}
		X509Certificate cer = (X509Certificate) sksParams.getParameter(PARAM_NAMES.CERT2CHK.getName());
		List<X509Certificate> chain = null;
		// Only the List type is checked; its elements are cast unchecked, so a wrong element type
		// shows up later when the path uses it.
		if (sksParams.getParameter(PARAM_NAMES.CERTCHAIN.getName()) instanceof List<?>) {
			chain = (List<X509Certificate>) sksParams.getParameter(PARAM_NAMES.CERTCHAIN.getName());
		}
		else if (sksParams.getParameter(PARAM_NAMES.CERTCHAIN.getName()) != null) {
			throw new IllegalArgumentException(String.format(
					"Certificates chain parameter must be instance of %s type", List.class.getName()));
		}
		SKSCertPath path = new SKSCertPath(null, cer, chain);
		return new SKSCertPathBuilderResult(path);
    }
}
