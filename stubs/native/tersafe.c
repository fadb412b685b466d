/* Stand-in for the anti-cheat engine libtersafe.so behind TP2Sdk: it keeps the app key, the app
 * id and the logged-in user it is given, and answers 0. */
#include <jni.h>
#include <string.h>

static char app_key[256];
static int app_id;
static int game_id, zone_id;
static char open_id[256];

static void keep(JNIEnv *env, jstring s, const char *prefix, char *dst, size_t size)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	size_t n = strlen(prefix);
	if (strncmp(c, prefix, n) == 0) {
		strncpy(dst, c + n, size - 1);
		dst[size - 1] = 0;
	}
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_com_tencent_tersafe2_TP2Sdk_sendCmd(JNIEnv *env, jclass cls, jstring cmd)
{
	keep(env, cmd, "app_key:", app_key, sizeof app_key);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_tersafe2_TP2Sdk_sendStr(JNIEnv *env, jclass cls, jstring str)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_tersafe2_TP2Sdk_init(JNIEnv *env, jclass cls, jint appId)
{
	app_id = appId;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_tersafe2_TP2Sdk_onUserLogin(JNIEnv *env, jclass cls, jint gameId, jint zoneId, jstring openId, jstring token)
{
	game_id = gameId;
	zone_id = zoneId;
	keep(env, openId, "", open_id, sizeof open_id);
	return 0;
}
