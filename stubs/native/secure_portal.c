/*
 * Stand-in for the VPN core's native library libsecure_portal.so (the closed vendor core behind
 * com.garvira.sportal.jni.LibSecurePortal / SPLibBridge). The real core runs the TLS relay and the
 * local HTTP proxy to the gateway; this plain stand-in runs no relay: nativeGetPort hands out the
 * port of the gateway stand-in itself, so GatewayLink / SPNCService / GatewayBroker talk to it directly.
 *
 *   nativeGetPort(0 = relay)  -> system property "sportal.gateway.port", else env SPORTAL_GATEWAY_PORT,
 *                                else the vpn_port last set by "session_set_vpn" (the code's 443).
 *   nativeGetPort(16 = proxy) -> "sportal.proxy.port" / SPORTAL_PROXY_PORT, else the relay port.
 *   nativeGetPort(17 = mapping) -> no local mapping here: the requested port itself.
 *   Both properties are read at call time.
 *
 * nativeExeCmd answers the JSON commands SPLibBridge / SPSecID send; the session data they carry is
 * kept in memory. Replies are flat JSON written NUL-terminated into rspbuf. Return 0 = ok.
 * While a user is logged in, "sys_get_error" (SPSDKClient's 10 s heartbeat) sends the gateway a
 * heartbeat frame (TLV tag 0x0200020A, JSON {"ticket":...}) on the relay port and reports the
 * gateway's errcode as the core's last error (0x0F020001 when the gateway can't be reached).
 * The vspace / secid "encryption" here is a password-keyed XOR stream, not the vendor cipher.
 */
#include "sp_common.h"
#include <pthread.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_vpn_port = 443;
static char g_vpn_host[256] = "";
static int g_uid = 0;
static char g_username[256] = "";
static char g_ticket[256] = "";
static int g_tunnel_enable = 1;
static int g_last_error = 0;
static int g_ncdata_filter = 0;
static int g_has_cert = 0;

/* Reads Java system property name, then environment variable env; returns its port or 0. */
static int port_setting(JNIEnv *env, const char *name, const char *envname)
{
    int port = 0;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (sys) {
        jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
        jstring key = (*env)->NewStringUTF(env, name);
        jstring val = get ? (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key) : NULL;
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        if (val) {
            char *s = sp_jstr(env, val);
            port = atoi(s);
            free(s);
            (*env)->DeleteLocalRef(env, val);
        }
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, sys);
    }
    if (port <= 0 && getenv(envname)) port = atoi(getenv(envname));
    return (port > 0 && port < 65536) ? port : 0;
}

JNIEXPORT jint JNICALL
Java_com_garvira_sportal_jni_LibSecurePortal_nativeGetPort(JNIEnv *env, jclass cls, jint protocol, jstring selfip, jint selfport)
{
    int relay = port_setting(env, "sportal.gateway.port", "SPORTAL_GATEWAY_PORT");
    (void)cls; (void)selfip;
    if (relay == 0) {
        pthread_mutex_lock(&g_lock);
        relay = g_vpn_port;
        pthread_mutex_unlock(&g_lock);
    }
    if (protocol == 16) {
        int proxy = port_setting(env, "sportal.proxy.port", "SPORTAL_PROXY_PORT");
        return proxy ? proxy : relay;
    }
    if (protocol == 17) return selfport;
    return relay;
}

static void reply(JNIEnv *env, jbyteArray rspbuf, jint rsplen, const char *text)
{
    jsize cap;
    size_t n;
    if (!rspbuf || rsplen <= 0) return;
    cap = (*env)->GetArrayLength(env, rspbuf);
    if (rsplen > cap) rsplen = cap;
    n = strlen(text);
    if (n > (size_t)rsplen - 1) n = (size_t)rsplen - 1;
    (*env)->SetByteArrayRegion(env, rspbuf, 0, (jsize)n, (const jbyte *)text);
    (*env)->SetByteArrayRegion(env, rspbuf, (jsize)n, 1, (const jbyte *)"");
}

