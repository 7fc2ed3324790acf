/*
 * Shared helpers for the stand-ins of the VPN core's native libraries (secure_portal, secure_tunnel,
 * secure_vspace): a flat-JSON value reader, Base64, a password-keyed XOR stream and JNI string access.
 * Header-only so each library builds from its own .c file.
 */
#ifndef SP_COMMON_H
#define SP_COMMON_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

/* Copies the value of "key" from a flat JSON object into out (strings unescaped for \" \\ \/,
 * numbers as text). Returns 1 when found, 0 otherwise; out is "" when not found. */
static int sp_json_get(const char *json, const char *key, char *out, size_t outlen)
{
    char pat[128];
    const char *p = json;
    size_t o = 0;
    if (outlen) out[0] = 0;
    if (!json || !key || strlen(key) > sizeof(pat) - 3) return 0;
    snprintf(pat, sizeof(pat), "\"%s\"", key);
    while ((p = strstr(p, pat)) != NULL) {
        const char *q = p + strlen(pat);
        while (*q == ' ' || *q == '\t' || *q == '\r' || *q == '\n') q++;
        if (*q != ':') { p = q; continue; }
        q++;
        while (*q == ' ' || *q == '\t' || *q == '\r' || *q == '\n') q++;
        if (*q == '"') {
            q++;
            while (*q && *q != '"') {
                char c = *q++;
                if (c == '\\' && *q) {
                    c = *q++;
                    if (c == 'n') c = '\n'; else if (c == 't') c = '\t'; else if (c == 'r') c = '\r';
                }
                if (o + 1 < outlen) out[o++] = c;
            }
        } else {
            while (*q && *q != ',' && *q != '}' && *q != ' ' && *q != '\r' && *q != '\n') {
                if (o + 1 < outlen) out[o++] = *q;
                q++;
            }
        }
        if (outlen) out[o] = 0;
        return 1;
    }
    return 0;
}

/* Same as sp_json_get but into a malloc'ed buffer big enough for any value in json. */
static char *sp_json_dup(const char *json, const char *key)
{
    size_t n = strlen(json) + 1;
    char *out = (char *)malloc(n);
    if (out) sp_json_get(json, key, out, n);
    return out;
}

static const char SP_B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* Returns a malloc'ed NUL-terminated Base64 text (no line breaks). */
static char *sp_b64_encode(const unsigned char *in, size_t len)
{
    size_t i, o = 0;
    char *out = (char *)malloc(((len + 2) / 3) * 4 + 1);
    if (!out) return NULL;
    for (i = 0; i + 2 < len; i += 3) {
        uint32_t v = ((uint32_t)in[i] << 16) | ((uint32_t)in[i + 1] << 8) | in[i + 2];
        out[o++] = SP_B64[(v >> 18) & 63]; out[o++] = SP_B64[(v >> 12) & 63];
        out[o++] = SP_B64[(v >> 6) & 63];  out[o++] = SP_B64[v & 63];
    }
    if (i < len) {
        uint32_t v = (uint32_t)in[i] << 16;
        if (i + 1 < len) v |= (uint32_t)in[i + 1] << 8;
        out[o++] = SP_B64[(v >> 18) & 63]; out[o++] = SP_B64[(v >> 12) & 63];
        out[o++] = (i + 1 < len) ? SP_B64[(v >> 6) & 63] : '=';
        out[o++] = '=';
    }
    out[o] = 0;
    return out;
}

/* Decodes Base64 (whitespace skipped); returns a malloc'ed buffer and its length, NULL on bad input. */
static unsigned char *sp_b64_decode(const char *in, size_t *outlen)
{
    size_t n = strlen(in), o = 0;
    uint32_t acc = 0;
    int bits = 0;
    unsigned char *out = (unsigned char *)malloc(n * 3 / 4 + 3);
    if (!out) return NULL;
    for (; *in; in++) {
        const char *pos;
        if (*in == '=' ) break;
        if (*in == ' ' || *in == '\r' || *in == '\n' || *in == '\t') continue;
        pos = strchr(SP_B64, *in);
        if (!pos || !*in) { free(out); return NULL; }
        acc = (acc << 6) | (uint32_t)(pos - SP_B64);
        bits += 6;
        if (bits >= 8) { bits -= 8; out[o++] = (unsigned char)((acc >> bits) & 0xFF); }
    }
    *outlen = o;
    return out;
}

/* FNV-1a 64 of a text. */
static uint64_t sp_fnv64(const char *s)
{
    uint64_t h = 1469598103934665603ULL;
    while (*s) { h ^= (unsigned char)*s++; h *= 1099511628211ULL; }
    return h;
}

/* XORs data with a keystream seeded from the password (xorshift64*); applying it twice restores the data. */
static void sp_xor_stream(const char *password, unsigned char *data, size_t len)
{
    uint64_t x = sp_fnv64(password ? password : "") | 1;
    size_t i;
    for (i = 0; i < len; i++) {
        x ^= x >> 12; x ^= x << 25; x ^= x >> 27;
        data[i] ^= (unsigned char)((x * 2685821657736338717ULL) >> 56);
    }
}

/* Java String -> malloc'ed UTF-8 copy ("" for null). */
static char *sp_jstr(JNIEnv *env, jstring s)
{
    const char *c;
    char *out;
    if (!s) return strdup("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    out = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return out;
}

#endif
