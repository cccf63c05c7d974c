package cft.isd.sksj.core;

import cft.isd.security.sks.ProviderFactory;
import cft.isd.security.sks.SKS;
import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.api.CardController;
import cft.isd.security.sks.card.SKSCardContainer;
import cft.isd.security.sks.card.SKSCardInfo;
import cft.isd.security.sks.consts.SKS_CARD_PROD_TYPE;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.sksj.api.ICardContainer;
import cft.isd.sksj.api.ICardInfo;
import cft.isd.sksj.api.ICertInfo;
import cft.isd.sksj.api.ISignedDataList;
import cft.isd.sksj.api.ISignedDataToken;
import cft.isd.sksj.base.SKSJError;
import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.security.CardContainer;
import cft.isd.sksj.security.CardInfo;
import cft.isd.sksj.xml.signature.SKSJXmlSignature;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.tools.utils.StringUtils;
import cft.isd.ui.SksjView;
import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SksView;

import dalrenex.PIN_NUMBER;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ядро (кит) СКСЖ
 *
 * Закрыт для расширения
 */
class SKSJCore {
  protected static SKSJLogger logger = new SKSJLogger(SKSJCore.class);
  private CardController cardController = null;
  private SKSJCtx ctx;
  private SKSJXmlSignature sksjXmlSignature;

