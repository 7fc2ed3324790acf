/*
 * Checks that leaving the approvals screen makes the home screen fetch and show the number of
 * waiting approvals. The test signs in, builds the entrance activity and posts the leave event on
 * the default event bus. It then runs the main looper and polls until the count text reads 1.
 */
package com.sina.merp.request.request;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.sina.merp.Backend;
import com.sina.merp.Entrance;
import com.sina.merp.R;
import com.sina.merp.SignedIn;
import com.sina.merp.eventbus.HomeEventBus;

import de.greenrobot.event.EventBus;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApprRequestTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void leavingTheApprovalsShowsTheWaitingCountOnTheHomeScreen() {
        SignedIn.as("13800000002", "123456");
        Activity home = Robolectric.buildActivity(Entrance.class).setup().get();
        TextView count = home.findViewById(R.id.txt_approve_num);
        // what ApproveFragment posts when the user leaves it; the home screen then asks ApprRequest
        EventBus.getDefault().post(new HomeEventBus(2));
        // Advances the main looper by 200 ms, so any task the event posts, delayed or not, runs
        // before polling begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // contentEquals compares the CharSequence as it is, so styled text is matched without
        // converting it first.
        Backend.await("the approval count", 20, () -> "1".contentEquals(count.getText()));
        assertEquals("1", count.getText().toString());
    }
}