/* Reply must fit: -2 when the caller's buffer is too small for it. */
static int reply_fit(JNIEnv *env, jbyteArray rspbuf, jint rsplen, const char *text)
{
    if (!rspbuf || (size_t)rsplen < strlen(text) + 1) return -2;
    reply(env, rspbuf, rsplen, text);
    return 0;
}

/* vspace_crypt_buffer: {"encrypt","password","base64"} -> {"base64"} */
static int crypt_buffer(JNIEnv *env, const char *req, jbyteArray rspbuf, jint rsplen)
{
    char enc[8];
    char *pass = sp_json_dup(req, "password"), *b64 = sp_json_dup(req, "base64"), *out = NULL, *text = NULL;
    size_t len = 0;
    unsigned char *data;
    int ret = -1;
    sp_json_get(req, "encrypt", enc, sizeof(enc));
    data = sp_b64_decode(b64, &len);
    if (data) {
        sp_xor_stream(pass, data, len);
        out = sp_b64_encode(data, len);
        text = (char *)malloc(strlen(out) + 32);
        sprintf(text, "{\"base64\":\"%s\"}", out);
        ret = reply_fit(env, rspbuf, rsplen, text);
    }
    (void)enc;
    free(pass); free(b64); free(data); free(out); free(text);
    return ret;
}

/* vspace_crypt_file: {"encrypt","src_file","dst_file","password"(base64),"cipher_tail"}.
 * Encryption replies {"cipher_tail":"<password check>"}; decryption refuses a tail that does not match. */
static int crypt_file(JNIEnv *env, const char *req, jbyteArray rspbuf, jint rsplen)
{
    char enc[8], check[32], text[96];
    char *src = sp_json_dup(req, "src_file"), *dst = sp_json_dup(req, "dst_file");
    char *pass = sp_json_dup(req, "password"), *tail = sp_json_dup(req, "cipher_tail");
    unsigned char *data = NULL;
    long size = 0;
    int ret = -1;
    FILE *f;
    sp_json_get(req, "encrypt", enc, sizeof(enc));
    snprintf(check, sizeof(check), "%016llx", (unsigned long long)sp_fnv64(pass));
    if (strcmp(enc, "1") != 0 && strcmp(tail, check) != 0) goto done;
    f = fopen(src, "rb");
    if (!f) goto done;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    data = (unsigned char *)malloc(size > 0 ? (size_t)size : 1);
    if (size > 0 && fread(data, 1, (size_t)size, f) != (size_t)size) { fclose(f); goto done; }
    fclose(f);
    sp_xor_stream(pass, data, (size_t)size);
    f = fopen(dst, "wb");
    if (!f) goto done;
    if (size > 0) fwrite(data, 1, (size_t)size, f);
    fclose(f);
    snprintf(text, sizeof(text), "{\"cipher_tail\":\"%s\"}", check);
    reply(env, rspbuf, rsplen, text);
    ret = 0;
done:
    free(src); free(dst); free(pass); free(tail); free(data);
    return ret;
}

/* secid_encrypt_backup / secid_decrypt_backup: {"password","backup_data"} -> {"_errcode","backup_data"}.
 * The sealed form is Base64 of (8-byte password check + XOR-ed data). */
