// Stand-in backend (see StubServer): the settings rows that change the account: the mail password, the static PIN, and the clock offset of the one-time codes.
package merpserver;

import java.util.Map;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void install() {
        // ModifyMailFragment: oldpwd must be the mail password; the new one follows the mail rules (statuses as the
        // screen names them: 80002 wrong old password, 81001 same as before, 81004 under 8, 81003 under 3 kinds)
        VDun.call("reset_pwd", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            String pwd = Api.in(in, "newpwd");
            if (!Api.str(user.get("password")).equals(Api.in(in, "oldpwd"))) throw new VDun.Refusal(80002, "旧密码不对");
            if (pwd.equals(Api.in(in, "oldpwd"))) throw new VDun.Refusal(81001, "两次密码一样");
            if (pwd.length() < 8) throw new VDun.Refusal(81004, "密码要大于7位");
            int kinds = 0;
            for (String kind : new String[] {".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^a-zA-Z0-9].*"}) {
                if (pwd.matches(kind)) kinds++;
            }
            if (kinds < 3) throw new VDun.Refusal(81003, "至少使用大小写字母数字字符中至少三种");
            user.put("password", pwd);
            return Map.of();
        });
        // ModifyStaticFragment: oldpin and the current one-time code (token) must match; newpin follows the PIN rule of
        // the app's PIN screens (6 to 22 letters, digits or Chinese characters)
        VDun.call("mod_pin", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            if (!Api.str(user.get("pin")).equals(Api.in(in, "oldpin"))) throw new VDun.Refusal(3, "PIN码错误");
            if (!Api.otpValid(user, Api.in(in, "token"))) throw new VDun.Refusal(4, "动态密码错误");
            if (!Api.in(in, "newpin").matches("[a-zA-Z0-9\u4E00-\u9FA5]{6,22}")) throw new VDun.Refusal(2, "设置密码输入不合法");
            user.put("pin", Api.in(in, "newpin"));
            return Map.of();
        });
        // SyncClockDialogFragment: the device clock's offset in seconds, kept with the user
        VDun.call("set_offset", (in, t) -> {
            Map<String, Object> user = Api.user(in);
            user.put("clock_offset", Api.num(in.get("offset"), 0));
            return Map.of("offset", user.get("clock_offset"));
        });
    }
}
