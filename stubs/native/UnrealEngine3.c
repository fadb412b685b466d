/* Stand-in for the game engine libUnrealEngine3.so: it prints, through System.out, that it was
 * loaded and each call that UE3JavaApp makes into it, with its arguments. */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *call, jstring a, jstring b)
{
	char line[2048];
	const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : "";
	const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : "";
	if (a)
		snprintf(line, sizeof line, "UnrealEngine3: %s(%s%s%s)", call, sa, b ? ", " : "", sb);
	else
		snprintf(line, sizeof line, "UnrealEngine3: %s", call);
	if (a) (*env)->ReleaseStringUTFChars(env, a, sa);
	if (b) (*env)->ReleaseStringUTFChars(env, b, sb);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	print(env, "loaded", NULL, NULL);
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_tencent_tmgp_ibd_UE3JavaApp_NativeCallBack_1SendAsynEvent(JNIEnv *env, jobject self, jstring event)
{
	print(env, "NativeCallBack_SendAsynEvent", event, NULL);
}

JNIEXPORT void JNICALL Java_com_tencent_tmgp_ibd_UE3JavaApp_NativeCallBack_1PortraitDownloaded(JNIEnv *env, jobject self, jstring url, jstring filename)
{
	print(env, "NativeCallBack_PortraitDownloaded", url, filename);
}
