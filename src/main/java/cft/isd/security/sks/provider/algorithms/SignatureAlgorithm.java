/*
 * Lists the signature algorithms that providers register as Signature services through
 * SKSProvider.Algorithm.
 */
package cft.isd.security.sks.provider.algorithms;

import cft.isd.security.sks.provider.SKSProvider;

public enum SignatureAlgorithm implements SKSProvider.Algorithm
{
    RSA("SksRSASignature", "SHA1withRSA"),
    /**
     * One GOST service answers all three digest and key-size pairings through its aliases, so a
     * lookup by any of them reaches the same engine class.
     */
    GOST("SksGostRSignature", "GOST3411withGOST3410EL", "GOST3411_2012_256withGOST3410_2012_256", "GOST3411_2012_512withGOST3410_2012_512");

    @Override
    public String getType()
    {
        return "Signature";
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

    private SignatureAlgorithm(String algorithm, String ... aliases)
    {
        this.algorithm = algorithm;
        this.aliases = aliases;
    }

    private final String algorithm;
    private final String[] aliases;
}
