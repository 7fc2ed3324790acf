package com.sina.vpn;

import android.content.Context;

import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.PasscodeRefresher;
import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.SeedInfo;

import java.util.Map;

import merpserver.StubServer;

/**
 * Test arrangement of a device bound to a user's token, as the token binding leaves it: the server's user holds the
 * seed, the app holds the binding (mail, PIN, seed) and shows the seed's current one-time code.
 */
public final class VpnAccount {
    private VpnAccount() {
    }

    /** Binds the device to the user of data/users.json with this mail address; the app keeps the PIN. */
    public static void bind(Context context, String email, String pin) {
        Map<String, Object> user = StubServer.find("users", "email", email);
        String seed = "seed-" + user.get("ssn");
        user.put("seed", seed);
        BindInfo bind = new BindInfo(String.valueOf(user.get("phone")));
        bind.mail = email;
        bind.vsn = "vsn-" + user.get("ssn");
        BindInfo.keepBindInfo(bind, context);
        BindInfo.keepPin(context, pin);
        SeedInfo info = new SeedInfo();
        info.VSN = bind.vsn;
        info.data = seed;
        SeedInfo.keepSeedInfo(info, context);
        CommonUtils.setShareEmail(context, email);
        PasscodeRefresher.setPasscode();
    }

    /** The token's code moves on to the next minute's (the device clock runs a minute further). */
    public static void nextMinute(Context context) {
        SeedInfo info = SeedInfo.getSeedInfo(context);
        info.tokenTime -= 60_000;
        SeedInfo.keepSeedInfo(info, context);
        PasscodeRefresher.setPasscode();
    }
}
