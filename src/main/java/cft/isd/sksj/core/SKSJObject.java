/*
 * Each public call wraps one core operation in an anonymous Executor whose run forwards to the
 * single SKSJCore held here, and passes execute the method name, an optional argument text and a
 * flag. init decides whether the object is usable: its Executor yields true only when core.init()
 * returns normally, and that result is kept in initialized. begin() checks the flag at the start
 * of every operation call. init, destroy and the three error calls skip begin, so the error state
 * can still be read or cleared after a failed init. No call ordering is enforced here, including
 * the signing queue; each call simply forwards to the core.
 */
package cft.isd.sksj.core;

import cft.isd.sksj.api.ICardContainer;
import cft.isd.sksj.api.ICardInfo;
import cft.isd.sksj.api.ICertInfo;
import cft.isd.sksj.api.ISignedDataList;
import cft.isd.sksj.api.ISignedDataToken;
import cft.isd.sksj.base.SKSJError;
import cft.isd.sksj.base.SKSJException;

import java.util.List;

/**
 * The public API of SKSJ. Each call runs on the core through an {@link Executor}: a failure is
 * recorded in {@link SKSJError} and the default value comes back. Every call but the error ones
 * starts with the error reset; after a failed init they throw
 * {@link SKSJException.InitFailedAtRuntime}.
 */
public class SKSJObject {

	/**
	 * Every Executor below closes over this one core, so all calls made through one SKSJObject act
	 * on the same core state.
	 */
	private final SKSJCore core = new SKSJCore();

	/**
	 * Written only by init: it stays false until an init succeeds, and a failed init sets it back
	 * to false because the Executor hands back its false default; a later successful init sets it
	 * true again.
	 */
	private boolean initialized = false;

