/*
 * libmd5-jni: Utility.md5DataFromJNI.
 * The original library hides data that is not in these sources. This build does not have it and
 * does not stand in for it: the function returns an empty string.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_bellero_costco_tool_Utility_md5DataFromJNI(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "");
}
