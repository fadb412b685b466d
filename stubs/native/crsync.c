/* Stand-in for the update engine libcrsync.so behind Crsync: it reads a local folder (a path or
 * a file: URL) in place of the update server. The magnet names a file there whose text is the
 * "name;hash;size;..." list of the new version's files; each listed file is copied from there
 * into the local dir. Hashes are not checked. Results are Crsync's Code_* numbers. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

enum { Code_OK = 0, Code_Init_Error = 1, Code_Param_Error = 2, Code_File_Error = 3,
	Code_HTTP_Error = 4, Code_Cancel = 6, Code_Bug = 100 };

static char *dir, *base, *magnet, *list;

static char *dup_string(JNIEnv *env, jstring s)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static char *join(const char *folder, const char *name)
{
	char *r = malloc(strlen(folder) + strlen(name) + 2);
	sprintf(r, "%s/%s", folder, name);
	return r;
}

static FILE *open_file(const char *folder, const char *name, const char *mode)
{
	char *path = join(folder, name);
	FILE *f = fopen(path, mode);
	free(path);
	return f;
}

static long local_size(const char *name)
{
	struct stat st;
	char *path = join(dir, name);
	long size = stat(path, &st) == 0 ? (long)st.st_size : 0;
	free(path);
	return size;
}

JNIEXPORT void JNICALL Java_com_fensavan_crsync_Crsync_JNI_1crsync_1cleanup(JNIEnv *env, jclass cls)
{
	free(dir); free(base); free(magnet); free(list);
	dir = base = magnet = list = NULL;
}

JNIEXPORT jint JNICALL Java_com_fensavan_crsync_Crsync_JNI_1crsync_1init(JNIEnv *env, jclass cls, jstring jdir, jstring jbaseUrl)
{
	Java_com_fensavan_crsync_Crsync_JNI_1crsync_1cleanup(env, cls);
	if (jdir == NULL || jbaseUrl == NULL)
		return Code_Param_Error;
	dir = dup_string(env, jdir);
	base = dup_string(env, jbaseUrl);
	if (strncmp(base, "file://", 7) == 0)
		memmove(base, base + 7, strlen(base + 7) + 1);
	return *dir && *base ? Code_OK : Code_Param_Error;
}

JNIEXPORT void JNICALL Java_com_fensavan_crsync_Crsync_JNI_1crsync_1set_1magnet(JNIEnv *env, jclass cls, jstring jmagnet)
{
	free(magnet);
	magnet = dup_string(env, jmagnet);
}

JNIEXPORT jint JNICALL Java_com_fensavan_crsync_Crsync_JNI_1crsync_1perform_1magnet(JNIEnv *env, jclass cls)
{
	if (base == NULL || magnet == NULL)
		return Code_Init_Error;
	FILE *f = open_file(base, magnet, "rb");
	if (f == NULL)
		return Code_HTTP_Error;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	rewind(f);
	free(list);
	list = malloc(n + 1);
	n = fread(list, 1, n, f);
	fclose(f);
	while (n > 0 && (list[n - 1] == '\n' || list[n - 1] == '\r' || list[n - 1] == ' '))
		n--;
	list[n] = 0;
	return Code_OK;
}

JNIEXPORT jstring JNICALL Java_com_fensavan_crsync_Crsync_JNI_1crsync_1get_1magnet(JNIEnv *env, jclass cls)
{
	return list ? (*env)->NewStringUTF(env, list) : NULL;
}

/* Calls step for each "name;hash;size" entry of the list, until one answers other than Code_OK. */
static int each_file(JNIEnv *env, jclass cls, int (*step)(JNIEnv *, jclass, const char *, long))
{
	if (dir == NULL || list == NULL)
		return Code_Init_Error;
	char *copy = strdup(list), *save = NULL;
	int code = Code_OK;
	for (char *name = strtok_r(copy, ";", &save); name && code == Code_OK; name = strtok_r(NULL, ";", &save)) {
		char *hash = strtok_r(NULL, ";", &save);
		char *size = hash ? strtok_r(NULL, ";", &save) : NULL;
		code = size ? step(env, cls, name, atol(size)) : Code_Param_Error;
	}
	free(copy);
	return code;
}

static int diff_file(JNIEnv *env, jclass cls, const char *name, long size)
{
	long have = local_size(name);
	jmethodID onDiff = (*env)->GetStaticMethodID(env, cls, "java_onDiff", "(Ljava/lang/String;JI)V");
	(*env)->CallStaticVoidMethod(env, cls, onDiff, (*env)->NewStringUTF(env, name), (jlong)have, (jint)(have == size));
	return (*env)->ExceptionCheck(env) ? Code_Bug : Code_OK;
}

JNIEXPORT jint JNICALL Java_com_fensavan_crsync_Crsync_JNI_1crsync_1perform_1diff(JNIEnv *env, jclass cls)
{
	return each_file(env, cls, diff_file);
}

/* Copies what the local file lacks, in chunks, going on from the bytes it already holds. */
static int patch_file(JNIEnv *env, jclass cls, const char *name, long size)
{
	long have = local_size(name);
	if (have == size)
		return Code_OK;
	FILE *src = open_file(base, name, "rb");
	if (src == NULL)
		return Code_HTTP_Error;
	FILE *dst = open_file(dir, name, have < size ? "ab" : "wb");
	if (dst == NULL) {
		fclose(src);
		return Code_File_Error;
	}
	if (have > size)
		have = 0;
	fseek(src, have, SEEK_SET);
	jmethodID onProgress = (*env)->GetStaticMethodID(env, cls, "java_onProgress", "(Ljava/lang/String;JI)I");
	jstring jname = (*env)->NewStringUTF(env, name);
	char buf[4096];
	size_t n;
	int code = Code_OK;
	while (code == Code_OK && (n = fread(buf, 1, sizeof buf, src)) > 0) {
		if (fwrite(buf, 1, n, dst) != n || fflush(dst) != 0) {
			code = Code_File_Error;
			break;
		}
		have += n;
		jint percent = size > 0 ? (jint)(have * 100 / size) : 100;
		if ((*env)->CallStaticIntMethod(env, cls, onProgress, jname, (jlong)have, percent) != 0)
			code = Code_Cancel;
		if ((*env)->ExceptionCheck(env))
			code = Code_Bug;
	}
	fclose(src);
	fclose(dst);
	return code;
}

JNIEXPORT jint JNICALL Java_com_fensavan_crsync_Crsync_JNI_1crsync_1perform_1patch(JNIEnv *env, jclass cls)
{
	return each_file(env, cls, patch_file);
}
