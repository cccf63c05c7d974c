package cft.isd.security.sks.provider.service;

import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.consts.PROVIDER_INIT_MODE;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.provider.SKSProvider;
import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.tools.utils.StringUtils;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Providers engine services implementation methods
 */
public abstract class ProviderEngine extends SKSProvider {
    /**
     * Library logging mechanism
     */
    protected static Logger log = Logger.getLogger(SKSProvider.class.getName());
    /**
     * var to can to check log debug message must be format
     */
    protected final static boolean DEBUG = log.isDebugEnabled();

    /**
     * Registration runs inside doPrivileged, so setup() works with this class's permissions
     * whatever the caller holds. setup() is called from the constructor, so an overriding subclass
     * still sees its own fields at their default values.
     */
    protected ProviderEngine(SKS_PROVIDER info) {
        super(info);
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            // DEBUG is read once, when the class loads. Raising the log level later does not
            // enable these messages.
            if (DEBUG) {
                log.debug(String.format("run: -> Registering %s provider algorithms (%s)", getName(), info.getMnemonic()));
            }
            setup();
            if (DEBUG) {
                log.debug(String.format("run: <- %s provider algorithms registered (%s)", getName(), info.getMnemonic()));
            }
            return null;
        });
    }

    /**
     * Add supported algorithms and properties to provider
     */
    protected abstract void setup();

    /**
     * Provider state
     */
    private enum PROVIDER_STATE {
        /**
         * checkState compares states by declaration order. Each later state satisfies any earlier
         * requirement, so KEY_GENERATED passes a KEY_LOADED check. Reordering these constants
         * changes which operations are allowed.
         */
        NOT_INITED,  // provider not inited or terminated
        PRE_INITED,  // inited for verify only
        INITED,      // initialize() called
        KEY_LOADED,  // load key from external storage or system keystore
        KEY_GENERATED// generate key
    }

    /**
     * Current provider lifecycle state
     */
    private volatile PROVIDER_STATE state = PROVIDER_STATE.NOT_INITED;

    /**
     * Provider specific variant of default container name
     */
    protected String DEFAULT_CONTAINER_NAME;
    /**
     * Current container name
     */
    private String currentContainer;
    /**
     * Current key usage (if any)
     */
    private int keyUsage;

    /**
     * Change provider state
     *
     * @param newState state for set
     */
    private void setState(PROVIDER_STATE newState) {
        // The field is volatile because initialize(String) reads it outside the lock.
        state = newState;
        if (DEBUG) {
            log.debug(String.format("provider %s -> [%s]", getName(), state));
        }
    }

    /**
     * Ensure provider state for current operation
     *
     * @param requiredState state to ensure
     * @throws IllegalStateException provider state is illegal for current operation
     */
    private void checkState(PROVIDER_STATE requiredState) throws IllegalStateException {
        // A NOT_INITED requirement passes in any state. Any other requirement throws
        // when the current state comes before it. For example, state INITED with KEY_LOADED
        // required gives "no imported keys".
        String msg = "";
        switch (requiredState) {
            case NOT_INITED:
                return;
            case PRE_INITED:
            case INITED:
                msg = "not inited";
                break;
            case KEY_LOADED:
                msg = "no imported keys";
                break;
            case KEY_GENERATED:
                msg = "nothing keys";
                break;
        }

        // Here msg is always set, because the NOT_INITED case returned above.
        if (state.compareTo(requiredState) < 0) {
            throw new IllegalStateException("Illegal provider state, " + msg);
        }
    }

    /**
     * Initialize provider to verify data only
     */
    final public void initForVerify() {
        // This path always reinitializes the default container, even when the provider is already
        // inited there. It skips the same-container check in initialize(String).
        initialize(DEFAULT_CONTAINER_NAME, PROVIDER_INIT_MODE.FOR_VERIFY);
    }

    /**
     * Initialize provider
     */
    final public void initialize() {
        initialize(DEFAULT_CONTAINER_NAME);
    }

    /**
     * Initialize provider with specific container name
     *
     * @param containerName container name
     */
    public final void initialize(String containerName) {
        // A null name falls back to the provider's default container.
        String container = (containerName == null) ? DEFAULT_CONTAINER_NAME : containerName;

        // Не будем повторно удлять и добавлять ключи в контейнер если контейнер уже к этому подготовлен
        // возможно только в том случае, если контейнер остается прежним.
        if ((state.compareTo(PROVIDER_STATE.INITED) >= 0) && currentContainer.equals(container)) {
            if (DEBUG) {
                log.debug(String.format("%s already inited", getName()));
            }
        } else {
            // provider not yet inited to this container
            initialize(container, PROVIDER_INIT_MODE.FOR_SIGN);
        }
    }

    /**
     * Внутренний метод инициилизации криптопровайдера с указанием контейнера
     *
     * @param containerName имя контейнера
     * @param mode          режим инициализации криптопровайдера
     */
    private void initialize(String containerName, PROVIDER_INIT_MODE mode) {
        synchronized (this) {
            if (DEBUG) {
                log.debug(String.format("provider %s [%s]", getName(), state));
            }

            // The provider recorded as current is terminated first. When that is this instance,
            // its state drops to NOT_INITED before the engine starts again.
            if (null != currentProvider) {
                // Terminate the currently active provider before reinit
                currentProvider.terminate();
            }

            try {
                if (DEBUG) {
                    log.debug(String.format("provider %s, con %s", getName(), containerName));
                }

                // The engine may settle on a different mode than the one requested. The new state
                // follows the returned mode, so a FOR_VERIFY request that comes back as FOR_SIGN
                // yields INITED.
                PROVIDER_INIT_MODE modeAfter = engineInitializeProv(containerName, mode);

                // Save container name and current provider type
                currentContainer = containerName;
                currentProvider = this;
                setState((modeAfter == PROVIDER_INIT_MODE.FOR_VERIFY) ? PROVIDER_STATE.PRE_INITED : PROVIDER_STATE.INITED);
            } catch (Exception ex) {
                // On failure the state is NOT_INITED and the engine is released. currentContainer
                // and currentProvider keep their earlier values, and the original exception
                // propagates unchanged.
                setState(PROVIDER_STATE.NOT_INITED);
                engineTerminateProv(); // release a partially initialized provider
                throw ex;
            }
        } // synchronized (this)
    }

    /**
     * Private implementation initialize method
     *
     * @param containerName selected container name
     * @param mode          initialize mode
     * @return mode the provider was actually initialized in
     * @throws RuntimeException any unrecoverable during inititalization exception
     */
    protected abstract PROVIDER_INIT_MODE engineInitializeProv(String containerName, PROVIDER_INIT_MODE mode);

    /**
     * Terminate provider if it is inited
     */
    final public void terminate() throws ProviderException {
        synchronized (this) {
            // When nothing is inited, termination does not reach the engine, so repeated calls are
            // no-ops.
            if (state.compareTo(PROVIDER_STATE.NOT_INITED) == 0) {
                return;
            }

            engineTerminateProv();
            if (DEBUG) {
                log.debug("terminate");
            }
            setState(PROVIDER_STATE.NOT_INITED);
        } // synchronized (this)
    }

    /**
     * Terminate provider (reset all to primary provider state)
     */
    protected abstract void engineTerminateProv();

    /**
     * Clear container
     */
    final public void clearContainer() {
        synchronized (this) {
            // only inited provider can be cleared
            if (state.compareTo(PROVIDER_STATE.INITED) < 0) {
                return;
            }

            // Only INITED and later states get here. Below that, clearing is silently skipped.
            engineClearContainer();
            if (DEBUG) {
                log.debug("clear container");
            }

            // Clearing drops a loaded or generated key state back to INITED. After that, signing,
            // storing and PKCS10 requests need a new load or generation.
            setState(PROVIDER_STATE.INITED);
        } // synchronized (this)
    }

    /**
     * Implementation of clear container
     */
    protected abstract void engineClearContainer();

    /**
     * Import key (with certificate chain)
     *
     * @param holder     - file with key and certificate chain
     * @param holderPswd -file password
     * @param mode       import key mode
     * @throws IOException key loading error
     */
    final public void loadKey(String holder, char[] holderPswd, IMPORT_KEY_MODE mode) throws IOException {
        synchronized (this) {
            // keys from external storage - only for inited state
            checkState(PROVIDER_STATE.INITED);

            // The state advances only if the engine load returns normally. On IOException it stays
            // as it was.
            engineLoadKey(holder, holderPswd, mode);
            setState(PROVIDER_STATE.KEY_LOADED);
        } // synchronized (this)
    }

    /**
     * Implementation specific of import key
     *
     * @param holder     - the file with key or container name
     * @param holderPswd -file password
     * @param mode       import key mode
     * @throws IOException key loading error
     */
    protected abstract void engineLoadKey(String holder, char[] holderPswd, IMPORT_KEY_MODE mode) throws IOException;

    /**
     * Загружает ключ по системному имени
     *
     * @param keyUsage - алиас системного ключа для загрузки
     * @throws IOException key loading error
     */
    final public void loadKey(int keyUsage) throws IOException {
        synchronized (this) {
            // keys loading - only for inited state
            checkState(PROVIDER_STATE.INITED);
            // As with file import, the state changes only after a successful load.
            engineLoadKey(keyUsage);
            setState(PROVIDER_STATE.KEY_LOADED);
        } // synchronized (this)
    }

    /**
     * Load key by system alias
     *
     * @param keyUsage system key alias for key loading
     * @throws IOException key loading error
     */
    protected abstract void engineLoadKey(int keyUsage) throws IOException;

    /**
     * Сохраняет ключи и сертификат
     *
     * @param keyUsage       - алиас ключа
     * @param file           - имя файла с ключом
     * @param pswd           - пароль в файле ключа
     * @param needCertChain  - необходимо ли сохранить цепочку сертификатов
     * @throws IOException - ошибка при записи в файл
     */
    final public void storeKey(int keyUsage, String file, char[] pswd, boolean needCertChain) throws IOException {
        synchronized (this) {
            // Storing needs a loaded or generated key. In any lower state the engine is never
            // called.
            checkState(PROVIDER_STATE.KEY_LOADED);
            engineStoreKey(keyUsage, file, pswd, needCertChain);
        } // synchronized (this)
    }

    /**
     * Сохраняет ключ и сертификат в системном хранилище
     *
     * @param keyUsage - алиас ключа
     * @throws IOException - ошибка при сохранении
     */
    final public void storeKey(int keyUsage) throws IOException {
        synchronized (this) {
            checkState(PROVIDER_STATE.KEY_LOADED);
            // A null file and password select the system storage, and the full certificate chain
            // is always stored.
            engineStoreKey(keyUsage, null, null, true);
        } // synchronized (this)
    }

    /**
     * Реализация сохранения ключ и сертификат
     *
     * @param keyUsage      - алиас ключа
     * @param file          - имя файла для ключа, null для системного хранилища
     * @param pswd          - пароль в файле ключа
     * @param needCertChain - необходимо ли сохранить цепочку сертификатов
     * @throws IOException - ошибка при сохранении
     */
    protected abstract void engineStoreKey(int keyUsage, String file, char[] pswd, boolean needCertChain) throws IOException;

    /**
     * Загрузка сертификата в хранилище ключей по умолчанию
     *
     * @param cer - сертификат пользователя
     * @return true если сертификат успешно сохранен в хранилище
     */
    final public boolean putCertificate(X509Certificate cer) throws CertificateEncodingException {
        synchronized (this) {
            // Requires loaded or generated key
            checkState(PROVIDER_STATE.KEY_LOADED);

            // The certificate is encoded even with debug off. An unencodable certificate fails
            // here, before the engine, and a null one throws NullPointerException.
            byte cerBytes[] = cer.getEncoded();
            if (log.isDebugEnabled()) {
                log.debug(String.format("Put certificate to store: %s", StringUtils.toHex(cerBytes)));
            }

            return enginePutCertificate(cer);
        } // synchronized (this)
    }

    /**
     * Загрузка сертификата в хранилище ключей по умолчанию
     *
     * @param cer - сертификат пользователя
     * @return true если сертификат успешно сохранен в хранилище
     */
    protected abstract boolean enginePutCertificate(X509Certificate cer) throws CertificateEncodingException;

    /**
     * Get certificate from storage
     *
     * @param certificateId certificate identifier(alias) in the storage
     * @return certificate
     */
    final public X509Certificate getCertificate(int certificateId) throws CertificateException {
        synchronized (this) {
            checkState(PROVIDER_STATE.KEY_LOADED);
            return engineGetCertificate(certificateId);
        }
    }

    /**
     * Get certificate from storage
     *
     * @param certificateId certificate identifier(alias) in the storage
     * @return certificate
     */
    protected abstract X509Certificate engineGetCertificate(int certificateId) throws CertificateException;

    /**
     * Генерирует ключевую пару
     *
     * @param keyUsage - алиас для ключа
     * @param bitLen   - длина ключа
     */
    final public void genKeyPair(int keyUsage, int bitLen) {
        synchronized (this) {
            // generate keys only for inited state
            checkState(PROVIDER_STATE.INITED);

            // keyUsage is remembered only after generation succeeds. genCertRequestPKCS10 uses it
            // instead of taking its own.
            engineGenerateKayPair(keyUsage, bitLen);

            // Memorize for future operation
            this.keyUsage = keyUsage;

            setState(PROVIDER_STATE.KEY_GENERATED);
        } // synchronized (this)
    }

    /**
     * Реализация генерации ключей
     *
     * @param keyUsage - алиас для ключа
     * @param bitLen   - длина ключа
     */
    protected abstract void engineGenerateKayPair(int keyUsage, int bitLen);

    /**
     * Check container it have this key
     *
     * @param keyUsage - алиас ключа
     * @return true если ключ для данного алиаса существует
     */
    final public boolean checkKeyExistence(int keyUsage) {
        synchronized (this) {
            // check keys only for inited state
            checkState(PROVIDER_STATE.INITED);
            return engineCheckKeyExistence(keyUsage);
        } // synchronized (this)
    }

    /**
     * Реализация проверки имеет ли контейнер сгенерированный ключ
     *
     * @param keyUsage - алиас ключа
     * @return true если ключ для данного алиаса существует
     */
    protected abstract boolean engineCheckKeyExistence(int keyUsage);

    /**
     * Создание запроса на сертификат в формате PKCS10 для сгенерированного ключа
     *
     * @param reqInfo - информация для запроса на сертификат
     * @return буфер с закодированным запросом PKCS10
     */
    final public byte[] genCertRequestPKCS10(CertificateRequestInfo reqInfo) throws IOException, CertificateEncodingException {
        synchronized (this) {
            // This requires KEY_GENERATED exactly. A loaded key comes earlier in the order and is
            // refused.
            checkState(PROVIDER_STATE.KEY_GENERATED);
            return engineGenerateCertRequestPKCS10(keyUsage, reqInfo);
        } // synchronized (this)
    }

    /**
     * Реализация создания запроса на сертификат в формате PKCS10
     *
     * @param keyUsage - алиас ключа
     * @param reqInfo  - информация для запроса на сертификат
     * @return буфер с закодированным запросом PKCS10
     */
    protected abstract byte[] engineGenerateCertRequestPKCS10(int keyUsage, CertificateRequestInfo reqInfo) throws IOException, CertificateEncodingException;

    /**
     * Подписывает данные в памяти
     *
     * @param input - буфер с данными для подписи
     * @return буфер с электронной цифровой подписью
     * @throws SignatureException - системная ошибка
     */
    final public byte[] sign(byte[] input) throws SignatureException {
        synchronized (this) {
            // A loaded key and a generated key are both accepted, since KEY_GENERATED comes after
            // KEY_LOADED.
            checkState(PROVIDER_STATE.KEY_LOADED);
            // working with input data
            return engineSign(input);
        } // synchronized (this)
    }

    /**
     * Реализация подписи данных в памяти
     *
     * @param buf - буфер с данными для подписи
     * @return буфер с электронной цифровой подписью
     * @throws SignatureException - системная ошибка
     */
    protected abstract byte[] engineSign(byte buf[]) throws SignatureException;

    /**
     * Проверка подписи
     *
     * @param input  - подписанные данные
     * @param sig    - буфер с ЭЦП
     * @param pubKey - открытый ключ для проверки подписи
     * @return true если подпись верна
     * @throws SignatureException - системная ошибка
     */
    final public boolean verify(byte[] input, byte[] sig, PublicKey pubKey) throws SignatureException {
        synchronized (this) {
            checkState(PROVIDER_STATE.PRE_INITED);
            // The null check comes after the state check, so a state error takes precedence over a
            // null key.
            if (pubKey == null) {
                throw new IllegalArgumentException("Public key has illegal value: null");
            }

            // Работаем с входными данными
            return engineVerify(input, sig, pubKey);
        } // synchronized (this)
    }


    /**
     * Реализация проверки подписи
     *
     * @param buf    - подписанные данные
     * @param sig    - буфер с ЭЦП
     * @param pubKey - открытый ключ для проверки подписи
     * @return true если подпись верна
     * @throws SignatureException - системная ошибка
     */
    protected abstract boolean engineVerify(byte buf[], byte sig[], PublicKey pubKey) throws SignatureException;

    /**
     * Проверка подписи
     *
     * @param input - подписанные данные
     * @param sig   - буфер с ЭЦП
     * @param cert  - сертификат для проверки подписи
     * @return true если подпись верна
     */
    final public boolean verify(byte[] input, byte[] sig, Certificate cert) throws CertificateEncodingException, SignatureException {
        synchronized (this) {
            checkState(PROVIDER_STATE.PRE_INITED);
            // The null check comes after the state check, so an uninited provider reports its
            // state before a null certificate.
            if (cert == null) {
                throw new IllegalArgumentException("Certificate has illegal value: null");
            }

            // Работаем с входными данными
            return engineVerify(input, sig, cert);
        } // synchronized (this)
    }


    /**
     * Реализация проверки подписи
     *
     * @param buf  - подписанные данные
     * @param sig  - буфер с ЭЦП
     * @param cert - сертификат для проверки подписи
     * @return true если подпись верна
     */
    protected abstract boolean engineVerify(byte buf[], byte sig[], Certificate cert) throws CertificateEncodingException, SignatureException;

    /**
     * Метод создания данных формата CMS с использованием ключа на носителе
     *
     * @return объект данных в требуемом формате кодирования
     */
    final public byte[] createCMS(int keyUsage, String content) {
        synchronized (this) {
            // The caller's keyUsage is passed through. The one remembered by genKeyPair is not
            // used here.
            checkState(PROVIDER_STATE.KEY_LOADED);
            return engineCreateCMS(keyUsage, content);
        }
    }

    /**
     * Метод создания данных формата CMS с использованием ключа на носителе
     *
     * @param keyUsage - идентификатор ключа
     * @param content  - содержимое сообщения
     *
     * @return объект данных в требуемом формате кодирования
     */
    protected abstract byte[] engineCreateCMS(int keyUsage, String content);

    /**
     * Данный метод реализует проверку сертификата по цепочке доверия.
     *
     * @param cert                проверяемый сертификат
     * @param allowCertExpired    допускается ли просроченный сертификат
     * @param baseCerAndCACerInfo информация об используемых сертификатах (базовый и CA)
     * @throws CertPathValidatorException ошибка при проверке сертификата
     */
    public void validateCertificateChain(X509Certificate cert, boolean allowCertExpired, StringBuilder baseCerAndCACerInfo) throws CertPathValidatorException {
        synchronized (this) {
            // Chain validation needs only INITED. No key has to be loaded.
            checkState(PROVIDER_STATE.INITED);
            engineValidateCertificateChain(cert, allowCertExpired, baseCerAndCACerInfo);
        }
    }

    /**
     * Реализация процедуры проверки сертификата по цепочке доверия
     *
     * @param cert                проверяемый сертификат
     * @param allowCertExpired    допускается ли просроченный сертификат
     * @param baseCerAndCACerInfo информация об используемых сертификатах (базовый и CA)
     * @throws CertPathValidatorException ошибка при проверке сертификата
     */
    protected abstract void engineValidateCertificateChain(X509Certificate cert, boolean allowCertExpired, StringBuilder baseCerAndCACerInfo) throws CertPathValidatorException;

}
