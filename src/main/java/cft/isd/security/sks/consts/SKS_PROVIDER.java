/*
 * Lists the crypto providers used by SKS, each with a mnemonic, a display name, a description and
 * a numeric id. The constructor stores the four values and the getters return them unchanged.
 */
package cft.isd.security.sks.consts;

public enum SKS_PROVIDER {
    GPK_RSA ("FTCGPK_RSA_SKS",  "SksFtcgpkRSA",
             "FTC GPK (Gemplus RSA) provider used by SKS",
             0),

    CPRO ("CPRO_SKS",  "SksCryptoPro",
          "CryptoPro provider used by SKS",
          1),

    MS_RSA ("MSRSA_SKS",  "SksMSCAPI",
            "Microsoft Crypto API provider used by SKS",
            2),

    CPRO1 ("CPRO1_SKS",  "SksCryptoPro1",
           "CryptoPro1 provider used by SKS",
           3),

    CPRO2 ("CPRO2_SKS",  "SksCryptoPro2",
           "CryptoPro2 provider used by SKS",
           4),

    BCR ("BCR_SKS",  "SksBicrypt",
         "Bicrypt provider used by SKS",
         5),

    MSGPRO ("MSGPRO_SKS",  "SksMessagePro",
            "MessagePro provider used by SKS",
            6),

    VIPNET ("VIPNET_SKS",  "SksVipNet",
            "VipNet provider used by SKS",
            7),

    GPK_GOST ("FTCGPK_GOST_SKS",  "SksFtcgpkGOST",
              "FTC GPK GOST Crypto-PRO compatible provider used by SKS",
              8),

    BASIS2K ("BASIS2K_SKS",  "SksBASIS2K",
             "BASIS2K provider used by SKS",
             9),

    UKR ("UKR_SKS",  "SksUKR",
         "UKR provider used by SKS",
         10),

    SUN ("SUN_SKS",  "SksSun",
         "The SUN (java implementation) provider used by SKS",
         11);


    /**
     * Short tag such as "FTCGPK_RSA_SKS", kept apart from the display name returned by getName.
     */
    private final String mnemonic;
    private final String name;
    private final String info;
    /**
     * The ids run from 0 for GPK_RSA to 11 for SUN in declaration order, so each one matches the
     * constant's ordinal. Nothing checks this, so reordering the constants keeps the stored ids
     * and breaks the match.
     */
    private final int id;

    SKS_PROVIDER(String mnemonic, String name, String info, int id) {
        this.mnemonic = mnemonic;
        this.name = name;
        this.info = info;
        this.id = id;
    }

    public String  getName() {
        return name;
    }
    public String  getInfo() {
        return info;
    }
    public String getMnemonic() {
        return mnemonic;
    }
    public int getId() {
        return id;
    }
}
