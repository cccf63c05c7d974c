/*
 * STAND-IN for the native library sks-layer (the maker's crypto and smart card layer), which can't
 * be had. This JNI shim hands each native method of cft.isd.security.sks.engine.Engine to the
 * static method of the same name, less the leading underscore, of the Java class skslayer.SoftToken
 * (stubs/src/main/java), which acts as the card and the crypto providers behind it. build.sh beside
 * it compiles it into sks-layer.dylib, the name Mounter loads.
 */
#include <jni.h>

#define CTX "Lcft/isd/security/sks/engine/SKSEngineCtx;"
#define BAOS "Ljava/io/ByteArrayOutputStream;"
#define ENGINE(ret, name) JNIEXPORT ret JNICALL Java_cft_isd_security_sks_engine_Engine__1##name

static jclass cls;

static jmethodID find(JNIEnv *env, const char *name, const char *sig)
{
    if (cls == NULL) {
        jclass c = (*env)->FindClass(env, "skslayer/SoftToken");
        if (c == NULL) {
            return NULL;
        }
        cls = (*env)->NewGlobalRef(env, c);
    }
    return (*env)->GetStaticMethodID(env, cls, name, sig);
}

/* ERR_JNI (2) when the Java side is missing; its exception is then pending for the caller. */
#define CALL(name, sig, ...) { static jmethodID m; if (m == NULL) m = find(env, name, sig); \
    return m == NULL ? 2 : (*env)->CallStaticIntMethod(env, cls, m, __VA_ARGS__); }

ENGINE(jint, init)(JNIEnv *env, jclass c, jobject ctx, jbyteArray name, jbyteArray lvl, jbyteArray dir, jbyteArray roots, jobject ldr)
CALL("init", "(" CTX "[B[B[B[BLjava/lang/Object;)I", ctx, name, lvl, dir, roots, ldr)

ENGINE(jint, clean)(JNIEnv *env, jclass c, jobject ctx) CALL("clean", "(" CTX ")I", ctx)
ENGINE(jint, acceptCard)(JNIEnv *env, jclass c, jobject ctx) CALL("acceptCard", "(" CTX ")I", ctx)
ENGINE(jint, changeCardPIN)(JNIEnv *env, jclass c, jobject ctx) CALL("changeCardPIN", "(" CTX ")I", ctx)
ENGINE(jint, changeCardPUC)(JNIEnv *env, jclass c, jobject ctx) CALL("changeCardPUC", "(" CTX ")I", ctx)
ENGINE(jint, unblockCardPIN)(JNIEnv *env, jclass c, jobject ctx) CALL("unblockCardPIN", "(" CTX ")I", ctx)
ENGINE(jint, terminateProv)(JNIEnv *env, jclass c, jobject ctx) CALL("terminateProv", "(" CTX ")I", ctx)
ENGINE(jint, clearContainer)(JNIEnv *env, jclass c, jobject ctx) CALL("clearContainer", "(" CTX ")I", ctx)
ENGINE(jint, resetDigest)(JNIEnv *env, jclass c, jobject ctx) CALL("resetDigest", "(" CTX ")I", ctx)

