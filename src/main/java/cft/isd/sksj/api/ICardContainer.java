package cft.isd.sksj.api;

/**
 * A key container of the card as the API hands it out.
 */
public interface ICardContainer {

    int getId();

    String getRSASignCert();

    String getRSACryptCert();

    String getGOSTSignCert();

    String getGOSTCryptCert();

    boolean getRSASignKeyPresent();

    boolean getRSACryptKeyPresent();

    boolean getGOSTSignKeyPresent();

    boolean getGOSTCryptKeyPresent();
}
