package ads.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import chi.gb.dn.advice.AutoPlayer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.WebServer;

/** The start: MainActivity opens, loads the art and deals a game against the computer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Lets the game's threads run while the main looper follows in small steps. */
    static void pump(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static boolean dealt() {
        return DurakUtils.gameContext instanceof AutoPlayer && DurakUtils.hand1.size() == 6 && DurakUtils.hand2.size() == 6
                && DurakUtils.hand3.size() == 6 && DurakUtils.hand4.size() == 6 && !DurakUtils.gameContext.dealing;
    }

    @Test
    public void startDealsSixCardsToEachHandAndShowsTheTrump() throws Exception {
        Properties settings = new Properties();
        try (Reader in = new FileReader("stubs/server/standin/web.properties", StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        WebServer web = WebServer.start(0, settings);
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("G.server", web.address()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 800 && !dealt(); i++) pump(50);
        assertTrue("first deal against the computer", dealt());
        assertEquals(4, DurakUtils.playerCount);
        assertEquals("twelve cards stay in the deck", 12, DurakUtils.deck.size());
        TileView trump = DurakUtils.deck.get(11);
        assertEquals("the deck's last card shows the trump", DurakUtils.getDensityMode(), trump.getIndex() % 4);

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue("the start-up log reached the web server", !web.received("/durak/log.aspx", "log").isEmpty());
        web.stop();
    }
}
