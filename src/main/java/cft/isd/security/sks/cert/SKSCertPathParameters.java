package cft.isd.security.sks.cert;

import java.security.cert.CertPathParameters;
import java.util.HashMap;
import java.util.Map;

/**
 * Named values for the SKS path builder and validator; the names are PARAM_NAMES.
 */
public class SKSCertPathParameters implements CertPathParameters {
	private Map<String, Object> params = new HashMap<>();

	public void setParameter(String name, Object value) {
		params.put(name, value);
	}

	/**
	 * Null when the value was never set.
	 */
	public Object getParameter(String name) {
		return params.get(name);
	}

	@Override
	public Object clone() {
		SKSCertPathParameters res = new SKSCertPathParameters();
		res.params.putAll(params);
		return res;
	}
}
