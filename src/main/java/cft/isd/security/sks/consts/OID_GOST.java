package cft.isd.security.sks.consts;

/**
 * GOST algorithm identifiers, which the JDK knows only by their OID, with the names shown to the
 * user.
 */
public enum OID_GOST
{
	GOST3410_2001("1.2.643.2.2.19", "GOST R 34.10-2001"),
	GOST3411_94_WITH_3410_2001("1.2.643.2.2.3", "GOST R 34.11-94/34.10-2001"),
	GOST3410_2012_256("1.2.643.7.1.1.1.1", "GOST R 34.10-2012 256 bit"),
	GOST3410_2012_512("1.2.643.7.1.1.1.2", "GOST R 34.10-2012 512 bit"),
	GOST3411_2012_256_WITH_3410_2012_256("1.2.643.7.1.1.3.2", "GOST R 34.11-2012/34.10-2012 256 bit"),
	GOST3411_2012_512_WITH_3410_2012_512("1.2.643.7.1.1.3.3", "GOST R 34.11-2012/34.10-2012 512 bit");

	private String oid;
	private String alg_name;

	OID_GOST(String oid, String name)
	{
		this.oid = oid;
		this.alg_name = name;
	}

	public String getOID()
	{
		return oid;
	}

	public String getAlgName()
	{
		return alg_name;
	}

	/**
	 * The name of a GOST OID, bare or with the "OID." prefix; any other algorithm name is returned
	 * as given.
	 */
	public static String getAlgorithm(String alg)
	{
		for (OID_GOST e : values())
		{
			if (e.oid.equals(alg) || ("OID." + e.oid).equals(alg))
			{
				return e.alg_name;
			}
		}
		return alg;
	}
}
