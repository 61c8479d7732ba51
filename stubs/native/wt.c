/* Stand-in for libwt, the native library that com.alnovia.yzx.net.Client loads (not available):
 * getHeader() returns an empty string. It decodes nothing and holds no key. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_alnovia_yzx_net_Client_getHeader(JNIEnv *env, jclass clazz)
{
	(void) clazz;
	return (*env)->NewStringUTF(env, "");
}
