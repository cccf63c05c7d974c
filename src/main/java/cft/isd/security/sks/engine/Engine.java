/*
 * Bridges Java callers to a native security-card library through JNI. Public static methods turn
 * their arguments into byte arrays, call a native method that returns an int status and writes
 * results into holder arrays, Object arrays or ByteArrayOutputStreams, and then hand the status to
 * parse2SKSException, which returns only on success and otherwise throws. Most operations run
 * through execute(Executor), which makes a new SKSEngineCtxImpl for each call. Methods that take a
 * caller's SKSEngineCtx call clean() on it first, then call native code, then parse the status.
 * Some of these also store results back on that context, such as the function-context id or
 * additional output.
 */
package cft.isd.security.sks.engine;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.card.SKSCardContainer;
import cft.isd.security.sks.card.SKSCardInfo;
import cft.isd.security.sks.consts.IMPORT_KEY_MODE;
import cft.isd.security.sks.consts.SKS_CARD_APP_TYPE;
import cft.isd.security.sks.consts.SKS_CARD_PROD_TYPE;
import cft.isd.security.sks.consts.SKS_CERT_TYPE;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.tools.utils.ByteUtils;
import cft.isd.tools.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.ProviderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members. Card, key, certificate and digest state lives on the native side or
 * in the SKSEngineCtx objects that callers pass in.
 */
public final class Engine {

    /**
     * Library label that appears in both messages produced by checkCompatibleVersion.
     */
    public static final String SKS_LAYER = "sks-layer";

    /**
     * Lowest native version that checkCompatibleVersion accepts. A native library reporting 8 is
     * rejected with "found 8, need 9", while 9 or higher passes and is returned.
     */
    private static final int _COMPATIBLE_VERSION = 9;

    // IDX_CARD_<PROPERTY>S_...
    private static final int IDX_CARD_LABELS = 0;
    /**
     * Slots in the Object[11] filled by _getCardsInfo. getCardsInfoList reads these slots through
     * literal indexes 0 to 10, not through these names, so the two must stay in step.
     */
    private static final int IDX_CARD_SERIALS = 1;
    private static final int IDX_CARD_READERS = 2;
    private static final int IDX_CARD_IDS = 3;
    private static final int IDX_CARD_TYPES = 4;
    private static final int IDX_CARD_CERT_EXS_MSKS = 5;
    private static final int IDX_CARD_SAFETOUCH_INFOS = 6;
    private static final int IDX_CARD_SAFETOUCH_ISONS = 7;
    private static final int IDX_CARD_AUX_SERIALS = 8;
    private static final int IDX_CARD_GOST_MAX_KEY_ALGS = 9;
    private static final int IDX_CARD_GOST_MAX_HASH_ALGS = 10;

    // IDX_CARD_... (index in byte[][])
    private static final int IDX_CARD_LABEL = 0;
    /**
     * Positions in the byte[5] array that getCardInfo passes to _getCurrentCardInfo. The array
     * size matches the five indexes 0 to 4.
     */
    private static final int IDX_CARD_SERIAL = 1;
    private static final int IDX_CARD_READER = 2;
    private static final int IDX_CARD_SAFETOUCH_INFO = 3;
    private static final int IDX_CARD_AUX_SERIAL = 4;

    // IDX_CARD_... (index in int[])
    private static final int IDX_CARD_ID = 0;
    /**
     * Positions in the int[6] array that getCardInfo passes to _getCurrentCardInfo. The array size
     * matches the six indexes 0 to 5.
     */
    private static final int IDX_CARD_TYPE = 1;
    private static final int IDX_CARD_CERT_EXS_MSK = 2;
    private static final int IDX_CARD_SAFETOUCH_ISON = 3;
    private static final int IDX_CARD_GOST_MAX_KEY_ALG = 4;
    private static final int IDX_CARD_GOST_MAX_HASH_ALG = 5;

    // PRIVKEY_GOST...
    public static final int IDX_HASH_GOST2001_256 = 0;
    public static final int IDX_HASH_GOST2012_256 = 1;
    public static final int IDX_HASH_GOST2012_512 = 2;
    public static final int IDX_I_PRVKEY_UNKNOWN = 0;
    public static final int IDX_I_PRVKEY_GOST2001 = 1;
    public static final int IDX_I_PRVKEY_GOST2012_32 = 2;
    public static final int IDX_I_PRVKEY_GOST2012_64 = 3;
    public static final int IDX_PRVKEY_DEF = 0;
    public static final int IDX_PRVKEY_GOST2001 = 1;
    public static final int IDX_PRVKEY_GOST2012_256 = 2;
    public static final int IDX_PRVKEY_GOST2012_512 = 3;

    // IDX_CARD_CONTAINERS_...
    private static final int IDX_CARD_CONTAINERS_IDS = 0;
    /**
     * Slots in the Object[5] filled by _getCardContainers. Slot 0 is read as int[] ids and slots 1
     * to 4 as byte[][] certificate data, each indexed per container.
     */
    private static final int IDX_CARD_CONTAINERS_RSA_SIGN_CERTS = 1;
    private static final int IDX_CARD_CONTAINERS_RSA_KEYX_CERTS = 2;
    private static final int IDX_CARD_CONTAINERS_GOST_SIGN_CERTS = 3;
    private static final int IDX_CARD_CONTAINERS_GOST_KEYX_CERTS = 4;

