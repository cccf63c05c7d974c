/*
 * Exposes the card operations of CardController by forwarding each call to a static method of
 * Engine, keeping no state of its own. Whatever card or container gets selected through
 * setCardByHandle or setCardContainer is held inside Engine, not in this object.
 */
package cft.isd.security.sks.card;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.api.CardController;
import cft.isd.security.sks.consts.PRVKEY_ALGORITHM;
import cft.isd.security.sks.consts.SKS_CARD_APP_TYPE;
import cft.isd.security.sks.consts.SKS_CARD_PROD_TYPE;
import cft.isd.security.sks.consts.SKS_CERT_TYPE;
import cft.isd.security.sks.engine.Engine;

import java.util.List;

public final class SKSCardController implements CardController {
	// CONSTRUCTORS:

	public SKSCardController() {
		super();
	}

	// INTERFACE:

	@Override
	public void accept() throws SKSException {
		Engine.acceptCard();
	}
	
	@Override
	public void changePIN() throws SKSException {
		Engine.changeCardPIN();
	}

	@Override
	public void changePUC() throws SKSException {
		Engine.changeCardPUC();
	}

	@Override
	public void unblockPIN() throws SKSException {
		Engine.unblockCardPIN();
	}
	
	@Override
	public SKS_CARD_APP_TYPE getCardType() throws SKSException {
		return Engine.getCardType();
	}
	
	@Override
	public byte[] getSerialNumber() throws SKSException {
		return Engine.getCardSerial();
	}
	
	@Override
	public void setLabel(String label) throws SKSException {
		Engine.setCardLabel(label);
	}
	
	@Override
	public boolean isSafeTouch() {
		// Engine reports the SafeTouch flag as an int, and any nonzero value counts as true.
		return Engine.isSafeTouch() != 0;
	}

	@Override
	public PRVKEY_ALGORITHM getPrivateKeyAlgorithm() {
		// Engine gives a numeric algorithm id, which PRVKEY_ALGORITHM.getInstance maps to the enum
		// value.
		return PRVKEY_ALGORITHM.getInstance(Engine.getPrivateKeyGostAlg());
	}

	@Override
	public List<SKS_CERT_TYPE> getCardCertsExistenceList() throws SKSException {
		return Engine.getCardCertsExistenceList();
	}

	@Override
	public SKSCardInfo getCardInfo() throws SKSException {
		return Engine.getCardInfo();
	}

	@Override
	public List<SKSCardContainer> getCardContainers() throws SKSException {
		return Engine.getCardContainers();
	}

	@Override
	public void setCardContainer(int index) throws SKSException {
		// The container index is passed to Engine unchecked, so range checking is left to Engine.
		Engine.setCardContainer(index);
	}

	@Override
	public void deleteCardContainer(int index, int cont_type) throws SKSException {
		Engine.deleteCardContainer(index, cont_type);
	}

	@Override
	public List<SKSCardInfo> getCardsInfoList() throws SKSException {
		return Engine.getCardsInfoList();
	}

	@Override
	public void setCardByHandle(SKS_CARD_PROD_TYPE id, String serial) throws SKSException {
		// The card is picked by product type plus serial string; the selection lives in Engine, so
		// every instance of this controller sees it.
		Engine.setCardByHandle(id, serial);
	}
}
