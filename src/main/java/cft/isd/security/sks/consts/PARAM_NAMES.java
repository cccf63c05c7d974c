package cft.isd.security.sks.consts;

/**
 * Names of the values an SKSCertPathParameters holds.
 */
public enum PARAM_NAMES
{
	CERT2CHK("sks.cert2chk"),					/* X509Certificate to build the path for */
	CERTCHAIN("sks.certchain"),					/* List<X509Certificate> of its issuers (optional) */
	ALLOWCERTEXPIRED("sks.allowcertexpired");	/* Boolean: an expired certificate passes */

	private String name;

	PARAM_NAMES(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