    // IDX_CARD_CONTAINER_DELETE_...
    private static final int IDX_CARD_CONTAINER_DELETE_ALL = 0x00000000;
    /**
     * Single-bit flags, so they can be OR-ed together. DELETE_ALL is 0, meaning no skip bit is
     * set. For example, 1 | 8 = 9 sets the bits named for skipping RSA signing and GOST key
     * exchange.
     */
    private static final int IDX_CARD_CONTAINER_SKIP_DELETE_RSA_SIGN = 0x00000001;
    private static final int IDX_CARD_CONTAINER_SKIP_DELETE_RSA_KEYX = 0x00000002;
    private static final int IDX_CARD_CONTAINER_SKIP_DELETE_GOST_SIGN = 0x00000004;
    private static final int IDX_CARD_CONTAINER_SKIP_DELETE_GOST_KEYX = 0x00000008;

    // IDX_KEY_...
    private static final int IDX_KEY_TO_ENCRYPT = 0x00000000;
    /**
     * The usage values fit bit 0 of the flags that genKeyPair builds, and the size values are
     * shifted in above them.
     */
    private static final int IDX_KEY_TO_SIGN = 0x00000001;
    private static final int IDX_KEY_SINGLE = 0x00000000;
    private static final int IDX_KEY_PARED = 0x00000001;
    private static final int IDX_KEY_SIZE_BY_ROOT_CERT = 0x00000000;
    private static final int IDX_KEY_SIZE_1024 = 0x00000001;
    private static final int IDX_KEY_SIZE_4096 = 0x00000002;
    private static final int IDX_KEY_SIZE_2048 = 0x00000003;
    private static final int IDX_CRYPT_EXPORTABLE = 0x00000000;
    private static final int IDX_CRYPT_NOT_EXPORTABLE = 0x00000001;
    private static final int IDX_CRYPT_USER_PROTECTED = 0x00000002;

    /**
     * Each certificate kind has its own bit, so any combination fits in one int mask.
     */
    private static final int IDX_CERT_RSA_SIG = 0x00000001;
    private static final int IDX_CERT_RSA_CRY = 0x00000002;
    private static final int IDX_CERT_GST_SIG = 0x00000004;
    private static final int IDX_CERT_GST_CRY = 0x00000008;
    private static final int IDX_CERT_BCR_SIG = 0x00000010;

    // IDX_CARD_FAMILY...
    private static final int IDX_CARD_FAMILY_UNKNOWN = 0x00000000;
    private static final int IDX_CARD_FAMILY_GPK = 0x00000001;
    private static final int IDX_CARD_FAMILY_ETOKEN = 0x00000002;
    private static final int IDX_CARD_FAMILY_MULTISOFT = 0x00000003;
    private static final int IDX_CARD_FAMILY_GPK_V2 = 0x00000004;
    private static final int IDX_CARD_FAMILY_ETOKEN_GOST = 0x00000005;
    private static final int IDX_CARD_FAMILY_ETOKEN_PRO = 0x00000006;
    private static final int IDX_CARD_FAMILY_ETOKEN_RUTOKEN = 0x00000007;
    private static final int IDX_CARD_FAMILY_ESMART = 0x00000008;

    // IDX_CARD_TYPE...
    private static final int IDX_CARD_TYPE_OBERTHUR_3_6 = 0x00000000;
    private static final int IDX_CARD_TYPE_OBERTHUR_5_X = 0x00000001;
    private static final int IDX_CARD_TYPE_OBERTHUR_7_0 = 0x00000002;
    private static final int IDX_CARD_TYPE_MSKEY = 0x00000003;
    private static final int IDX_CARD_TYPE_JCOP_2_X = 0x00000004;
    private static final int IDX_CARD_TYPE_ETOKEN_GOST = 0x00000005;
    private static final int IDX_CARD_TYPE_MSKEY_K = 0x00000006;
    private static final int IDX_CARD_TYPE_ETOKEN_PRO = 0x00000007;
    private static final int IDX_CARD_TYPE_ETOKEN_RUTOKEN = 0x00000008;
    private static final int IDX_CARD_TYPE_SMART_PARK = 0x0000000a;
    private static final int IDX_CARD_TYPE_ISBC_ESMART = 0x0000000b;

    // IDX_PROVIDER_...
    public static final int IDX_PROVIDER_FTCGPK = 0x00000000;
    public static final int IDX_PROVIDER_CPRO = 0x00000001;
    public static final int IDX_PROVIDER_MS_RSA = 0x00000002;
    public static final int IDX_PROVIDER_CPRO1 = 0x00000003;
    public static final int IDX_PROVIDER_CPRO2 = 0x00000004;
    public static final int IDX_PROVIDER_BCR = 0x00000005;
    public static final int IDX_PROVIDER_MSGPRO = 0x00000006;
    public static final int IDX_PROVIDER_VIPNET = 0x00000007;
    public static final int IDX_PROVIDER_FTCGPK_GOST = 0x00000008;
    public static final int IDX_PROVIDER_BASIS2K = 0x00000009;
    public static final int IDX_PROVIDER_UKR = 0x0000000a;
    public static final int IDX_PROVIDER_SUN_RSA = 0x0000000b;

