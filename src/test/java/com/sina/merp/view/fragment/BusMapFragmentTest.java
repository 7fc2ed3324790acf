/*
 * Opens the bus map through the page's AI_COMMON.show_bus_map bridge and checks what the map
 * screen draws. showBusMap sends a route JSON with the given id and builds the SimpleBackActivity
 * the browser started. overlays and position read BaiduMap's private overlay list and a Marker's
 * private position by reflection. oneByOne steps the main looper one task at a time, so a state
 * that exists between two posted tasks can be seen. Route 1 gives a polyline, four markers and
 * then a fifth, moving marker; route 9 gives a failure toast and no overlays.
 */
package com.sina.merp.view.fragment;

import static com.sina.merp.sub_activity.BrowserActivityTest.APP;
import static com.sina.merp.sub_activity.BrowserActivityTest.home;
import static com.sina.merp.sub_activity.BrowserActivityTest.open;
import static com.sina.merp.sub_activity.BrowserActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.sina.merp.Backend;
import com.sina.merp.R;
import com.sina.merp.sub_activity.BrowserActivity;
import com.sina.merp.sub_activity.SimpleBackActivity;
import com.sina.merp.view.widget.web.interfaces.forward.AI_COMMON;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusMapFragmentTest {

    @Rule
    public Backend backend = new Backend();

    /** The page's show_bus_map for route id: the map screen it opens. */
    static ActivityController<SimpleBackActivity> showBusMap(String id) {
        BrowserActivity browser = open(home(), APP);
        ((AI_COMMON) web().getJavascriptInterface("AI_COMMON")).show_bus_map("{\"name\":\"王师傅\",\"phone\":\"13900000001\","
                + "\"email\":\"bus@corp.example\",\"id\":\"" + id + "\",\"imei\":\"860000000000001\",\"title\":\"望京线\"}");
        // Idles the main looper so the map screen's start is recorded before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent map = shadowOf(browser).getNextStartedActivity();
        assertEquals(SimpleBackActivity.class.getName(), map.getComponent().getClassName());
        return Robolectric.buildActivity(SimpleBackActivity.class, map).setup();
    }

    static List<Object> overlays(BaiduMap map) {
        try {
            java.lang.reflect.Field f = BaiduMap.class.getDeclaredField("mOverlays");
            f.setAccessible(true);
            // Copies the list while holding a lock on the list object and returns the copy, so
            // later changes to the map's overlays do not change what the caller holds.
            synchronized (f.get(map)) {
                return new ArrayList<>((List<?>) f.get(map));
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails without declaring
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    static LatLng position(Object marker) {
        try {
            java.lang.reflect.Field f = Marker.class.getDeclaredField("mPosition");
            f.setAccessible(true);
            return (LatLng) f.get(marker);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static long count(List<Object> overlays, Class<?> type) {
        // Counts the overlays that are instances of the given type, subclasses included.
        return overlays.stream().filter(type::isInstance).count();
    }

    /** Runs the main looper's due messages one at a time until the condition holds. */
    static void oneByOne(String what, int seconds, java.util.function.BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The deadline is in wall-clock time. seconds * 1000L does the multiplication in long
        // arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // When the looper has work pending, it runs exactly one task and rechecks the
            // condition, so the state after that single task can be observed.
            if (!main.isIdle()) {
                main.runOneTask();
                continue;
            }
            try {
                // With nothing pending, it sleeps 20 ms so background threads can post more work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void showsTheRouteAndTheMovingBus() {
        ActivityController<SimpleBackActivity> screen = showBusMap("1");
        BaiduMap map = ((MapView) screen.get().findViewById(R.id.map_bmapView)).getMap();
        // the bus poller starts as the route arrives: the route is seen before the poller's first answer is run
        oneByOne("the route", 20, () -> count(overlays(map), Polyline.class) == 1);
        // the start and end, the one stop between them, and the hidden marker of the first point
        assertEquals(4, count(overlays(map), Marker.class));
        // The fifth marker appears once the poller's first answer has been run.
        Backend.await("the bus", 20, () -> count(overlays(map), Marker.class) == 5);
        // The last overlay in the list is taken as the bus marker.
        Object bus = overlays(map).get(overlays(map).size() - 1);
        LatLng first = position(bus);
        // The first bus position must lie between longitude 116.430 and 116.481.
        assertTrue(first.longitude >= 116.430 && first.longitude <= 116.481);
        assertTrue(((TextView) screen.get().findViewById(R.id.map_update_time)).getText().toString().startsWith("最近更新"));
        // The saved first position is compared with the live marker until a later answer moves it.
        // Latitude must then differ as well.
        Backend.await("the bus moving", 20, () -> position(bus).longitude != first.longitude);
        assertNotEquals(first.latitude, position(bus).latitude, 0);
        // Takes the screen through pause, stop and destroy at the end of the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void anUnknownRouteSaysSo() {
        ActivityController<SimpleBackActivity> screen = showBusMap("9");
        Backend.await("the failure", 20, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("线路获取失败", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext)).getText().toString());
        // The failed route leaves the map with no overlays at all.
        assertEquals(0, overlays(((MapView) screen.get().findViewById(R.id.map_bmapView)).getMap()).size());
    }
}
