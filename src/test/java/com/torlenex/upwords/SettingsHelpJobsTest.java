/*
 * Robolectric tests that drive MainActivity from the HOME list's gift row into Options, Themes,
 * the language sheet, first-launch onboarding with its tutorial, and Help. Each test checks the
 * preferences written, the restart intents, the word-list state and the screens that follow. The
 * static helpers find screens and rows the way a user would reach them: scroll the HOME list,
 * click a card, then read the newest fragment off MainActivity.fragmentStack. AppHost.idle between
 * steps lets the main looper run posted work and animations. The @After method puts the shared
 * language state back, because LanguageManager and the word list are singletons that outlive each
 * test.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Options, themes, languages, onboarding and the tutorial, help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpJobsTest {

    /** LanguageManager and the word list outlive a test: every test leaves English alone, as the app starts. */
    @After
    public void englishOnly() {
        // lm is checked for null before use. Both the language list and the current language are
        // compared, so a test that leaves English as the default with Spanish also on, or Spanish
        // as the only language, is reset either way.
        LanguageManager lm = LanguageManager.getSingleton();
        WordList words = GlobalMonkey.getSingleton().wordList;
        if (lm != null && !(lm.currentLanguages().equals(List.of("en")) && lm.isEnglish())) {
            // The reset waits first until the Spanish trie reports ready, and only then switches
            // back to English only.
            AppHost.waitFor(() -> words.es_trieReady);
            lm.setLanguage("en");
            lm.setLanguages(List.of("en"));
            // applyLanguageSettings(false) runs on every poll of the wait, not just once, until
            // the English trie is ready and the Spanish one has gone.
            AppHost.waitFor(() -> {
                words.applyLanguageSettings(false);
                return words.trieReady && !words.es_trieReady;
            });
        }
    }

    /** HOME's gift row: the options or the help card. */
    static void giftCard(MainActivity a, int card) {
        // The gift row is the list's last row. Selecting it lays the row out as a child of the
        // ListView, so the card's id can be found inside the list.
        ListView home = a.homeFragment.getView().findViewById(R.id.myList1);
        home.setSelection(home.getCount() - 1);
        AppHost.idle(300);
        home.findViewById(card).performClick();
        AppHost.idle(1000);
    }

    /** The newest screen in the app's stack; banners (a late network alert among them) are left out. */
    static MyFragment top(MainActivity a) {
        // The loop has no lower bound. At least one screen that is not a MyDialogFragment must be
        // on the stack, or get(-1) throws IndexOutOfBoundsException.
        for (int i = a.fragmentStack.size() - 1; ; i--) {
            if (!(a.fragmentStack.get(i) instanceof MyDialogFragment)) {
                return a.fragmentStack.get(i);
            }
        }
    }

    /**
     * Finds the first adapter entry whose "cellType" equals the argument and scrolls to it so it
     * gets a child view. It then clicks it with its position as both position and id, and throws
     * AssertionError when no entry matches.
     */
    static void tapRow(ListView list, String cellType) {
        List<?> values = ((UpwordsListArrayAdapter) list.getAdapter()).values;
        for (int i = 0; i < values.size(); i++) {
            if (cellType.equals(((HashMap<?, ?>) values.get(i)).get("cellType"))) {
                list.setSelection(i);
                AppHost.idle(200);
                // Children are indexed from the first visible row. For example, entry 7 with row 5
                // first visible is child 2.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                AppHost.idle(1000);
                return;
            }
        }
        throw new AssertionError("no " + cellType);
    }

    /**
     * Opens the language sheet from the language button and returns the newest dialog, which must
     * be showing.
     */
    static Dialog languageSheet(MainActivity a) {
        a.findViewById(R.id.languageButton).performClick();
        AppHost.idle(1000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    /** The sheet's two switches, English then Spanish. */
    static List<SemanticsNode> switches(Dialog sheet) {
        // Collects every Compose semantics node that carries a ToggleableState. The sheet must
        // have exactly two, and callers rely on tree order being English first, then Spanish.
        List<SemanticsNode> out = new ArrayList<>();
        for (SemanticsNode n : AppHost.compose(sheet.getWindow().getDecorView())) {
            if (n.getConfig().contains(SemanticsProperties.INSTANCE.getToggleableState())) {
                out.add(n);
            }
        }
        assertEquals(2, out.size());
        return out;
    }

    /**
     * The ToggleableState enum's name is returned as text, so callers compare against "On" or
     * "Off".
     */
    static String state(SemanticsNode n) {
        return n.getConfig().get(SemanticsProperties.INSTANCE.getToggleableState()).toString();
    }

    @Test
    public void optionsSwitchesWriteTheirPreferencesAndTheGameFollows() throws Exception {
        // Every row of the options table below is {switch id, preference key, expected initial
        // state}.
        MainActivity a = AppHost.start();
        giftCard(a, R.id.cardOptions);
        assertTrue(top(a) instanceof OptionsFragment);
        String screen = AppHost.texts(top(a).getView());
        assertTrue(screen, screen.contains("Themes & Tiles") && screen.contains("Sounds") && screen.contains("Reverse Game Order"));

        SharedPreferences prefs = GlobalMonkey.getSingleton().upwordsPrefs;
        Object[][] options = {
                {R.id.soundSwitch, "playSounds", true}, {R.id.zoomSwitch, "autoZoom", true},
                {R.id.gameProgressSwitch, "showGameProgress", true}, {R.id.reverseSwitch, "reverseGameOrder", false},
                {R.id.baseHighlightSwitch, "baseHighlight", true}, {R.id.showRankBadgeSwitch, "showRankBadge", true},
                {R.id.showRemoveAdsSwitch, "showRemoveAdsButton", true}, {R.id.lastMoveSwitch, "lastMoveSummary", true},
                {R.id.playConfSwitch, "playConfirmationDialog", true}, {R.id.notifySwitch, "inGameNotifications", true},
                {R.id.notifySound, "notificationSounds", true}};
        // Each switch must start as listed, and one click must store the opposite value. The
        // listed initial value is also the getBoolean default, so an unwritten key fails. For
        // example, reverseSwitch starts false: after the click the preference must read true,
        // while a missing key would return false.
        for (Object[] o : options) {
            CompoundButton sw = a.findViewById((Integer) o[0]);
            assertEquals(o[1].toString(), o[2], sw.isChecked());
            sw.performClick();
            AppHost.idle(100);
            assertEquals(o[1].toString(), !(Boolean) o[2], prefs.getBoolean(o[1].toString(), (Boolean) o[2]));
        }
        // word glow is offered only with its purchase
        assertEquals(View.GONE, a.findViewById(R.id.wordGlowLayout).getVisibility());
        // the board's remove-ads button follows its option at once
        assertEquals(View.GONE, a.gameBoard.removeAdsButton.getVisibility());
        ((CompoundButton) a.findViewById(R.id.showRemoveAdsSwitch)).performClick();
        AppHost.idle(100);
        assertEquals(View.VISIBLE, a.gameBoard.removeAdsButton.getVisibility());
    }

    /** A tile picked up clicks (click1) and dropped clicks again (click2), while Sounds is on. */
    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void soundsPlayTheirRawResourceOnlyWhileTheSoundsOptionIsOn() throws Exception {
        // A pass-and-play game is started and the first player's turn begun, so tiles can be
        // dragged from the tray to the board.
        MainActivity a = PassAndPlayJobsTest.start();
        PassAndPlayJobsTest.startGame(a);
        PassAndPlayJobsTest.beginTurn(a, "Pass to Player1", null);
        List<Tile> tray = a.tileTray.getAllTrayTiles();
        PassAndPlayJobsTest.drag(a, tray.get(0), a.tileBoard.mBaseArray[4][4]);
        ShadowSoundPool sounds = shadowOf(GlobalMonkey.getSingleton().soundPool);
        // a sound's first request loads it, and it plays when the load completes
        sounds.notifyResourceLoaded(R.raw.click1, true);
        sounds.notifyResourceLoaded(R.raw.click2, true);
        assertTrue(sounds.wasResourcePlayed(R.raw.click1) && sounds.wasResourcePlayed(R.raw.click2));
        sounds.clearPlayed();
        // The second drag plays both sounds again without any load notice, because the resources
        // are already loaded.
        PassAndPlayJobsTest.drag(a, tray.get(1), a.tileBoard.mBaseArray[4][5]);
        assertTrue(sounds.wasResourcePlayed(R.raw.click1) && sounds.wasResourcePlayed(R.raw.click2));

        // Sounds off in Options: the same moves play nothing
        a.toggleMenu(null);
        // The menu is closed again before the third drag, and the check that it is hidden makes
        // sure the board takes the drag.
        giftCard(a, R.id.cardOptions);
        ((CompoundButton) a.findViewById(R.id.soundSwitch)).performClick();
        a.toggleMenu(null);
        AppHost.idle(1000);
        assertFalse(a.getSlidingMenu().isMenuShowing());
        sounds.clearPlayed();
        PassAndPlayJobsTest.drag(a, tray.get(2), a.tileBoard.mBaseArray[4][6]);
        // The tray count of 4 proves the third drop landed. So the silence below comes from the
        // option, not from a drag that missed.
        assertEquals(4, a.tileTray.getAllTrayTiles().size());
        assertFalse(sounds.wasResourcePlayed(R.raw.click1) || sounds.wasResourcePlayed(R.raw.click2));
    }

    @Test
    public void fontSizeOptionIsWrittenOnlyWhenTheRestartIsConfirmed() throws Exception {
        MainActivity a = AppHost.start();
        giftCard(a, R.id.cardOptions);
        CompoundButton font = a.findViewById(R.id.fontSizeSwitch);
        assertTrue(font.isChecked());

        // Cancel: the switch flips back, the option stays, and no second prompt comes
        font.performClick();
        AppHost.idle(1000);
        String ask = "UPWORDS must restart to enable this font option.";
        AppHost.banner(a, ask).getView().findViewById(R.id.ButtonCancel).performClick();
        AppHost.idle(1500);
        assertTrue(font.isChecked());
        assertFalse(GlobalMonkey.getSingleton().upwordsPrefs.contains("overrideFontSize"));
        assertNull(AppHost.banner(a, ask));

        // Restart: the option is written and the app starts again in a fresh task
        font.performClick();
        AppHost.idle(1000);
        // OK writes the option. getBoolean's default of true means only a stored false passes.
        AppHost.banner(a, ask).getView().findViewById(R.id.ButtonOK).performClick();
        AppHost.idle(1500);
        assertFalse(GlobalMonkey.getSingleton().upwordsPrefs.getBoolean("overrideFontSize", true));
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // The relaunch intent must carry FLAG_ACTIVITY_CLEAR_TASK, tested as one bit of the flags
        // mask.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void themesRedrawTheTilesAndAThemeRestartsTheAppInItsColours() throws Exception {
        MainActivity a = AppHost.start();
        giftCard(a, R.id.cardOptions);
        a.findViewById(R.id.themeButton).performClick();
        AppHost.idle(1000);
        assertTrue(top(a) instanceof ThemesFragment);
        assertTrue(((RadioButton) a.findViewById(R.id.defaultThemeRadio)).isChecked());

        // tile shape "Spin" and font "Classic": stored, and the board's squares take the shape at once
        ViewGroup shapes = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tileShapeSegmented)).getChildAt(1);
        ((TextView) shapes.getChildAt(2)).performClick();
        ViewGroup fonts = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tileFontSegmented)).getChildAt(1);
        fonts.getChildAt(1).performClick();
        AppHost.idle(500);
        SharedPreferences prefs = GlobalMonkey.getSingleton().upwordsPrefs;
        assertEquals(2, prefs.getInt("tileShape", 0));
        assertEquals(1, prefs.getInt("tileFont", 0));
        // The board's base square must take the new shape without a restart.
        assertEquals(2, a.gameBoard.tileBoard.getBaseAt(4, 4).tileShape);

        // a theme: stored, then the app restarts
        a.findViewById(R.id.scarletThemeRadio).performClick();
        AppHost.idle(500);
        // Choosing a radio stores the theme constant and finishes the activity. The next started
        // intent is used to launch the second activity below.
        assertEquals(ThemesFragment.THEME_Scarlet, prefs.getInt("theme", 0));
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        assertNotNull(again);

        // ... and comes back in the new colours with the themes screen open again
        MainActivity b = AppHost.start(again);
        assertTrue(top(b) instanceof ThemesFragment);
        assertTrue(((RadioButton) b.findViewById(R.id.scarletThemeRadio)).isChecked());
        TypedValue now = new TypedValue();
        // The colour resolved from the running theme must equal the Scarlet style's value for the
        // same attribute. It must also differ from the Default style's value, so the match cannot
        // come from the default.
        b.getTheme().resolveAttribute(R.attr.tableGradStartColor, now, true);
        int scarlet = b.obtainStyledAttributes(R.style.Theme_MyApp_Scarlet, new int[]{R.attr.tableGradStartColor}).getColor(0, 0);
        int standard = b.obtainStyledAttributes(R.style.Theme_MyApp_Default, new int[]{R.attr.tableGradStartColor}).getColor(0, 0);
        assertEquals(scarlet, now.data);
        assertTrue(scarlet != standard);
        // No themeReopenThemes key is left in the preferences once the new activity has opened the
        // themes screen.
        assertFalse(prefs.contains("themeReopenThemes"));
    }

    @Test
    public void languageSheetLoadsAndUnloadsWordListsAndTellsTheServer() throws Exception {
        // A signed-in user is needed because the language choice is sent to the server for that
        // account.
        String[] u = AppHost.newUser("lang");
        MainActivity a = AppHost.startSignedIn(u);
        giftCard(a, R.id.cardOptions);
        WordList words = GlobalMonkey.getSingleton().wordList;

        // enable Spanish, close the sheet: the Spanish words load, the server hears of it, no restart
        Dialog sheet = languageSheet(a);
        String texts = AppHost.composeTexts(sheet.getWindow().getDecorView());
        assertTrue(texts, texts.contains("English") && texts.contains("Spanish") && texts.contains("Default"));
        // Switch 1 is Spanish. The choice is applied when the sheet closes, not when it is tapped.
        AppHost.composeTap(switches(sheet).get(1));
        assertEquals("On", state(switches(sheet).get(1)));
        sheet.onBackPressed();
        AppHost.idle(500);
        assertFalse(sheet.isShowing());
        assertEquals(Arrays.asList("en", "es"), LanguageManager.getSingleton().currentLanguages());
        // Adding Spanish keeps English as the current language.
        assertEquals("en", LanguageManager.getSingleton().currentLanguage());
        assertTrue(AppHost.waitFor(() -> words.es_trieReady));
        assertTrue(words.isWordInTrie("casa", 2, "es"));
        // The server is polled through its HTTP route under the user's auth. Any exception counts
        // as not yet, so the wait keeps polling until the stored list reads en,es.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return "en,es".equals(AppHost.http("/getUserLanguages?" + AppHost.auth(u)).getJSONObject("ok").getString("languages"));
            } catch (Exception e) {
                return false;
            }
        }));
        // No activity was started, so adding a language that is not the default needs no restart.
        assertNull(shadowOf(a).getNextStartedActivity());

        // the sheet opens with the choice kept; turning Spanish off unloads its words
        sheet = languageSheet(a);
        assertEquals("On", state(switches(sheet).get(1)));
        AppHost.composeTap(switches(sheet).get(1));
        sheet.onBackPressed();
        AppHost.idle(500);
        assertEquals(List.of("en"), LanguageManager.getSingleton().currentLanguages());
        // Turning Spanish off clears es_trieReady while the English trie stays ready.
        assertFalse(words.es_trieReady);
        assertTrue(words.trieReady);
    }

    @Test
    public void languageSheetKeepsOneLanguageAndRestartsWhenTheDefaultChanges() throws Exception {
        MainActivity a = AppHost.start();
        giftCard(a, R.id.cardOptions);
        Dialog sheet = languageSheet(a);

        // the only language can't be turned off
        AppHost.composeTap(switches(sheet).get(0));
        assertEquals("On", state(switches(sheet).get(0)));

        // making Spanish the default turns it on too; closing saves both and restarts the app
        AppHost.composeTap(sheet.getWindow().getDecorView(), "Make Default");
        assertEquals("On", state(switches(sheet).get(1)));
        // with English off, Spanish stays the default
        AppHost.composeTap(switches(sheet).get(0));
        assertEquals("Off", state(switches(sheet).get(0)));
        sheet.onBackPressed();
        AppHost.idle(500);
        // Spanish alone is saved and becomes the current language. A new default finishes the
        // activity and starts it again.
        assertEquals(List.of("es"), LanguageManager.getSingleton().currentLanguages());
        assertEquals("es", LanguageManager.getSingleton().currentLanguage());
        assertTrue(a.isFinishing());
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void firstLaunchOnboardingLeadsIntoTheTutorialWhichPlaysItsScript() throws Exception {
        MainActivity a = AppHost.start();
        AppHost.idle(1000);
        assertTrue(top(a) instanceof OnboardingFragment);
        // firstLaunch is already false while onboarding shows, so a later launch would skip it.
        assertFalse(GlobalMonkey.getSingleton().upwordsPrefs.getBoolean("firstLaunch", true));
        // Five Continue taps step through onboarding to its end. The tutorial then opens as a
        // dialog.
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.continueButton).performClick();
            AppHost.idle(300);
        }
        AppHost.idle(1000);
        assertFalse(top(a) instanceof OnboardingFragment);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        View help = tutorial.getWindow().getDecorView();
        TextView text = help.findViewById(R.id.helpText);
        TileView board = help.findViewById(R.id.tileBoard);
        TileView tray = help.findViewById(R.id.tileTray);
        // The tutorial's views are read from the dialog's own window: its text, a board and a tray
        // TileView.
        assertTrue(text.getText().toString().startsWith("Welcome to UPWORDS!"));

        // Next: seven tiles fly into the tray
        help.findViewById(R.id.nextButton).performClick();
        AppHost.idle(3000);
        assertEquals(7, tray.getBoardTiles().size());
        // Next, Next: CAT is placed across the centre
        help.findViewById(R.id.nextButton).performClick();
        AppHost.idle(1000);
        help.findViewById(R.id.nextButton).performClick();
        AppHost.idle(3000);
        assertTrue(text.getText().toString().startsWith("CAT is on the board."));
        assertEquals("CAT", board.getTopTile(4, 4).letter + board.getTopTile(4, 5).letter + board.getTopTile(4, 6).letter);
        // Next, Next: an O is stacked on the A
        help.findViewById(R.id.nextButton).performClick();
        AppHost.idle(3000);
        help.findViewById(R.id.nextButton).performClick();
        AppHost.idle(3000);
        assertEquals("O", board.getTopTile(4, 5).letter);
        assertEquals(2, board.getBaseAt(4, 5).getAllTiles().size());
        // the last Next reaches `end`: the tutorial closes, and the unpaid user gets the paywall
        for (int i = 0; i < 3 && tutorial.isShowing(); i++) {
            help.findViewById(R.id.nextButton).performClick();
            AppHost.idle(1000);
        }
        assertFalse(tutorial.isShowing());
        assertTrue(top(a) instanceof PaywallFragment);
    }

    @Test
    public void helpShowsFaqAboutTutorialAndMailsSupportWithVersionAndUser() throws Exception {
        // A signed-in user is used so the mail body carries a login and a nick, and so onboarding
        // is skipped.
        String[] u = AppHost.newUser("help");
        MainActivity a = AppHost.startSignedIn(u);
        giftCard(a, R.id.cardHelp);
        assertTrue(top(a) instanceof HelpFragment);
        // a signed-in user skips the first-launch onboarding
        for (MyFragment f : a.fragmentStack) {
            assertFalse(f instanceof OnboardingFragment);
        }
        // The help list is read once and reused. goBack returns to the same HelpFragment view, so
        // the list is still valid.
        ListView rows = top(a).getView().findViewById(R.id.helpList);

        tapRow(rows, "faqCell");
        assertTrue(top(a) instanceof FAQFragment);
        assertTrue(AppHost.texts(top(a).getView()).contains("What is stacking?"));
        a.goBack(null);
        AppHost.idle(1000);
        tapRow(rows, "aboutCell");
        assertTrue(top(a) instanceof AboutFragment);
        // The About screen must show the same version text that the support mail reports below.
        assertTrue(AppHost.texts(top(a).getView()).contains("Version 3.62 (407)"));
        a.goBack(null);
        AppHost.idle(1000);
        assertTrue(top(a) instanceof HelpFragment);

        tapRow(rows, "howToPlayCell");
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.getWindow().getDecorView().findViewById(R.id.closeButton).performClick();
        AppHost.idle(1000);
        assertFalse(tutorial.isShowing());

        // The mail row starts a chooser. The SENDTO intent inside it must have the mailto scheme,
        // the support address, the subject, and a body with the game version, login, nick and
        // RevenueCat ID.
        tapRow(rows, "mailCell");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("UPWORDS Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("GameVer:   3.62 (407)") && body.contains("Login:     " + u[0])
                && body.contains("Nick:      " + u[1]) && body.contains("RCAlias: " + GlobalMonkey.getSingleton().rc.RevCatID()));
    }
}