    // IDX_PROVIDER_INIT...
    private static final int IDX_PROVIDER_INIT_FOR_SIGN = 0x00000000;
    private static final int IDX_PROVIDER_INIT_FOR_VERIFY = 0x00000001;

    // IDX_LANG_...
    private static final int IDX_LANG_RU = 0x00000000;
    private static final int IDX_LANG_EN = 0x00000001;

    //PIN_CODE_TYPE
    public static final int IDX_PIN_CODE_TYPE_PIN = 0x00000001;
    public static final int IDX_PIN_CODE_TYPE_PUK = 0x00000002;
    public static final int IDX_PIN_CODE_TYPE_USER = 0x00000003;
    public static final int IDX_PIN_CODE_TYPE_ADMIN = 0x00000004;

    // native return codes
    private static final int ERR_UNKNOWN = -1;
    /**
     * Only SUCCESS lets parse2SKSException return. ERR_UNKNOWN (-1) has no case of its own and
     * falls into the default branch, which uses the same "ERR_UNKNOWN" label.
     */
    private static final int SUCCESS = 0;
    private static final int ERR_INTERNAL = 1;
    private static final int ERR_JNI = 2;
    private static final int ERR_VB_GSS = 3;
    private static final int ERR_SYSTEM = 4;
    private static final int ERR_UNRECOVERY_KEY = 5;
    private static final int ERR_VB_GPK = 6;
    private static final int ERR_CANCELLED = 1000;
    private static final int ERR_BAD_SIGNATURE = 1005;
    private static final int ERR_KEY_NONE = 1011;
    private static final int ERR_GPK = 1014;
    private static final int ERR_CERT_EXPIRED = 1022;
    private static final int ERR_INVALID_PASSWORD = 1100;
    private static final int ERR_CRYPT_E_NOT_FOUND = 1101;


    /**
     * Maps a native status to an exception. Conditions a caller can act on, such as a wrong
     * password, cancellation, a missing key, an expired certificate or an unbuilt chain, get
     * SKSException subtypes; all others get ProviderException. No throws clause is declared, so
     * every type thrown here is unchecked.
     */
    private static void parse2SKSException(int e, SKSEngineCtx ctx) {
        switch (e) {
        case SUCCESS:
            break;
        case ERR_INTERNAL:
            throw new ProviderException(getErrMsg("ERR_INTERNAL", e, ctx));
        case ERR_JNI:
            throw new ProviderException(getErrMsg("ERR_JNI", e, ctx));
        case ERR_VB_GSS:
            // ERR_VB_GSS is narrowed by the major code the native side left on ctx. Two specific
            // values are reported the same way as ERR_KEY_NONE and ERR_CRYPT_E_NOT_FOUND, and any
            // other value becomes a ProviderException.
            if (ctx.getMajorErrCode() == -2146893811L) {
                throw new SKSException.NoKeyException(getErrMsg("ERR_KEY_NONE", e, ctx));
            }
            else if (ctx.getMajorErrCode() == -2146885628L) {
                throw new SKSException.CertChainBuildException(
                                                    getErrMsg("ERR_CRYPT_E_NOT_FOUND", e, ctx, "cert chain not built"));
            }
            throw new ProviderException(getErrMsg("ERR_VB_GSS", e, ctx));
        case ERR_SYSTEM:
            throw new ProviderException(getErrMsg("ERR_SYSTEM", e, ctx));
        case ERR_UNRECOVERY_KEY:
            throw new SKSException.UnrecoveryKeyException(getErrMsg("ERR_UNRECOVERY_KEY", e, ctx));
        case ERR_VB_GPK:
            throw new ProviderException(getErrMsg("ERR_VB_GPK", e, ctx));
        case ERR_BAD_SIGNATURE:
            throw new ProviderException(getErrMsg("ERR_BAD_SIGNATURE", e, ctx));
        case ERR_GPK:
            throw new ProviderException(getErrMsg("ERR_GPK", e, ctx));
        case ERR_INVALID_PASSWORD:
            throw new SKSException.InvalidPasswordException(getErrMsg("ERR_INVALID_PASSWORD", e, ctx));
        case ERR_CANCELLED:
            throw new SKSException.OperationCanceledException(getErrMsg("ERR_CANCELLED", e, ctx));
        case ERR_KEY_NONE:
            throw new SKSException.NoKeyException(getErrMsg("ERR_KEY_NONE", e, ctx));
        case ERR_CERT_EXPIRED:
            throw new SKSException.CertExpiredException(getErrMsg("ERR_CERT_EXPIRED", e, ctx));
        case ERR_CRYPT_E_NOT_FOUND:
            throw new SKSException.CertChainBuildException(
                                    getErrMsg("ERR_CRYPT_E_NOT_FOUND", e, ctx, "cert chain not built"));
        default:
            throw new ProviderException(getErrMsg("ERR_UNKNOWN", e, ctx));
        }
    }

