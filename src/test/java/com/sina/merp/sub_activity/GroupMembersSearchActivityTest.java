/*
 * Drives the member search screen under Robolectric against the test backend. It opens the group's
 * member grid, taps its search bar and builds the search activity from the intent that tap
 * started. It then types two queries and polls until the list narrows to the one matching member,
 * or until the no-result view appears. The backend rule and a fresh signed-in process are set up
 * before the test.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.vdun.controller.VDunControllerTest.next;
import static com.sina.merp.vdun.controller.VDunControllerTest.shows;
import static com.sina.merp.vdun.controller.VDunControllerTest.tap;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.SignedIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Searching a group's members, from the member grid's search bar. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersSearchActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void newProcess() {
        SignedIn.newProcess();
    }

    @Test
    public void searchMembersByNameAndSayWhenNoneMatch() {
        GroupMembersActivity members = GroupMembersActivityTest.membersOfTheGroup();
        tap(members, R.id.rl_search_on);
        GroupMembersSearchActivity search = Robolectric.buildActivity(GroupMembersSearchActivity.class, next(members)).setup().get();
        ListView list = search.findViewById(R.id.list);
        // Polls until an adapter is set, so the two queries below are checked against loaded
        // members rather than an empty list.
        Backend.await("the members", 20, () -> list.getAdapter() != null);
        EditText query = search.findViewById(R.id.query);
        query.setText("赵");
        Backend.await("赵六 found", 10, () -> shows(list, "赵六") && !shows(list, "张三"));
        query.setText("钱");
        Backend.await("no member found", 10, () -> search.findViewById(R.id.error_tv).getVisibility() == View.VISIBLE);
    }
}
