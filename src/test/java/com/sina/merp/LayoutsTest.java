package com.sina.merp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout the code names inflates with the view classes it declares. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the web layouts take their screen from the app's activity stack, where each of its screens stands
        AppManager.create().addActivity(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            try {
                inflater.inflate(f.getInt(null), new FrameLayout(activity), false);
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(f.getName() + ": " + cause);
            }
        }
        AppManager.create().removeActivity(activity);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
