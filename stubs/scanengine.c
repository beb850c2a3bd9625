/* Stand-in for the vendor's native scan engine (libscanengine), JNI for
   PelletroMaster's five natives. Base format: text lines "Name=HEXBYTES".
   checkSerial refuses every serial. SHA-1 comes from OpenSSL's libcrypto. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/sha.h>

#define MAX_PATTERNS 1024

static char *names[MAX_PATTERNS];
static unsigned char *patterns[MAX_PATTERNS];
static size_t lengths[MAX_PATTERNS];
static int count = 0;

static int hexval(char c)
{
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	return -1;
}

/* copies the Java buffer, at most buffer_size bytes, with a closing 0 */
static unsigned char *take(JNIEnv *env, jbyteArray buffer, jint buffer_size, size_t *len)
{
	jsize n = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
	if (buffer_size < n) n = buffer_size < 0 ? 0 : buffer_size;
	unsigned char *b = malloc(n + 1);
	if (n > 0) (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *)b);
	b[n] = 0;
	*len = n;
	return b;
}

/* adds one "Name=HEXBYTES" line; malformed lines are skipped */
static void add_pattern(char *line)
{
	char *eq = strchr(line, '=');
	if (!eq || eq == line || count == MAX_PATTERNS) return;
	*eq = 0;
	char *hex = eq + 1;
	size_t n = strlen(hex) / 2;
	if (n == 0) return;
	unsigned char *p = malloc(n);
	for (size_t i = 0; i < n; i++) {
		int hi = hexval(hex[2 * i]), lo = hexval(hex[2 * i + 1]);
		if (hi < 0 || lo < 0) { free(p); return; }
		p[i] = (unsigned char)(hi << 4 | lo);
	}
	names[count] = strdup(line);
	patterns[count] = p;
	lengths[count++] = n;
}

JNIEXPORT jstring JNICALL Java_com_Pelletro_Pelletro_PelletroMaster_setBase(JNIEnv *env, jclass cls, jbyteArray buffer, jint buffer_size)
{
	for (int i = 0; i < count; i++) { free(names[i]); free(patterns[i]); }
	count = 0;
	size_t len;
	char *base = (char *)take(env, buffer, buffer_size, &len);
	for (char *line = strtok(base, "\r\n"); line; line = strtok(NULL, "\r\n"))
		add_pattern(line);
	free(base);
	return (*env)->NewStringUTF(env, count > 0 ? "ok" : "error");
}

JNIEXPORT jstring JNICALL Java_com_Pelletro_Pelletro_PelletroMaster_scan(JNIEnv *env, jclass cls, jbyteArray buffer, jint buffer_size)
{
	size_t len;
	unsigned char *b = take(env, buffer, buffer_size, &len);
	const char *found = "";
	for (int i = 0; i < count && !*found; i++)
		if (lengths[i] <= len && memmem(b, len, patterns[i], lengths[i])) found = names[i];
	jstring res = (*env)->NewStringUTF(env, found);
	free(b);
	return res;
}

JNIEXPORT jint JNICALL Java_com_Pelletro_Pelletro_PelletroMaster_test(JNIEnv *env, jclass cls)
{
	return count;
}

JNIEXPORT jstring JNICALL Java_com_Pelletro_Pelletro_PelletroMaster_getsha1(JNIEnv *env, jclass cls, jbyteArray buffer, jint buffer_size)
{
	size_t len;
	unsigned char *b = take(env, buffer, buffer_size, &len);
	unsigned char md[SHA_DIGEST_LENGTH];
	char hex[2 * SHA_DIGEST_LENGTH + 1];
	SHA1(b, len, md);
	for (int i = 0; i < SHA_DIGEST_LENGTH; i++) {
		hex[2 * i] = "0123456789abcdef"[md[i] >> 4];
		hex[2 * i + 1] = "0123456789abcdef"[md[i] & 15];
	}
	hex[2 * SHA_DIGEST_LENGTH] = 0;
	free(b);
	return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_Pelletro_Pelletro_PelletroMaster_checkSerial(JNIEnv *env, jclass cls, jbyteArray buffer, jint buffer_size)
{
	return (*env)->NewStringUTF(env, "bad_serial");
}