  /*
    поддерживаемые алгоритмы
   */
  private Map<String, String> digestsMap = new HashMap<String, String>() {{
    put("md5", "http://www.w3.org/2000/01/xmldsig/md5");
    put("sha1", "http://www.w3.org/2000/09/xmldsig#sha1");
    put("sha256", "http://www.w3.org/2001/04/xmlenc#sha256");
    put("sha512", "http://www.w3.org/2001/04/xmlenc#sha512");

    put("gost3411", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
    put("gostr3411", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");

    put("gost3411-2012-256", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256");
    put("gostr34112012-256", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256");

    put("gost3411-2012-512", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512");
    put("gostr34112012-512", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512");
  }};

  private String digestMethodUri = null;

  /**
   * преобразование имени алгоритма хэш-функции в адрес, определяемый спецификацией
   *
   * @param digest имя алгоритма хэш-функции, допустимые значения - ключи digestsMap,
   *               null или "" если adhoc режим
   */
  public void setHashAlgorithm(String digest) throws SKSJException {
    // Null or empty clears the URI so the signing code picks the default. An unknown name throws
    // and leaves the previous URI in place.
    if (digest == null || digest.length() == 0) {
      digestMethodUri = null;
      logger.debug("set default hash uri by appmod");
    }
    else if (digestsMap.containsKey(digest)) {
      digestMethodUri = digestsMap.get(digest);
      logger.debug("new hash uri " + digestMethodUri);
    }
    else {
      logger.debug("skip, current hash uri " + digestMethodUri);
      throw new SKSJException.IncorrectOptionException(digest);
    }
  }

  /**
   * The flag is read when genRequestCert or genReRegisterRequestCert is called, so it must be set
   * before the request is generated.
   */
  public boolean isPaired=false;

  public SKSJCore() {
    ctx = new SKSJCtx();
    sksjXmlSignature = new SKSJXmlSignature();
  }

  /**
   * инициализация ядра и всех подключаемых модулей
   * @throws SKSJException
   */
  public void init() throws SKSJException {
    // The session and mount are set up before SKS starts. The card controller is only taken after
    // SKS is started.
    SKSJMount.sessionSetup();
    SKSJMount.initialize();
    ctx.initSKS();
    // работа с картами
    cardController = SKS.getCardController();
    // binding language default
    try {
      UIManager.setLanguage(SKSJ_CONFIG.LANGUAGE.get());
    }
    catch (Throwable e) {
      logger.warn(e.getMessage());
    }
    logger.debug("LANG = [%s]", getLanguage());
    ctx.setDefaultProvider();
  }

  /**
   * завершение сессии и освобождение ресурсов
   * @throws SKSJException
   */
  public void destroy() throws SKSJException {
    // The session is cleaned up before SKS is terminated.
    SKSJMount.sessionCleanup();
    if (ctx != null) {
      ctx.terminateSKS();
    }
  }

  /**
   * получение кода последней ошибки
   *
   * @return код ошибки
   */
  public long getErrCode() {
    // The code and text come from the shared SKSJError state that Executor fills on failure.
    return SKSJError.getCode();
  }

  /**
   * получение текста последней ошибки
   *
   * @return текст ошибки
   */
  public String getErrText() {
    return SKSJError.getText();
  }

  /**
   * сброс кода и текста последней ошибки
   */
  public void resetError() {
    SKSJError.reset();
  }

  /**
   * установка уровня протоколирования работы библиотеки СКС3 (не путать с СКСЖ)
   * @param level
   */
  public void setLogLevel4SKS(String level) {
    SKSJ_CONFIG.SKS_LOG_LVL.set(level);
  }

  /**
   * установка уровня протоколирования работы функций СКСЖ (вот этого самого API)
   * @param level
   */
  public void setLogLevel4FUN(String level) {
    SKSJ_CONFIG.FUN_LOG_LVL.set(level);
  }

  /**
   * установка грамматики локализации
   *
   * @param lang
   */
  public void setLanguage(String lang) throws SKSJException {
    // The view language is set first and the configuration is written last. If an earlier step
    // throws, the stored language stays unchanged.
    UIManager.setLanguage(lang);
    ctx.setLanguage(lang);
    SKSJ_CONFIG.LANGUAGE.set(lang);
  }

  /**
   * получение грамматики локализации
   *
   * @return грамматика
   */
  public String getLanguage() {
    return UIManager.getLanguage();
  }

  /**
   * альтрнативная подсистема диалогов
   *
   * @param lpText    текст сообщения
   * @param lpCaption заголовок
   * @param uType     тип сообщения
   * @return код ответа
   */
  public int showMessageBox(String lpText, String lpCaption, int uType) {
    return SksjView.showMessageBox(lpText, lpCaption, uType);
  }

  /**
   * текущая версия модуля
   *
   * @return версия модуля (API)
   */
  public String getVersion() {
    return SKSJMount.version;
  }

  /**
   * версия продукта
   *
   * @return версия продукта (JAR)
   * @throws SKSJException
   */
  public String getProductVersion() throws SKSJException {
    return SKSJMount.getProductVersion();
  }

  /**
   * установка текущего поставщика
   *
   * @param prv_id идентификатор поставщика
   * @return true - выполнено
   * @throws SKSJException
   */
  public boolean setProvider(int prv_id) throws SKSJException {
    // prv_id is an ordinal of SKS_PROVIDER, so reordering that enum changes which provider each
    // number selects. Values below 0 or at or above the enum size are rejected.
    SKS_PROVIDER prov = prv_id >= 0 && prv_id < SKS_PROVIDER.values().length ? SKS_PROVIDER.values()[prv_id] : null;
    if (prov == null) {
      throw new SKSJException.IncorrectProviderIDException(prv_id);
    }
    try {
      // The provider must also be in the installed list, not just a known enum value.
      if (!ProviderFactory.getInstallProvidersList().contains(prov)) {
        throw new SKSJException.UnsupportedProviderIDException(prv_id);
      }
    }
    catch (SKSJException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new SKSJException.SKSUnexpectedException(ex);
    }
    return ctx.setProvider(prov);
  }

  /**
   * получение атрибута (параметра) текущего поставщика
   *
   * @param attr_type тип атрибута
   * @return значение атрибута
   * @throws SKSJException
   */
  public String getCurrentProviderAttr(int attr_type) throws SKSJException {
    return ctx.getCurrentProviderAttr(attr_type);
  }

  /**
   * получение параметров поставщика с индексом num
   *
   * @param num индекс элемента списка поставщиков
   * @param attr_type искомый атрибут
   * @return значение искомого атрибута
   * @throws SKSJException
   */
  public String getProviderAttr(int num, int attr_type) throws SKSJException {
    return ctx.getProviderAttr(num, attr_type);
  }

  /**
   * отчистка ключа и сертификата шифрования/подписи
   *
   * @throws SKSJException
   */
  public void clean() throws SKSJException {
    ctx.clean();
  }

  /**
   * импорт ключа, сертификата и цепочки сертификации
   *
   * @param key_type тип ключа (1 - ключ подписи, 2 - ключ шифрования)
   * @return true - импорт выполнен
   * @throws SKSJException
   */
  public boolean importKey(int key_type) throws SKSJException {
    // The key directory is read from the configuration on every call.
    return ctx.importKey(key_type, getKeyDir() );
  }

  /**
   * получение сертификата
   *
   * @param key_type тип ключа (не используется)
   * @return строка в кодировке base64
   * @throws SKSJException
   */
  public String getCert(int key_type) throws SKSJException {
    // key_type is ignored, and the current certificate is returned.
    return ctx.getCert();
  }

  /**
   * получение сведений о сертификате
   *
   * @param cert сертификат
   * @return сведения о сертификате
   * @throws SKSJException
   */
  public ICertInfo getCertInfo(String cert) throws SKSJException {
    return ctx.getCertInfo(cert);
  }

  /**
   * сохранение текущего сертификата в файл, c его же именем, в путь у текущему файлу с ключевым носителем
   *
   * @return true - если операция выполнена
   * @throws SKSJException
   */
  public boolean exportCert() throws SKSJException {
    // Export needs a loaded key, so the signing key (type 1) is imported first if none is loaded.
    if (!ctx.isKeyLoaded()) {
      logger.info("enforce import key for export cert, type 1");
      this.importKey(1);
    }
    String where = getKeyDir();
    logger.debug("export cert to [%s]", where);
    return ctx.exportCert(where);
  }

  /**
   * получения текущего пути к папке/файлу с ключом подписи
   *
   * @return путь
   */
  public String getKeyDir() {
    return SKSJ_CONFIG.KEY_STORE.get();
  }

  /**
   * изменения пути по умолчанию к папке/файлу с ключом
   */
  public void changeKeyDir() {
    String dirName = SKSJ_CONFIG.KEY_STORE.get();
    SksView view = UIManager.getView();
    File file = view.showDirectoryChooserDialog(dirName);
    // Cancelling the dialog passes null to ctx.changeKeyDir.
    ctx.changeKeyDir(file == null ? null : file.getAbsolutePath());
  }

  /**
   * проверка наличия ключа по текущему пути; если его нет, тот же путь ищется
   * на других корнях файловой системы и с подтверждения пользователя подставляется
   */
  public Boolean checkKeyDir()
  {
    // If the key file is missing, the same path without its root is tried on every other
    // filesystem root. For example, "C:\keys\a.pfx" is tried as "D:\keys\a.pfx".
    Path pfxPath = Paths.get(SKSJ_CONFIG.KEY_STORE.get());
    if( logger.isDebugEnabled() ){
      logger.debug("current pfx path is [%s]", pfxPath);
    }
    // A path that is only a root has zero names, so pfxParent is empty and each bare root is
    // checked.
    String pfxParent = (pfxPath.getNameCount() == 0 ? "" : pfxPath.subpath(0, pfxPath.getNameCount()).toString());

    if( logger.isDebugEnabled() ) {
      logger.debug("relative pfx path is [%s]", pfxParent);
    }

    if( ctx.checkKeyDir( pfxPath.toString() ))
        return true;

    if( logger.isInfoEnabled() ) {
      logger.info("pfx file no exists");
    }

    File[] roots = File.listRoots();
    for(File root : roots)
    {
      // The root of the configured path is skipped, with case ignored, because it was already
      // checked above.
      if( pfxPath.getRoot() != null && pfxPath.getRoot().toString().equalsIgnoreCase(root.toString()) )
        continue;

      String path = Paths.get(root.toString(),pfxParent).toString();
      boolean exist = ctx.checkKeyDir( path );
      if( logger.isDebugEnabled() )
        logger.debug("look in [%s] - %s", path, exist);

      // The first root where the key exists ends the search. If the user declines the change,
      // false is returned without trying the remaining roots.
      if( exist ) {
        String msg = String.format(SksLanguage.getBundle().getString("KEY_DIR_CHANGE"), path);
        if( SksjView.confirmWarning(msg) ) {
          ctx.changeKeyDir( path );
          return true;
        }
        else
          return false;
      }
    }
    return false;
  }


  /**
   * Изменение пин-кода (не поддерживается)
   * @param type     тип изменяемого пин-кода
   */
  public boolean changeKeyPwd( int type ) {
    // Always false, and the PIN is not changed.
    return false;
  }


  /**
   * признак наличия устройства SafeTouch
   *
   * @return true - если устройство присутствует
   * @throws SKSJException
   */
  private boolean isSafeTouchPresent() throws SKSJException {
    try {
      return cardController.isSafeTouch();
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }

  /**
   * принятие ключевой карты в работу
   *
   * @throws SKSJException
   */
  public void acceptCard() throws SKSJException {
    try {
      cardController.accept();
    }
    catch (SKSException.OperationCanceledException e) {
      throw new SKSJException.OperationCancelledException();
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }

  public void changePIN(int pinNumber) throws SKSJException {
    try {
      // PIN_CODE changes the PIN and PUK_CODE the PUC. Any other value raises
      // IllegalArgumentException, which is not an SKSException and so passes through the catch
      // unchanged.
      switch (pinNumber)
      {
        case PIN_NUMBER.PIN_CODE:
          cardController.changePIN();
          break;
        case PIN_NUMBER.PUK_CODE:
          cardController.changePUC();
          break;
        default:
          throw new SKSJException.IllegalArgumentException("Unsupported pin number [%s]", pinNumber);
      }
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }

  public void unblockPIN() throws SKSJException {
    try {
      cardController.unblockPIN();
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }

  /**
   * тип принятой карты в работу (напр: "ruToken")
   *
   * @return название типа принятой карты
   * @throws SKSJException
   */
  public String getCardType() throws SKSJException {
    try {
      return cardController.getCardType().getTypeName();
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }

  /**
   * информация о принятой карте в работу
   *
   * @return объект информации о принятой карте в работу
   * @throws SKSJException
   */
  public ICardInfo getCardInfo() throws SKSJException {
    try {
      return new CardInfo(cardController.getCardInfo());
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }

  /**
   * список сведений о доступных картах
   */
  public List<ICardInfo> getCardsInfo() throws SKSJException {
    try {
      List<SKSCardInfo> list = cardController.getCardsInfoList();      
      // An empty list from the controller gives an empty list here, not null.
      ArrayList<ICardInfo> a = new ArrayList<ICardInfo>();
      for (SKSCardInfo sksCardInfo : list) {
        a.add(new CardInfo(sksCardInfo));
      }
      return a;
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }

  }

  /**
   * установка в работу ключа с указанным идентификатором
   *
   * @param id
   * @throws SKSJException
   */
  public void setCardByHandle(int id, String serial) throws SKSJException {
    try {
      // The numeric id is turned into a product type before the card is selected.
      SKS_CARD_PROD_TYPE sksCardProdType = SKS_CARD_PROD_TYPE.getInstance(id);
      cardController.setCardByHandle(sksCardProdType, serial);
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }

  /**
   * получение списка контейнеров
   *
   * @return список ваших контейнеров
   * @throws SKSJException
   */
  public List<ICardContainer> getCardContainers() throws SKSJException {
    try {
      List<SKSCardContainer> list = cardController.getCardContainers();
      ArrayList<ICardContainer> a = new ArrayList<ICardContainer>();
      for (SKSCardContainer sksCardContainer : list) {
        a.add(new CardContainer(sksCardContainer));
      }
      return a;
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }


  /**
   * установка активного контейнера
   *
   * @param id - идентификатор контейнера
   * @throws SKSJException
   */
  public void setCardContainer(int id) throws SKSJException {
    try {
      cardController.setCardContainer(id);
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }

  /**
   * удаление контейнера
   *
   * @param id - идентификатор контейнера
   * @throws SKSJException
   */
  public void deleteCardContainer(int id, int flags) throws SKSJException {
    try {
      cardController.deleteCardContainer(id, flags);
    }
    catch (SKSException e) {
      throw new SKSJException.CardAcceptException(e);
    }
  }

  /**
   * собственно флаг
   * @param paired признак совмещенного запроса на сертификат
   */
  private void setPaired(boolean paired) {
    isPaired = paired;
  }

  /**
   * Отметить запрос на сертификат как совмещенный
   * @param paired приравнен true false
   */
  public void markCertRequestAsPaired(boolean paired) {
    setPaired(paired);
  }

  /**
   * генерация запроса на сертификат
   *
   * @param flags битовая карта, образованная сложением констант
   * @return запрос, запакованный в формат PKCS PEM - для СКС3
   *         формат самого запроса регламентируется RFC2986
   * @throws SKSJException
   */
  public String genRequestCert(int flags, String subject, String eduOIDs) throws SKSJException {
    return ctx.genRequestCert(flags, subject, getKeyDir(), isPaired, eduOIDs);
  }

  /**
   * сохранение сертификата и проверка с его помощью корректности сгенерированной ранее пары ключей
   *
   * @param CType доп флаг, учитывается значение больше 0
   * @param crt сертификат или цепочка сертификации, представленные в кодировке base64, строками длиной 64 символа
   * @return true - выполнено.
   * @throws SKSJException
   */
  public boolean putCert(int CType, String crt) throws SKSJException, SKSException {
    // Only positive CType values become true. Zero and negative values become false.
    return ctx.putCert(CType>0, crt);
  }

  /**
   * генерация запроса на перевыпуск сертификата
   *
   * @param flags битовая карта, образованная сложением констант
   * @return запрос, запакованный в формат PKCS PEM - для СКС3
   *         формат самого запроса регламентируется RFC2986
   * @throws SKSJException
   */
  public String genReRegisterRequestCert(int flags, String eduOIDs) throws SKSJException {
    return ctx.genReRequestCert(flags, isPaired, eduOIDs);
  }

  /**
   * сохранение перевыпущенного сертификата и проверка с его помощью корректности сгенерированной ранее пары ключей
   *
   * @param CType доп флаг, учитывается значение больше 0
   * @param crt сертификат или цепочка сертификации, представленные в кодировке base64, строками длиной 64 символа
   * @return true - выполнено.
   * @throws SKSJException
   */
  public boolean putReRegisteredCert(int CType, String crt) throws SKSJException {
    return ctx.putReRegisteredCert(CType>0, crt);
  }

  /**
   * проверка XSL на возможность использования
   *
   * @param name имя файла без расширения - без учета регистра
   * @param hash хэш
   * @return true - файл можно использовать
   */
  public boolean checkXsl(String name, String hash) {
    return SksjXslStorage.checkXsl(name, hash);
  }

  /**
   * сохранение XSL-трансформации для подписи
   *
   * @param xmls xml-документ
   * @param xsl  xsl-трансформация
   * @throws SKSJException
   */
  public void storeXsl(String xmls, String xsl) throws SKSJException {
    SksjXslStorage.storeXsl(xmls, xsl);
  }

  /**
   * установка формата подписи XMLDSig
   */
  public void setStandardXMLDSig(int id) {
    XmlSignatureWorker.setStandardXMLDSig(id);
  }

  /**
   * получить установленный метод работы сигнатуры
   *
   * @return установленный ранее алгоритм сигнтатуры
   */
  public int getStandardXMLDSig() {
    return XmlSignatureWorker.getStandardXMLDSig();
  }

  /**
   * подпись xml-документа под один ключ в формате appmod
   *
   * @param doc  документ, подлежащий подписи
   * @return подписанный документ
   * @throws SKSJException
   */
  public String createSignature(String doc) throws SKSJException {
    String result = null;
    logger.trace("document = [%s]", doc);
    // The signing key is imported on demand. The certificate is then checked for validity and then
    // for chain trust, and each check stops signing with its own exception. A digestMethodUri of
    // null leaves the hash choice to the signer.
    if (!ctx.isKeyLoaded()) {
      logger.info("enforce import key for signature, type 1");
      this.importKey(1);
    }
    int meaning = 0;
    PrivateKey key = ctx.getKey();
    X509Certificate cert = ctx.getCertificate();
    // The device query runs before the certificate checks, so a card failure is reported as
    // CardAcceptException first.
    boolean isSafeTouchPresent = isSafeTouchPresent();
    if (!Utils.checkCertificateValidity(cert)) {
      throw new SKSJException.CertificateExpiredException();
    }

    //Проверка сертификата на доверенность
    try {
      ctx.validateCertsChain(cert);
    }
    catch (Exception ex) {
      throw new SKSJException.CertChainValidatorException(ex);
    }
    result = sksjXmlSignature.signSingle(doc, key, cert, isSafeTouchPresent, getVersion(), meaning, digestMethodUri);
    return result;
  }

  /**
   * проверка подписи под документом
   * @param document подписанный документ для проверки
   * @param showDocument признак показа документа
   * @return true - подпись верна
   * @throws SKSJException
   */
  public boolean verifySignature(String document, boolean showDocument) throws SKSJException {
    boolean result = false;
    //запоминаем текущего провайдера, чтобы восстановить его после проверки
    SKSProvider sksProvider = SKS.getCurrentProvider();
    try {
      result = XmlSignatureWorker.verifySignature(document, showDocument, true);
    }
    finally {
      Utils.reInitSKS(sksProvider);
    }
    return result;
  }

  /**
   * подпись xml-документа под несколько ключей или прочие групповые операции
   *
   * @param options     параметры работы функции
   * @param data        зависимые от options данные
   * @param flag        доп флаг/параметр для option==ADD_URI
   * @return параметр
   * @throws SKSJException
   */
  public Object createSignatureEx(String options, String data, int flag) throws SKSJException {
    Object result = null;
    if (options == null)
      throw new SKSJException.IncorrectOptionException(null);

    // The option is upper-cased before matching, so "sign_single" selects SIGN_SINGLE. Only the
    // SIGN_* options produce a result, and the others return null.
    switch (options.toUpperCase()) {
      case "ADD_TO_QUERY":
        addToSignatureQuery(data);
        break;
      case "CLEAR_QUERY":
        clearSignatureQuery();
        break;
      case "SIGN_QUERY":
        result = signQuery();
        break;

      case "SIGN_SINGLE":
        result = createSignature(data);
        break;

      case "SIGN_QUERY_START":
        result = startSignQuery();
        break;

      case "SIGN_QUERY_BY_1":
        result = signQueryByOne(flag);
        break;

      case "ADD_URI":
        addURIToSignatureQuery(data, flag);
        break;

      case "SIGN_QUERY_STOP":
        stopSignQuery();
        break;

      default:
        throw new SKSJException.IncorrectOptionException(options);
    }
    return result;
  }

  /**
   * подпись xml-документа под несколько ключей или прочие групповые операции
   *
   * @param options       параметры работы функции
   * @param data          зависимые от options данные
   * @param uriDataName   URI бинарных данных, задаваемых отдельно
   * @return параметр
   * @throws SKSJException
   */
  public Object createSignatureEx(String options, String data, String uriDataName) throws SKSJException {
    // Only ADD_TO_QUERY_WITH_URI is accepted here, and the result is always null.
    Object result = null;
    if (options == null)
      throw new SKSJException.IncorrectOptionException(null);

    switch (options.toUpperCase()) {
      case "ADD_TO_QUERY_WITH_URI":
        addToSignatureQueryWithURI(data, uriDataName);
        break;
      default:
        throw new SKSJException.IncorrectOptionException(options);
    }
    return result;
  }

  /**
   * добавление документа
   * @param doc документ, подлежащий подписи
   * @throws SKSJException
   */
  public void addToSignatureQuery(String doc) throws SKSJException {
    sksjXmlSignature.addDocument(doc);
  }

  /**
   * добавление URI ссылающегося на документ, данные по которому будут предоставлены отдельно
   * @param uri           URI, ссылающаяся из содержимого XML на бинарные данные, задаваемые отдельно
   * @param dataLength    доп параметр для URI
   * @throws SKSJException
   */
  public void addURIToSignatureQuery(String uri, int dataLength) throws SKSJException {
    sksjXmlSignature.addURI(uri, dataLength);
  }

  /**
   * добавление документа с отдельно задаваемыми binary-данными
   * @param doc           документ, подлежащий подписи
   * @param uriDataName   URI, ссылающаяся из содержимого XML на бинарные данные, задаваемые отдельно
   * @throws SKSJException
   */
  public void addToSignatureQueryWithURI(String doc, String uriDataName) throws SKSJException {
    sksjXmlSignature.addDocumentWithURI(doc, uriDataName);
  }

  /**
   * очистка резервного стека
   * @throws SKSJException
   */
  public void clearSignatureQuery() throws SKSJException {
    sksjXmlSignature.clear();
  }

  /**
   * подпись стека пакетным запросом
   * @return параметр
   * @throws SKSJException
   */
  public ISignedDataList signQuery() throws SKSJException {
    // This uses the same on-demand import and certificate checks as createSignature, applied once
    // to the whole queue.
    if (!ctx.isKeyLoaded()) {
      logger.info("enforce import key for sign query, type 1");
      this.importKey(1);
    }
    int meaning = 0;
    PrivateKey key = ctx.getKey();
    X509Certificate cert = ctx.getCertificate();
    boolean isSafeTouchPresent = isSafeTouchPresent();
    if (!Utils.checkCertificateValidity(cert)) {
      throw new SKSJException.CertificateExpiredException();
    }

    //Проверка сертификата на доверенность
    try {
      ctx.validateCertsChain(cert);
    }
    catch (Exception ex) {
      throw new SKSJException.CertChainValidatorException(ex);
    }
    return sksjXmlSignature.signAll(key, cert, isSafeTouchPresent, getVersion(), meaning, digestMethodUri);
  }

  /**
   * инициализация (запуск) последовательно (nХ1) подписи
   * @return флаг
   * @throws SKSJException
   */
  public boolean startSignQuery() throws SKSJException {
    // The certificate is checked once here for the whole sequential run.
    if (!ctx.isKeyLoaded()) {
      logger.info("enforce import key for start sign query by one, type 1");
      this.importKey(1);
    }
    X509Certificate cert = ctx.getCertificate();
    if (!Utils.checkCertificateValidity(cert)) {
      throw new SKSJException.CertificateExpiredException();
    }

    //Проверка сертификата на доверенность
    try {
      ctx.validateCertsChain(cert);
    }
    catch (Exception ex) {
      throw new SKSJException.CertChainValidatorException(ex);
    }

    return sksjXmlSignature.start();
  }

  /**
   * подпись стека последовательно (nХ1)
   *
   * @param pos номер документа для подписи
   * @return набор данных, включающий в себя документ, код и текст ошибки и несколько вспомогательных полей.
   * @throws SKSJException
   */
  public ISignedDataToken signQueryByOne(int pos) throws SKSJException {
    // There is no key import or certificate check here. This relies on startSignQuery having
    // loaded and checked them.
    int meaning = 0;
    PrivateKey key = ctx.getKey();
    X509Certificate cert = ctx.getCertificate();
    boolean isSafeTouchPresent = isSafeTouchPresent();
    return sksjXmlSignature.signByOne(pos, key, cert, isSafeTouchPresent, getVersion(), meaning, digestMethodUri);
  }

  /**
   * завершение последовательной подписи с очисткой резервного стека
   * @throws SKSJException
   */
  public void stopSignQuery() throws SKSJException {
    sksjXmlSignature.stop();
  }

  /**
   * генерирует CMS для подписи произвольных данных
   * @param atype         номер метода (см. набор констант SKS_METHOD_CMS_SIGN_*)
   * @param in_data       данные, подлежащие подписанию, MIME или DER base64
   * @return результат в кодировке base64
   * @throws SKSJException
   */
  public String createCMS(int atype, String in_data) throws SKSJException {
    return ctx.createCMS(atype, in_data);
  }

  /**
   * Возвращает тип транмодуля
   */
  public String getTRNMOD() {
    return SKSJAttachHandler.getTRNMOD();
  }

  /**
   * Установка имени транмодуля, определяется клиентом
   */
  public void setTRNMOD(String letters) {
    // This is stored statically and shared by all instances.
    SKSJAttachHandler.setTRNMOD(letters);
  }

  /**
   * отключение строгого режима сведений о вложениях
   *
   * @param disable true - строгий режим отключен
   */
  public void disableAttachInfoStrongMode(boolean disable) {
    // This is a static flag, so it affects every instance.
    SKSJAttachHandler.DISABLE_STRONG_MODE = disable;
  }

  /**
   * добавление файла в письмо
   *
   * @return {@code true} - файл добавлен
   * @throws SKSJException
   */
  public boolean addFile() throws SKSJException {
    return SKSJAttachHandler.addFile();
  }

  /**
   * добавление URI в письмо
   *
   * @param uri {@code mailto:}, {@code ftp:}, {@code http:}
   * @return {@code true} - адрес добавлен
   * @throws SKSJException
   */
  public boolean addURI(String uri) throws SKSJException {
    return SKSJAttachHandler.addURI(uri);
  }

  /**
   * добавление URI для подписи и его значение в письме
   *
   * @param uri   {@code mailto:}, {@code ftp:}, {@code http:}
   * @param value значение
   * @return {@code true} - адрес добавлен
   * @throws SKSJException
   */
  public boolean addLocalAndRemoteURI(String uri, String value) throws SKSJException {
    return SKSJAttachHandler.addLocalAndRemoteURI(uri, value);
  }

  /**
   * очистка внутреннего буфера адресов для подписи
   */
  public void removeURI() {
    // This clears the static attachment list that getURIElement and getURIListSize read.
    SKSJAttachHandler.removeAttaches();
  }

  /**
   * получение URI из списка адресов для подписи
   *
   * @param i ее индекс в списке
   * @return адрес по индексу i
   */
  public String getURIElement(int i) {
    return SKSJAttachHandler.getAttachURI(i);
  }

  /**
   * размер списка адресов для подписи
   *
   * @return размер списка адресов
   */
  public int getURIListSize() {
    return SKSJAttachHandler.getNumberOfAttaches();
  }

  /**
   * получения текущего пути к папке/файлу с ключом подписи
   * @return путь
   */
  public String getExternalKeyDir() {
    return SKSJ_CONFIG.KEY_STORE_EX.get();
  }

  /**
   * изменения пути по умолчанию к папке/файлу с ключом
   */
  public void changeExternalKeyDir() {
    String dirName = SKSJ_CONFIG.KEY_STORE_EX.get();
    SksView view = UIManager.getView();
    File file = view.showDirectoryChooserDialog(dirName);
    // Cancelling gives null. The setting is only written when a directory was chosen and its
    // normalized form differs from the stored value.
    String desc = (file == null) ? null : file.getAbsolutePath();
    desc = StringUtils.fillBackSlash(desc);
    desc = StringUtils.sureFinSlashPresent(desc);
    if (desc != null && !dirName.equals(desc)) {
      SKSJ_CONFIG.KEY_STORE_EX.set(desc);
    }
  }

  /**
   * инициализация модуля электронной подписи (не поддерживается)
   *
   * @return всегда false
   */
  public boolean createExternalSigner() {
    // Always false.
    return false;
  }

  /**
   * удаление модуля электронной подписи (не поддерживается)
   *
   * @return всегда false
   */
  public boolean destroyExternalSigner() {
    return false;
  }

  /**
   * состояние модуля подписи (не поддерживается)
   *
   * @return всегда false
   */
  public boolean getExternalSignerStatus() {
    return false;
  }

  /**
   * подпись запроса (не поддерживается)
   *
   * @param request  xml-разметка документа, подлежащего подписи
   * @return всегда null
   */
  public String signRequestCert(String request) {
    // Always null.
    return null;
  }

  /**
   * подпись запроса (не поддерживается)
   *
   * @param request  xml-разметка документа, подлежащего подписи
   * @return всегда null
   */
  public String signRequestCertEx(String request) {
    return null;
  }
}
