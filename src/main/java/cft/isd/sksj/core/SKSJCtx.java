package cft.isd.sksj.core;

import cft.isd.security.sks.ProviderFactory;
import cft.isd.security.sks.SKS;
import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.cert.SKSCertPathParameters;
import cft.isd.security.sks.cert.SKSCertPathValidatorResult;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.consts.PARAM_NAMES;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.engine.Engine;
import cft.isd.security.sks.params.FSLoadParameter;
import cft.isd.security.sks.params.PKCS11Parameter;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.security.sks.provider.service.ProviderEngine;
import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.security.sks.spec.SKSAlgorithmParameterSpec;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.sks.CertificateImporter;
import cft.isd.sks.FileSystemPKCS10RequestGenerator;
import cft.isd.sks.PKCS10RequestGenerator;
import cft.isd.sks.PKCS11CertImporter;
import cft.isd.sks.PKCS12CertImporter;
import cft.isd.sks.SmartCardPKCS10RequestGenerator;
import cft.isd.sksj.api.ICertInfo;
import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.security.CertInfo;
import cft.isd.tools.utils.StringUtils;
import cft.isd.tools.utils.SystemUtils;
import cft.isd.ui.SksjView;
import cft.isd.ui.lang.SksLanguage;

import com.taltavia.tools.utils.FileUtils;