static int secid_backup(JNIEnv *env, const char *req, int encrypt, jbyteArray rspbuf, jint rsplen)
{
    char *pass = sp_json_dup(req, "password"), *in = sp_json_dup(req, "backup_data");
    char *out = NULL, *text;
    uint64_t chk = sp_fnv64(pass);
    int err = 1, i;
    if (encrypt) {
        size_t n = strlen(in);
        unsigned char *buf = (unsigned char *)malloc(n + 8);
        for (i = 0; i < 8; i++) buf[i] = (unsigned char)(chk >> (56 - 8 * i));
        memcpy(buf + 8, in, n);
        sp_xor_stream(pass, buf + 8, n);
        out = sp_b64_encode(buf, n + 8);
        free(buf);
        err = 0;
    } else {
        size_t n = 0;
        unsigned char *buf = sp_b64_decode(in, &n);
        if (buf && n >= 8) {
            uint64_t got = 0;
            for (i = 0; i < 8; i++) got = (got << 8) | buf[i];
            if (got == chk) {
                sp_xor_stream(pass, buf + 8, n - 8);
                out = (char *)malloc(n - 8 + 1);
                memcpy(out, buf + 8, n - 8);
                out[n - 8] = 0;
                err = 0;
            }
        }
        free(buf);
    }
    text = (char *)malloc((out ? strlen(out) * 2 : 0) + 64);
    if (err == 0) {
        /* escape quotes and backslashes of the JSON text carried as a string */
        char *w;
        sprintf(text, "{\"_errcode\":0,\"backup_data\":\"");
        w = text + strlen(text);
        for (i = 0; out[i]; i++) {
            if (out[i] == '"' || out[i] == '\\') *w++ = '\\';
            *w++ = out[i];
        }
        strcpy(w, "\"}");
    } else {
        sprintf(text, "{\"_errcode\":%d}", err);
    }
    if (reply_fit(env, rspbuf, rsplen, text) != 0) err = -2;
    free(pass); free(in); free(out); free(text);
    return err;
}

static int rd_full(int fd, unsigned char *b, int n)
{
    int got = 0;
    while (got < n) {
        ssize_t r = recv(fd, b + got, (size_t)(n - got), 0);
        if (r <= 0) return got;
        got += (int)r;
    }
    return got;
}

/* One TLV heartbeat to the gateway stand-in: tag | len | str(json). Returns the reply's errcode. */
static int gateway_heartbeat(int port)
{
    char json[320];
    unsigned char frame[400], hdr[12];
    uint32_t n, len;
    struct sockaddr_in sa;
    struct timeval tv = {2, 0};
    int fd, err = 0x0F020001;
    snprintf(json, sizeof(json), "{\"ticket\":\"%s\"}", g_ticket);
    n = (uint32_t)strlen(json);
    len = 4 + n;
    frame[0] = 0x02; frame[1] = 0x00; frame[2] = 0x02; frame[3] = 0x0A;
    frame[4] = len >> 24; frame[5] = len >> 16; frame[6] = len >> 8; frame[7] = len;
    frame[8] = n >> 24; frame[9] = n >> 16; frame[10] = n >> 8; frame[11] = n;
    memcpy(frame + 12, json, n);
    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return err;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    memset(&sa, 0, sizeof(sa));
    sa.sin_family = AF_INET;
    sa.sin_port = htons((uint16_t)port);
    sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (connect(fd, (struct sockaddr *)&sa, sizeof(sa)) == 0
        && send(fd, frame, 12 + n, 0) == (ssize_t)(12 + n)
        && rd_full(fd, hdr, 12) == 12) {
        err = (int)(((uint32_t)hdr[8] << 24) | ((uint32_t)hdr[9] << 16) | ((uint32_t)hdr[10] << 8) | hdr[11]);
    }
    close(fd);
    return err;
}

