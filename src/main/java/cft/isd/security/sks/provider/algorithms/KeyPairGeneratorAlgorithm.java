/*
 * Lists the key pair generator algorithms that providers register as KeyPairGenerator services,
 * each pairing an Sks-prefixed service name with one standard alias.
 */
package cft.isd.security.sks.provider.algorithms;

import cft.isd.security.sks.provider.SKSProvider;

public enum KeyPairGeneratorAlgorithm implements SKSProvider.Algorithm
{
    /**
     * The RSA entry is used by the GPK_RSA provider for smart cards, and the two GOST entries by
     * the CPRO2 provider.
     */
    RSA("SksRSA", "RSA"),
    GOST3410("SksGostR3410", "GOST3410"),
    GOST3410_2012("SksGostR3410-2012", "GOST3410-2012");

    @Override
    public String getType()
    {
        return "KeyPairGenerator";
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

    private KeyPairGeneratorAlgorithm(String algorithm, String ... aliases)
    {
        this.algorithm = algorithm;
        this.aliases = aliases;
    }

    private final String algorithm;
    private final String[] aliases;
}
