package cft.isd.security.sks.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * Ids are not contiguous: 9 has no constant, so getInstance(9) throws.
 */
public enum SKS_CARD_PROD_TYPE
{
	CARD_TYPE_OBERTHUR_3_6(0),		/* Oberthur v3.6 card */
	CARD_TYPE_OBERTHUR_5_X(1),		/* Oberthur v5.x card */
	CARD_TYPE_OBERTHUR_7_0(2),	    /* Oberthur v7.0 card */
	CARD_TYPE_MSKEY(3),				/* Multisoft MS_KEY K Natural PKI smart-card */
	CARD_TYPE_JCOP_2_X(4),
	CARD_TYPE_ETOKEN_GOST(5),		/* Aladdin e-token GOST */
	CARD_TYPE_MSKEY_K(6),		    /* Multisoft MS_KEY K PKI smart-card */
	CARD_TYPE_ETOKEN_PRO(7),		/* Aladdin e-token PRO */
	CARD_TYPE_ETOKEN_RUTOKEN(8),	/* ruToken */
	CARD_TYPE_SMART_PARK(10),		/* "Smart Park" */
	CARD_TYPE_ISBC_ESMART(11);		/* iSBC eSmart */
	
	private int id;
    private static Map<Integer, SKS_CARD_PROD_TYPE> idTypeMap = new HashMap<>();

    static
    {
        for (SKS_CARD_PROD_TYPE e : SKS_CARD_PROD_TYPE.values())
        {
            idTypeMap.put(e.getTypeId(), e);
        }
    }
    SKS_CARD_PROD_TYPE(int id)
	{
		this.id = id;
	}

    public int getTypeId()
    {
        return id;
    }

    /**
     * Unknown ids throw IllegalArgumentException, since this enum has no fallback constant for an
     * unknown card.
     */
    public static SKS_CARD_PROD_TYPE getInstance(int id)
    {
        if (!idTypeMap.containsKey(id)){
            throw new IllegalArgumentException(
                    String.format("There are no registered card type with such id: %d", id));
        }
        return idTypeMap.get(id);
    }
}
