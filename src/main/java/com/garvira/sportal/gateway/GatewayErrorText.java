/*
 * Maps numeric gateway error codes to Chinese user-facing messages. The table is a static
 * SparseArray that getErrMsg fills through init on its first call and then reads on every call.
 * The public withErrorCode flag is shared by all callers and decides whether the returned text
 * starts with a hexadecimal code prefix.
 */
package com.garvira.sportal.gateway;

import android.util.SparseArray;

import java.util.Locale;

public class GatewayErrorText 
{
    // 是否在错误消息前添加错误码
    public static boolean withErrorCode = true;

    /**
     * Keyed by the code with its top four bits cleared, which is the same mask getErrMsg applies
     * before lookup. Every key put in init already has those bits at zero.
     */
    private static SparseArray<String> MSG_CN = new SparseArray<>();

    /**
     * Private, so the class is used only through its static members.
     */
    private GatewayErrorText() { }

    /**
      errmsg由 `withErrorCode` 确定是否加错误码前缀。
      @param msgid   错误码
      @return errmsg 错误描述
     */
    synchronized public static String getErrMsg(int msgid)
    {
        // An empty table means init has not run yet. Because init always adds entries, it runs
        // only once, and the synchronized modifier keeps two first callers from filling the table
        // at the same time.
        if (MSG_CN.size() < 1)
            init();

        // Clears the top four bits, so codes that differ only there share a message. For example,
        // 0x1200040d and 0x0200040d both become 0x0200040d, and the prefix below shows this masked
        // value.
        msgid &= 0x0FFFFFFF;
        String msg = MSG_CN.get(msgid);
        // Codes absent from the table, including zero, fall back to a generic unknown-error text,
        // so this method never returns null.
        if (null == msg)
            msg = "未知错误";
        // With the flag on, 0x02000404 yields "[02000404] " followed by the text. The fixed locale
        // keeps the formatting independent of the device default.
        if (withErrorCode)
            msg = String.format(Locale.ENGLISH, "[%08X] ", msgid) + msg;

        return msg;
    }

