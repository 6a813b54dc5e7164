package ads.overlay;

import static ads.overlay.TableDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import chi.gb.dn.advice.AutoPlayer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import standin.WebServer;

/** The start: MainActivity opens, loads the art and deals a game against the computer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void leaveTheApp() throws Exception {
        leave();
    }

    @Test
    public void startDealsSixCardsToEachHandAndShowsTheTrump() throws Exception {
        WebServer web = webServer();
        preferences().edit().putString("G.server", web.address()).commit();
        MainActivity activity = launch().get();
        waitForDeal();
        assertTrue("first deal against the computer", DurakUtils.gameContext instanceof AutoPlayer && dealt());
        assertEquals(4, DurakUtils.playerCount);
        assertEquals("twelve cards stay in the deck", 12, DurakUtils.deck.size());
        // Index 11 is the last of the twelve cards left in the deck.
        TileView trump = DurakUtils.deck.get(11);
        // The card's index modulo 4 must equal the trump; for example index 13 gives 1.
        assertEquals("the deck's last card shows the trump", DurakUtils.getTrump(), trump.getIndex() % 4);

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
