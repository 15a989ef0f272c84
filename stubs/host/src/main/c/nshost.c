/*
 * Stand-in for the browser's native side of the channel classes: the
 * environment settings (read from Java system properties), the MD5 block
 * step, and the stream sink for castanet: documents (written to stdout).
 * Loaded with System.loadLibrary("nshost").
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* System.getProperty(name), or NULL */
static jstring prop(JNIEnv *env, const char *name)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
		(*env)->NewStringUTF(env, name));
}

/* netscape.netcast.NSCastanetEnvironment */

JNIEXPORT jstring JNICALL
Java_netscape_netcast_NSCastanetEnvironment_getWorkspaceDir(JNIEnv *env, jobject self)
{
	return prop(env, "netcaster.workspace");
}

/* online unless netcaster.online is "false" */
JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1networkEnabled(JNIEnv *env, jobject self)
{
	jstring s = prop(env, "netcaster.online");
	jboolean on = JNI_TRUE;
	if (s != NULL) {
		const char *v = (*env)->GetStringUTFChars(env, s, NULL);
		on = strcmp(v, "false") != 0;
		(*env)->ReleaseStringUTFChars(env, s, v);
	}
	return on;
}

JNIEXPORT jstring JNICALL
Java_netscape_netcast_NSCastanetEnvironment_getHTTPProxyHost(JNIEnv *env, jobject self)
{
	return NULL;
}

JNIEXPORT jint JNICALL
Java_netscape_netcast_NSCastanetEnvironment_getHTTPProxyPort(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1trustHTTPProxy(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1cookiesEnabled(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1loggingEnabled(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_netscape_netcast_NSCastanetEnvironment__1profileEnabled(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

/* netscape.netcast.NSMD5: the Java MD5Add of the superclass does the work */

JNIEXPORT void JNICALL
Java_netscape_netcast_NSMD5_MD5Add(JNIEnv *env, jobject self, jbyteArray buf,
	jint pos, jint len, jintArray state)
{
	jclass md5 = (*env)->FindClass(env, "marimba/castanet/util/MD5");
	jmethodID add = (*env)->GetMethodID(env, md5, "MD5Add", "([BII[I)V");
	(*env)->CallNonvirtualVoidMethod(env, self, md5, add, buf, pos, len, state);
}

/* netscape.netcast.NSTunerConnection: the stream sink */

static const char *chars(JNIEnv *env, jstring s)
{
	return (s == NULL) ? "" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void done(JNIEnv *env, jstring s, const char *v)
{
	if (s != NULL) {
		(*env)->ReleaseStringUTFChars(env, s, v);
	}
}

/* one line "[what] a b"; a null string is left out */
static void line(JNIEnv *env, const char *what, jstring a, jstring b)
{
	const char *va = chars(env, a);
	const char *vb = chars(env, b);
	printf("[%s]%s%s%s%s\n", what, (a == NULL) ? "" : " ", va,
		(b == NULL) ? "" : " ", vb);
	fflush(stdout);
	done(env, a, va);
	done(env, b, vb);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_initConnection(JNIEnv *env, jobject self)
{
	jfieldID url = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self),
		"url", "Ljava/lang/String;");
	line(env, "open", (jstring) (*env)->GetObjectField(env, self, url), NULL);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processMimeHeader(JNIEnv *env, jobject self,
	jstring key, jstring value)
{
	line(env, "header", key, value);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processInput(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jbyteArray buf = (jbyteArray) (*env)->GetObjectField(env, self,
		(*env)->GetFieldID(env, cls, "buf", "[B"));
	jint len = (*env)->GetIntField(env, self,
		(*env)->GetFieldID(env, cls, "len", "I"));
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	fwrite(b, 1, len, stdout);
	fflush(stdout);
	(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "doneInput", "()V"));
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processRedirect(JNIEnv *env, jobject self, jstring url)
{
	line(env, "redirect", url, NULL);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processError(JNIEnv *env, jobject self, jstring error)
{
	line(env, "error", error, NULL);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processStatus(JNIEnv *env, jobject self, jstring status)
{
	line(env, "status", status, NULL);
}

JNIEXPORT void JNICALL
Java_netscape_netcast_NSTunerConnection_processEOF(JNIEnv *env, jobject self)
{
	line(env, "eof", NULL, NULL);
}
