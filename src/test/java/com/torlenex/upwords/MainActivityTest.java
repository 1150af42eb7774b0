/*
 * Checks MainActivity's start state and its two sliding menus. After AppHost.start, the left menu
 * is open with HomeFragment at the base of fragmentStack, no game on the board, and a loaded word
 * list. The second test switches the menu to both sides, then drives toggleChat and toggleMenu,
 * idling half a second after each call so the menu has finished moving before it is checked.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensTheLeftMenuWithHomeFragmentOnTop() throws Exception {
        MainActivity activity = AppHost.start();
        SlidingMenu menu = activity.getSlidingMenu();
        assertTrue(menu.isMenuShowing());
        assertFalse(menu.isSecondaryMenuShowing());
        // HomeFragment is the base of the left menu (the start's server alert may lie over it)
        assertTrue(activity.homeFragment.isVisible());
        assertTrue(activity.fragmentStack.get(0) instanceof HomeFragment);
        // Collects the visible texts of the home view; the asserts print this text when they fail.
        String home = AppHost.texts(activity.homeFragment.getView());
        assertTrue(home, home.contains("My Games"));
        assertTrue(home, home.contains("Store"));
        assertNull(activity.gameBoard.game);
        assertNotNull(GlobalMonkey.getSingleton().wordList);
    }

    @Test
    public void toggleMenuAndToggleChatOpenAndCloseBothMenusAndFireTheirListeners() throws Exception {
        MainActivity activity = AppHost.start();
        SlidingMenu menu = activity.getSlidingMenu();

        // the chat opens on the right (as updateGameUI allows in an online game); its opened-listener
        // asks the chat fragment for the chat
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        // lastUpdate is cleared so that a non-null value after opening proves the chat's
        // opened-listener ran for game "g1".
        activity.chatFragment.myGameID = "g1";
        activity.chatFragment.lastUpdate = null;
        activity.toggleChat(null);
        AppHost.idle(500);
        assertTrue(menu.isSecondaryMenuShowing());
        assertNotNull(activity.chatFragment.lastUpdate);

        // toggling again closes it
        activity.toggleChat(null);
        AppHost.idle(500);
        // Closing the chat leaves no menu showing at all, not even the left one.
        assertFalse(menu.isMenuShowing());

        activity.toggleMenu(null);
        AppHost.idle(500);
        assertTrue(menu.isMenuShowing());
        assertFalse(menu.isSecondaryMenuShowing());
        // A second toggleMenu closes the left menu it just opened.
        activity.toggleMenu(null);
        AppHost.idle(500);
        assertEquals(false, menu.isMenuShowing());
    }
}
