/*
 * Opens the department list through the view handler's DEPT_PEOPLE message, with the department id
 * and name in the bundle, and waits for its two people. It then opens search from that screen and
 * checks that queries stay within the department. members() reads person names from whatever
 * adapter the list has.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.sub_activity.SearchAllActivityTest.home;
import static com.sina.merp.sub_activity.SearchAllActivityTest.next;
import static com.sina.merp.sub_activity.SearchAllActivityTest.search;
import static com.sina.merp.sub_activity.SearchingActivityTest.awaitPeople;
import static com.sina.merp.sub_activity.SearchingActivityTest.names;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.data.SearchPersonItem;
import com.sina.merp.view.handler.ViewHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeptInfoActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void bridgeMessage66ListsTheDepartmentAndSearchesWithinIt() {
        Activity home = home();
        // The data travels in the message's bundle, not in obj. The handler starts
        // DeptInfoActivity from the home activity.
        Message msg = ViewHandler.getInstance().obtainMessage(ViewHandler.DEPT_PEOPLE);
        Bundle data = new Bundle();
        data.putString("dept_id", "11");
        data.putString("dept_name", "技术部");
        msg.setData(data);
        msg.sendToTarget();
        DeptInfoActivity dept = Robolectric.buildActivity(DeptInfoActivity.class, next(home, DeptInfoActivity.class)).setup().get();
        ListView list = (ListView) dept.findViewById(R.id.searchview_list);
        // The wait is for exactly two entries, so the ordered check below runs only once the list
        // has loaded.
        Backend.await("the department's people", 20, () -> members(list).size() == 2);
        assertEquals(List.of("张三", "李四"), members(list));

        dept.findViewById(R.id.rl_search).performClick();
        SearchingActivity within = Robolectric.buildActivity(SearchingActivity.class, next(dept, SearchingActivity.class)).setup().get();
        // every user's mail is at corp.example: only the department's two are found
        search(within, "corp");
        awaitPeople(within);
        assertEquals(List.of("张三", "李四"), names(within));
        // A name from outside the department must bring up the no-result view.
        search(within, "王五");
        Backend.await("no one of 王五's name in the department", 20,
                () -> within.findViewById(R.id.no_result_text).getVisibility() == android.view.View.VISIBLE);
        search(within, "张三");
        Backend.await("张三 within the department", 20, () -> names(within).equals(List.of("张三")));
    }

    static List<String> members(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter, before the list is filled, gives an empty list instead of an exception,
        // so the await can poll from the very start.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows holding any other item type are skipped.
            if (adapter.getItem(i) instanceof SearchPersonItem) out.add(((SearchPersonItem) adapter.getItem(i)).getPersonName());
        }
        return out;
    }
}
