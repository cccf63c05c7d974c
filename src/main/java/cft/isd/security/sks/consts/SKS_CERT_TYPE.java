package cft.isd.security.sks.consts;

import java.util.ArrayList;
import java.util.List;

/**
 * Certificate kinds a card can hold. Each mask bit equals the engine's IDX_CERT_* value.
 */
public enum SKS_CERT_TYPE
{
	RSA_SIG(0x00000001, "RSA signature certificate"),
	RSA_CRY(0x00000002, "RSA encryption certificate"),
	GST_SIG(0x00000004, "GOST signature certificate"),
	GST_CRY(0x00000008, "GOST encryption certificate"),
	BCR_SIG(0x00000010, "Bicrypt signature certificate");

	private int mask;
	private String type_name;

	SKS_CERT_TYPE(int mask, String name)
	{
		this.mask = mask;
		this.type_name = name;
	}

	public int getMask()
	{
		return mask;
	}

	public String getTypeName()
	{
		return type_name;
	}

	/**
	 * The kinds whose bit is set in the engine's existence mask, in declaration order; bits without
	 * a constant are ignored.
	 */
	public static List<SKS_CERT_TYPE> getCertExistenceList(int mask)
	{
		List<SKS_CERT_TYPE> lst = new ArrayList<>();
		for (SKS_CERT_TYPE t : values())
		{
			if ((mask & t.mask) != 0)
			{
				lst.add(t);
			}
		}
		return lst;
	}
}
