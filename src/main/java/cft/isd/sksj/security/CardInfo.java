package cft.isd.sksj.security;

import cft.isd.security.sks.card.SKSCardInfo;
import cft.isd.sksj.api.ICardInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Holder card information
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CardInfo implements ICardInfo {

    /**
     * serial number
     */
    private String serialNumber;

    /**
     * AUX serial number
     */
    private String auxSerialNumber;

    /**
     * card reader name
     */
    private String reader;

    /**
     * card label
     */
    private String label;

    /**
     * Index of type of card
     */
    private int cardTypeIndex;

    /**
     * is Safe Touch present
     */
    private int safeTouchIsOn;

    /**
     * information from SafeTouch
     */
    private String safeTouchInfo;

    /**
     * Maximum allowed GOST key algorithm
     */
    private int gostMaxKeyAlg;

    /**
     * Maximum allowed GOST hash algorithm
     */
    private int gostMaxHashAlg;

    /**
     * Used by JAXB when unmarshalling. With field access, every field above is written, including
     * safeTouchInfo and both GOST limits.
     */
    private CardInfo() {
    }

    /**
     * Card information
     *
     * @param sksCardInfo card information
     */
    public CardInfo(SKSCardInfo sksCardInfo) {
        /**
         * get card label
         */
        label = sksCardInfo.getCardLabel();
        /**
         * get card reader name
         */
        reader = sksCardInfo.getReaderName();
        /**
         * get card serial number
         */
        serialNumber = sksCardInfo.getSerialNumber();
        /**
         * get AUX card serial number
         */
        auxSerialNumber = sksCardInfo.getAUXSerialNumber();
        /**
         * get card type index
         */
        cardTypeIndex = sksCardInfo.getCardTypeIndex();
        /**
         * get information from SafeTouch
         */
        safeTouchInfo = sksCardInfo.getSafeTouchInfo();
        /**
         * get whether SafeTouch is present
         */
        safeTouchIsOn = sksCardInfo.isSafeTouchPresent();
        /**
         * Get maximum allowed GOST key algorithm
         */
        gostMaxKeyAlg = sksCardInfo.getGostMaxKeyAlg();
        /**
         * Get maximum allowed GOST hash algorithm
         */
        gostMaxHashAlg = sksCardInfo.getGostMaxHashAlg();
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getAUXSerialNumber() {
        return auxSerialNumber;
    }

    @Override
    public int getCardTypeIndex() {
        // The index is stored as received; its meaning comes from SKSCardInfo, not from this
        // class.
        return cardTypeIndex;
    }

    @Override
    public String getReaderName() {
        return reader;
    }

    @Override
    public String getCardLabel() {
        return label;
    }

    /**
     * Passed through as the int read from SKSCardInfo; no mapping to a boolean is done here.
     */
    @Override
    public int isSafeTouchPresent() {
        return safeTouchIsOn;
    }

    @Override
    public String getSafeTouchInfo() {
        return safeTouchInfo;
    }

    /**
     * Both GOST limits are copied unchanged from SKSCardInfo when the object is built.
     */
    @Override
    public int getGostMaxKeyAlg() {
        return gostMaxKeyAlg;
    }

    @Override
    public int getGostMaxHashAlg() {
        return gostMaxHashAlg;
    }

    @Override
    public String toString() {
        // Multi-line text for logs; serial numbers and label appear in full.
        return "CardInfo: [" + "\n" +
                "card reader = [" + reader + "], \n" +
                "card type index = [" + cardTypeIndex + "], \n" +
                "serial number = [" + serialNumber + "], \n" +
                "AUX serial = [" + auxSerialNumber + "], \n" +
                "label = [" + label + "], \n" +
                "isSafeTouchPresent = [" + safeTouchIsOn + "], \n" +
                "safeTouchInfo = [" + safeTouchInfo + "] \n" +
                "gostMaxKeyAlg = [" + gostMaxKeyAlg + "] \n" +
                "gostMaxHashAlg = [" + gostMaxHashAlg + "] \n" +
                "]";
    }
}
