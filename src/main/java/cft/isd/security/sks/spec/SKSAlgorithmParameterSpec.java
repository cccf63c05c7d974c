package cft.isd.security.sks.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * SKS implementation specific {@link AlgorithmParameterSpec} 
 *
 */
public class SKSAlgorithmParameterSpec implements AlgorithmParameterSpec {

	private int keyUsage;
	private int keySize;
	
	/**
	 * Creates spec with specified key flags. Low order bit contains key usage, and
	 * the all other bits an encoded key size.
	 * 
	 * @param keyFlags key flags
	 */
	public SKSAlgorithmParameterSpec(int keyFlags) {
		this.keyUsage = keyFlags & 1; // equivalent of ((keyFlags << 31) >>> 31), but without shifts
		// The arithmetic shift keeps the sign, so negative flags give a negative size. For
		// example, flags 2049 give usage 1 and size 1024.
		this.keySize = keyFlags >> 1;
	}

	/**
	 * Creates spec with specified keyUsage and keySize properties
	 * 
	 * @param keyUsage key usage mask
	 * @param keySize key size, in bits
	 */
	public SKSAlgorithmParameterSpec(int keyUsage, int keySize) {
		// Unlike the flags form, neither value is range-checked here.
		this.keyUsage = keyUsage;
		this.keySize = keySize;
	}

	public int getKeyUsage() {
		return keyUsage;
	}
	
	public int getKeySize() {
		return keySize;
	}
}