    /**
     * Populates the table in one pass. SparseArray keeps its keys sorted and inserts each put in
     * place, so the entries need not be listed in numeric order. Putting an existing key again
     * would replace its text.
     */
    private static void init()
    {
        // 应用接入错误码
        MSG_CN.put(0x0100040d, "网关服务已关闭，请联系管理员");
        MSG_CN.put(0x0100040f, "服务授权失败");
        MSG_CN.put(0x01000410, "不能连接到应用服务器");
        MSG_CN.put(0x000004fd, "HA 同步失败");

        MSG_CN.put(0x02000401, "无效认证协议");
        MSG_CN.put(0x02000402, "无效认证服务器");
        MSG_CN.put(0x02000403, "无效的用户组");
        MSG_CN.put(0x02000404, "无效用户，请重新登录");
        MSG_CN.put(0x02000406, "无效服务信息");
        MSG_CN.put(0x02000407, "无效命令");
        MSG_CN.put(0x02000408, "无效 AAPP");
        MSG_CN.put(0x02000409, "无效 AACR");
        MSG_CN.put(0x0200040a, "访问控制策略不允许用户从该源地址登录");
        MSG_CN.put(0x0200040b, "无效终端安全策略");
        MSG_CN.put(0x0200040c, "无效检查规则");
        MSG_CN.put(0x0200040d, "无效接口");
        MSG_CN.put(0x0200040e, "无效会话");
        MSG_CN.put(0x0200040f, "管理限制");
        MSG_CN.put(0x02000410, "无效口令");
        MSG_CN.put(0x02000411, "用户被锁定");
        MSG_CN.put(0x02000412, "VC访问控制策略无效");
        MSG_CN.put(0x02000413, "该账号已开启硬件绑定功能，请使用允许的硬件设备进行登录");
        MSG_CN.put(0x02000414, "注册用户失败");
        MSG_CN.put(0x02000415, "用户重绑定间隔时间错误");
        MSG_CN.put(0x02000416, "用户没有权限再次绑定，不能登入");
        MSG_CN.put(0x02000417, "条件失败");
        MSG_CN.put(0x02000418, "新旧密码不允许相同");
        MSG_CN.put(0x02000419, "密码强度不符合要求");
        MSG_CN.put(0x0200041a, "密码需要初始化");
        MSG_CN.put(0x0200041e, "要求首次登录修改密码或密码已过期");
        MSG_CN.put(0x0200041f, "AD 账户密码过期");
        MSG_CN.put(0x02000421, "系统发送短信失败");
        MSG_CN.put(0x02000420, "手机号码不存在");
        MSG_CN.put(0x02000422, "短信密码错误");
        MSG_CN.put(0x02000424, "证书错误");
        MSG_CN.put(0x02000425, "系统失败");
        MSG_CN.put(0x02000426, "系统组件正在初始化，请稍候");
        MSG_CN.put(0x02000427, "不允许重复登录");
        MSG_CN.put(0x02000428, "不允许修改密码");
        MSG_CN.put(0x02000429, "密码即将过期");
        MSG_CN.put(0x0200042a, "远程认证服务器不允许修改密码");
        MSG_CN.put(0x0200042b, "AD用户帐号过期");
        MSG_CN.put(0x0200042c, "AD用户被锁定");
        MSG_CN.put(0x0200042d, "AD帐号被禁用");
        MSG_CN.put(0x0200042e, "帐号被禁用");
        MSG_CN.put(0x0200042f, "无效的用户");
        MSG_CN.put(0x02000438, "IP分配失敗");
        MSG_CN.put(0x020004dc, "用户还未获取短信密码");
        MSG_CN.put(0x020004dd, "用户密码超时");
        MSG_CN.put(0x020004de, "用户密码错误");
        MSG_CN.put(0x02000432, "无效的接入门户配置");
        MSG_CN.put(0x02000433, "无效的证书");
        MSG_CN.put(0x02000434, "在线用户数超出用户许可限制");
        MSG_CN.put(0x02000435, "在线会话数超出并发会话许可限制");
        MSG_CN.put(0x02000436, "不允许的登录方式");
        MSG_CN.put(0x02000437, "不在允许的时间范围");
        MSG_CN.put(0x0200043a, "动态口令无效");
        MSG_CN.put(0x0200043b, "超过最大共享用户数限制");
        MSG_CN.put(0x0200043c, "验证码发送失败");
        MSG_CN.put(0x0200043d, "验证失败，请重试");
        MSG_CN.put(0x0200043e, "审批短信已发送，请继续等待审批人回复");
        MSG_CN.put(0x0200043f, "审批超时，您可以重新登录等待审批");
        MSG_CN.put(0x02000440, "审批人已经拒绝您的请求");
        MSG_CN.put(0x02000441, "认证未通过");
        MSG_CN.put(0x02000442, "业务名重复");
        MSG_CN.put(0x02000443, "业务超过最大限制");
        MSG_CN.put(0x02000448, "移动终端越狱后禁止访问");
        MSG_CN.put(0x02000449, "移动终端ROOT后禁止访问");
        MSG_CN.put(0x0200044a, "移动终端病毒扫描不安全禁止访问");
        MSG_CN.put(0x0200044b, "移动终端被管理员禁止访问");
        MSG_CN.put(0x0200044d, "外部MDM终端检查不合规禁止登录");

        MSG_CN.put(0x04000401, "不允许使用 SSL version 2");
        MSG_CN.put(0x04000402, "套接字数据传输错误");
        MSG_CN.put(0x04000403, "SSL 协议错误");
        MSG_CN.put(0x04000404, "获取证书失败");
        MSG_CN.put(0x04000405, "证书签名无效");
        MSG_CN.put(0x04000406, "CRL 签名无效");
        MSG_CN.put(0x04000407, "证书不在有效期");
        MSG_CN.put(0x04000408, "证书已经过期");
        MSG_CN.put(0x04000409, "证书的“不能早于”字段包含无效时间");
        MSG_CN.put(0x0400040a, "证书的“不能晚于”字段包含无效时间");
        MSG_CN.put(0x0400040b, "证书已经被吊销");
        MSG_CN.put(0x0400040c, "SSL 创建失败");
        MSG_CN.put(0x0400040d, "不允许转发");
        MSG_CN.put(0x04000410, "连接应用服务器失败");

        MSG_CN.put(0x04000516, "登录失败");
        MSG_CN.put(0x04000517, "因为授权不通过而失败");
        MSG_CN.put(0x04000518, "因为用户取消了操作而失败");
        MSG_CN.put(0x04000519, "因为连接中断而失败");
        MSG_CN.put(0x0400051a, "因为会话中止而失败");

        // 修改用户密码错误码
        MSG_CN.put(0x0600040d, "旧密码无效");
        MSG_CN.put(0x0001040e, "密码长度错误");
        MSG_CN.put(0x00010410, "修改密码失败");
        MSG_CN.put(0x0001055d, "无权修改密码");
        MSG_CN.put(0x0001055e, "远程服务器拒绝服务");
        MSG_CN.put(0x0001055f, "修改远程认证服务器用户密码失败，其它原因。");
        MSG_CN.put(0x00010560, "未知错误");

        // 修改用户口令错误码
        MSG_CN.put(0x0600041f, "新口令和旧口令相同");
        MSG_CN.put(0x00010535, "无效的口令");
        MSG_CN.put(0x0001052e, "密码长度非法");


        MSG_CN.put(0x06000410, "没有更多的数据");

        MSG_CN.put(0x01000401, "VPN代理不在线");

        MSG_CN.put(0x0f000001, "不允许从所在运营商网络登录");
        MSG_CN.put(0x0f000002, "主机绑定失败");
        MSG_CN.put(0x0f000003, "认证服务器错误");

        // 0x0fffffff is the largest value the mask in getErrMsg can produce. An input of -1
        // (0xFFFFFFFF) therefore resolves to the plain network-error text.
        MSG_CN.put(0x0ffffff1, "网络错误[1]");
        MSG_CN.put(0x0ffffff2, "网络错误[2]");
        MSG_CN.put(0x0ffffff3, "网络错误[3]");
        MSG_CN.put(0x0fffffff, "网络错误");

        // NC 错误码
        MSG_CN.put(0x0f020001, "NC 连接 SSLVPN 服务器失败");
        MSG_CN.put(0x0f020002, "NC 与 SSLVPN 服务器握手失败");
        MSG_CN.put(0x0f020003, "NC 创建虚拟网卡失败");

        // SecID 错误码
        MSG_CN.put(0x01000400, "不是有效的SecID二维码");
        MSG_CN.put(0x0f110008, "SecID认证失败");

        MSG_CN.put(0x02000450, "设备破解");
        MSG_CN.put(0x02000451, "需要扫描病毒");
        MSG_CN.put(0x02000452, "有病毒");
        MSG_CN.put(0x02000453, "用户已绑定其他终端，请联系管理员修改");
        MSG_CN.put(0x02000454, "禁止动态口令");
        MSG_CN.put(0x02000455, "最大Token限制");
    }
}