import dalrenex.SKSCallbackHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class SKSJCtx  {
    //Конфигурируем логгер
    private static SKSJLogger logger = new SKSJLogger(SKSJCtx.class);
    //валиден только для Windows, в противном случае альтернатива SUN
    private final static SKS_PROVIDER DEF_CSP=(SystemUtils.isWinOS()?SKS_PROVIDER.MS_RSA:SKS_PROVIDER.SUN);
    //Установлен ли провайдер
    private SKSProvider provider=null;
    //закрытый ключ
    private PrivateKey key = null;
    //сертификата ассоцированный с ключами
    private X509Certificate cert = null;
    
    //хранилище паролей для различных хранилищ КП
    //0 - закрытый ключ шифрования
    //1 - закрытый ключ подписи
    private char[][] keyStorePswd=new char[2][];
    
    //вспомогательные методы-геттеры для хранилища паролей
    private static int idxKeyStorePswd(boolean toSign){
	// Slot 1 is the signing store, slot 0 the encryption store. The setter and getter copy the
	// array, so a caller zeroing its own password never wipes the kept one, and the reverse. A
	// missing password reads back as null.
	return toSign?1:0;
    }
    //установить пароль для хранилища
    private void setKeyStorePassword(boolean toSign, char[] pswd) {keyStorePswd[idxKeyStorePswd(toSign)]=(pswd==null)?null:pswd.clone();}
    //получить копию пароля для хранилища (если не задан - null)
    private char[] getKeyStorePassword(boolean toSign) {return (keyStorePswd[idxKeyStorePswd(toSign)]==null)?null:keyStorePswd[idxKeyStorePswd(toSign)].clone();}
    
    //очистить переменную с паролем
    private static void _clearPassword(char[] p){if (p!=null){Arrays.fill(p, (char) 0);}}
    //очистить данный пароль хранилища
    private void clearPassword(boolean toSign) {char[] p=keyStorePswd[idxKeyStorePswd(toSign)];_clearPassword(p);keyStorePswd[idxKeyStorePswd(toSign)]=null;}
    //очистить все пароли хранилищ
    private void clearPasswords(){
	// Each password is zeroed before the reference is dropped, so the characters don't stay in
	// memory until collection.
	for(int i=0;i<keyStorePswd.length;i++){
	    _clearPassword(keyStorePswd[i]);
	    keyStorePswd[i]=null;
	}
    }
    
    /**
     * устанавливает язык
     * @param lang - тег языка (IETF language tag), например "en", "ru"
     * @throws SKSJException
     */
    public void setLanguage(String lang) throws SKSJException {
	try {
	    SKS.setLanguage(lang);
	} catch (SKSException ex) {
	    throw new SKSJException.SKSUnexpectedException(ex);
	}
    }
    
    //очистить все закрытые хранилища
    void clear() {
	provider=null;
	// Also zeroes both store passwords, so the next importKey for a PKCS12 provider has to prompt
	// again.
	clearKeyCert();
    }
    
    //вызвать очистку ключа и сертификата
    private void clearKeyCert(){
	logger.trace("clear key cert");
	key=null;
	cert=null;
	clearPasswords();
    }
    
    //получить закрытый ключ
    public PrivateKey getKey() throws SKSJException.NoKeyException{
        if (key==null){
            throw new SKSJException.NoKeyException();
        }
        return key;
    }
    //получить сертификат
    public X509Certificate getCertificate() throws SKSJException.NoCertificateException {
        if (cert==null){
            throw new SKSJException.NoCertificateException();
        }
        return cert;
    }
    //получить сертификат в виде base64 строки
    public String getCert() throws SKSJException {
        if (cert==null){
            throw new SKSJException.NoCertificateException();
        }
        try {
            // cert is known to be non-null here. An encoding failure is only logged, and the
            // method then returns null instead of throwing.
            return Base64.getEncoder().encodeToString(getCertificate().getEncoded());
        } catch (CertificateEncodingException ex) {
            logger.error(ex.getMessage());
        }
        return null;
    }
    //ключ всегда считается незагруженным
    public boolean isKeyLoaded(){
        // Returns false whether or not importKey has set a key; getKey tells whether one is held.
        return false;
    }
    
    //инициализация Secure Key System
    public void initSKS () throws SKSJException {
	try {
	    logger.debug("init SKS");
	    SKSJMount.getSKSJAppletDir();
	    SKS.init(SKSJMount.getBaseDir(),SKSJMount.getLibDir(null));
	    // The callback handler is installed only after init returns without error.
	    SKS.setCallbackHandler(new SKSCallbackHandler());
	} catch (SKSException.IncorrectSetupException ex) {
	   throw new SKSJException.IncorrectSetupException(ex);
	} catch (SKSException.IncompatibleDllVersionException ex) {
	   throw new SKSJException.IncompatibleDllVersionException(ex);
	} catch (SKSException.FailureSetupException | SKSException.InvalidDependenciesException e) {
	   throw new SKSJException.FailureSetupException(e);
	} catch (SKSException.DownloadAccessDeniedException ex) {
	   throw new SKSJException.AccessDeniedException(ex);
	} catch (SKSException ex) {
	   throw new SKSJException.SKSInitException(ex);
	}
    }
    
    //финализация Secure Key System
    public void terminateSKS() throws SKSJException	{
	try{
	    SKS.terminate();
	}catch(ProviderException ex){
	    // A ProviderException from terminate never propagates. It is logged only when info logging
	    // is enabled.
	    if (logger.isInfoEnabled()) {
		logger.warn("detect sks provider exception",ex);
	    }
	}
    }
    
    //получить свойства доступные/установленных крипто-провайдеров
    //num - номер провайдера в массиве (0...SKSSystem.getList().size)
    //type - свойство (0 - ID, 1 - Info)
    public String getProviderAttr(int num,int type) throws SKSJException	{
	try{
	    String res = null;
	    List<SKS_PROVIDER > lst = ProviderFactory.getInstallProvidersList();
	    // num must be in 0..size-1. Type 0 gives the id as decimal text, 1 the info string. Both
	    // errors thrown here are caught below and rewrapped as SKSUnexpectedException.
	    if ((num < 0) || (num >= lst.size())){
		throw new SKSJException.IncorrectProviderIDException(num);
	    }
	    if (type == 0){
		res = ""+lst.get(num).getId();
	    }else if (type == 1){
		res = lst.get(num).getInfo();
	    }else{
		throw new SKSJException.ProviderAttributeTypeException();
	    }
	    return res;
	}catch(Exception ex){
	    throw new SKSJException.SKSUnexpectedException(ex);
	}
    }
    
    //получить атрибуты текущего крипто-провайдера
    //attr_type - свойство (0 - ID, 1 - Info)
    public String getCurrentProviderAttr(int attr_type) throws SKSJException {
	//определяем текущий провайдер
	String res = null;
	// Reads the provider SKS has active, not this object's field, which the local name shadows.
	SKSProvider provider=SKS.getCurrentProvider();
	if (null == provider){
	    throw new SKSJException.InitProviderException(null);
	}
	if (attr_type == 0){
	    res = ""+provider.getSKSInfo().getId();
	}else if (attr_type == 1){
	    res = provider.getSKSInfo().getInfo();
	}else{
	    throw new SKSJException.ProviderAttributeTypeException();
	}
	return res;
    }

    //установка крипто-провайдера
    public boolean setProvider(SKS_PROVIDER prov) {
	try{
	    provider=ProviderFactory.getInstance(prov);
	    // On any failure the DEF_CSP provider is installed instead and false is returned.
	    logger.info("provider id=%s [%s]",provider.getSKSInfo().getId(),provider.getSKSInfo().getInfo());
	}catch(Exception ex){
	    logger.error("setup provider failed: "+ex.getMessage());
	    provider=ProviderFactory.getInstance(DEF_CSP);
	    return false;
	}
	return true;
    }
    //установка крипто-провайдера по умолчанию (DEF_CSP), не обрабатывая исключений в setProvider(...)
    void setDefaultProvider(){
	// Unlike setProvider, an exception from getInstance reaches the caller.
	provider=ProviderFactory.getInstance(DEF_CSP);
    }

    //метод для осуществления очистки
    public void clean() throws SKSJException {
	// Local key, certificate and passwords are reset and the default provider is set before
	// SKS.clean runs. A ProviderException from it is rethrown after that reset.
	clear();
	setDefaultProvider();
	try {
	    SKS.clean();
	} catch (ProviderException ex) {
	    throw new SKSJException.UnexpectedErrorException(ex);
	}
    }
    
    //установка закрытого ключа
    //key_type - тип закрытого ключа: 0 - для ключа шифрования, 1 - для ключа подписи
    //pfxPath - путь установки pfx хранилища, если пусто, то по умолчанию
    public boolean importKey(int key_type, String pfxPath) throws SKSJException {
        if (null == provider){
	    throw new SKSJException.InitProviderException(null);
	}
	logger.info("importKey \u0424\u043e\u0440\u043c\u0438\u0440\u0443\u0435\u043c \u043a\u043e\u043d\u0442\u0435\u043a\u0441\u0442 \u0432\u044b\u0437\u043e\u0432\u0430 \u043a\u043b\u044e\u0447\u0430");
	// key_type above 0 selects the signing slot; any other value, including negatives, selects the
	// encryption slot.
	char[] pwd=getKeyStorePassword(key_type>0);
	int cur_prov_id = provider.getSKSInfo().getId();
	String KEYSTORE_ALG = "PKCS11";
	//для провайдеров 2, 11 и 4 хранилище - PKCS #12
	if (cur_prov_id == Engine.IDX_PROVIDER_MS_RSA || cur_prov_id == Engine.IDX_PROVIDER_SUN_RSA || cur_prov_id == Engine.IDX_PROVIDER_CPRO2){
	    //если пароль еще не задан, запрашиваем его
	    if(pwd==null){
		// The user is prompted only when no password is cached for the slot; cancelling throws
		// OperationCancelledException. Other providers pass the cached value, which may be null.
		pwd=showPWDDialog("");
	    }
	    KEYSTORE_ALG = "PKCS12";
	}
	logger.info("importKey \u041f\u043e\u043b\u0443\u0447\u0430\u0435\u043c \u044d\u043a\u0437\u0435\u043c\u043f\u043b\u044f\u0440 KeyStore");
	KeyStore store;
	try {
	    store = KeyStore.getInstance(KEYSTORE_ALG, provider);
	} catch (KeyStoreException ex) {
	    throw new SKSJException.UnexpectedErrorException(ex);
	}
	File keystore=provider.getKeystoreFile(key_type > 0,pfxPath,false);
	logger.info("importKey \u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0437\u0430\u0449\u0438\u0442\u044b, pfx=[%s]",keystore);
	// On failure both key and cert are reset, so a failed load never leaves the previous pair in
	// place.
	if (!loadStore(store, key_type > 0, keystore,pwd)) {
		key =null;
		cert=null;
	    return false;
	}

	logger.info("importKey \u041f\u043e\u043b\u0443\u0447\u0430\u0435\u043c \u043a\u043b\u044e\u0447");
        try {
	    // If this or getCertificate below throws, key and cert keep whatever an earlier import
	    // left.
	    key = (PrivateKey) store.getKey(null, null);
	} catch (KeyStoreException ex) {
	    logger.error("importKey KeyStoreException");
	    throw new SKSJException.UnexpectedErrorException(ex);
        } catch (NoSuchAlgorithmException ex) {
	    logger.error("importKey NoSuchAlgorithmException");
	    throw new SKSJException.UnexpectedErrorException(ex);
        } catch (UnrecoverableKeyException ex) {
	    logger.error("importKey UnrecoverableKeyException");
	    throw new SKSJException.UnexpectedErrorException(ex);
        }
	logger.info("importKey \u041f\u043e\u043b\u0443\u0447\u0430\u0435\u043c \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442");
        try {
            cert = (X509Certificate) store.getCertificate(null);
	} catch (KeyStoreException ex) {
	    logger.error("importKey KeyStoreException");
	    throw new SKSJException.UnexpectedErrorException(ex);
        }
	return true;
    }
    
    //show accept password dialog, if password is null throw OperationCancelledException
    private char[] showPWDDialog(String error) throws SKSJException.OperationCancelledException {
	// A failure inside the dialog is printed and treated as a cancel, because pwd stays null.
	char[] pwd=null;
	logger.info("\u0417\u0430\u043f\u0440\u0430\u0448\u0438\u0432\u0430\u0435\u043c \u043f\u0430\u0440\u043e\u043b\u044c");
	try{
	    pwd= SksjView.showAcceptPassword(error);
	}catch(Throwable thr){thr.printStackTrace();}
	if(pwd==null){
	    throw new SKSJException.OperationCancelledException();
	}
	return pwd;
    }
    
    private boolean loadStore(KeyStore store,boolean toSign,File storefile,char[] pswd) throws SKSJException{
	try {
	    // Keys are loaded as non-exportable here, while request generation and certificate import
	    // use CRYPT_EXPORTABLE.
	    store.load(new FSLoadParameter(storefile, pswd, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE));
	    // The password is cached only after load succeeds, so a rejected password is never kept
	    // for the slot.
	    setKeyStorePassword(toSign,pswd);
	    return true;
	} catch (IOException ex) {
	    //если исключение по неверному паролю
	    if(ex.getCause() instanceof UnrecoverableKeyException){
		logger.warn(ex.getCause().getMessage());
		//показываем аналогичный диалог , с неверным паролем
		pswd = showPWDDialog(SksLanguage.getBundle().getString("ERROR_INVALID_PASSWORD"));
		//сбрасываем используемый пароль
		setKeyStorePassword(toSign,null);
		return loadStore(store,toSign,storefile,pswd);
	    //если исключение по утрате ключа
	    }else if(ex.getCause() instanceof SKSException.UnrecoveryKeyException){
		logger.warn(ex.getCause().getMessage());
		//показываем аналогичный диалог , с ошибкой утраты ключа
		pswd = showPWDDialog(SksLanguage.getBundle().getString("ERROR_UNRECOVERY_KEY"));
		//сбрасываем используемый пароль
		setKeyStorePassword(toSign,null);
		return loadStore(store,toSign,storefile,pswd);
	    }
	    // Other IO failures and the exceptions below return false without prompting; importKey
	    // then resets key and cert.
	    logger.error("importKey IOException "+ex);
	} catch (NoSuchAlgorithmException ex) {
	    logger.error("importKey NoSuchAlgorithmException");
	} catch (CertificateException ex) {
	    logger.error("importKey CertificateException");
	} catch (IllegalStateException ex) {
	    logger.error("importKey IllegalStateException");
        }
	return false;
    }

    /**
     * Генерируем запрос на сертификат в формате PKCS#10
     * @param flags  - флаг использования ключа
     * @param subject - указывается в тэгах DN DistinguishedName
     * @param keyDir - путь к хранилищу ключей (не используется, берется из настроек)
     * @param isPaired - пометка если ключи спариные
     * @param eduOIDs - расширенное использование ключа (можно указать несколько через запятую в закодированном виде)
     * @return The generated PKCS#10 base64 formatted request
     * @throws SKSJException - if an error occurred while the request generation
     */
    public String genRequestCert(int flags, String subject, String keyDir, boolean isPaired, String eduOIDs) throws SKSJException
	{
	// The key usage from flags picks the slot: usage 1 is the signing store, anything else the
	// encryption store.
	SKSAlgorithmParameterSpec paramSpec = new SKSAlgorithmParameterSpec(flags);
	CertificateRequestInfo reqInfo = new CertificateRequestInfo(subject);
	reqInfo.setPaired(isPaired);
	reqInfo.setEkuOIDs(eduOIDs);
	//формируем запрос, использеую имеющийся ключ
	KeyStore.LoadStoreParameter p;
	PKCS10RequestGenerator reqGen;//генератор PKCS#10: зависит от типа хранилища
	String alg;//название алгоритма ключа
	//поулчаем нформацию о текущем провайдере
	int id = provider.getSKSInfo().getId();
	//для файловых хранилищ готовим параметры
	if(id==Engine.IDX_PROVIDER_MS_RSA || id==Engine.IDX_PROVIDER_SUN_RSA){
	    // For file stores a new password is always requested. It is cached for the slot before
	    // generation, even if generation later fails.
	    char[] pwd = SksjView.showAcceptInitialPassword();
	    if(pwd==null){throw new SKSJException.OperationCancelledException();}
	    setKeyStorePassword(paramSpec.getKeyUsage()==1,pwd);	    
	    alg = "RSA";
	    // The store path comes from configuration; keyDir is not read.
	    p=new FSLoadParameter(provider.getKeystoreFile(paramSpec.getKeyUsage()==1,SKSJ_CONFIG.KEY_STORE.get(),false),pwd, IMPORT_KEY_MODE.CRYPT_EXPORTABLE);
	    reqGen=new FileSystemPKCS10RequestGenerator(provider);
	}else{
	    // IDX_PROVIDER_FTCGPK uses RSA; every other non-file provider uses GOST3410.
	    if(id==Engine.IDX_PROVIDER_FTCGPK){
		alg="RSA";
	    }else{
		alg = "GOST3410";
	    }
	    p=new PKCS11Parameter(paramSpec.getKeyUsage());
	    reqGen=new SmartCardPKCS10RequestGenerator(provider);
	}
	
	String req;
	try {
	    // Any generator failure, checked or not, surfaces as UnexpectedErrorException.
	    req = reqGen.generate(alg, paramSpec, reqInfo, p).getFTCGPKBase64();
	} catch (Exception e) {
	    throw new SKSJException.UnexpectedErrorException(e);
	}
	logger.debug("Generated PKCS#10 request has value: \n" + req);
	return req;
	}
    
    /**
     * Генерируем запрос для перевыпуска сертификата в формате PKCS#10
     * на основе текущего сертификата
     * @param flags  - флаг использования ключа
     * @param isPaired - пометка если ключи спариные
     * @param eduOIDs - расширенное использование ключа (можно указать несколько через запятую в закодированном виде)
     * @return The generated PKCS#10 base64 formatted request
     * @throws SKSJException - if an error occurred while the request generation
     */
    public String genReRequestCert(int flags,boolean isPaired, String eduOIDs)  throws SKSJException{
	SKSAlgorithmParameterSpec paramSpec = new SKSAlgorithmParameterSpec(flags);
	// Builds the request from the currently held certificate.
	CertificateRequestInfo reqInfo = new CertificateRequestInfo(cert);
	reqInfo.setPaired(isPaired);
	reqInfo.setEkuOIDs(eduOIDs);
	//формируем запрос, использеую имеющийся ключ
	KeyStore.LoadStoreParameter p;
	PKCS10RequestGenerator reqGen;//генератор PKCS#10: зависит от типа хранилища
	String alg;//название алгоритма ключа
	//поулчаем нформацию о текущем провайдере
	int id = provider.getSKSInfo().getId();
	String keyStoreType;
	//для файловых хранилищ готовим параметры
	if(id==Engine.IDX_PROVIDER_MS_RSA || id==Engine.IDX_PROVIDER_SUN_RSA){
	    alg="RSA";
	    keyStoreType="PKCS12";
	    // Reuses the password cached for the slot, so a key for that slot must have been loaded
	    // earlier. It passes true as the last getKeystoreFile argument, the same value
	    // putReRegisteredCert uses.
	    p=new FSLoadParameter(provider.getKeystoreFile(paramSpec.getKeyUsage()==1,SKSJ_CONFIG.KEY_STORE.get(),true),getKeyStorePassword(paramSpec.getKeyUsage()==1), IMPORT_KEY_MODE.CRYPT_EXPORTABLE);
	    reqGen=new FileSystemPKCS10RequestGenerator(provider);
	}else{
	    if(id==Engine.IDX_PROVIDER_FTCGPK){
		alg="RSA";
	    }else{
		alg="GOST3410";
	    }
	    keyStoreType="PKCS11";
	    p=new PKCS11Parameter(paramSpec.getKeyUsage());
	    reqGen=new SmartCardPKCS10RequestGenerator(provider);
	}
	
	KeyStore store;
	try {
	    String req= reqGen.generate(alg, paramSpec,reqInfo, p).getFTCGPKBase64();
	    logger.debug("Generated PKCS#10 request has value: \n" + req);
	    // After generation the store is reloaded with the cached password; a failure here throws
	    // and the generated request is not returned.
	    store = KeyStore.getInstance(keyStoreType, provider);
	    store.load(new FSLoadParameter(provider.getKeystoreFile(paramSpec.getKeyUsage()==1,SKSJ_CONFIG.KEY_STORE.get(),true),getKeyStorePassword(paramSpec.getKeyUsage()==1)));
	    return req;
	} catch (Exception t) {
	    throw new SKSJException.UnexpectedErrorException(t);
	}
    }
    
     /**
	 * метод записи сертификата.
	 * 
	 * @param toSign - сертификат подписи
	 * @param crt - сертификат в виде base64 строки
	 * @throws SKSJException.KeyNoExistException - closed key not found
	 * @return записан ли был сертификат
	 * 
	 */
    public boolean putCert(boolean toSign,String crt) throws SKSJException, SKSException {
	return putCert(toSign,crt,false);
    }
    
    /**
     * метод записи сертификата перевыпуска в хранилище, где прошла регистрация,
     * копируя параметры хранилища предыдущего сертификата
     * @param toSign - true if was a registration for sign,
     *                  false in-other-wise
     * @param crt - сертификат в виде base64 строки
     * @return true - запись удалась (иначе выбрасывается исключение)
     */
    public boolean putReRegisteredCert(boolean toSign,String crt) throws SKSJException{
	return putCert(toSign,crt,true);
    }
    
    private boolean putCert(boolean toSign, String crt,boolean update) throws SKSJException{
	X509Certificate certx509;
	try {
	    // The java.util decoder rejects any non-base64 character, including line breaks. A decode
	    // or parse failure becomes CertificateException before any store is touched.
	    certx509=CertificateParser.parseCertificate(java.util.Base64.getDecoder().decode(crt));
	} catch (Exception ex) {
	    throw new SKSJException.CertificateException(ex);
	}
	try{
	    KeyStore.LoadStoreParameter lp;
	    CertificateImporter importer;
	    //получаем информацию о текущем
	    int id=provider.getSKSInfo().getId();
	    //в зависимости от выбора 
	    if(id==Engine.IDX_PROVIDER_MS_RSA || id==Engine.IDX_PROVIDER_SUN_RSA){
                String pfxPath = SKSJ_CONFIG.KEY_STORE.get();
		// For file stores the key for this slot is imported first, so the password the
		// FSLoadParameter below reads back has been loaded or prompted for.
		importKey(toSign?1:0,pfxPath);
                lp = new FSLoadParameter(
                                            provider.getKeystoreFile(toSign,pfxPath,update),
                                            getKeyStorePassword(toSign), 
                                            IMPORT_KEY_MODE.CRYPT_EXPORTABLE);
                importer = new PKCS12CertImporter("PKCS12", provider);
	    }else{
		//используем тот ключ, который в данный момент импртирован из защищенного хранилища	
		lp = new PKCS11Parameter(toSign?1:0);	
		importer=new PKCS11CertImporter("PKCS11",provider);
	    }
	    importer.importCertificate(certx509, lp);
	    return true;
	} catch( Exception ex) {
	    // Only a direct cause of NoKeyException or CertChainBuildException gets its own type. Any
	    // other failure, including OperationCancelledException from the password prompt inside
	    // importKey, becomes an UnexpectedErrorException with no cause.
	    if(ex.getCause() instanceof SKSException.NoKeyException){
		    throw new SKSJException.KeyNoExistException(ex);
	    }else if(ex.getCause() instanceof SKSException.CertChainBuildException){
		    throw new SKSJException.CertChainValidatorException(ex);
	    }
	    ex.printStackTrace();
	    throw new SKSJException.UnexpectedErrorException();
	}
    }
    
    /**
     * чтение сертификата из хранилища и запись его в файл сертификата
     * @param pfxDir путь до директории, где будет храниться сертификат
     * @throws cft.isd.sksj.base.SKSJException.CertificateException
     */
    public boolean exportCert(String pfxDir) throws SKSJException {
	try {
	    // pfxDir is concatenated as given, so it must end with a separator. The file is always
	    // sign.cer and holds base64 text. With no certificate held, the failure is reported as
	    // CertificateException.
	    FileUtils.writeByteArrayToFile(new File(pfxDir+"sign.cer"),java.util.Base64.getEncoder().encode(cert.getEncoded()));
	} catch (Throwable ex) {
	    throw new SKSJException.CertificateException(ex);
	}
	return true;
    }
   
    /**
     * метод выборки атрибутов сертификата. 
     * @param cert  - строка сертификата в Base64 представлении
     */
    public ICertInfo getCertInfo(String cert) throws SKSJException{
	try {
            java.security.cert.X509Certificate x509 = CertificateParser.parseCertificate(com.taltavia.tools.Base64.decode(cert));
	    return CertInfo.build(x509);
	} catch (Exception e) {
	    throw new cft.isd.sksj.base.SKSJException.CertificateException(e);
	}	

    }
    
    /**
	 * смена пути для ключевых контейнеров
     * @param newPath
	 */
    public void changeKeyDir(String newPath) {
	String pfxPath = SKSJ_CONFIG.KEY_STORE.get();
	// Only a non-null normalised path that differs from the stored one is saved. Changing it drops
	// the key, certificate and cached passwords.
	String dir = StringUtils.sureFinSlashPresent(StringUtils.fillBackSlash(newPath));
	if ((dir != null) && (!pfxPath.equals(dir))) {
	    if(logger.isInfoEnabled()){
		logger.info("set pfx path to [%s]",dir);
	    }
	    SKSJ_CONFIG.KEY_STORE.set(dir);
	    clearKeyCert();
	}
    }
    
    /**
     * проверить наличие файлов закрытого ключа
     * @param pfxPath
     * @return true/false
     */
    public boolean checkKeyDir(String pfxPath){
        String KEY_BASE = "prv_key.pfx";
	// Only checks that prv_key.pfx exists in the directory.
	return Files.exists(Paths.get(pfxPath, KEY_BASE));
    }
    
    //подписать CMS структуру
    public String createCMS(int keyUsage,String data) throws SKSJException{
	// Uses the provider SKS has active, cast to ProviderEngine; only IDX_PROVIDER_FTCGPK_GOST and
	// IDX_PROVIDER_CPRO2 are accepted.
	ProviderEngine provider=(ProviderEngine) SKS.getCurrentProvider();
	int providerID=provider.getSKSInfo().getId();
	if(providerID!=Engine.IDX_PROVIDER_FTCGPK_GOST && providerID!=Engine.IDX_PROVIDER_CPRO2){
	    throw new SKSJException.IncorrectOptionException("GOST crypto provider required, found "+providerID);
	}
	try {
	    byte[] encoded=provider.createCMS(keyUsage, data);
	    return new String(Base64.getEncoder().encode(encoded));
	} catch (Exception ex) {
	    throw new SKSJException.SignatureException(ex);
	}
    }

    /**
     * метод проверки сертификата.
     * @param c - проверяемый сертификат
     * @return результат валидации
     * @throws NoSuchAlgorithmException - ошибка алгоритма
     * @throws CertPathBuilderException - ошибка объекта построителя
     * @throws InvalidAlgorithmParameterException - ошибка в парметрах построителя
     * @throws CertPathValidatorException - ошибка объекта проверки
     * @throws SKSJException.InitProviderException - провайдер не установлен
     */
     public SKSCertPathValidatorResult validateCertsChain(X509Certificate c) 
	 throws NoSuchAlgorithmException, CertPathBuilderException, 
	 InvalidAlgorithmParameterException, CertPathValidatorException, SKSJException.InitProviderException{

	if (null == provider){
	    throw new SKSJException.InitProviderException(null);
	}
	logger.debug("\u0444\u043e\u0440\u043c\u0438\u0440\u0443\u0435\u043c \u043e\u0431\u044a\u0435\u043a\u0442 \u043a\u043b\u0430\u0441\u0441\u0430 CertPathBuilder");
	//формируем строитель данных
	CertPathBuilder b = CertPathBuilder.getInstance("PKIX", provider);
	logger.debug("\u0423\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0441\u0435\u0440\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u0430");
	SKSCertPathParameters params2bld = new SKSCertPathParameters();
	params2bld.setParameter(PARAM_NAMES.CERT2CHK.getName(), c);
	//обрабатываем
	logger.debug("\u0423\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u043e\u0431\u044a\u0435\u043a\u0442 \u0434\u043b\u044f \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u043e\u0432 \u0440\u0430\u0431\u043e\u0442\u044b");
	CertPathBuilderResult bldres = b.build(params2bld);
	logger.debug("\u0421\u043e\u0437\u0434\u0430\u0435\u043c CertPathValidator");
	CertPathValidator v = CertPathValidator.getInstance("PKIX", provider);
	logger.debug("\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u0446\u0435\u043f\u043e\u0447\u043a\u0438 \u0441\u0435\u0440\u0442\u0444\u0438\u043a\u0430\u0442\u043e\u0432");
	// Validation gets null parameters, so the provider's validator decides the settings and must
	// return SKSCertPathValidatorResult.
	return (SKSCertPathValidatorResult)v.validate(bldres.getCertPath(), null);
    }
    
}
