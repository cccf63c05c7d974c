/*
 * Maps the engine's numeric private key algorithm ids to constants through a lookup table that is
 * filled once when the class loads.
 */
package cft.isd.security.sks.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * GOST private key algorithm of the current card key; ids equal the engine's IDX_I_PRVKEY_*.
 */
public enum PRVKEY_ALGORITHM
{
	PRVKEY_UNKNOWN(0, "unknown private key algorithm"),
	PRVKEY_GOST2001(1, "GOST R 34.10-2001"),
	PRVKEY_GOST2012_256(2, "GOST R 34.10-2012 (256 bit)"),
	PRVKEY_GOST2012_512(3, "GOST R 34.10-2012 (512 bit)");

	private int id;
	private String alg_name;
	private static Map<Integer, PRVKEY_ALGORITHM> idAlgMap = new HashMap<>();

	/**
	 * This block runs after all constants are created, so values() holds all four; their ids are
	 * distinct, so no entry overwrites another.
	 */
	static
	{
		for (PRVKEY_ALGORITHM e : PRVKEY_ALGORITHM.values())
		{
			idAlgMap.put(e.getId(), e);
		}
	}

	PRVKEY_ALGORITHM(int id, String name)
	{
		this.id = id;
		this.alg_name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getAlgName()
	{
		return alg_name;
	}

	public static PRVKEY_ALGORITHM getInstance(int id)
	{
		// An id without a constant, for example 4, throws here, while 0 is registered and gives
		// PRVKEY_UNKNOWN.
		if (!idAlgMap.containsKey(id)){
			throw new IllegalArgumentException(
					String.format("There are no registered private key algorithm with such id: %d", id));
		}
		return idAlgMap.get(id);
	}
}
