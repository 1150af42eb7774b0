package com.torlenex.upwords;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlenex.upwords.server.GameServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Starts the app as its host would: the game-server stand-in on this machine, then MainActivity. */
final class AppHost {

    private AppHost() {
    }

    /** The stand-in runs once per test JVM; RestMonkey reads its address when it is first created. */
    static synchronized String server() throws Exception {
        if (GameServerStandIn.port() <= 0) {
            GameServerStandIn.start(0);
        }
        System.setProperty("upwords.server", GameServerStandIn.url());
        return GameServerStandIn.url();
    }

    static MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity start(Intent intent) throws Exception {
        return startController(intent).get();
    }

    /** As start, keeping the controller for later lifecycle steps (pause/resume, a new intent). */
    static ActivityController<MainActivity> startController(Intent intent) throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        // a device grants the manifest's permissions at install; Robolectric grants none by itself
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(2500);
        return controller;
    }

    /** Lets the main looper run for the given time, with the other threads' posts. */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits (real time, up to 10 s) for a condition that a network answer brings to the main looper. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** The visible texts under a view, in layout order, one line each. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out, 0, false);
        return out.toString();
    }

    static String screen(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out, 0, true);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out, int depth, boolean tree) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        if (tree) {
            String id = "";
            if (v.getId() > 0) {
                try {
                    id = " #" + v.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException e) {
                    id = "";
                }
            }
            out.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id)
                    .append(text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"").append('\n');
        } else if (!text.isEmpty()) {
            out.append(text.replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup && !(v instanceof TileView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out, depth + 1, tree);
            }
        }
    }
}
