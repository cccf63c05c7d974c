/*
 * Carries the outcome of SKS path validation: the DN, which must be non-empty, and a root index,
 * where -10 marks an undefined index.
 */
package cft.isd.security.sks.cert;

import cft.isd.tools.utils.StringUtils;

import java.security.cert.CertPathValidatorResult;

public final class SKSCertPathValidatorResult implements CertPathValidatorResult {
	public static final int UNDEF_ROOT_INDEX = -10;
	private int rootIndex;
	private String dn;
	
	// CONSTRUCTORS:
	
	SKSCertPathValidatorResult(String dn, int rootIdx) {
		super();
		// The null check runs first, so StringUtils.isEmpty is only reached with a real string.
		if (dn == null || StringUtils.isEmpty(dn)) {
			throw new IllegalArgumentException("DN parameter has illegal value: null or empty");
		}
		this.dn = dn;
		this.rootIndex = rootIdx;
	}
	// INTERFACE:
	public String getDN() {
		return dn;
	}

	public int getRootIndex() {
		return rootIndex;
	}

	// OVERRIDDEN METHODS:

	@Override
	public Object clone() {
		// Goes back through the constructor, so the DN check runs again for the copy.
		return new SKSCertPathValidatorResult(dn, rootIndex);
	}

	@Override
	public String toString() {
		// The text "(undefined index)" is added only when the index equals UNDEF_ROOT_INDEX.
		return String.format("SKS certificates path validation result: [dn = %s, root index = %d%s].",
				dn, rootIndex, rootIndex == UNDEF_ROOT_INDEX ? " (undefined index)" : "");
	}
}
