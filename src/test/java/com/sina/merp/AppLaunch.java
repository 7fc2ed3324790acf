/*
 * Walks the app from its launcher activity through up to ten screens, saving a PNG of each. Each
 * step builds the activity from the intent and runs the looper until that activity starts another.
 * It then draws the decor view into a bitmap and continues with the new intent. The walk ends when
 * no activity is started, when the limit is reached or when a class is not on the classpath.
 */
package com.sina.merp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-in backend, starts the launcher intent as the host does, follows each
 * activity the app starts, runs the main looper and saves a screenshot of every screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first resolved launcher activity is taken; an empty result would fail at get(0).
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        Intent next = launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The bound of ten stops a chain of screens that keep starting one another.
        for (int n = 1; next != null && n <= 10; n++) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("launch: " + next.getComponent().getClassName() + " is not in the build yet");
                return;
            }
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            Intent started = null;
            // At most 50 rounds of 100 ms looper time, each with a 20 ms real sleep, so about 5 s
            // of app time per screen, giving background threads time to post back.
            for (int i = 0; i < 50 && started == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
                started = shadowOf(activity).getNextStartedActivity();
            }
            View decor = activity.getWindow().getDecorView();
            // Each size is at least 1 because createBitmap rejects zero, which a decor view that
            // was never laid out can report.
            Bitmap shot = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            // Files are numbered by step, so a class Foo reached at step 2 gives 2-Foo.png.
            File png = new File(dir, n + "-" + type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("launch: reached " + type.getName() + ", screenshot " + png);
            next = started;
        }
    }
}
