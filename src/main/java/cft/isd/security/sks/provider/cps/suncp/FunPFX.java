package cft.isd.security.sks.provider.cps.suncp;

import java.io.IOException;

import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;

/**
 * A PKCS#12 store holding only a private key, for a key that has no certificate yet. It loads back
 * as a key entry whose alias is the key usage.
 */
public final class FunPFX {

  private FunPFX() {
  }

  /**
   * @param keyUsage   key usage, kept as the entry's friendly name
   * @param encodedKey the PKCS#8 encoding of the private key
   * @param pswd       password of the store and of the key
   * @return the encoded PKCS#12 store
   */
  public static byte[] storeKey(int keyUsage, byte[] encodedKey, char[] pswd) throws IOException, PKCSException {
    PKCS12SafeBagBuilder keyBag = new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(encodedKey),
            new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
                    new CBCBlockCipher(new DESedeEngine())).build(pswd));
    keyBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(String.valueOf(keyUsage)));
    PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
    pfx.addData(keyBag.build());
    return pfx.build(new BcPKCS12MacCalculatorBuilder(), pswd).getEncoded();
  }
}
