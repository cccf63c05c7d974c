/*
 * Holds one card's description, built in a single constructor call from raw values: byte arrays
 * are decoded into strings, numeric ids become enum values, the certificate bit mask becomes a
 * list and the SafeTouch bytes become grouped hex text. Getters then return the stored values,
 * with the byte arrays handed out as the same references that were passed in.
 */
package cft.isd.security.sks.card;

import cft.isd.security.sks.consts.SKS_CARD_APP_TYPE;
import cft.isd.security.sks.consts.SKS_CARD_PROD_TYPE;
import cft.isd.security.sks.consts.SKS_CERT_TYPE;
import cft.isd.tools.utils.StringUtils;

import java.util.List;

public class SKSCardInfo {
	private byte[] serial;
	private byte[] auxSerial;
	private SKS_CARD_PROD_TYPE id;
	private SKS_CARD_APP_TYPE type;
	private List<SKS_CERT_TYPE> certExistenceList;
	
	private String serialNumber;
	private String auxSerialNumber;
	private String reader;
	private String label;
	private int cardTypeIndex;
	private int safeTouchIsOn;
	private String safeTouchInfo;
	private int gostMaxKeyAlg;
	private int gostMaxHashAlg;
	
	// CONSTRUCTORS:
	
	public SKSCardInfo(byte[] label, byte[] serial, byte[] readerName, int cardTypeId, int appTypeId, int cert_existence_mask,
			int safeTouchIsOn, byte[] bSafeTouchInfo, byte[] auxSerial, int gost_max_key_alg, int gost_max_hash_alg) {
		super();
		// new String(byte[]) decodes with the platform default charset; a null label or reader
		// name throws NullPointerException here.
		this.label = new String(label);
		this.reader = new String(readerName);
		this.serial = serial;
		this.auxSerial = auxSerial;
		this.id = SKS_CARD_PROD_TYPE.getInstance(cardTypeId);
		this.type = SKS_CARD_APP_TYPE.getInstance(appTypeId); 
		// The bit mask of existing certificates is expanded into a list by SKS_CERT_TYPE.
		this.certExistenceList = SKS_CERT_TYPE.getCertExistenceList(cert_existence_mask);
		this.safeTouchIsOn = safeTouchIsOn;
		// The main serial is kept both as raw bytes and as hex text, while the AUX serial on the
		// next line is decoded as character text instead.
		this.serialNumber = StringUtils.toHex(serial);
		this.auxSerialNumber = new String(auxSerial);
		// Reads the product type resolved above, so this assignment has to stay after the one that
		// sets id.
		this.cardTypeIndex = id.getTypeId(); 
		this.safeTouchInfo = convertSTInfo(bSafeTouchInfo);
		this.gostMaxKeyAlg = gost_max_key_alg;
		this.gostMaxHashAlg = gost_max_hash_alg;
	}

	// INTERFACE:
	
	public byte[] getSerial() {
		return serial;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	
	public byte[] getAUXSerial() {
		return auxSerial;
	}

	public String getAUXSerialNumber() {
		return auxSerialNumber;
	}
	
	public SKS_CARD_PROD_TYPE getProdType() {
		return id;
	}

	public SKS_CARD_APP_TYPE getAppType() {
		return type;
	}
	
	public int getCardTypeIndex() {
		return cardTypeIndex;
	}

	public String getReaderName() {
		return reader;
	}
	
	public String getCardLabel() {
		return label;
	}

	/**
	 * Returns the raw int flag as given by the caller, not a boolean.
	 */
	public int isSafeTouchPresent() {
		return safeTouchIsOn;
	}
	
	public String getSafeTouchInfo() {
		return safeTouchInfo;
	}
	
	public int getGostMaxKeyAlg() {
		return gostMaxKeyAlg;
	}
	
	public int getGostMaxHashAlg() {
		return gostMaxHashAlg;
	}
	
	public List<SKS_CERT_TYPE> getCertsExistenceList() {
		return certExistenceList;
	}

	// OVERRIDDEN METHODS:

	@Override
	public String toString() {
		// Uses type.getTypeId() directly, so it needs a non-null application type.
		return "SKSCardInfo: [" + "\n  card reader = ["
				+ reader + "], \n  card type index = [" + cardTypeIndex
				+ "], \n  app type index = [" + type.getTypeId() 
				+ "], \n  serial number = [" + serialNumber
				+ "], \n  AUX serial = [" + auxSerialNumber
				+ "], \n  label = [" + label
				+ "], \n  isSafeTouchPresent = [" + safeTouchIsOn
				+ "], \n  safeTouchInfo = ["
				+ safeTouchInfo + "] \n  certExistenceList = ["
				+ certExistenceList + "] \n  gostMaxKeyAlg = ["
				+ gostMaxKeyAlg + "] \n  gostMaxHashAlg = ["
				+ gostMaxHashAlg + "] \n]";
	}
	
	// INTERNAL METHODS:
	
	private String convertSTInfo(byte[] info) {
		// Hex text shorter than 20 characters is returned unchanged; otherwise the first 20
		// characters are split into groups of 6, 6, 2 and 6 and anything beyond is dropped, so
		// "AABBCCDDEEFF00112233" becomes "AABBCC,DDEEFF,00,112233".
		String stInfo = StringUtils.toHex(info);
		if(stInfo.length() < 20) return stInfo;
		return stInfo.substring(0, 6) + "," + stInfo.substring(6, 12) + "," +
				stInfo.substring(12, 14) + "," + stInfo.substring(14, 20);
	}
}
