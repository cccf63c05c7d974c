/*
 * Lists the GOST message digests that providers register as MessageDigest services. Each entry
 * holds its service name, its digest length in bytes, a numeric id, and the aliases, OID forms
 * included, by which JCA lookups can find it.
 */
package cft.isd.security.sks.provider.algorithms;

import cft.isd.security.sks.provider.SKSProvider;

public enum DigestAlgorithm implements SKSProvider.Algorithm
{
    GOST_R3411("SksGostR3411", 32, 0,  "GOST3411", "1.2.643.2.2.9", "OID.1.2.643.2.2.9"),
    GOST_R3411_2012_256("SksGostR3411-2012-256", 32, 1, "GOST3411-2012-256", "GOST3411_2012_256", "1.2.643.7.1.1.2.2", "OID.1.2.643.7.1.1.2.2"),
    GOST_R3411_2012_512("SksGostR3411-2012-512", 64, 2, "GOST3411-2012-512", "GOST3411_2012_512", "1.2.643.7.1.1.2.3", "OID.1.2.643.7.1.1.2.3");

    @Override
    public String getType()
    {
        return "MessageDigest";
    }

    @Override
    public String getName()
    {
        return algorithm;
    }

    @Override
    public String[] getAliases()
    {
        return aliases;
    }

    //**********************************************************************

    DigestAlgorithm(String algorithm, int length, int id, String ... aliases)
    {
        this.algorithm = algorithm;
        this.aliases = aliases;
        this.length = length;
        this.id = id;
    }

    public final String algorithm;
    public final String[] aliases;
    public final int length;
    /**
     * Ids run from 0 to 2 in declaration order. The length is 32 for both 256-bit variants and 64
     * for the 512-bit one.
     */
    public final int id;
}
