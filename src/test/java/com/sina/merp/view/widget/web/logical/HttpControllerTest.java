/*
 * Checks that a proxy request sent through HttpController, once the user is signed in and holds a
 * proxy session, has the server's answer routed to the right callback. post() records each
 * callback as a string in call order and returns once callFinally has run. A test reads the first
 * entry to tell data from an error.
 */
package com.sina.merp.view.widget.web.logical;

import static org.junit.Assert.assertEquals;

import com.loopj.android.http.RequestParams;
import com.sina.merp.Backend;
import com.sina.merp.SignedIn;
import com.sina.merp.vdun.controller.PasscodeRefresher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The proxy requests (HttpController over ProxyController's signed-in client) reach the stand-in by the code's host names. */
@RunWith(RobolectricTestRunner.class)
public class HttpControllerTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Each callback adds one labelled entry, while getProgress adds nothing. The wait ends when
     * finally is in the list, so a request that never calls callFinally makes this helper time
     * out.
     */
    static List<String> post(String url, RequestParams params) {
        List<String> got = new ArrayList<>();
        HttpController.sendMerpProxyRequest(url, params, new HttpController.Callback() {
            @Override
            public void call(JSONObject data) {
                got.add("data " + data);
            }

            @Override
            public void callFinally() {
                got.add("finally");
            }

            @Override
            public void callFailed() {
                got.add("failed");
            }

            @Override
            public void callError(String code, String msg) {
                got.add("error " + code + " " + msg);
            }

            @Override
            public void getProgress(long curpos, long total) {
            }
        }, true);
        Backend.await("the answer of " + url, 20, () -> got.contains("finally"));
        return got;
    }

    @Test
    public void aSignedInRequestGetsTheAnswerOfTheUsersData() {
        // The steps run in order: sign in, start the refresher and wait for a six-character code,
        // then get the proxy session through requestToken. The POSTs follow only once call() has
        // set the flag.
        SignedIn.as("13800000002", "123456");
        PasscodeRefresher.start();
        Backend.await("the one-time code", 10, () -> PasscodeRefresher.getPasscode().length() == 6);
        // A one-element array lets the anonymous callback set a flag that the lambda given to
        // await can read.
        boolean[] session = new boolean[1];
        ProxyController.requestToken(new ProxyController.Callback() {
            @Override
            public void call() {
                session[0] = true;
            }

            @Override
            public void callFailed() {
            }
        });
        Backend.await("the proxy session", 20, () -> session[0]);

        String url = "https://proxy.example/erp.example/my_m4/index.php/audit/check_pass_ajax";
        RequestParams params = new RequestParams();
        params.put("email_name", "lisi");
        params.put("pwd", "Passw0rd!");
        // The right password yields data echoing the mail name. Changing pwd in the same params
        // yields callError with code 401 rather than callFailed.
        assertEquals("data {\"email_name\":\"lisi\"}", post(url, params).get(0));
        params.put("pwd", "wrong");
        assertEquals("error 401 密码错误", post(url, params).get(0));
    }
}
