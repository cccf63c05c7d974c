/*
 * Contract for working with a smart card: PIN and PUC management, reading the card type, serial
 * number, key algorithm and certificates, and listing, selecting or deleting key containers on it.
 * SKS.getCardController returns a new SKSCardController that implements it. Every operation
 * reports failure through the checked SKSException.
 */
package cft.isd.security.sks.api;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.card.SKSCardContainer;
import cft.isd.security.sks.card.SKSCardInfo;
import cft.isd.security.sks.consts.PRVKEY_ALGORITHM;
import cft.isd.security.sks.consts.SKS_CARD_APP_TYPE;
import cft.isd.security.sks.consts.SKS_CARD_PROD_TYPE;
import cft.isd.security.sks.consts.SKS_CERT_TYPE;

import java.util.List;

public interface CardController {

	void accept() throws SKSException;

	void changePIN() throws SKSException;

	void changePUC() throws SKSException;

	void unblockPIN() throws SKSException;

	SKS_CARD_APP_TYPE getCardType() throws SKSException;

	byte[] getSerialNumber() throws SKSException;

	void setLabel(String c) throws SKSException;

	boolean isSafeTouch() throws SKSException;

	PRVKEY_ALGORITHM getPrivateKeyAlgorithm() throws SKSException;

	List<SKS_CERT_TYPE> getCardCertsExistenceList() throws SKSException;

	SKSCardInfo getCardInfo() throws SKSException;

	List<SKSCardContainer> getCardContainers() throws SKSException;

	void setCardContainer(int index) throws SKSException;

	void deleteCardContainer(int index, int count) throws SKSException;

	List<SKSCardInfo> getCardsInfoList() throws SKSException;

	void setCardByHandle(SKS_CARD_PROD_TYPE prod_type, String handle) throws SKSException;

}
