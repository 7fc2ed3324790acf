/*
 * Stand-in for the VPN core's native library libsecure_vspace.so (LibSecurePortal.nativeVSpaceControl).
 * The real library keeps an encrypted per-app file space; this plain stand-in keeps none: file and
 * buffer crypto commands are answered by the secure_portal stand-in, and control commands here
 * ("erase", "lock", ...) have nothing to act on. The last command is kept for inspection.
 */
#include <jni.h>
#include <string.h>

static char g_last_cmd[64] = "";

JNIEXPORT void JNICALL
Java_com_garvira_sportal_jni_LibSecurePortal_nativeVSpaceControl(JNIEnv *env, jclass cls, jstring cmd, jstring params)
{
    const char *c;
    (void)cls; (void)params;
    if (!cmd) return;
    c = (*env)->GetStringUTFChars(env, cmd, NULL);
    if (c) {
        strncpy(g_last_cmd, c, sizeof(g_last_cmd) - 1);
        (*env)->ReleaseStringUTFChars(env, cmd, c);
    }
}
