/*
 * Checks the file search the same way as the article search. Twenty-five seeded files matching one
 * word fill a first page of 20 rows, and pullUp loads the other 5. Tapping a file must then start
 * ShowNormalFileActivity with that file's uuid at the end of its remote url.
 */
package com.sina.merp.sub_activity;

import static com.sina.merp.sub_activity.SearchAllActivityTest.add;
import static com.sina.merp.sub_activity.SearchAllActivityTest.awaitResult;
import static com.sina.merp.sub_activity.SearchAllActivityTest.home;
import static com.sina.merp.sub_activity.SearchAllActivityTest.names;
import static com.sina.merp.sub_activity.SearchAllActivityTest.next;
import static com.sina.merp.sub_activity.SearchAllActivityTest.openSearch;
import static com.sina.merp.sub_activity.SearchAllActivityTest.position;
import static com.sina.merp.sub_activity.SearchAllActivityTest.results;
import static com.sina.merp.sub_activity.SearchAllActivityTest.row;
import static com.sina.merp.sub_activity.SearchAllActivityTest.search;
import static com.sina.merp.sub_activity.SearchArticleActivityTest.pullUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.easemob.chatuidemo.activity.ShowNormalFileActivity;
import com.sina.merp.Backend;
import com.sina.merp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFileActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void pagingLoadsTheNextPageOfFilesAndAFileOpens() {
        for (int i = 1; i <= 25; i++) {
            // Each uuid is f1 followed by i zero-padded to 31 digits. For i = 7 that is f1, then
            // thirty zeros and a 7, 33 characters in all. The same format rebuilds the uuid in the
            // final check.
            add("files", "uuid", String.format("f1%031d", i), "unicode", "s" + i, "name", "纪要" + i + ".txt", "owner", "10002",
                    "gid", "", "readonly", "0", "time", "2026-12-01 10:00:00", "is_delete", "0", "text", "纪要 " + i);
        }
        SearchAllActivity all = openSearch(home());
        all.findViewById(R.id.tv_file).performClick();
        SearchFileActivity files = Robolectric.buildActivity(SearchFileActivity.class,
                next(all, SearchFileActivity.class)).setup().get();
        search(files, "纪要");
        awaitResult(files);
        // Only 20 of the 25 files show before paging.
        assertEquals(20, names(files, 1155).size());

        pullUp(results(files));
        Backend.await("page 2", 20, () -> names(files, 1155).size() == 25);
        // names() returns the file names, so the last of the 25 rows is 纪要25.txt.
        assertEquals("纪要25.txt", names(files, 1155).get(24));

        // The 7th file is looked up by its name after paging, and its index is used as both the
        // position and the id of the click.
        int file = position(files, 1155, "纪要7.txt");
        results(files).performItemClick(row(files, file), file, file);
        Intent open = next(files, ShowNormalFileActivity.class);
        // The remote url must end with the uuid of file 7, which links the tapped row to its
        // seeded record.
        assertTrue(open.getStringExtra("fileRemoteUrl").endsWith(String.format("f1%031d", 7)));
    }
}
