package ads.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays seat 1 the way a user does: drags cards up and swipes on the table. */
final class TableDriver {

    private TableDriver() { }

    /** Lets the game's threads run while the main looper follows in small steps. */
    static void pump(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The web server's stand-in on a free port, answering from its settings file. */
    static standin.WebServer webServer() throws java.io.IOException {
        java.util.Properties settings = new java.util.Properties();
        try (java.io.Reader in = new java.io.FileReader("stubs/server/standin/web.properties", java.nio.charset.StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        return standin.WebServer.start(0, settings);
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /** Starts the app with these settings and waits for the first deal. */
    static ActivityController<MainActivity> start(int players, int level, boolean transfer, boolean team) throws InterruptedException {
        preferences().edit().putInt("G.igrokov", players).putInt("G.level", level).putInt("G.fast", 3)
                .putInt("G.perevod", transfer ? 1 : 0).putInt("G.dvadva", team ? 1 : 0).commit();
        ActivityController<MainActivity> controller = launch();
        waitForDeal();
        return controller;
    }

    /** The activities that a test started, for leave(). */
    private static final java.util.List<ActivityController<MainActivity>> launched = new java.util.ArrayList<>();

    /** Starts the app as the launcher does. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller;
    }

    /** Leaves the app as a user does, through pause, stop and destroy, and lets its threads end before the next test. */
    static void leave() throws InterruptedException {
        for (ActivityController<MainActivity> controller : launched) controller.close();
        launched.clear();
        if (!waitFor(() -> appThreads().isEmpty(), 60)) throw new AssertionError("the app's threads still run: " + appThreads());
    }

    /** The threads that run the app's code, each with its innermost frame of the app. */
    static java.util.List<String> appThreads() {
        java.util.List<String> threads = new java.util.ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().matches("(ads\\.overlay|app|chi)\\..*") && !f.getClassName().matches(".*(Test|TableDriver)(\\$.*)?")) {
                    threads.add(e.getKey().getName() + " at " + f);
                    break;
                }
            }
        }
        return threads;
    }

    static void waitForDeal() throws InterruptedException {
        for (int i = 0; i < 600 && !dealt(); i++) pump(50);
    }

    static boolean dealt() {
        CardTableView table = DurakUtils.gameContext;
        return table != null && !table.dealing && DurakUtils.hand1.size() == 6 && DurakUtils.getAttacker() > 0;
    }

    static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Drags a card of the player's hand up onto the table; true when the card left the hand. */
    static boolean drag(TileView card) throws InterruptedException {
        int before = DurakUtils.hand1.size();
        float x = card.origin.x + 5, y = card.origin.y + 5, up = y - 4 * DurakUtils.cellSize;
        card.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        card.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, up));
        card.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, up));
        if (card.getY() == card.origin.y) return false;
        for (int i = 0; i < 100 && DurakUtils.hand1.size() == before; i++) pump(50);
        return DurakUtils.hand1.size() < before;
    }

    /** Swipes down on the table: a short swipe passes, a long one takes. */
    static void swipe(boolean longSwipe) throws InterruptedException {
        View table = DurakUtils.gameContext;
        float x = (DurakUtils.tableLeft + DurakUtils.tableRight) / 2f, y = (DurakUtils.tableTop + DurakUtils.tableBottom) / 2f;
        float to = y + (longSwipe ? 2 : 0.5f) * DurakUtils.cellSize;
        table.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        table.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, to));
        pump(500);
    }

    /** A tap on the table, as the user gives to deal the next game. */
    static void tap() throws InterruptedException {
        View table = DurakUtils.gameContext;
        float x = (DurakUtils.tableLeft + DurakUtils.tableRight) / 2f, y = (DurakUtils.tableTop + DurakUtils.tableBottom) / 2f;
        table.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        table.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
    }

    /** Every view of the given class under root, in drawing order. */
    static <T extends View> java.util.List<T> find(View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(find(group.getChildAt(i), type));
        }
        return found;
    }

    /** The button with this tag placed straight on the given kind of parent. */
    static app.widgets.NetworkBadge button(View root, int tag, Class<?> parent) {
        for (app.widgets.NetworkBadge b : find(root, app.widgets.NetworkBadge.class)) {
            if (b.getButtonId() == tag && parent.isInstance(b.getParent())) return b;
        }
        throw new AssertionError("no button " + tag);
    }

    /** Lets the app run until the condition holds or the seconds pass; true when it holds. */
    static boolean waitFor(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) pump(100);
        return condition.getAsBoolean();
    }

    /** The first text view under root that shows this text, or null. */
    static android.widget.TextView shown(View root, String text) {
        for (android.widget.TextView t : find(root, android.widget.TextView.class)) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    /** A tap on a view, as the user's finger gives it. */
    static void click(View view) throws InterruptedException {
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
        pump(600);
    }

    /** The texts a view draws. */
    static java.util.List<String> drawnTexts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    static boolean playAnyCard() throws InterruptedException {
        for (int i = 0; i < DurakUtils.hand1.size(); i++) {
            if (drag(DurakUtils.hand1.getCard(i))) return true;
        }
        return false;
    }

    /** True while an attack card on the table waits to be beaten. */
    static boolean openAttack() {
        for (int i = 0; i < 12; i += 2) {
            if (DurakUtils.tableCards.get(i) != null && DurakUtils.tableCards.get(i + 1) == null) return true;
        }
        return false;
    }

    /** One move of seat 1 when it is its turn: play a card if one is allowed, else pass or take. */
    static void move() throws InterruptedException {
        CardTableView table = DurakUtils.gameContext;
        if (!table.myTurn || table.inputDisabled || table.animating || DurakUtils.hand1.size() == 0) return;
        int onTable = DurakUtils.tableCards.size();
        if (DurakUtils.getAttacker() == 1 && (DurakUtils.throwsLeft > 0 || !openAttack())) {
            if (!playAnyCard() && (onTable > 0 || DurakUtils.throwsLeft > 0)) swipe(false);
        } else if (DurakUtils.getDefender() == 1 && openAttack()) {
            if (!playAnyCard()) swipe(true);
        }
    }

    /** Plays seat 1 until the counter of finished games moves past its value at the call. */
    static boolean playUntilOver(java.util.function.IntSupplier games, int seconds) throws InterruptedException {
        int before = games.getAsInt();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && games.getAsInt() == before) {
            pump(100);
            move();
        }
        if (games.getAsInt() == before) {
            System.err.println(state());
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement f : e.getValue()) if (f.getClassName().startsWith("chi.") || f.getClassName().startsWith("ads.overlay.C")) System.err.println("  " + e.getKey().getName() + " " + f);
        }
        return games.getAsInt() > before;
    }

    static String state() {
        CardTableView t = DurakUtils.gameContext;
        return "attacker " + DurakUtils.getAttacker() + " defender " + DurakUtils.getDefender() + " first " + DurakUtils.getFirst()
                + " taker " + DurakUtils.getTaker() + " myTurn " + t.myTurn + " animating " + t.animating + " disabled " + t.inputDisabled
                + " dealing " + t.dealing + " busy " + t.busy + " throwsLeft " + DurakUtils.throwsLeft + " table " + DurakUtils.tableCards.size()
                + " deck " + DurakUtils.deck.size() + " hands " + DurakUtils.hand1.size() + "/" + DurakUtils.hand2.size() + "/"
                + DurakUtils.hand3.size() + "/" + DurakUtils.hand4.size() + " trump " + DurakUtils.getTrump();
    }
}