    /**
     * Builds the message from ctx. For example, message "no card", label "ERR_JNI", status 2,
     * major 5 and minor 0 give "no card {ERR_JNI(2)=5.0}".
     */
    private static String getErrMsg(final String err, int e, final SKSEngineCtx ctx) {
        return String.format("%s {%s(%d)=%d.%d}",
                            ctx.getErrMessage(), err, e, ctx.getMajorErrCode(), ctx.getMinorErrCode());
    }

    /**
     * Like the three-argument form, but puts msg first and wraps the context message in
     * parentheses, for example "cert chain not built(no card) {ERR_CRYPT_E_NOT_FOUND(1101)=5.0}".
     */
    private static String getErrMsg(final String err, int e, final SKSEngineCtx ctx, final String msg) {
        return String.format("%s(%s) {%s(%d)=%d.%d}",
                            msg, ctx.getErrMessage(), err, e, ctx.getMajorErrCode(), ctx.getMinorErrCode());
    }

    /**
     * Gives each call its own new context, which is dropped after the status is parsed. Nothing
     * from it outlives the call.
     */
    private static void execute(final Executor executor) {
        final SKSEngineCtx ctx = new SKSEngineCtxImpl();
        int ret_val = executor.execute(ctx);
        parse2SKSException(ret_val, ctx);
    }

    /**
     * Reuses the caller's context, cleaning it before the native call. setProv, sign, verify and
     * others write out the same clean, call, parse sequence inline.
     */
    private static void execute(final SKSEngineCtx ctx, final Executor executor) {
        ctx.clean();
        int ret_val = executor.execute(ctx);
        parse2SKSException(ret_val, ctx);
    }

    /**
     * Converts the three strings with ByteUtils.string2cbytes and adds "/" to baseDir, so
     * "/opt/sks" becomes "/opt/sks/". A failed conversion becomes a FatalException before any
     * native call is made.
     */
    public static void init(final String funLogName, final String funLogLvl, final String baseDir,
                            final byte[] rootCerts, ClassLoader ldr) throws SKSException {

        byte[] bFunLogName, bFunLogLvl, bBaseDir;

        try {
            bFunLogName = ByteUtils.string2cbytes(funLogName);
            bFunLogLvl = ByteUtils.string2cbytes(funLogLvl);
            bBaseDir = ByteUtils.string2cbytes(baseDir + "/");
        }
        catch (IOException ex) {
            throw new SKSException.FatalException(ex);
        }

        // The catch always throws, so each of the three arrays is assigned exactly once. That lets
        // the lambda capture them.
        execute(ctx -> _init(ctx, bFunLogName, bFunLogLvl, bBaseDir, rootCerts, ldr));
    }

    private static native int _init(SKSEngineCtx ctx, byte[] funLogName, byte[] funLogLvl, byte[] baseDir,
                                    byte[] rootCerts, Object loader);

    /**
     * gpkClose checks the native status like other operations. gpkEnd calls its native method
     * directly, with no context and no status, so it never raises an error from the native result.
     */
    public static void gpkClose() {
        execute(Engine::_clean);
    }

    private static native int _clean(SKSEngineCtx ctx);

    public static void gpkEnd(){
        _ftcgpk_exe_end();
    }

    private static native void _ftcgpk_exe_end();

    /**
     * These card operations pass no Java arguments. The card they act on is whatever the native
     * side currently holds, for example the one chosen by setCardByHandle.
     */
    public static void acceptCard() {
        execute(Engine::_acceptCard);
    }

    private static native int _acceptCard(SKSEngineCtx ctx);

    public static void changeCardPIN() {
        execute(Engine::_changeCardPIN);
    }

    private static native int _changeCardPIN(SKSEngineCtx ctx);

    public static void changeCardPUC() {
        execute(Engine::_changeCardPUC);
    }

    private static native int _changeCardPUC(SKSEngineCtx ctx);

    public static void unblockCardPIN() {
        execute(Engine::_unblockCardPIN);
    }

    private static native int _unblockCardPIN(SKSEngineCtx ctx);

    public static SKS_CARD_APP_TYPE getCardType() {
        // One-element array used as an out-parameter. The native call writes the type id into
        // res[0].
        int[] res = new int[1];
        execute(ctx -> _getCardType(ctx, res));
        return SKS_CARD_APP_TYPE.getInstance(res[0]);
    }

    private static native int _getCardType(SKSEngineCtx ctx, int[] type);

    public static byte[] getCardSerial() {
        // Receives the serial bytes. If the native side writes nothing, an empty array is
        // returned.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        execute(ctx -> _getCardSerial(ctx, baos));
        return baos.toByteArray();
    }

    private static native int _getCardSerial(SKSEngineCtx ctx, ByteArrayOutputStream serial);

    public static void setCardLabel(String label) {
        // label.getBytes() uses the platform default charset rather than ByteUtils. A null label
        // throws NullPointerException before the native call.
        execute(ctx -> _putCardLabel(ctx, label.getBytes()));
    }

