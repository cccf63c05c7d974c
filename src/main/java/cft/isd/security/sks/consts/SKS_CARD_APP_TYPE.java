package cft.isd.security.sks.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * Type ids must stay unique, because a duplicate id makes getInstance return only the last
 * constant declared with it.
 */
public enum SKS_CARD_APP_TYPE
{
	CARD_UNKNOWN(0, "unknown smart-card type"),			/* unknown smart-card type */
	CARD_GPK(1, "GPK smart-card type"),					/* Gemplus GPK card */
	CARD_ETOKEN(2, "e-token smart-card type"),			/* Aladdin e-token */
	CARD_MULTISOFT(3, "multisoft smart-card type"),		/* Multisoft MS_KEY K Natural PKI smart-card */
	CARD_GPK_V2(4, "GPK v2 smart-card type"),			/* GPK with v2 interface */
	CARD_ETOKEN_GOST(5, "e-token GOST smart-card type"),/* Aladdin e-token GOST */
	CARD_ETOKEN_PRO(6, "e-token PRO smart-card type"), 	/* Aladdin e-token PRO */
	CARD_ETOKEN_RUTOKEN(7, "ruToken smart-card type"), 	/* ruToken smart-card */
	CARD_ESMART(8, "e-smart smart-card type");			/* iSBC e.smart smart-card */
	
	private int type_id;
	private String type_name;
    private static Map<Integer, SKS_CARD_APP_TYPE> idTypeMap = new HashMap<>();

    /**
     * An enum's static block runs after all constants are built, so values() is complete here.
     */
    static
    {
        for (SKS_CARD_APP_TYPE e : SKS_CARD_APP_TYPE.values())
        {
            idTypeMap.put(e.getTypeId(), e);
        }
    }
	SKS_CARD_APP_TYPE(int id, String name)
	{
		this.type_id = id;
		this.type_name = name;
	}

	public int getTypeId()
	{
		return type_id;
	}

	public String getTypeName()
	{
		return type_name;
	}
    /**
     * An id not listed above throws IllegalArgumentException rather than returning null; id 0 maps
     * to CARD_UNKNOWN.
     */
    public static SKS_CARD_APP_TYPE getInstance(int id) {
        if (!idTypeMap.containsKey(id)){
            throw new IllegalArgumentException(
                    String.format("There are no registered card type with such id: %d", id));
        }
        return idTypeMap.get(id);
    }

}
