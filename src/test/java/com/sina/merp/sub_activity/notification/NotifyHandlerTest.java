/*
 * Checks how pushed notices become Android notifications and what tapping one opens. signedInHome
 * signs in, opens Entrance, finishes the lock and starts the push service through
 * NotificationControllerTest's helpers. push asks the gateway to send a notice by id and waits
 * until StubServer logs one more acknowledgement, so the notification exists before the test reads
 * it. shown keeps only the notifications that have a content intent, and tap fires that intent and
 * returns the activity it started. Push services are destroyed after each test.
 */
package com.sina.merp.sub_activity.notification;

import static com.sina.merp.sub_activity.notification.NotificationControllerTest.call;
import static com.sina.merp.sub_activity.notification.NotificationControllerTest.logged;
import static com.sina.merp.sub_activity.notification.NotificationControllerTest.startPushService;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.SignedIn;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.lock.LockController;

import java.util.ArrayList;
import java.util.List;

import merpserver.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotifyHandlerTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * JUnit makes a new instance per test, so this is read once for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        NotificationControllerTest.stopPushServices();
    }

    /** Signs in, opens the main screen, unlocks it (which starts the push client) and waits for the push login. */
    private ActivityController<Entrance> signedInHome() {
        SignedIn.as("13800000002", "123456");
        ActivityController<Entrance> home = Robolectric.buildActivity(Entrance.class).setup();
        LockController.finishLock();
        // Runs what finishLock posted before the recorded service start is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        startPushService();
        Backend.await("the push login", 20, () -> logged("push login ") == 1);
        return home;
    }

    /** Has the gateway push a notice of stubs/server/data/notices.json and waits for the client's acknowledgement. */
    private void push(String id) throws Exception {
        // The count before sending is the baseline; waiting for exactly one more makes two pushes
        // in a row each be acknowledged before the next is sent.
        long acks = logged("push ack ");
        call("http://gateway.example/push_send?id=" + id);
        Backend.await("the acknowledgement of notice " + id, 20, () -> logged("push ack ") == acks + 1);
    }

    /** The notifications that open something (the host also lists the push service's empty foreground one). */
    private List<Notification> shown() {
        List<Notification> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            // Drops the push service's foreground notification, which has no content intent.
            if (n.contentIntent != null) shown.add(n);
        }
        return shown;
    }

    private Intent tap(Notification notification) throws Exception {
        // Fires the PendingIntent inside the Robolectric app and idles so the start it causes is
        // recorded; the result is read from the application, not from an activity.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushedNoticesOfAGroupShowAsOneCountedNotificationThatOpensTheirPage() throws Exception {
        ActivityController<Entrance> home = signedInHome();
        push("1");
        // Two pushes of notice 1 collapse into one notification whose text carries the count 2 in
        // its bracketed prefix.
        push("1");
        List<Notification> shown = shown();
        assertEquals(1, shown.size());
        assertEquals("审批提醒", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[2条]您有一条新的审批待处理", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Drains the queue, so the next read returns only what the tap starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the main screen started before
        }
        // NotificationActivity only passes on to Entrance; the page itself is started by Entrance
        // once it resumes, so home is paused before the tap and resumed after it.
        home.pause();
        Intent tapped = tap(shown.get(0));
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(NotificationActivity.class, tapped).create().destroy();
        assertEquals(Entrance.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        home.resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        // The page's url extra must be the full audit address built for the notice's group.
        assertEquals("https://gateway.example/portal.example/my_m2/index.php/audit", page.getStringExtra("url"));
    }

    @Test
    public void aPushedChatMessageOpensTheChat() throws Exception {
        signedInHome();
        push("3");
        Notification chat = shown().get(0);
        assertEquals("你好，文件已发送", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("发来1条消息", chat.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the chat notice opens ChatActivity with the sender's id as userId and chatType
        // 1.
        Intent tapped = tap(chat);
        assertEquals(ChatActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("zhangsan", tapped.getStringExtra("userId"));
        assertEquals(1, tapped.getIntExtra("chatType", 0));
    }

    @Test
    public void aSenderWhoseIdIsOnlyPartOfAMutedOneIsStillNotified() throws Exception {
        // The muted list holds one id that extends the sender's id of notice 3; the wait makes
        // sure the client has stored the setting before the push, so the single notification shows
        // that muting matches whole ids, not parts of them.
        StubServer.find("users", "phone", "13800000002").put("muted", new ArrayList<>(List.of("zhangsan01")));
        signedInHome();
        Backend.await("the mute setting", 20, () -> "zhangsan01".equals(CommonUtils.getShareMessageNotice(app)));
        push("3");
        assertEquals(1, shown().size());
    }
}