    private static native int _putCardLabel(SKSEngineCtx ctx, byte[] label);

    /**
     * Reads bit 0 of the native private-key flags directly, with no context and no status check.
     */
    public static int isSafeTouch() {
        return _get_prvkey_flags() & 1;
    }

    public static int getPrivateKeyGostAlg() {
        final int flags = _get_prvkey_flags();
        // Clears bit 0 and shifts right, which is the same as flags >> 1. For example, flags 7
        // gives (7 - 1) >> 1 = 3, and flags 6 also gives 3.
        return (flags - (flags & 1)) >> 1;
    }

    private static native int _get_prvkey_flags();

    public static List<SKS_CERT_TYPE> getCardCertsExistenceList() {
        final int[] res = new int[1];
        execute(ctx -> _getCardCertsExistenceMask(ctx, res));
        return SKS_CERT_TYPE.getCertExistenceList(res[0]);
    }

    private static native int _getCardCertsExistenceMask(SKSEngineCtx ctx, int[] mask);

    public static SKSCardInfo getCardInfo() {
        // lsr holds the five byte fields and itc the six int fields, at the positions named by the
        // IDX_CARD_* constants above.
        final byte[][] lsr = new byte[5][];
        final int[] itc = new int[6];
        execute(ctx -> _getCurrentCardInfo(ctx, lsr, itc));
        // Arguments follow the constructor's order: label, serial, reader, id, type, certificate
        // mask, the int flag at index 3, then the two remaining byte fields, then the two
        // algorithm ints.
        return new SKSCardInfo(
                               lsr[0],
                               lsr[1],
                               lsr[2],
                               itc[0], itc[1], itc[2], itc[3],
                               lsr[3], lsr[4],
                               itc[4], itc[5]
                              );
    }

    private static native int _getCurrentCardInfo(SKSEngineCtx ctx, byte[][] lsr, int[] itc);

    public static List<SKSCardInfo> getCardsInfoList() {
        final Object[] res = new Object[11];
        execute(ctx -> _getCardsInfo(ctx, res));
        // Card count comes from the labels array. Every other array must be at least that long, or
        // indexing throws ArrayIndexOutOfBoundsException. An empty labels array gives an empty
        // list.
        final List<SKSCardInfo> lst = new ArrayList<>(((byte[][])res[0]).length);
        for (int i = 0; i < ((byte[][])res[0]).length; i++) {
            // Slot 7 is passed before slot 6 so that the constructor gets the same argument order
            // as in getCardInfo.
            lst.add(new SKSCardInfo(
                                    ((byte[][])res[0])[i], // CARD_LABELS
                                    ((byte[][])res[1])[i], // CARD_SERIALS
                                    ((byte[][])res[2])[i], // CARD_READERS
                                    ((int[])res[3])[i],  // CARD_IDS
                                    ((int[])res[4])[i],  // CARD_TYPES
                                    ((int[])res[5])[i],  // CARD_CERT_EXISTANCE_MASKS
                                    ((int[])res[7])[i],  // CARD_SAFETOUCH_ISONS
                                    ((byte[][])res[6])[i], // CARD_SAFETOUCH_INFOS
                                    ((byte[][])res[8])[i], // CARD_AUXILIARY_SERIALS
                                    ((int[])res[9])[i],  // CARD_GOST_MAX_KEY_ALGS
                                    ((int[])res[10])[i]  // CARD_GOST_MAX_HASH_ALGS
                   )
            );
        }

        return lst;
    }

    private static native int _getCardsInfo(SKSEngineCtx ctx, Object[] res);

    public static void setCardByHandle(final SKS_CARD_PROD_TYPE id, String serial) {
        // The serial arrives as text and is converted by StringUtils.hexStringToByteArray. A null
        // id throws before any native call.
        final int cardId = id.getTypeId();
        final byte[] serialId = StringUtils.hexStringToByteArray(serial);
        execute(ctx -> _setCardByHandle(ctx, cardId, serialId));
    }

    private static native int _setCardByHandle(SKSEngineCtx ctx, int cardId, byte[] serialId);

