/*
 * Stand-in for the VPN core's native library libsecure_tunnel.so (LibSecurePortal.nativeTunnelHook).
 * The real library hooks the app's sockets into the tunnel; this plain stand-in hooks nothing and
 * only records the requested level, so "sys_get_hook" in secure_portal keeps reporting net 0.
 */
#include <jni.h>

static int g_hook_level = 0;

JNIEXPORT jint JNICALL
Java_com_garvira_sportal_jni_LibSecurePortal_nativeTunnelHook(JNIEnv *env, jclass cls, jint level)
{
    (void)env; (void)cls;
    g_hook_level = level;
    return 0;
}