	/**
	 * init skips begin, so it resets the error itself; run returns true only after core.init()
	 * returns, so a throwable from it leaves initialized at the false default.
	 */
	public void init() {
		SKSJError.reset();
		initialized = new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				core.init();
				return true;
			}
		}.execute("init");
	}

	/**
	 * No begin here, so destroy runs whether or not init succeeded; it neither resets the error
	 * nor changes initialized.
	 */
	public void destroy() {
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.destroy();
				return null;
			}
		}.execute("destroy");
	}

	/**
	 * Guard for every operation call. Before a successful init it throws before anything runs, so
	 * the error left by the failed init is not cleared. Otherwise it clears the previous call's
	 * error, so getErrCode afterwards reports only this call.
	 */
	private void begin() {
		if (!initialized) {
			throw new SKSJException.InitFailedAtRuntime();
		}
		SKSJError.reset();
	}

	/**
	 * The pattern for all operations below: begin, then an Executor whose run calls the core
	 * method of the same name. Parameters are final because the anonymous class captures them. The
	 * last execute flag is true for every call that returns a value and false for every void call.
	 */
	public void setHashAlgorithm(final String digest) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.setHashAlgorithm(digest);
				return null;
			}
		}.execute("setHashAlgorithm", digest, false);
	}

	/**
	 * Skips begin so the previous call's error is read rather than reset; 0L is what comes back if
	 * reading the code itself fails.
	 */
	public long getErrCode() {
		return new Executor<Long>(0L) {
			@Override
			public Long run() throws Throwable {
				return core.getErrCode();
			}
		}.execute("getErrCode", true);
	}

	/**
	 * Also skips begin, so the text belongs to the same last call as the code from getErrCode.
	 */
	public String getErrText() {
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getErrText();
			}
		}.execute("getErrText", true);
	}

	/**
	 * Usable even after a failed init, since begin is not called; it gives execute no argument
	 * text.
	 */
	public void resetError() {
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.resetError();
				return null;
			}
		}.execute("resetError", false);
	}

	/**
	 * The level string goes to execute unchanged as the argument text, null included.
	 */
	public void setLogLevel4SKS(final String level) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.setLogLevel4SKS(level);
				return null;
			}
		}.execute("setLogLevel4SKS", level, false);
	}

	/**
	 * Same shape as setLogLevel4SKS, for the other log.
	 */
	public void setLogLevel4FUN(final String level) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.setLogLevel4FUN(level);
				return null;
			}
		}.execute("setLogLevel4FUN", level, false);
	}

	/**
	 * Like the other setters, it throws InitFailedAtRuntime from begin before init has succeeded.
	 */
	public void setLanguage(final String lang) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.setLanguage(lang);
				return null;
			}
		}.execute("setLanguage", lang, false);
	}

	public String getLanguage() {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getLanguage();
			}
		}.execute("getLanguage", true);
	}

	/**
	 * The three arguments are joined for execute: ("Save?", "Title", 4) gives "Save?, Title, 4",
	 * and a null text shows as "null" through string concatenation. The core itself still receives
	 * the original values. 0 comes back if the call fails.
	 */
	public int showMessageBox(final String lpText, final String lpCaption, final int uType) {
		begin();
		return new Executor<Integer>(0) {
			@Override
			public Integer run() throws Throwable {
				return core.showMessageBox(lpText, lpCaption, uType);
			}
		}.execute("showMessageBox", lpText + ", " + lpCaption + ", " + String.valueOf(uType), true);
	}

	/**
	 * Both version getters need a successful init, because begin runs first.
	 */
	public String getVersion() {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getVersion();
			}
		}.execute("getVersion", true);
	}

	public String getProductVersion() {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getProductVersion();
			}
		}.execute("getProductVersion", true);
	}

	/**
	 * prv_id is turned into text with String.valueOf, so 2 gives "2". A failed call yields false,
	 * so a false result alone does not show whether an error was recorded; getErrCode does.
	 */
	public boolean setProvider(final int prv_id) {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.setProvider(prv_id);
			}
		}.execute("setProvider", String.valueOf(prv_id), true);
	}

	/**
	 * The attribute type is passed to the core unchanged and also logged as text.
	 */
	public String getCurrentProviderAttr(final int attr_type) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getCurrentProviderAttr(attr_type);
			}
		}.execute("getCurrentProviderAttr", String.valueOf(attr_type), true);
	}

	/**
	 * (1, 3) is joined as "1, 3" for execute.
	 */
	public String getProviderAttr(final int num, final int attr_type) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getProviderAttr(num, attr_type);
			}
		}.execute("getProviderAttr", String.valueOf(num) + ", " + String.valueOf(attr_type), true);
	}

	/**
	 * A void call, so nothing comes back; any failure shows only through getErrCode.
	 */
	public void clean() {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.clean();
				return null;
			}
		}.execute("clean", false);
	}

	/**
	 * The false default lets the Boolean from execute unbox safely into the primitive return.
	 */
	public boolean importKey(final int key_type) {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.importKey(key_type);
			}
		}.execute("importKey", String.valueOf(key_type), true);
	}

	/**
	 * The key type reaches the core unchanged; only the execute text is converted.
	 */
	public String getCert(final int key_type) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getCert(key_type);
			}
		}.execute("getCert", String.valueOf(key_type), true);
	}

	/**
	 * The whole certificate string is the argument text.
	 */
	public ICertInfo getCertInfo(final String cert) {
		begin();
		return new Executor<ICertInfo>() {
			@Override
			public ICertInfo run() throws Throwable {
				return core.getCertInfo(cert);
			}
		}.execute("getCertInfo", cert, true);
	}

	public boolean exportCert() {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.exportCert();
			}
		}.execute("exportCert", true);
	}

	public String getKeyDir() {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getKeyDir();
			}
		}.execute("getKeyDir", true);
	}

	public void changeKeyDir() {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.changeKeyDir();
				return null;
			}
		}.execute("changeKeyDir", false);
	}

	/**
	 * Unlike the other boolean calls, this one returns the boxed Boolean from execute as is. With
	 * the false default, a failure still gives Boolean.FALSE rather than null.
	 */
	public Boolean checkKeyDir() {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.checkKeyDir();
			}
		}.execute("checkKeyDir", true);
	}

	/**
	 * The type becomes the argument text, e.g. 1 gives "1".
	 */
	public boolean changeKeyPwd(final int type) {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.changeKeyPwd(type);
			}
		}.execute("changeKeyPwd", String.valueOf(type), true);
	}

	public void acceptCard() {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.acceptCard();
				return null;
			}
		}.execute("acceptCard", false);
	}

	/**
	 * pinNumber is passed through unchecked; any range rule is the core's.
	 */
	public void changePIN(final int pinNumber) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.changePIN(pinNumber);
				return null;
			}
		}.execute("changePIN", String.valueOf(pinNumber), false);
	}

	public void unblockPIN() {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.unblockPIN();
				return null;
			}
		}.execute("unblockPIN", false);
	}

	/**
	 * No argument text, so execute gets only the name and the flag.
	 */
	public String getCardType() {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getCardType();
			}
		}.execute("getCardType", true);
	}

	public ICardInfo getCardInfo() {
		begin();
		return new Executor<ICardInfo>() {
			@Override
			public ICardInfo run() throws Throwable {
				return core.getCardInfo();
			}
		}.execute("getCardInfo", true);
	}

	public List<ICardInfo> getCardsInfo() {
		begin();
		return new Executor<List<ICardInfo>>() {
			@Override
			public List<ICardInfo> run() throws Throwable {
				return core.getCardsInfo();
			}
		}.execute("getCardsInfo", true);
	}

	/**
	 * (5, "AB12") is joined as "5, AB12"; a null serial shows as "null" in the text but reaches
	 * the core as null.
	 */
	public void setCardByHandle(final int id, final String serial) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.setCardByHandle(id, serial);
				return null;
			}
		}.execute("setCardByHandle", String.valueOf(id) + ", " + serial, false);
	}

	public List<ICardContainer> getCardContainers() {
		begin();
		return new Executor<List<ICardContainer>>() {
			@Override
			public List<ICardContainer> run() throws Throwable {
				return core.getCardContainers();
			}
		}.execute("getCardContainers", true);
	}

	/**
	 * The container id is not checked here; it goes to the core as given.
	 */
	public void setCardContainer(final int id) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.setCardContainer(id);
				return null;
			}
		}.execute("setCardContainer", String.valueOf(id), false);
	}

	/**
	 * id and flags are joined, e.g. (2, 0) gives "2, 0".
	 */
	public void deleteCardContainer(final int id, final int flags) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.deleteCardContainer(id, flags);
				return null;
			}
		}.execute("deleteCardContainer", String.valueOf(id) + ", " + String.valueOf(flags), false);
	}

	/**
	 * The boolean becomes "true" or "false" in the argument text.
	 */
	public void markCertRequestAsPaired(final boolean paired) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.markCertRequestAsPaired(paired);
				return null;
			}
		}.execute("markCertRequestAsPaired", String.valueOf(paired), false);
	}

	/**
	 * The subject and eduOIDs are joined with flags into one text, e.g. (0, "CN=X", null) gives
	 * "0, CN=X, null". The core receives null, not the word.
	 */
	public String genRequestCert(final int flags, final String subject, final String eduOIDs) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.genRequestCert(flags, subject, eduOIDs);
			}
		}.execute("genRequestCert", String.valueOf(flags) + ", " + subject + ", " + eduOIDs, true);
	}

	/**
	 * The full certificate text crt goes into the argument text after the type.
	 */
	public boolean putCert(final int CType, final String crt) {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.putCert(CType, crt);
			}
		}.execute("putCert", String.valueOf(CType) + ", " + crt, true);
	}

	/**
	 * Same joining as genRequestCert, without a subject.
	 */
	public String genReRegisterRequestCert(final int flags, final String eduOIDs) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.genReRegisterRequestCert(flags, eduOIDs);
			}
		}.execute("genReRegisterRequestCert", String.valueOf(flags) + ", " + eduOIDs, true);
	}

	public boolean putReRegisteredCert(final int CType, final String crt) {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.putReRegisteredCert(CType, crt);
			}
		}.execute("putReRegisteredCert", String.valueOf(CType) + ", " + crt, true);
	}

	/**
	 * name and hash are joined, e.g. ("a.xsl", "ff") gives "a.xsl, ff".
	 */
	public boolean checkXsl(final String name, final String hash) {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.checkXsl(name, hash);
			}
		}.execute("checkXsl", name + ", " + hash, true);
	}

	/**
	 * Both the XML and XSL texts are joined into the argument text.
	 */
	public void storeXsl(final String xmls, final String xsl) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.storeXsl(xmls, xsl);
				return null;
			}
		}.execute("storeXsl", xmls + ", " + xsl, false);
	}

	public void setStandardXMLDSig(final int id) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.setStandardXMLDSig(id);
				return null;
			}
		}.execute("setStandardXMLDSig", String.valueOf(id), false);
	}

	/**
	 * 0 is the fallback on failure, the same value a core may return, so check getErrCode.
	 */
	public int getStandardXMLDSig() {
		begin();
		return new Executor<Integer>(0) {
			@Override
			public Integer run() throws Throwable {
				return core.getStandardXMLDSig();
			}
		}.execute("getStandardXMLDSig", true);
	}

	/**
	 * The document text itself is the argument text given to execute.
	 */
	public String createSignature(final String doc) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.createSignature(doc);
			}
		}.execute("createSignature", doc, true);
	}

	/**
	 * (doc, true) is joined as the document followed by ", true".
	 */
	public boolean verifySignature(final String document, final boolean showDocument) {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.verifySignature(document, showDocument);
			}
		}.execute("verifySignature", document + ", " + String.valueOf(showDocument), true);
	}

	/**
	 * The overload is chosen by the third parameter type: an int flag here, a String URI in the
	 * next one. Both report under the same name "createSignatureEx".
	 */
	public Object createSignatureEx(final String options, final String data, final int flag) {
		begin();
		return new Executor<Object>() {
			@Override
			public Object run() throws Throwable {
				return core.createSignatureEx(options, data, flag);
			}
		}.execute("createSignatureEx", options + ", " + data + ", " + String.valueOf(flag), true);
	}

	/**
	 * The URI variant; its argument text ends with the URI name instead of the flag.
	 */
	public Object createSignatureEx(final String options, final String data, final String uriDataName) {
		begin();
		return new Executor<Object>() {
			@Override
			public Object run() throws Throwable {
				return core.createSignatureEx(options, data, uriDataName);
			}
		}.execute("createSignatureEx", options + ", " + data + ", " + uriDataName, true);
	}

	/**
	 * The queue calls only forward to the core. This class keeps no queue of its own and checks no
	 * order between add, start, signQueryByOne and stop.
	 */
	public void addToSignatureQuery(final String doc) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.addToSignatureQuery(doc);
				return null;
			}
		}.execute("addToSignatureQuery", doc, false);
	}

	/**
	 * (uri, 1024) is joined as the URI followed by ", 1024".
	 */
	public void addURIToSignatureQuery(final String uri, final int dataLength) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.addURIToSignatureQuery(uri, dataLength);
				return null;
			}
		}.execute("addURIToSignatureQuery", uri + ", " + String.valueOf(dataLength), false);
	}

	public void addToSignatureQueryWithURI(final String doc, final String uriDataName) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.addToSignatureQueryWithURI(doc, uriDataName);
				return null;
			}
		}.execute("addToSignatureQueryWithURI", doc + ", " + uriDataName, false);
	}

	/**
	 * Void with no arguments, so only the name and the false flag go to execute.
	 */
	public void clearSignatureQuery() {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.clearSignatureQuery();
				return null;
			}
		}.execute("clearSignatureQuery", false);
	}

	/**
	 * Returns whatever list object the core builds; a failed call gives the no-argument Executor's
	 * default.
	 */
	public ISignedDataList signQuery() {
		begin();
		return new Executor<ISignedDataList>() {
			@Override
			public ISignedDataList run() throws Throwable {
				return core.signQuery();
			}
		}.execute("signQuery", true);
	}

	/**
	 * The false default again lets the result unbox into the primitive boolean.
	 */
	public boolean startSignQuery() {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.startSignQuery();
			}
		}.execute("startSignQuery", true);
	}

	/**
	 * pos is not range-checked here; it goes to the core unchanged.
	 */
	public ISignedDataToken signQueryByOne(final int pos) {
		begin();
		return new Executor<ISignedDataToken>() {
			@Override
			public ISignedDataToken run() throws Throwable {
				return core.signQueryByOne(pos);
			}
		}.execute("signQueryByOne", String.valueOf(pos), true);
	}

	public void stopSignQuery() {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.stopSignQuery();
				return null;
			}
		}.execute("stopSignQuery", false);
	}

	/**
	 * atype and the data are joined, e.g. (1, "abc") gives "1, abc".
	 */
	public String createCMS(final int atype, final String in_data) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.createCMS(atype, in_data);
			}
		}.execute("createCMS", String.valueOf(atype) + ", " + in_data, true);
	}

	public String getTRNMOD() {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getTRNMOD();
			}
		}.execute("getTRNMOD", true);
	}

	/**
	 * The letters string is passed as is, also as the argument text.
	 */
	public void setTRNMOD(final String letters) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.setTRNMOD(letters);
				return null;
			}
		}.execute("setTRNMOD", letters, false);
	}

	/**
	 * The flag is converted to "true" or "false" for the text only.
	 */
	public void disableAttachInfoStrongMode(final boolean disable) {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.disableAttachInfoStrongMode(disable);
				return null;
			}
		}.execute("disableAttachInfoStrongMode", String.valueOf(disable), false);
	}

	public boolean addFile() {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.addFile();
			}
		}.execute("addFile", true);
	}

	/**
	 * Returns false both on a core refusal and on a failure.
	 */
	public boolean addURI(final String uri) {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.addURI(uri);
			}
		}.execute("addURI", uri, true);
	}

	public boolean addLocalAndRemoteURI(final String uri, final String value) {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.addLocalAndRemoteURI(uri, value);
			}
		}.execute("addLocalAndRemoteURI", uri + ", " + value, true);
	}

	public void removeURI() {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.removeURI();
				return null;
			}
		}.execute("removeURI", false);
	}

	/**
	 * The index is not checked here; the core decides what an out-of-range i does.
	 */
	public String getURIElement(final int i) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getURIElement(i);
			}
		}.execute("getURIElement", String.valueOf(i), true);
	}

	/**
	 * 0 on failure can't be told apart from an empty list without getErrCode.
	 */
	public int getURIListSize() {
		begin();
		return new Executor<Integer>(0) {
			@Override
			public Integer run() throws Throwable {
				return core.getURIListSize();
			}
		}.execute("getURIListSize", true);
	}

	public String getExternalKeyDir() {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.getExternalKeyDir();
			}
		}.execute("getExternalKeyDir", true);
	}

	public void changeExternalKeyDir() {
		begin();
		new Executor<Void>() {
			@Override
			public Void run() throws Throwable {
				core.changeExternalKeyDir();
				return null;
			}
		}.execute("changeExternalKeyDir", false);
	}

	/**
	 * The external signer calls take no arguments and return the core's boolean, or false on
	 * failure.
	 */
	public boolean createExternalSigner() {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.createExternalSigner();
			}
		}.execute("createExternalSigner", true);
	}

	public boolean destroyExternalSigner() {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.destroyExternalSigner();
			}
		}.execute("destroyExternalSigner", true);
	}

	public boolean getExternalSignerStatus() {
		begin();
		return new Executor<Boolean>(false) {
			@Override
			public Boolean run() throws Throwable {
				return core.getExternalSignerStatus();
			}
		}.execute("getExternalSignerStatus", true);
	}

	/**
	 * The request text is the argument text.
	 */
	public String signRequestCert(final String request) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.signRequestCert(request);
			}
		}.execute("signRequestCert", request, true);
	}

	/**
	 * Same shape as signRequestCert, forwarding to the Ex variant.
	 */
	public String signRequestCertEx(final String request) {
		begin();
		return new Executor<String>() {
			@Override
			public String run() throws Throwable {
				return core.signRequestCertEx(request);
			}
		}.execute("signRequestCertEx", request, true);
	}
}