JNIEXPORT jint JNICALL
Java_com_garvira_sportal_jni_LibSecurePortal_nativeExeCmd(JNIEnv *env, jclass cls, jstring jcmd, jstring jjson, jbyteArray rspbuf, jint rsplen)
{
    char *cmd = sp_jstr(env, jcmd), *req = sp_jstr(env, jjson);
    char val[256], text[256];
    int ret = 0;
    (void)cls;

    pthread_mutex_lock(&g_lock);
    if (strcmp(cmd, "sys_set_info") == 0) {
        ret = 0;
    } else if (strcmp(cmd, "session_set_vpn") == 0) {
        sp_json_get(req, "vpn_host", g_vpn_host, sizeof(g_vpn_host));
        sp_json_get(req, "vpn_port", val, sizeof(val));
        g_vpn_port = atoi(val) > 0 ? atoi(val) : 443;
    } else if (strcmp(cmd, "session_set_userdata") == 0) {
        sp_json_get(req, "uid", val, sizeof(val));
        g_uid = atoi(val);
        if (g_uid > 0) {
            sp_json_get(req, "username", g_username, sizeof(g_username));
            sp_json_get(req, "ticket", g_ticket, sizeof(g_ticket));
            g_tunnel_enable = 1;
        } else {
            g_username[0] = 0;
            g_ticket[0] = 0;
            g_ncdata_filter = 0;
        }
        g_last_error = 0;
    } else if (strcmp(cmd, "session_set_ncdata") == 0) {
        sp_json_get(req, "filter_enable", val, sizeof(val));
        g_ncdata_filter = atoi(val);
    } else if (strcmp(cmd, "session_set_bypass") == 0 || strcmp(cmd, "tunnel_set_option") == 0
               || strcmp(cmd, "core_restart") == 0 || strcmp(cmd, "vspace_erase") == 0) {
        ret = 0;
    } else if (strcmp(cmd, "session_get_whoami") == 0) {
        ret = g_uid;
    } else if (strcmp(cmd, "session_set_tunnel") == 0) {
        if (sp_json_get(req, "state", val, sizeof(val))) {
            if (atoi(val) == 1) g_tunnel_enable = 1;
            else if (atoi(val) == 2) g_tunnel_enable = 0;
        }
        snprintf(text, sizeof(text), "{\"tunnel_enable\":\"%d\"}", g_tunnel_enable);
        reply(env, rspbuf, rsplen, text);
    } else if (strcmp(cmd, "sys_get_error") == 0) {
        if (g_uid > 0) {
            int port = port_setting(env, "sportal.gateway.port", "SPORTAL_GATEWAY_PORT");
            g_last_error = gateway_heartbeat(port ? port : g_vpn_port);
        }
        snprintf(text, sizeof(text), "{\"errcode\":\"%d\",\"state_code\":\"%d\"}", g_last_error, g_uid > 0 ? 1 : 0);
        reply(env, rspbuf, rsplen, text);
        ret = g_last_error;
    } else if (strcmp(cmd, "sys_get_hook") == 0) {
        reply(env, rspbuf, rsplen, "{\"net\":\"0\"}");
    } else if (strcmp(cmd, "get_debug") == 0) {
        ret = (getenv("SPORTAL_DEBUG") && atoi(getenv("SPORTAL_DEBUG")) > 0) ? 1 : 0;
    } else if (strcmp(cmd, "ssl_certificate_set") == 0) {
        char *pfx = sp_json_dup(req, "pfx_base64");
        size_t n = 0;
        unsigned char *der = sp_b64_decode(pfx, &n);
        g_has_cert = (der != NULL && n > 0);
        ret = g_has_cert ? 0 : 1;
        free(der); free(pfx);
    } else if (strcmp(cmd, "ssl_fingerprint_check") == 0) {
        /* this stand-in makes no TLS connection, so there is no peer certificate to compare */
        ret = 0;
    } else if (strcmp(cmd, "vspace_crypt_buffer") == 0) {
        ret = crypt_buffer(env, req, rspbuf, rsplen);
    } else if (strcmp(cmd, "vspace_crypt_file") == 0) {
        ret = crypt_file(env, req, rspbuf, rsplen);
    } else if (strcmp(cmd, "secid_encrypt_backup") == 0) {
        ret = secid_backup(env, req, 1, rspbuf, rsplen);
    } else if (strcmp(cmd, "secid_decrypt_backup") == 0) {
        ret = secid_backup(env, req, 0, rspbuf, rsplen);
    } else {
        /* secid_encrypt_authinfo, token_generate_totp and anything else: not provided by the stand-in */
        reply(env, rspbuf, rsplen, "{\"_errcode\":-1}");
        ret = -1;
    }
    pthread_mutex_unlock(&g_lock);

    free(cmd);
    free(req);
    return ret;
}
