/*
 * Holds the path a builder produced; clone gives a new result that shares the same path object.
 */
package cft.isd.security.sks.cert;

import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderResult;

public final class SKSCertPathBuilderResult implements CertPathBuilderResult {
	private SKSCertPath path;

	SKSCertPathBuilderResult(SKSCertPath path) {
		this.path = path;
	}

	@Override
	public CertPath getCertPath() {
		return path;
	}

	@Override
	public Object clone() {
		return new SKSCertPathBuilderResult(path);
	}
}
