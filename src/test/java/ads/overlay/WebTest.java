package ads.overlay;

import static ads.overlay.TableDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import app.ads.view.AdItemView;
import app.ads.view.GalleryView;
import app.widgets.MenuPanel;
import chi.gb.dn.report.CrashReporter;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.AdView;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.WebServer;

/** The app against the web server's stand-in: start-up log, promo, errors, crashes, upgrade, ads, gallery. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Created anew for each test, so settings changed in one test do not carry into the next.
     */
    WebServer web;

    @Before
    public void startWebServer() throws Exception {
        web = webServer();
        preferences().edit().putString("G.server", web.address()).putString("G.name", "Tester").commit();
        // DurakUtils keeps these in static fields, so they are reset before each test because
        // later asserts depend on them.
        DurakUtils.statusCode = "";
        DurakUtils.upgradeAvailable = false;
    }

    @After
    public void stopWebServer() throws Exception {
        // leave() throws when app threads outlive its wait; the finally still stops the server and
        // puts back the US locale that the gallery test changes.
        try {
            leave();
        } finally {
            web.stop();
            Locale.setDefault(Locale.US);
        }
    }


    @Test
    public void theStartUpLogReplySetsHostsStatusUpgradeAndBestResults() throws Exception {
        web.settings.setProperty("status", "adMob1_00");
        web.settings.setProperty("upgrade", "1");
        start(2, 1, false, false);
        assertTrue(waitFor(() -> DurakUtils.upgradeAvailable, 10));
        Map<String, String> log = web.received("/durak/log.aspx", "log").get(0);
        // The log's a2 field begins with the name stored in preferences during setup, followed by
        // ^0^.
        assertTrue(log.get("a2"), log.get("a2").startsWith("Tester^0^"));
        assertEquals("adMob1_00", DurakUtils.statusCode);
        // The direct host keeps the full address with its port, while the server host keeps only
        // 127.0.0.1.
        assertEquals(web.address(), DurakUtils.directHost);
        assertEquals("127.0.0.1", DurakUtils.serverHost);
        // Gives the app time to write the best results and the upgrade flag to preferences after
        // it handles the reply.
        pump(500);
        assertEquals(web.settings.getProperty("best"), preferences().getString("best", ""));
        assertEquals(1, preferences().getInt("G.upgrade", 0));
    }

    @Test
    public void aShortOrRefusedLogReplyChangesNothing() throws Exception {
        // With an empty best result the reply is short, so neither the upgrade flag nor the status
        // code should change from their reset values.
        web.settings.setProperty("best", "");
        web.settings.setProperty("upgrade", "1");
        start(2, 1, false, false);
        assertTrue(waitFor(() -> !web.received("/durak/log.aspx", "log").isEmpty(), 10));
        // The extra second lets any handling of the reply run before the test asserts that nothing
        // changed.
        pump(1000);
        assertFalse(DurakUtils.upgradeAvailable);
        assertEquals("", DurakUtils.statusCode);
    }

    @Test
    public void aServerMessageShowsThePromoPanelWithItsPictureAndLink() throws Exception {
        web.settings.setProperty("message", "[mess]1[/mess][img]http://{self}/adv/promo.png[/img][link]http://{self}/promo[/link][text]Hello^World[/text]");
        MainActivity activity = start(2, 1, false, false).get();
        assertTrue(waitFor(() -> DurakUtils.gameContext.adDialog instanceof AdItemView, 15));
        CardTableView table = DurakUtils.gameContext;
        // The next deal, as a tap after a game gives it, settles while the panel is open.
        table.loadGame(DurakUtils.buildDeckCode());
        waitForDeal();
        pump(500);
        for (int i = 0; i < DurakUtils.hand1.size(); i++)
            assertTrue("the panel lies above the dealt cards", table.indexOfChild(DurakUtils.hand1.getCard(i)) < table.indexOfChild(table.adDialog));
        assertFalse(web.received("/adv/promo.png", null).isEmpty());
        // The tap goes through the table at the button's centre, so it reaches the button only if
        // the panel is on top there.
        fingerTap(button(table.adDialog, 21, AdItemView.class));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The button must start an activity whose data is the promo link.
        assertEquals("http://" + web.address() + "/promo", browser.getDataString());
    }

    /** A finger on the table over the middle of a view: the view on top there takes the tap. */
    static void fingerTap(android.view.View view) throws InterruptedException {
        int[] at = new int[2], table = new int[2];
        view.getLocationInWindow(at);
        DurakUtils.gameContext.getLocationInWindow(table);
        // Window coordinates are turned into table coordinates; for example a 200×80 view at
        // (300,500) on a table at (0,100) gives x 400 and y 440.
        float x = at[0] - table[0] + view.getWidth() / 2f, y = at[1] - table[1] + view.getHeight() / 2f;
        DurakUtils.gameContext.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_DOWN, x, y));
        DurakUtils.gameContext.dispatchTouchEvent(event(android.view.MotionEvent.ACTION_UP, x, y));
        pump(600);
    }

    @Test
    public void errorAndDiagnosticLogsReachTheServerWithTheirKind() throws Exception {
        start(2, 1, false, false);
        DurakUtils.reportError("t_e", "detail");
        DurakUtils.logException("t_x", new IllegalStateException("boom"));
        DurakUtils.logDebug("t_d", new IllegalStateException("bug"));
        // Each call reaches log.aspx once, with its own kind: err, exc or dbg.
        assertTrue(waitFor(() -> web.received("/durak/log.aspx", "err").size() == 1
                && web.received("/durak/log.aspx", "exc").size() == 1 && web.received("/durak/log.aspx", "dbg").size() == 1, 10));
        assertEquals("detail", web.received("/durak/log.aspx", "err").get(0).get("a2"));
        // For an exception, a2 begins with the exception's message.
        assertTrue(web.received("/durak/log.aspx", "exc").get(0).get("a2").startsWith("boom"));
    }

    @Test
    public void aCrashIsWrittenToATraceFileAndSentInChunksOnTheNextStart() throws Exception {
        // Begins with a no-op handler, and the wait below holds until the app has replaced it with
        // its CrashLogHandler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        MainActivity activity = start(2, 1, false, false).get();
        assertTrue(waitFor(() -> Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName().equals("CrashLogHandler"), 10));
        StringBuilder deep = new StringBuilder("crash test");
        // 10 + 60 × 20 gives a 1210-character message, long enough that the upload below must take
        // more than one chunk.
        for (int i = 0; i < 60; i++) deep.append(" with a long message");
        Thread crashing = new Thread(() -> { throw new IllegalStateException(deep.toString()); });
        crashing.start();
        crashing.join();
        File[] traces = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".trc"));
        assertEquals(1, traces.length);
        String id = traces[0].getName().replace(".trc", "");
        // Characters 4 and 5 of the trace name hold the hour with two digits, for example 09 at
        // nine o'clock.
        assertEquals("the hour of the day", String.format("%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), id.substring(4, 6));

        java.lang.reflect.Field cache = CrashReporter.class.getDeclaredField("traceFiles");
        cache.setAccessible(true);
        // CrashReporter's static traceFiles field is cleared so the next launch builds the list of
        // trace files again.
        cache.set(null, null);
        launch();
        // The second launch sends the trace and then deletes the file.
        assertTrue(waitFor(() -> !traces[0].exists(), 15));
        List<Map<String, String>> chunks = web.received("/durak/trace.aspx", "trace");
        assertTrue(chunks.size() > 1);
        assertEquals(id, chunks.get(0).get("a1"));
        assertTrue(chunks.stream().anyMatch(c -> c.get("a2").contains("crash test")));
    }

    @Test
    public void theUpgradeNoticeOpensFromTheSettingsStartButton() throws Exception {
        web.settings.setProperty("upgrade", "1");
        start(2, 1, false, false);
        assertTrue(waitFor(() -> DurakUtils.upgradeAvailable, 10));
        click(find(DurakUtils.gameContext, app.widgets.IconButton.class).get(0));
        // Opens settings with the first icon button, then presses the button tagged 3 on the fifth
        // menu panel.
        click(button(find(DurakUtils.gameContext.settingsDialog, MenuPanel.class).get(4), 3, MenuPanel.class));
        assertTrue(DurakUtils.gameContext.adDialog instanceof AdItemView);
        assertTrue(waitFor(() -> !web.received("/adv/ico_pi_king.png", null).isEmpty(), 5));
    }

    @Test
    public void theStatusCodePicksTheNativeAdTheBannerOrTheInterstitial() throws Exception {
        web.settings.setProperty("status", "fBook_001");
        start(2, 1, false, false);
        assertTrue("native ad", waitFor(() -> DurakUtils.gameContext.adDialog != null
                && !find(DurakUtils.gameContext.adDialog, MediaView.class).isEmpty(), 20));

        // Each start adds another controller, and leave() closes all of them after the test.
        web.settings.setProperty("status", "adMob1");
        start(2, 1, false, false);
        assertTrue("banner", waitFor(() -> DurakUtils.gameContext.adDialog != null
                && !find(DurakUtils.gameContext.adDialog, AdView.class).isEmpty(), 20));

        web.settings.setProperty("status", "adMob2");
        MainActivity activity = start(2, 1, false, false).get();
        android.view.View screen = activity.getWindow().getDecorView();
        assertTrue("interstitial", waitFor(() -> {
            // The interstitial counts as shown when a TextView reading Ad sits directly on the
            // window's decor view.
            for (TextView t : find(screen, TextView.class)) if ("Ad".contentEquals(t.getText()) && t.getParent() == screen) return true;
            return false;
        }, 20));
    }

    @Test
    public void aWonGameOpensTheGalleryOnlyInTheListedRegions() throws Exception {
        web.settings.setProperty("gallery", "count150");
        start(2, 1, false, false);
        AdLoader.fetchPromo();
        pump(3000);
        // The default locale is not among the listed regions, so no gallery opens; with uk_UA the
        // same fetch opens it.
        assertFalse(DurakUtils.gameContext.adDialog instanceof GalleryView);
        Locale.setDefault(new Locale("uk", "UA"));
        AdLoader.fetchPromo();
        assertTrue(waitFor(() -> DurakUtils.gameContext.adDialog instanceof GalleryView, 10));
        assertTrue(waitFor(() -> List.copyOf(web.received).stream().anyMatch(r -> r.get("path").startsWith("/gallery/")), 10));

        // Thumbs scrolled out of the window while they load keep no picture.
        GalleryView gallery = (GalleryView) DurakUtils.gameContext.adDialog;
        gallery.onPageScrolled(0);
        // Scrolls far past every thumb while their pictures are still loading.
        gallery.onPageScrolled(1_000_000);
        Thread.sleep(2000);
        // The sleep lets the background loads finish, and idling the main looper then delivers
        // their results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int pictures = 0;
        for (android.widget.ImageView thumb : find(gallery, android.widget.ImageView.class)) {
            if (!thumb.getClass().getSimpleName().equals("ThumbView")) continue;
            java.lang.reflect.Field bitmap = thumb.getClass().getDeclaredField("bitmap");
            bitmap.setAccessible(true);
            // Reads each ThumbView's private bitmap through reflection and counts the ones that
            // kept a picture.
            if (bitmap.get(thumb) != null) pictures++;
        }
        assertEquals(0, pictures);
    }
}
