/*
 * Starts MainActivity once under Robolectric, lets the looper run three seconds, then prints the
 * server in use and whether the left and chat menus are open. It also prints the class of the
 * newest fragment ("none" on an empty stack) and AppHost's dump of the window's screen.
 */
package com.torlenex.upwords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs MainActivity under Robolectric against the game-server stand-in and
 * prints what the screen shows. Not run by `mvn test` (its name matches none of Surefire's patterns).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.idle(3000);
        StringBuilder out = new StringBuilder("===== screen\n");
        out.append("server: ").append(AppHost.server()).append('\n');
        out.append("left menu open: ").append(activity.getSlidingMenu().isMenuShowing())
                .append(", chat open: ").append(activity.getSlidingMenu().isSecondaryMenuShowing()).append('\n');
        MyFragment top = activity.fragmentStack.isEmpty() ? null : activity.fragmentStack.get(activity.fragmentStack.size() - 1);
        out.append("fragment on top: ").append(top == null ? "none" : top.getClass().getSimpleName()).append('\n');
        out.append(AppHost.screen(activity.getWindow().getDecorView()));
        System.out.println(out);
    }
}
