/*
 * Stand-in for the RACF key ring library (z/OS security server), which cannot be had here.
 * Implements the one native method the provider calls, RACF.getRecords(owner, labels, ring): RACFInputStream
 * passes the labels to read in the middle ("*" for all) and the key-ring name last. It hands on
 * to racf.stub.KeyRingFolder, which reads the key-ring folder <racf.stub.dir>/<owner>/<ring name>/
 * (see there). Built by the Maven build into target/native/libracfstub.so.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_ibm_crypto_provider_RACF_getRecords(JNIEnv *env, jobject racf,
                                             jstring owner, jstring labels, jstring ringName)
{
    jclass folder = (*env)->FindClass(env, "racf/stub/KeyRingFolder");
    jmethodID getRecords;

    if (folder == NULL) {
        return 16; /* NoClassDefFoundError pending */
    }
    getRecords = (*env)->GetStaticMethodID(env, folder, "getRecords",
        "(Lcom/ibm/crypto/provider/RACF;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I");
    if (getRecords == NULL) {
        return 16; /* NoSuchMethodError pending */
    }
    return (*env)->CallStaticIntMethod(env, folder, getRecords, racf, owner, labels, ringName);
}
