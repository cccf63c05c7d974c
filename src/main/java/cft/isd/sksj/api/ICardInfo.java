package cft.isd.sksj.api;

/**
 * Key card information as the API hands it out.
 */
public interface ICardInfo {

    String getSerialNumber();

    String getAUXSerialNumber();

    int getCardTypeIndex();

    String getReaderName();

    String getCardLabel();

    int isSafeTouchPresent();

    String getSafeTouchInfo();

    int getGostMaxKeyAlg();

    int getGostMaxHashAlg();
}