ENGINE(jint, getCardType)(JNIEnv *env, jclass c, jobject ctx, jintArray r) CALL("getCardType", "(" CTX "[I)I", ctx, r)
ENGINE(jint, getCardCertsExistenceMask)(JNIEnv *env, jclass c, jobject ctx, jintArray r)
CALL("getCardCertsExistenceMask", "(" CTX "[I)I", ctx, r)
ENGINE(jint, getProviders)(JNIEnv *env, jclass c, jobject ctx, jintArray r) CALL("getProviders", "(" CTX "[I)I", ctx, r)
ENGINE(jint, getFunCtx)(JNIEnv *env, jclass c, jobject ctx, jintArray r) CALL("getFunCtx", "(" CTX "[I)I", ctx, r)
ENGINE(jint, getCardSerial)(JNIEnv *env, jclass c, jobject ctx, jobject r) CALL("getCardSerial", "(" CTX BAOS ")I", ctx, r)
ENGINE(jint, putCardLabel)(JNIEnv *env, jclass c, jobject ctx, jbyteArray l) CALL("putCardLabel", "(" CTX "[B)I", ctx, l)
ENGINE(jint, getCurrentCardInfo)(JNIEnv *env, jclass c, jobject ctx, jobjectArray lsr, jintArray itc)
CALL("getCurrentCardInfo", "(" CTX "[[B[I)I", ctx, lsr, itc)
ENGINE(jint, getCardsInfo)(JNIEnv *env, jclass c, jobject ctx, jobjectArray r) CALL("getCardsInfo", "(" CTX "[Ljava/lang/Object;)I", ctx, r)
ENGINE(jint, getCardContainers)(JNIEnv *env, jclass c, jobject ctx, jobjectArray r)
CALL("getCardContainers", "(" CTX "[Ljava/lang/Object;)I", ctx, r)
ENGINE(jint, setCardByHandle)(JNIEnv *env, jclass c, jobject ctx, jint id, jbyteArray s)
CALL("setCardByHandle", "(" CTX "I[B)I", ctx, id, s)
ENGINE(jint, setCardContainer)(JNIEnv *env, jclass c, jobject ctx, jint id, jint f) CALL("setCardContainer", "(" CTX "II)I", ctx, id, f)
ENGINE(jint, deleteCardContainer)(JNIEnv *env, jclass c, jobject ctx, jint id, jint f)
CALL("deleteCardContainer", "(" CTX "II)I", ctx, id, f)
ENGINE(jint, setProv)(JNIEnv *env, jclass c, jobject ctx, jint id, jbyteArray n, jint f) CALL("setProv", "(" CTX "I[BI)I", ctx, id, n, f)
ENGINE(jint, importKey)(JNIEnv *env, jclass c, jobject ctx, jbyteArray file, jbyteArray pswd, jint mode)
CALL("importKey", "(" CTX "[B[BI)I", ctx, file, pswd, mode)
ENGINE(jint, exportKey)(JNIEnv *env, jclass c, jobject ctx, jint u, jbyteArray file, jbyteArray pswd, jint chain)
CALL("exportKey", "(" CTX "I[B[BI)I", ctx, u, file, pswd, chain)
ENGINE(jint, setFunCtx)(JNIEnv *env, jclass c, jobject ctx, jint id) CALL("setFunCtx", "(" CTX "I)I", ctx, id)
ENGINE(jint, genKeyPair)(JNIEnv *env, jclass c, jobject ctx, jint f) CALL("genKeyPair", "(" CTX "I)I", ctx, f)
ENGINE(jint, genCertRequest)(JNIEnv *env, jclass c, jobject ctx, jint u) CALL("genCertRequest", "(" CTX "I)I", ctx, u)
ENGINE(jint, genCertRequestPKCS10)(JNIEnv *env, jclass c, jobject ctx, jint u, jbyteArray dn, jbyteArray cer, jobject req,
                                   jint paired, jbyteArray eku)
CALL("genCertRequestPKCS10", "(" CTX "I[B[B" BAOS "I[B)I", ctx, u, dn, cer, req, paired, eku)
ENGINE(jint, putCertificate)(JNIEnv *env, jclass c, jobject ctx, jbyteArray cer, jbooleanArray r)
CALL("putCertificate", "(" CTX "[B[Z)I", ctx, cer, r)
ENGINE(jint, getCertificate)(JNIEnv *env, jclass c, jobject ctx, jint u, jobject cer)
CALL("getCertificate", "(" CTX "I" BAOS ")I", ctx, u, cer)
ENGINE(jint, sign)(JNIEnv *env, jclass c, jobject ctx, jbyteArray data, jobject sig, jobject add)
CALL("sign", "(" CTX "[B" BAOS BAOS ")I", ctx, data, sig, add)
ENGINE(jint, verify)(JNIEnv *env, jclass c, jobject ctx, jbyteArray data, jbyteArray sig, jbyteArray key, jbooleanArray r, jobject add)
CALL("verify", "(" CTX "[B[B[B[Z" BAOS ")I", ctx, data, sig, key, r, add)
ENGINE(jint, cms_1sign)(JNIEnv *env, jclass c, jobject ctx, jint u, jbyteArray data, jobject sig)
CALL("cms_sign", "(" CTX "I[B" BAOS ")I", ctx, u, data, sig)
ENGINE(jint, validateCertificatesChain)(JNIEnv *env, jclass c, jobject ctx, jbyteArray cer, jobject dn)
CALL("validateCertificatesChain", "(" CTX "[B" BAOS ")I", ctx, cer, dn)
ENGINE(jint, updateDigest)(JNIEnv *env, jclass c, jobject ctx, jint alg, jbyteArray data)
CALL("updateDigest", "(" CTX "I[B)I", ctx, alg, data)
ENGINE(jint, calculateDigest)(JNIEnv *env, jclass c, jobject ctx, jint alg, jbyteArray data, jobject res)
CALL("calculateDigest", "(" CTX "I[B" BAOS ")I", ctx, alg, data, res)

ENGINE(jint, get_1prvkey_1flags)(JNIEnv *env, jclass c)
{
    jmethodID m = find(env, "get_prvkey_flags", "()I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m);
}

ENGINE(jint, get_1dll_1version)(JNIEnv *env, jclass c)
{
    jmethodID m = find(env, "get_dll_version", "()I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, m);
}

ENGINE(void, ftcgpk_1exe_1end)(JNIEnv *env, jclass c)
{
    jmethodID m = find(env, "ftcgpk_exe_end", "()V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m);
    }
}

ENGINE(void, set_1lang)(JNIEnv *env, jclass c, jint lang)
{
    jmethodID m = find(env, "set_lang", "(I)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, lang);
    }
}
