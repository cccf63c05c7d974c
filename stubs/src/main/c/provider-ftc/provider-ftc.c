/*
 * Stand-in for the native library provider-ftc of com.taltavia.security (GPK client, BiCrypt cryptobox and
 * CryptoPro calls). A JNI shim only: each native method of GPKClient, BiCryptEngine,
 * CryptoPro2Signature and CryptoPro2Message is handed to the Java class providerftc.ProviderFtc
 * (stubs/src/main/java), which does the work in software. An exception thrown there reaches the
 * caller as the native method's own; the BiCryptEngine calls, which report errors by code, return
 * -1 instead. Built by the Maven build with gcc into target/libprovider-ftc.so.
 */
#include <jni.h>

static jclass stub;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass c;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    c = (*env)->FindClass(env, "providerftc/ProviderFtc");
    if (c == NULL) return JNI_ERR;
    stub = (*env)->NewGlobalRef(env, c);
    return JNI_VERSION_1_6;
}

static jmethodID m(JNIEnv *env, const char *name, const char *sig) {
    return (*env)->GetStaticMethodID(env, stub, name, sig);
}

/* The session handle of a GPKClient. */
static jlong session(JNIEnv *env, jobject client) {
    jclass c = (*env)->GetObjectClass(env, client);
    return (*env)->GetLongField(env, client, (*env)->GetFieldID(env, c, "session", "J"));
}

/* Stores a result in a BiCryptEngine.Data holder; -1 if the Java call threw. */
static jint fill(JNIEnv *env, jobject holder, jbyteArray value) {
    jclass c;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    c = (*env)->GetObjectClass(env, holder);
    (*env)->SetObjectField(env, holder, (*env)->GetFieldID(env, c, "data", "[B"), value);
    return 0;
}

/* GPKClient */

JNIEXPORT jint JNICALL Java_com_taltavia_security_gpk_GPKClient_get_1jni_1dll_1bin_1ver(JNIEnv *env, jclass c) {
    return (*env)->CallStaticIntMethod(env, stub, m(env, "binVersion", "()I"));
}

JNIEXPORT jobject JNICALL Java_com_taltavia_security_gpk_GPKClient_startSession(JNIEnv *env, jclass c, jstring host, jstring port) {
    jlong id = (*env)->CallStaticLongMethod(env, stub, m(env, "startSession", "(Ljava/lang/String;Ljava/lang/String;)J"), host, port);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;J)V"), host, port, id);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_endSession(JNIEnv *env, jobject self) {
    (*env)->CallStaticVoidMethod(env, stub, m(env, "endSession", "(J)V"), session(env, self));
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_createHash(JNIEnv *env, jobject self, jint algorithm) {
    (*env)->CallStaticVoidMethod(env, stub, m(env, "createHash", "(JI)V"), session(env, self), algorithm);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_hashData(JNIEnv *env, jobject self, jbyteArray data) {
    (*env)->CallStaticVoidMethod(env, stub, m(env, "hashData", "(J[B)V"), session(env, self), data);
}

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_gpk_GPKClient_signHash(JNIEnv *env, jobject self) {
    return (*env)->CallStaticObjectMethod(env, stub, m(env, "signHash", "(J)[B"), session(env, self));
}

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_gpk_GPKClient_getHash(JNIEnv *env, jobject self) {
    return (*env)->CallStaticObjectMethod(env, stub, m(env, "getHash", "(J)[B"), session(env, self));
}

JNIEXPORT jboolean JNICALL Java_com_taltavia_security_gpk_GPKClient_verifySignature(JNIEnv *env, jobject self, jbyteArray message, jbyteArray signature) {
    return (*env)->CallStaticBooleanMethod(env, stub, m(env, "verifySignature", "(J[B[B)Z"), session(env, self), message, signature);
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_GPKClient_getKeyHandle(JNIEnv *env, jobject self, jint algorithm, jstring alias, jstring password) {
    (*env)->CallStaticVoidMethod(env, stub, m(env, "getKeyHandle", "(JILjava/lang/String;Ljava/lang/String;)V"), session(env, self), algorithm, alias, password);
}

/* BiCryptEngine */

JNIEXPORT jint JNICALL Java_com_taltavia_security_gpk_BiCryptEngine_bcr_1begin(JNIEnv *env, jobject self, jobject connector, jstring logName, jint logLevel, jstring host, jstring port) {
    return fill(env, connector, (*env)->CallStaticObjectMethod(env, stub, m(env, "bcrBegin", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)[B"), logName, logLevel, host, port));
}

JNIEXPORT void JNICALL Java_com_taltavia_security_gpk_BiCryptEngine_bcr_1end(JNIEnv *env, jobject self, jbyteArray connector) {
    (*env)->CallStaticVoidMethod(env, stub, m(env, "bcrEnd", "([B)V"), connector);
}

JNIEXPORT jint JNICALL Java_com_taltavia_security_gpk_BiCryptEngine_bcr_1sign_1data(JNIEnv *env, jobject self, jbyteArray connector, jbyteArray alias, jbyteArray data, jobject sign) {
    return fill(env, sign, (*env)->CallStaticObjectMethod(env, stub, m(env, "bcrSignData", "([B[B[B)[B"), connector, alias, data));
}

JNIEXPORT jint JNICALL Java_com_taltavia_security_gpk_BiCryptEngine_bcr_1verify_1data_1sign(JNIEnv *env, jobject self, jbyteArray connector, jstring keyStorage, jbyteArray data, jbyteArray signature, jobject keyalias) {
    return fill(env, keyalias, (*env)->CallStaticObjectMethod(env, stub, m(env, "bcrVerifyDataSign", "([BLjava/lang/String;[B[B)[B"), connector, keyStorage, data, signature));
}

/* CryptoPro2Signature */

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_x509cp_CryptoPro2Signature_cryptoProSign(JNIEnv *env, jclass c, jstring alias, jbyteArray data) {
    return (*env)->CallStaticObjectMethod(env, stub, m(env, "cryptoProSign", "(Ljava/lang/String;[B)[B"), alias, data);
}

JNIEXPORT jboolean JNICALL Java_com_taltavia_security_x509cp_CryptoPro2Signature_cryptoProVerify(JNIEnv *env, jclass c, jbyteArray signedBytes, jbyteArray data, jbyteArray certificateData) {
    return (*env)->CallStaticBooleanMethod(env, stub, m(env, "cryptoProVerify", "([B[B[B)Z"), signedBytes, data, certificateData);
}

/* CryptoPro2Message */

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_x509cp_CryptoPro2Message_cryptoProSignMessage(JNIEnv *env, jclass c, jstring alias, jbyteArray certificate, jbyteArray data) {
    return (*env)->CallStaticObjectMethod(env, stub, m(env, "cryptoProSignMessage", "(Ljava/lang/String;[B[B)[B"), alias, certificate, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_taltavia_security_x509cp_CryptoPro2Message_cryptoProEncryptMessage(JNIEnv *env, jclass c, jstring alias, jobjectArray certificates, jbyteArray data) {
    return (*env)->CallStaticObjectMethod(env, stub, m(env, "cryptoProEncryptMessage", "(Ljava/lang/String;[[B[B)[B"), alias, certificates, data);
}
