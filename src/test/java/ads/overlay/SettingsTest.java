/*
 * Drives the settings screen with taps, swipes and text input, then reads back the preferences
 * saved when the activity stops and the statics that launch loads from them. Other tests cover the
 * photo strip, an empty name, the text tables of every language, the language picker's ends, and
 * fallbacks for stored values out of range. The rules link, the about panel's feedback sent to a
 * local web server, and the back-button chain down to the exit dialog are covered as well.
 */
package ads.overlay;

import static ads.overlay.TableDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;
import app.ads.view.MainMenuPanel;
import app.ads.view.MenuScreen;
import app.widgets.ControlPanel;
import app.widgets.IconButton;
import app.widgets.InputField;
import app.widgets.MenuPanel;
import app.widgets.PagerLayout;
import app.widgets.PhotoPanel;
import app.widgets.SnapScrollView;
import app.widgets.Strings;
import app.widgets.ThumbnailStrip;
import chi.gb.dn.advice.MainMenuView;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, its languages and saved preferences, the rules link, about, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void leaveTheApp() throws Exception {
        leave();
    }

    static MenuScreen openSettings() throws InterruptedException {
        click(find(DurakUtils.gameContext, IconButton.class).get(0));
        return (MenuScreen) DurakUtils.gameContext.settingsDialog;
    }

    /** Swipes a pager to a page, as a finger scrolls it. */
    static void page(PagerLayout pager, int page) throws InterruptedException {
        // Scrolls the pager's SnapScrollView one width per page; the pump lets it settle on that
        // page.
        SnapScrollView scroller = find(pager, SnapScrollView.class).get(0);
        scroller.scrollTo(page * scroller.getWidth(), 0);
        pump(800);
    }

    static void name(MenuScreen settings, String text) {
        // The name field is the first InputField of the first PhotoPanel.
        find(find(settings, PhotoPanel.class).get(0), InputField.class).get(0).setValue(text);
    }

    @Test
    public void everySettingShowsAndIsKeptAcrossARestart() throws Exception {
        // Starting values differ from what the test sets, so each saved value proves a change.
        preferences().edit().putString("G.name", "Tester").putInt("La.la", 0).putInt("G.stol", 1).putInt("G.cset", 0).commit();
        ActivityController<MainActivity> app = start(2, 1, false, false);
        MenuScreen settings = openSettings();
        List<MenuPanel> rows = find(settings, MenuPanel.class);
        // The language stepper's button tagged 3 raises the index from 0 to 1, and the row below
        // is redrawn in that language.
        click(button(find(rows.get(0), ControlPanel.class).get(0), 3, ControlPanel.class));
        assertEquals(1, Strings.languageIndex);
        assertTrue("redrawn in the chosen language", drawnTexts(rows.get(1)).contains(Strings.get(9)));
        // Rows 1 to 3 each get one tap; the checks after the restart show what each stored.
        click(button(rows.get(1), 3, ControlPanel.class));
        click(button(rows.get(2), 3, ControlPanel.class));
        click(button(rows.get(3), 8, MenuPanel.class));
        // The "!" is dropped, and the name is saved as "Anna".
        name(settings, "Anna!");
        PhotoPanel photo = find(settings, PhotoPanel.class).get(0);
        // Only the ImageViews directly under the PhotoPanel are tapped, which stores gender 0.
        for (ImageView v : find(photo, ImageView.class)) {
            if (v.getParent() == photo) {
                v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
                v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
            }
        }
        List<PagerLayout> pagers = find(settings, PagerLayout.class);
        // Page 2 of the first pager stores G.stol 2, and page 1 of the second stores G.cset 1.
        page(pagers.get(0), 2);
        page(pagers.get(1), 1);
        click(button(rows.get(4), 3, MenuPanel.class));
        assertTrue(DurakUtils.gameContext.modeDialog instanceof MainMenuView);
        // Stopping the activity writes the preferences that the checks below read.
        app.pause().stop();

        assertEquals(1, preferences().getInt("La.la", -1));
        assertEquals(0, preferences().getInt("G.sound", -1));
        assertEquals(1, preferences().getInt("G.fast", -1));
        assertEquals(1, preferences().getInt("G.layout", -1));
        assertEquals("Anna", preferences().getString("G.name", ""));
        assertEquals(0, preferences().getInt("G.gender", -1));
        assertEquals(2, preferences().getInt("G.stol", -1));
        assertEquals(1, preferences().getInt("G.cset", -1));

        // The statics are set away from the saved values, so launch must read them back from the
        // preferences.
        Strings.languageIndex = 0;
        DurakUtils.soundOn = true;
        DurakUtils.userName = "";
        launch();
        assertEquals(1, Strings.languageIndex);
        assertFalse(DurakUtils.soundOn);
        assertEquals("Anna", DurakUtils.userName);
        assertEquals(1, DurakUtils.cardBackIndex);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePhotoStripOffersBothAvatarsAndThePicturesAndSavesTheChoice() throws Exception {
        // A PNG in the DCIM folder of external storage is the one picture the strip offers beside
        // the two avatars.
        java.io.File dcim = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dcim, "me.png"))) {
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = start(2, 1, false, false).get();
        ThumbnailStrip strip = find(openSettings(), ThumbnailStrip.class).get(0);
        click(strip);
        List<app.widgets.BitmapView> choices = find(strip, app.widgets.BitmapView.class);
        assertEquals("two avatars and one picture", 3, choices.size());
        // Tapping the picture saves it as foto.png in the app's files folder.
        choices.get(2).dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        choices.get(2).dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
        pump(1500);
        assertTrue(new java.io.File(activity.getFilesDir(), "foto.png").exists());
    }

    @Test
    public void anEmptyNameIsRefusedWithItsToast() throws Exception {
        preferences().edit().putString("G.name", "Tester").commit();
        start(2, 1, false, false);
        MenuScreen settings = openSettings();
        // A name of only spaces and punctuation is refused with string 49; the old name stays and
        // no menu opens.
        name(settings, " !? ");
        click(button(find(settings, MenuPanel.class).get(4), 3, MenuPanel.class));
        assertEquals(Strings.get(49), ShadowToast.getTextOfLatestToast());
        assertEquals("the name stays", "Tester", DurakUtils.userName);
        assertNull(DurakUtils.gameContext.modeDialog);
    }

    @Test
    public void everyLanguageHasEveryTextAndKeepsTheBlankLabelsBlank() {
        // Checks all 28 languages and ids 0 to 68 except 29 and 61. Ids 0 to 3 and 33 to 36 must
        // be empty and all others filled. The index is static, so it is reset at the end.
        for (Strings.languageIndex = 0; Strings.languageIndex < 28; Strings.languageIndex++) {
            for (int id = 0; id <= 68; id++) {
                if (id == 29 || id == 61) continue;
                boolean blank = id <= 3 || (id >= 33 && id <= 36);
                assertEquals(Strings.languages[Strings.languageIndex][0] + " " + id, blank, Strings.get(id).isEmpty());
            }
        }
        Strings.languageIndex = 0;
    }

    @Test
    public void theLanguagePickerStopsAtBothEnds() throws Exception {
        // From the last language, 27, raising stays at 27; set to 0, lowering stays at 0.
        preferences().edit().putInt("La.la", 27).commit();
        start(2, 1, false, false);
        ControlPanel picker = find(find(openSettings(), MenuPanel.class).get(0), ControlPanel.class).get(0);
        click(button(picker, 3, ControlPanel.class));
        assertEquals(27, Strings.languageIndex);
        Strings.languageIndex = 0;
        click(button(picker, 2, ControlPanel.class));
        assertEquals(0, Strings.languageIndex);
    }

    @Test
    public void storedValuesOutOfRangeFallBackAndAnUnsetLanguageFollowsTheCountry() throws Exception {
        // The default locale is JVM-wide, so it is restored right after launch. With no stored
        // language, the German locale gives index 10. Each value out of range falls back: 7
        // players to 4, level 0 to 1, G.stol 9 to background 1, G.cset 3 to card back 0, G.fast 6
        // to speed 1, and G.mode 5 to device kind 0.
        Locale.setDefault(Locale.GERMANY);
        preferences().edit().putInt("G.igrokov", 7).putInt("G.level", 0).putInt("G.stol", 9).putInt("G.cset", 3)
                .putInt("G.fast", 6).putInt("G.mode", 5).remove("La.la").commit();
        launch();
        Locale.setDefault(Locale.US);
        assertEquals(4, DurakUtils.playerCount);
        assertEquals(1, DurakUtils.aiLevel);
        assertEquals(1, DurakUtils.backgroundIndex);
        assertEquals(0, DurakUtils.cardBackIndex);
        assertEquals(1, DurakUtils.speed);
        assertEquals(0, DurakUtils.deviceKind);
        assertEquals(10, Strings.languageIndex);
    }

    @Test
    public void theRulesButtonOpensThePageOfTheLanguage() throws Exception {
        // Language 10 opens the page in that language, as the asserted prefix shows.
        preferences().edit().putInt("La.la", 10).commit();
        MainActivity activity = start(2, 1, false, false).get();
        click(button(find(openSettings(), MenuPanel.class).get(0), 4, MenuPanel.class));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://de.wikipedia.org/"));
    }

    @Test
    public void aboutShowsTheVersionAndSendsFeedback() throws Exception {
        standin.WebServer web = webServer();
        try {
            // G.server points the app at the local web server, which is stopped in the finally.
            preferences().edit().putString("G.server", web.address()).commit();
            start(2, 1, false, false);
            click(button(find(openSettings(), MenuPanel.class).get(0), 5, MenuPanel.class));
            MainMenuPanel about = (MainMenuPanel) DurakUtils.gameContext.modeDialog;
            assertTrue(drawnTexts(about).contains("Durak,    v 1.0"));
            InputField field = find(about, InputField.class).get(0);
            field.setValue("Nice game");
            // The about panel's button tagged 32 sends the text as field a1 of a feed request to
            // /durak/log.aspx, empties the field and shows string 25.
            click(button(about, 32, android.widget.LinearLayout.class));
            pump(1500);
            assertEquals("Nice game", web.received("/durak/log.aspx", "feed").get(0).get("a1"));
            assertEquals("", field.getValue());
            assertEquals(Strings.get(25), ShadowToast.getTextOfLatestToast());
        } finally {
            web.stop();
        }
    }

    @Test
    public void backClosesOneDialogAtATimeThenAsksBeforeLeaving() throws Exception {
        preferences().edit().putString("G.name", "Tester").commit();
        MainActivity activity = start(2, 1, false, false).get();
        MenuScreen settings = openSettings();
        // The about panel opens over the settings, so each back closes one layer: the mode dialog,
        // then the settings, then the exit question.
        click(button(find(settings, MenuPanel.class).get(0), 5, MenuPanel.class));
        activity.onBackPressed();
        pump(1000);
        assertNull(DurakUtils.gameContext.modeDialog);
        assertTrue(DurakUtils.gameContext.settingsDialog != null);
        activity.onBackPressed();
        pump(1000);
        assertNull(DurakUtils.gameContext.settingsDialog);
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button keeps the app running; the positive one on the next back finishes
        // the activity.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump(200);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(200);
        assertTrue(activity.isFinishing());
    }
}
