/*
 * A private key object with no key material: it only remembers the SKSProvider that created it,
 * derives its algorithm name from that provider's mnemonic, and reports no format and no encoding.
 */
package cft.isd.security.sks.provider;

@SuppressWarnings("UnusedDeclaration")
public final class PrivateKey implements java.security.PrivateKey
{
    @Override
    public String getAlgorithm()
    {
        // Example: a provider whose mnemonic is M gives SKS_M_FAKE_PRIVATE_KEY.
        return "SKS_"+ provider.getSKSInfo().getMnemonic() + "_FAKE_PRIVATE_KEY";
    }

    @Override
    public String getFormat()
    {
        return null;
    }

    @Override
    public byte[] getEncoded()
    {
        return null;
    }

    //**********************************************************************

    private SKSProvider provider;

    public PrivateKey(SKSProvider provider)
    {
        this.provider = provider;
    }

    public SKSProvider getProvider()
    {
        return provider;
    }
}