    public static List<SKSCardContainer> getCardContainers() {
        final Object[] res = new Object[5];
        execute(ctx -> _getCardContainers(ctx, res));
        // The container count comes from the ids array in slot 0. The four certificate arrays must
        // have at least that many entries.
        final int size = ((int[])res[0]).length;
        final List<SKSCardContainer> lst = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            lst.add(new SKSCardContainer(
                                        ((int[])res[0])[i],
                                        ((byte[][])res[1])[i],
                                        ((byte[][])res[2])[i],
                                        ((byte[][])res[3])[i],
                                        ((byte[][])res[4])[i]
            )
            );
        }
        return lst;
    }

    private static native int _getCardContainers(SKSEngineCtx ctx, Object[] res);

    public static void setCardContainer(final int id) {
        // Containers are always selected with flags 0 here.
        final int flags = 0;
        execute(ctx -> _setCardContainer(ctx, id, flags));
    }

    private static native int _setCardContainer(SKSEngineCtx ctx, int id, int flags);

    public static void deleteCardContainer(final int id, final int flags) {
        // Flags are passed through unchanged and take the IDX_CARD_CONTAINER_* bit layout shown
        // above.
        execute(ctx -> _deleteCardContainer(ctx, id, flags));
    }

    private static native int _deleteCardContainer(SKSEngineCtx ctx, int id, int flags);

    public static List<SKS_PROVIDER> getInstallProvidersList() {
        // res[0] is a bit mask of installed provider ids and res[1] is the count the native side
        // reports.
        final int[] res = new int[2];
        execute(ctx -> _getProviders(ctx, res));
        final List<SKS_PROVIDER> list = new ArrayList<>();
        for (SKS_PROVIDER pid : SKS_PROVIDER.values()) {
            // Provider id n is present when bit n is set. For example, mask 0b101 selects the
            // providers with ids 0 and 2.
            if ((res[0] & (1 << pid.getId())) != 0) {
                list.add(pid);
            }
        }
        // For that mask, res[1] must be 2. Any mismatch, such as a set bit with no matching
        // SKS_PROVIDER, fails the whole call.
        if (res[1] != list.size()) {
            throw new ProviderException("invalid sks providers list");
        }
        return list;
    }

    private static native int _getProviders(SKSEngineCtx ctx, int[] res);

    /**
     * Works on the caller's context. A failed name conversion becomes ProviderException before
     * clean() and the native call.
     */
    public static void setProv(SKSEngineCtx ctx, final SKS_PROVIDER prov, final String cntName, final int flag) {
        byte[] bcntName;
        try {
            bcntName = ByteUtils.string2cbytes(cntName);
        }
        catch (IOException ex) {
            throw new ProviderException(ex);
        }
        ctx.clean();
        int retv = _setProv(ctx, prov.getId(), bcntName, flag);
        parse2SKSException(retv, ctx);
    }

    private static native int _setProv(SKSEngineCtx ctx, int provId, byte[] cntName, int flag);

    public static void terminateProv() {
        execute(Engine::_terminateProv);
    }

    private static native int _terminateProv(SKSEngineCtx ctx);

    public static void clearContainer(final SKSEngineCtx ctx) {
        ctx.clean();
        int retv = _clearContainer(ctx);
        parse2SKSException(retv, ctx);
    }

    private static native int _clearContainer(SKSEngineCtx ctx);

    /**
     * The file path is encoded with the platform charset and passed through bytes2cbytes with
     * leading argument 0, and the password goes through charray2cbytes. Either one may be null,
     * and null is then sent to native code as is.
     */
    public static void importKey(final String file, final char[] pswd, final IMPORT_KEY_MODE mode) throws IOException {
        byte[] bfile = null;
        byte[] bpswd = null;

        if (file != null) {
            bfile = ByteUtils.bytes2cbytes(0, file.getBytes());
        }

        if (pswd != null) {
            bpswd = ByteUtils.charray2cbytes(pswd);
        }

        // bfile and bpswd are reassigned, so they are not effectively final. These copies make
        // them capturable by the lambda.
        final byte[] finalBfile = bfile;
        final byte[] finalBpswd = bpswd;
        // mode.ordinal() is the value sent, so reordering IMPORT_KEY_MODE changes what native code
        // receives.
        execute(ctx -> _importKey(ctx, finalBfile, finalBpswd, mode.ordinal()));
    }

    public static void importKey(final int keyUsage) throws IOException {
        // Sends a single byte with leading argument 1 instead of a path. keyUsage is cut to its
        // low 8 bits, so 257 is sent as 1.
        final byte[] bfile = ByteUtils.bytes2cbytes(1, new byte[] {(byte)keyUsage});
        execute(ctx -> _importKey(ctx, bfile, null, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE.ordinal()));
    }

    native static int _importKey(SKSEngineCtx ctx, byte[] file, byte[] pswd, int mode);

    /**
     * Unlike importKey, the path is converted with string2cbytes. The boolean is sent as 1 or 0.
     */
    public static void exportKey(final int keyUsage, final String file, final char[] pswd, final boolean needIncludeChain)
            throws IOException {
        byte[] bfile = null;
        byte[] bpswd = null;

        if (file != null) {
            bfile = ByteUtils.string2cbytes(file);
        }

        if (pswd != null) {
            bpswd = ByteUtils.charray2cbytes(pswd);
        }

        final byte[] finalBfile = bfile;
        final byte[] finalBpswd = bpswd;
        execute(ctx -> _exportKey(ctx, keyUsage, finalBfile, finalBpswd, (needIncludeChain) ? 1 : 0));
    }

    native static int _exportKey(SKSEngineCtx ctx, int keyUsage, byte[] file, byte[] pswd, int includeChain);

    /**
     * Asks native code for a function-context id and stores it on ctx. setFunContext later sends
     * back whatever id ctx holds.
     */
    public static void getFunContext(SKSEngineCtx ctx) {
        ctx.clean();
        final int[] res = new int[1];

        int retv = _getFunCtx(ctx, res);
        parse2SKSException(retv, ctx);

        // Runs only after the status parse returns, so a failed call leaves the previous id on
        // ctx.
        ctx.setFunCtxId(res[0]);
    }

    native static int _getFunCtx(SKSEngineCtx ctx, int[] res);

    public static void setFunContext(SKSEngineCtx ctx) {
        ctx.clean();
        int retv = _setFunCtx(ctx, ctx.getFunCtxId());
        parse2SKSException(retv, ctx);
    }

    native static int _setFunCtx(SKSEngineCtx ctx, int funCtxId);

    public static void genKeyPair(final int keyUsage, final int keySize) {
        // Usage goes in bit 0 and size from bit 1 up. For example, usage 1 with size 3 gives 1 | 3
        // << 1 = 7.
        final int flags = keyUsage | keySize << 1;
        execute(ctx -> _genKeyPair(ctx, flags));
    }

    native static int _genKeyPair(SKSEngineCtx ctx, int flags);

    /**
     * Returns nothing. The outcome shows only through an exception from the status of
     * _genCertRequest.
     */
    public static void isKeyExist(final int toSign) {
        execute(ctx -> _genCertRequest(ctx, toSign));
    }

    private static native int _genCertRequest(SKSEngineCtx ctx, int toSign);

    public static byte[] genCertRequestPKCS10(final int keyUsage, final byte[] subjDN, final byte[] cert,
                                              final boolean paired, final byte[] ekuOIDs) {
        final ByteArrayOutputStream req = new ByteArrayOutputStream();
        // paired is sent as 1 or 0, and the request bytes the native side writes into req are
        // returned.
        execute(ctx -> _genCertRequestPKCS10(ctx, keyUsage, subjDN, cert, req, (paired) ? 1 : 0, ekuOIDs));
        return req.toByteArray();
    }

    private static native int _genCertRequestPKCS10(SKSEngineCtx ctx, int keyUsage, byte[] subjDN,
                                                    byte[] cert, ByteArrayOutputStream req, int paired, byte[] ekuOIDs);

    public static boolean putCertificate(final X509Certificate cer) throws CertificateEncodingException {
        // The certificate goes to native code in encoded form, and res[0] receives the native
        // boolean result.
        final byte[] bcer = cer.getEncoded();
        final boolean[] res = new boolean[1];
        execute(ctx -> _putCertificate(ctx, bcer, res));
        return res[0];
    }

    native static int _putCertificate(SKSEngineCtx ctx, byte[] cer, boolean[] res);

    public static X509Certificate getCertificate(final int keyUsage) throws CertificateException {
        final ByteArrayOutputStream baos_cer = new ByteArrayOutputStream();
        execute(ctx -> _getCertificate(ctx, keyUsage, baos_cer));

        X509Certificate cer = null;

        // If nothing was written, null is returned and no CertificateFactory is created. Otherwise
        // the bytes are parsed as a single X.509 certificate.
        if (baos_cer.size() > 0) {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cer = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(baos_cer.toByteArray()));
        }

        return cer;
    }

    native static int _getCertificate(SKSEngineCtx ctx, int keyUsage, ByteArrayOutputStream cer);

    /**
     * Returns the signature bytes. The second buffer's contents are stored on ctx as additional
     * data only after the status parse succeeds.
     */
    public static byte[] sign(SKSEngineCtx ctx, byte[] data) {
        final ByteArrayOutputStream outbufsign = new ByteArrayOutputStream();
        final ByteArrayOutputStream outbufadd = new ByteArrayOutputStream();
        ctx.clean();
        final int retv = _sign(ctx, data, outbufsign, outbufadd);
        parse2SKSException(retv, ctx);
        ctx.setCurOpAdditionalData(outbufadd.toByteArray());
        return outbufsign.toByteArray();
    }

    native static int _sign(SKSEngineCtx ctx, byte[] data, ByteArrayOutputStream signBuf, ByteArrayOutputStream addBuf);

    public static boolean verifyWithValidateCertificate(SKSEngineCtx ctx,
                                                        byte[] data, byte[] sign, byte[] cer) {
        boolean[] res = new boolean[1];
        ByteArrayOutputStream outbufadd = new ByteArrayOutputStream();
        ctx.clean();
        int retv = _verify(ctx, data, sign, cer, res, outbufadd);
        // A bad signature returns false at once, skipping the additional data. An expired
        // certificate is not treated as an error, so res[0] is returned. Any other status goes
        // through parse2SKSException.
        if (retv == ERR_BAD_SIGNATURE) {
            return false;
        }
        else if (retv == ERR_CERT_EXPIRED) {
            // an expired certificate does not fail the verification
        }
        else {
            parse2SKSException(retv, ctx);
        }

        ctx.setCurOpAdditionalData(outbufadd.toByteArray());
        return res[0];
    }

    /**
     * Passes null where the additional-data buffer would go. Apart from a bad signature, which
     * returns false, every status is parsed, so ERR_CERT_EXPIRED throws CertExpiredException here.
     */
    public static boolean verify(SKSEngineCtx ctx, byte[] data, byte[] sign, byte[] publicKey) {
        boolean[] res = new boolean[1];
        ctx.clean();
        int retv = _verify(ctx, data, sign, publicKey, res, null);
        if (retv == ERR_BAD_SIGNATURE) {
            return false;
        }
        else {
            parse2SKSException(retv, ctx);
        }
        return res[0];
    }

    native static int _verify(SKSEngineCtx ctx, byte[] data, byte[] sign, byte[] publicKey, boolean[] res, ByteArrayOutputStream addBuf);

    /**
     * The data text goes through string2cbytes, and a conversion failure becomes ProviderException
     * before ctx is cleaned.
     */
    public static byte[] createCMS(SKSEngineCtx ctx, int keyUsage, String data) {
        byte[] bdata;
        try {
            bdata = ByteUtils.string2cbytes(data);
        }
        catch (IOException ex) {
            throw new ProviderException(ex);
        }
        final ByteArrayOutputStream outbufsign = new ByteArrayOutputStream();
        ctx.clean();
        int retv = _cms_sign(ctx, keyUsage, bdata, outbufsign);
        parse2SKSException(retv, ctx);
        return outbufsign.toByteArray();
    }

    native static int _cms_sign(SKSEngineCtx ctx, int keyUsage, byte[] data, ByteArrayOutputStream sign);

    /**
     * getEncoded failures of any kind are wrapped in ProviderException.
     */
    public static void validateCertificatesChain(SKSEngineCtx ctx,
                                                 X509Certificate cer, boolean allowCertExpired,
                                                 StringBuilder dnInfo) throws CertPathValidatorException {
        byte[] bcer;
        try {
            bcer = cer.getEncoded();
        }
        catch (Throwable t) {
            throw new ProviderException(t);
        }

        ByteArrayOutputStream dn = new ByteArrayOutputStream();
        ctx.clean();
        int retv = _validateCertificatesChain(ctx, bcer, dn);
        // An expired certificate with allowCertExpired false throws the checked
        // CertPathValidatorException. Every other status goes through parse2SKSException.
        if (retv == ERR_CERT_EXPIRED && !allowCertExpired) {
            throw new CertPathValidatorException("Certificate expired");
        }
        else {
            parse2SKSException(retv, ctx);
        }
        // Reached only after the checks return. The DN bytes are decoded with the platform default
        // charset and appended to the caller's builder.
        dnInfo.append(new String(dn.toByteArray()));
    }

    native static int _validateCertificatesChain(SKSEngineCtx ctx, byte[] cer, ByteArrayOutputStream dn);

    /**
     * The three digest methods share the caller's context. execute(ctx, ...) cleans it, and the
     * lambda receives that same object as _ctx.
     */
    public static void updateDigest(final SKSEngineCtx ctx, final int hsh_alg, final byte[] data) {
        execute(ctx, _ctx -> _updateDigest(_ctx, hsh_alg, data));
    }

    private static native int _updateDigest(SKSEngineCtx ctx, int hashAlg, byte[] data);

    public static byte[] calculateDigest(final SKSEngineCtx ctx, final int hsh_alg, final byte[] data) {
        // Collects the digest bytes the native side writes. The result is empty if none are
        // written.
        final ByteArrayOutputStream res = new ByteArrayOutputStream();
        execute(ctx, _ctx -> _calculateDigest(_ctx, hsh_alg, data, res));
        return res.toByteArray();
    }

    private static native int _calculateDigest(SKSEngineCtx ctx, int hashAlg, byte[] data, ByteArrayOutputStream res);

    public static void resetDigest(final SKSEngineCtx ctx) {
        execute(ctx, Engine::_resetDigest);
    }

    private static native int _resetDigest(SKSEngineCtx ctx);

    public static void setLang(int id) {
        // Sets the native language id without a context or status check.
        _set_lang(id);
    }

    native static void _set_lang(int langId);

    public static int checkCompatibleVersion() throws SKSException.IncompatibleDllVersionException {
        try {
            // The native call is made inside the try, so an UnsatisfiedLinkError from a missing
            // library or symbol becomes IncompatibleDllVersionException with the error's message.
            int nativeCompatibleVersion = _get_dll_version();
            if (nativeCompatibleVersion < _COMPATIBLE_VERSION) {
                throw new SKSException.IncompatibleDllVersionException(
                        String.format("Incompatible version of '%s': found %d, need %d",
                                      SKS_LAYER, nativeCompatibleVersion, _COMPATIBLE_VERSION));
            }
            return nativeCompatibleVersion;
        }
        catch (UnsatisfiedLinkError ex) {
            throw new SKSException.IncompatibleDllVersionException(
                    String.format("Incompatible version of '%s': %s", SKS_LAYER, ex.getMessage()));
        }
    }

    native static int _get_dll_version();

    /**
     * Returns the minimum version this class requires, not the one reported by native code.
     */
    public static int getCompatibleVersion() {
        return _COMPATIBLE_VERSION;
    }

    /**
     * Target type for the lambdas and method references passed to execute. The int returned is the
     * native status that parse2SKSException checks.
     */
    private interface Executor {
        int execute(final SKSEngineCtx ctx);
    }
}
