/*
 * Holds the process-wide state of a four-seat card game, meaning the seat roles, the trump suit,
 * the deck and table piles and the 36 card views, together with the helpers the rest of the
 * program calls around that state. The widget factories each build an Android view on
 * gameContext's Context, optionally attach it to a host, and give it position and layout params,
 * so gameContext must be assigned before any of them runs. The bitmap helpers decode in two passes
 * at a power-of-two sample size, and loadResources chains them to fill the suit images, card back,
 * avatars, frame pieces and all cards. Failures are passed to logException, logDebug or
 * reportError, which build a report and hand it to sendLog. sendLog sends it from a background
 * thread through fetchUrl, and only a reply to the "log" command can rewrite the host and status
 * fields and start ad loading.
 */
package ads.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.widgets.BitmapView;
import app.widgets.ControlPanel;
import app.widgets.DeviceListPanel;
import app.widgets.SpinnerView;
import app.widgets.InputField;
import app.widgets.ItemRow;
import app.widgets.MenuPanel;
import app.widgets.NetworkBadge;
import app.widgets.PagerLayout;
import app.widgets.SnapScrollView;
import app.widgets.Strings;

import chi.gb.dn.advice.HandAnalyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/** 
 * «Дурак++» — общие утилиты: фабрики виджетов, загрузка картинок,
 * обмен с сервером, отчёты об ошибках и глобальное состояние
 */

public final class DurakUtils
{
    /**
     * Both paths are fixed when the class loads, built from the external storage root as it is at
     * that moment.
     */
    public static final String autoPlayPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/auin.mp3";
    public static final String autoPlayOffPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/auou.mp3";

    /**
     * Frame pieces for drawCorners. loadResources decodes them at full size and does not
     * null-check them. Until then, or if a decode fails, they stay null and drawCorners simply
     * skips those pieces.
     */
    private static Bitmap topLeftCorner, topCorner, topRightCorner, leftEdge, rightEdge,
               bottomLeftCorner, bottomCorner, bottomRightCorner;

    /**
     * Seat number 1..4, accepted only through setFirst. It stays 0 until the first successful set.
     */
    private static int first;
    /**
     * Seat 1..4 of the attacking player, set through setAttacker. reportError and logException
     * compare it with myHand to recompute gameContext.myTurn.
     */
    private static int attacker;
    /**
     * Seat 1..4 of the defending player, set through setDefender. It is the other half of the
     * myTurn test in reportError and logException.
     */
    private static int defender;
    /**
     * Suit 0..3, set through setTrump. pickSlotIndex compares it with HandAnalyzer.suitOf results
     * to decide whether a card may cover a non-trump card.
     */
    private static int trump;
    /**
     * The local player's seat, 1..4, set through setMyHand.
     */
    private static int myHand;
    /**
     * Unlike the other seat fields, setTaker accepts 0 as well as 1..4, so the initial 0 is also a
     * value callers can set back.
     */
    private static int taker = 0;
    
    /**
     * The four hands are numbered 1..4. getHand maps seat numbers onto them, and seatPlayer sets
     * their inPlay and male flags.
     */
    public static final HandLayout hand1 = new HandLayout(1);
    public static final HandLayout hand2 = new HandLayout(2);
    public static final HandLayout hand3 = new HandLayout(3);
    public static final HandLayout hand4 = new HandLayout(4);

    public static final AdSlotList deck = new AdSlotList(0);
    /**
     * The table pile is read in pairs: an even index holds a card laid down, and the following odd
     * index holds the card covering it, or null while it is still uncovered. pickSlotIndex and
     * canStartRound both rely on this layout.
     */
    public static final AdSlotList tableCards = new AdSlotList(5);
    /**
     * Indexed by card number 0..35. loadResources replaces every entry, so any reference held from
     * before a reload points at an old view.
     */
    public static final TileView[] cards = new TileView[36];

    // suit images 0..3 and card back at 4
    static final Bitmap[] suitBitmaps = new Bitmap[5];

    public static int speed = 1;
    /** diagonal step of the deck stack, every third card */
    public static float deckStep = 2f;
    /**
     * Replaced by sendLog whenever a "log" reply carries a non-empty second field.
     */
    public static String serverHost = "server-one.example"; // server
    /**
     * Host used by every fetchUrl request. A "log" reply replaces it only with a value longer than
     * 7 characters.
     */
    public static String directHost = "server-two.example";
    /**
     * userTag and userId are joined, tag first, into the us= parameter of each fetchUrl request.
     */
    public static String userId = "";
    public static String userName = "";
    public static String userTag = "";
    /**
     * Replaced only by a reply field longer than 4 characters. sendLog reads its ninth character,
     * where '0' suppresses ad loading.
     */
    public static String statusCode = "";
    public static String lastMessage = "";
    public static String lastNotice = "";

    public static float tilt = 0;
    /**
     * Must be set before the text factories run, because they divide textSize by it. Padding and
     * frame sizes multiply by it.
     */
    public static float density = 0;
    /**
     * Given in pixels. Dividing it by density and passing the result as dp makes the drawn text
     * exactly textSize pixels. loadResources also sizes the suit images at 0.8 of it.
     */
    public static int textSize = 0;
    /**
     * getDeviceInfo maps 0..3 to the letters A, B, O and W. Any other value is reported as
     * "default".
     */
    public static int deviceKind = 0;                  // default=A
    /**
     * Set from the fifth field of a "log" reply and saved to preferences as "G.upgrade" (1 or 0).
     */
    public static boolean upgradeAvailable = false;       // update
    public static boolean userMale = true;
    public static boolean soundOn = true;

    /**
     * Together with teamGame, it supplies the first two fields of the buildDeckCode string, each
     * written as "1_" or "0_".
     */
    public static boolean transferVariant = false;
    public static boolean teamGame = false;

    public static int layoutMode = 0;
    /**
     * loadBackground decodes bg1..bg3 for the values 1..3. Any other value leaves backgroundBitmap
     * null and still counts as success.
     */
    public static int backgroundIndex = 1;       // default bg1
    /**
     * loadSuitBitmaps uses b36 for 1 and c36 for 2; every other value falls back to a36.
     */
    public static int cardBackIndex = 0;       // default a36
    public static int aiLevel = 1;
    public static int playerCount = 4;
    /**
     * Written as the third field of buildDeckCode. The 78-character length check there holds only
     * while this is a single digit.
     */
    public static int loserHand = 4;
    public static int throwsLeft = 0;

    /**
     * Nearly every helper dereferences this. When it is null, the factories return null, and the
     * loggers catch their own failure and send nothing.
     */
    public static CardTableView gameContext = null;
    public static HandAnalyzer analyzer = null;
    /**
     * Recycled and replaced on each loadBackground call.
     */
    public static Bitmap backgroundBitmap = null;
    public static Bitmap maleAvatar, femaleAvatar;

    /**
     * loadBackground takes the larger of the two as both target dimensions, so the background is
     * decoded large enough for either orientation.
     */
    public static int boardWidth, boardHeight;
    public static int cellSize;
    public static int tableLeft, tableRight;
    public static int tableTop, tableBottom;
    public static int cardWidth, cardHeight;
    public static int avatarSize;
    /**
     * Target width and height for decoding both avatar images in loadResources.
     */
    public static int photoSize;
    public static int pendingPeers;

    /**
     * Sent as ind= and bumped only when a request URL is fully built. The ++ is evaluated last in
     * the concatenation, so an earlier failure leaves it unchanged.
     */
    private static int requestCounter = 0;
    /** counters by id */
    static final int[] counters = new int[69];

    public static Object socketA = null;
    public static Object socketB = null;
    public static Object socketC = null;
    public static Object socketD = null;

    public static int getFirst()
    {
        return first;
    }

    /** throw-ins limited by the taker's hand alone; no setting turns it on */
    static boolean limitByHand()
    {
        return false;
    }

    /**
     * Computes the inSampleSize for a bounds-only decode. The result stays 1 unless the source is
     * larger than the request in some dimension. In that case the dimensions are halved, and the
     * factor doubles while both halves divided by it still exceed the request. Example: a 1000x800
     * source requested at 200x200 halves to 500x400. Since 500/1 > 200 and 400/1 > 200, the factor
     * becomes 2. Then 400/2 = 200 is not > 200, so the result is 2 and the decode yields about
     * 500x400. On an exception it returns -1, which BitmapFactory treats the same as 1.
     */
    private static int computeSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight)
    {
        try
        {
            // These hold the full bounds read by the bounds-only decode. They are halved only once
            // the source is known to be too large.
            int halfHeight = opts.outHeight;
            int halfWidth = opts.outWidth;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width
            int SampleSize = 1;

            if (halfHeight > reqHeight || halfWidth > reqWidth)
            {
                halfHeight /= 2;
                halfWidth /= 2;

                // Both dimensions must still exceed the request, so whichever side reaches its
                // limit first stops the doubling.
                while ((halfHeight / SampleSize) > reqHeight && (halfWidth / SampleSize) > reqWidth)
                {
                    SampleSize *= 2;
                }
            }
        
            return SampleSize;
        }
        catch (Throwable testEx)
        {
            logDebug("GIS", testEx);
            return -1;
        }
    }

    /**
     * Chooses the odd tableCards index where goCard can cover an uncovered card, or returns -1
     * when none fits. The first pass takes the first uncovered pair whose laid card has goCard's
     * suit and a lower card index. Only when that fails, and only for a trump goCard, a second
     * pass takes the first uncovered pair whose laid card is not trump. Example: the table holds
     * card 10 at slot 0, slot 1 is empty, and goCard 13 has the same suit, so the result is 1. Any
     * exception is logged and also gives -1.
     */
    public static int pickSlotIndex(TileView goCard)
    {
        try
        {
            int result = -1;
        
            if (gameContext.inputDisabled)
            {
                result = -1;
            }
            else
            {
                // A table size below 2 or above 7 is refused outright, before any slot is
                // inspected.
                int sipos = DurakUtils.tableCards.size();
            
                if (sipos < 2)
                {
                    result = -1;
                }
                else if (sipos > 7)
                {
                    result = -1;
                }
                else
                {
                    // ищем готовые карты для битья
                    int workSuit = HandAnalyzer.suitOf(goCard.getIndex());
                    boolean beatWin = false;
                
                    // Scans the pair starts 0, 2, 4 and 6. It stops at the first empty laid slot,
                    // because later pairs are not examined once an empty start is reached.
                    for (int j = 0; j < 8; j += 2)
                    {
                        TileView tCard = DurakUtils.tableCards.get(j);
                    
                        if (tCard == null)
                        {
                            break;
                        }
                        else if (DurakUtils.tableCards.get(j + 1) == null &&
                                 workSuit == HandAnalyzer.suitOf(tCard.getIndex()) &&
                                 goCard.getIndex() > tCard.getIndex())
                        {
                            result = j + 1;
                            beatWin = true;
                            break;
                        }
                    }

                    if (!beatWin)
                    {
                        // With no same-suit card to beat, a non-trump goCard cannot go anywhere.
                        if (workSuit != getTrump())
                        {
                            result = -1;    // не козыри могут только биться, и то - выше
                        }
                        else
                        {
                            // Trump may cover any uncovered non-trump card whatever its value.
                            // Pairs already covered, or holding a trump, are passed over. A lower
                            // trump would already have matched in the first pass.
                            for (int k = 0; k < 8; k += 2)
                            {
                                TileView tCard = DurakUtils.tableCards.get(k);
                            
                                if (tCard == null)
                                {
                                    result = -1;
                                    break;  // checked all slots
                                }
                                else if (DurakUtils.tableCards.get(k + 1) == null &&
                                         getTrump() != HandAnalyzer.suitOf(tCard.getIndex()))
                                {
                                    result = k + 1;
                                    break;  // empty slot to hit
                                }
                            }
                        }
                    }
                }
            }
        
            return result;
        }
        catch (Throwable testEx)
        {
            logException("g_IAP", testEx);
        }
    
        return -1;
    }

    /**
     * First decodes bounds only, which fills outWidth and outHeight without allocating pixels. It
     * then decodes for real with a fresh options object carrying the sample size from
     * computeSampleSize. Returns null when decoding fails or throws.
     */
    public static Bitmap decodeResourceScaled(Resources res, int imageId, int reqWidth, int reqHeight)
    {
        try
        {
            BitmapFactory.Options saveOpt = new BitmapFactory.Options();
            saveOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, imageId, saveOpt);
        
            // Create and configure BitmapFactory parameters
            BitmapFactory.Options altOpt = new BitmapFactory.Options();
            altOpt.inSampleSize = computeSampleSize(saveOpt, reqWidth, reqHeight);
            altOpt.inJustDecodeBounds = false;

            return BitmapFactory.decodeResource(res, imageId, altOpt);
        }
        catch (Throwable secondEx)
        {
            logDebug("GDR", secondEx);
            return null;
        }
    }
    
    /**
     * Same two-pass decode as decodeResourceScaled, except that it reuses one options object for
     * both passes. A missing or unreadable file makes decodeFile return null, and this method
     * returns null as well. The inner catch logs a failing second pass under its own tag.
     */
    public static Bitmap decodeFileScaled(String imgPath, int reqWidth, int reqHeight)
    {
        try
        {
            BitmapFactory.Options saveOpt = new BitmapFactory.Options();
            saveOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, saveOpt);
        
            // Create and configure BitmapFactory parameters
            saveOpt.inSampleSize = computeSampleSize(saveOpt, reqWidth, reqHeight);
            saveOpt.inJustDecodeBounds = false;
        
            try
            {
                Bitmap result = BitmapFactory.decodeFile(imgPath, saveOpt);
            
                if (result != null)
                {
                    return result;
                }
            }
            catch (Throwable încă)
            {
                logDebug("GDF2", încă);
            }
        }
        catch (Throwable anEx)
        {
            logDebug("GDF", anEx);
        }

        return null;
    }

    /**
     * Returns the largest rectangle with aspect rW:rH that fits inside rect, centred in it. It
     * first fits the width, then refits to the height if that overflows. Example: rect
     * (0,0,200,100) with rW 4 and rH 3 gives scaleX 0.02 and sH 150, which exceeds 100. So scaleX
     * becomes 0.03, sW about 133.3 and sH 100, and centring gives (33,0,166,100). On an exception
     * the empty rect is returned.
     */
    public static Rect fitRect(Rect rect, double rW, double rH)
    {
        Rect result = new Rect(0, 0, 0, 0);

        try
        {
            double scaleX = rW / (rect.right - rect.left), sW = rW / scaleX, sH = rH / scaleX;       // must fit width

            if (sH > rect.bottom - rect.top)
            {
                sW = rW / (scaleX = rH / (rect.bottom - rect.top));         // otherwise height
                sH = rH / scaleX;
            }

            double offX = rect.left + (rect.right - rect.left - sW) / 2;
            double offY = rect.top + (rect.bottom - rect.top - sH) / 2;

            result.set((int)offX, (int)offY,
                (int)(offX + sW),
                (int)(offY + sH));
        }
        catch (Throwable testEx)
        {
            logException("g_ITR", testEx);
        }

        return result;
    }

    /**
     * Builds a horizontal row. The float sets its height, not its width: a negative value means
     * WRAP_CONTENT, a positive value is truncated to pixels, and 0 stays 0. The width always
     * wraps.
     */
    public static LinearLayout addLinearLayout(ViewGroup hostNode, float layoutW)
    {
        LinearLayout result = null;
    
        try
        {
            result = new LinearLayout(gameContext.getContext());

            // The view is attached before its params are set. Any defaults the host gives it are
            // overwritten just below.
            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            int testW = layoutW < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : (layoutW > 0 ? (int) layoutW : 0);
            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                testW);

            result.setLayoutParams(newParams);
            result.setOrientation(LinearLayout.HORIZONTAL);
        }
        catch (Throwable increEx)
        {
            logDebug("g_MLi", increEx);
        }
    
        return result;
    }

    /**
     * Builds a layout pinned at 0,0 with FrameLayout params. layoutW is the width of a vertical
     * layout but the height of a horizontal one; the other dimension wraps.
     */
    public static LinearLayout addScaledLinearLayout(ViewGroup hostNode, float layoutW, boolean vert)
    {
        LinearLayout result = null;
    
        try
        {
            result = new LinearLayout(gameContext.getContext());

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            result.setX(0);
            result.setY(0);
            result.setOrientation(vert ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            FrameLayout.LayoutParams newParams = vert
            ? new FrameLayout.LayoutParams((int)layoutW, ViewGroup.LayoutParams.WRAP_CONTENT)
            : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)layoutW);

            result.setLayoutParams(newParams);
        }
        catch (Throwable incremEx)
        {
            logDebug("g_MSc", incremEx);
        }
    
        return result;
    }

    /**
     * When certain is true, RelativeLayout params are used; otherwise LinearLayout params. The
     * flag should match the type of the host it is added to.
     */
    public static RelativeLayout addRelativeLayout(ViewGroup hostNode, float rW, float rH, boolean certain)
    {
        RelativeLayout result = null;
    
        try
        {
            result = new RelativeLayout(gameContext.getContext());

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            if (certain)
            {
                result.setLayoutParams(new RelativeLayout.LayoutParams((int) rW, (int) rH));
            }
            else
            {
                result.setLayoutParams(new LinearLayout.LayoutParams((int) rW, (int) rH));
            }
        }
        catch (Throwable reinfEx)
        {
            logDebug("g_MRl", reinfEx);
        }
    
        return result;
    }

    /**
     * Fills its viewport and is placed by absolute x and y. It always gets RelativeLayout params,
     * whatever the host is.
     */
    public static ScrollView addScrollView(ViewGroup hostNode, float sX, float sY, float sW, float sH)
    {
        ScrollView result = null;
    
        try
        {
            result = new ScrollView(gameContext.getContext());

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            result.setFillViewport(true);
            result.setSmoothScrollingEnabled(true);
            result.setX(sX);
            result.setY(sY);
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams((int) sW, (int) sH);
            result.setLayoutParams(newParams);
        }
        catch (Throwable hippieEx)
        {
            logDebug("g_MSv", hippieEx);
        }
    
        return result;
    }

    /**
     * When certain is true, the view gets a fixed-size RelativeLayout box. Otherwise it gets
     * LinearLayout params, where a tH of 0 or less wraps the height. A tMaxLines of 1 makes the
     * view single-line, a value above 1 fixes its height at that many lines, and 0 or less leaves
     * line handling alone.
     */
    public static TextView addTextView(ViewGroup hostNode,
                                       float tX, float tY, float tW, float tH, String tText, int tMaxLines, boolean certain)
    {
        TextView result = null;
    
        try
        {
            result = new TextView(gameContext.getContext());

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            result.setX(tX);
            result.setY(tY);

            if (certain)
            {
                RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams((int) tW, (int) tH);
                result.setLayoutParams(tParams);
            }
            else
            {
                LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams((int) tW, tH > 0 ? (int) tH : ViewGroup.LayoutParams.WRAP_CONTENT);
                result.setLayoutParams(tParams);
            }

            result.setText(tText);
            result.setTextColor(0xFFFFE0B0);
            result.setTypeface(Typeface.DEFAULT);
            // textSize / density as dp renders at textSize pixels. For example, textSize 30 at
            // density 2 gives 15dp, which is 30px.
            result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DurakUtils.textSize / density);
        
            if (tMaxLines > 0)
            {
                if (tMaxLines > 1)
                {
                    result.setLines(tMaxLines);
                }
                else
                {
                    result.setSingleLine();
                }
            }
        }
        catch (Throwable hermitEx)
        {
            logDebug("g_MLb", hermitEx);
        }
    
        return result;
    }
    
    /**
     * The badge receives all its geometry and both mode values through its constructor. No layout
     * params are set here.
     */
    public static NetworkBadge addButton(ViewGroup hostNode, View hostView,
                                        float bX, float bY, float bW, float bH, int bMode, int bProcedure)
    {
        NetworkBadge result = null;
    
        try
        {
            result = new NetworkBadge(gameContext.getContext(), hostView, bX, bY, bW, bH, bMode, bProcedure);

            if (hostNode != null)
            {
                hostNode.addView(result);
            }
        }
        catch (Throwable jackieEx)
        {
            logDebug("g_MBt", jackieEx);
        }
    
        return result;
    }
    
    /**
     * bX and bY become the width and height of the LinearLayout params, and bX is also passed to
     * the constructor. The position is always reset to 0,0.
     */
    public static MenuPanel addMenuPanel(ViewGroup hostNode, float bX, float bY, int bMode)
    {
        MenuPanel result = null;
    
        try
        {
            result = new MenuPanel(bX, bMode);

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            result.setX(0);
            result.setY(0);
            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams((int) bX, (int) bY);
            result.setLayoutParams(newParams);
        }
        catch (Throwable illEx)
        {
            logDebug("g_MCl", illEx);
        }
    
        return result;
    }
    
    /**
     * Uses the same text size rule and colour as addTextView, but in bold. The padding is 10dp on
     * the left and 6dp on the right, both converted with density.
     */
    public static InputField addEditText(ViewGroup hostNode,
                                       float eX, float eY, float eW, float eH, boolean certain)
    {
        InputField result = null;
    
        try
        {
            result = new InputField();

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            result.setX(eX);
            result.setY(eY);

            if (certain)
            {
                RelativeLayout.LayoutParams eParams = new RelativeLayout.LayoutParams((int) eW, (int) eH);
                result.setLayoutParams(eParams);
            }
            else
            {
                LinearLayout.LayoutParams eParams = new LinearLayout.LayoutParams((int) eW, (int) eH);
                result.setLayoutParams(eParams);
            }

            result.setTypeface(Typeface.DEFAULT_BOLD);
            result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DurakUtils.textSize / density);
            result.setTextColor(0xFFFFE0B0);
            result.setPadding((int)(density * 10), 0, (int)(density * 6), 0);
        }
        catch (Throwable coëfficienEx)
        {
            logDebug("g_MEt", coëfficienEx);
        }
    
        return result;
    }

    /**
     * A positive bImgRes takes precedence over bitmap. If there is neither, the view is left
     * without an image. The position is truncated to whole pixels.
     */
    public static BitmapView addBitmapView(
            ViewGroup hostNode,
            float bX, float bY, float bW, float bH,
            int bImgRes, Bitmap bitmap, boolean certain)
    {
        BitmapView result = null;
    
        try
        {
            result = new BitmapView(bW, bH);

            if (hostNode != null)
            {
                hostNode.addView(result);
            }
        
            if (certain)
            {
                RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams((int)bW, (int)bH);
                result.setLayoutParams(photoParams);
            }
            else
            {
                LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams((int)bW, (int)bH);
                result.setLayoutParams(photoParams);
            }
        
            result.setX((int) bX);
            result.setY((int) bY);

            if (bImgRes > 0)
            {
                result.setBitmapResource(bImgRes);
            }
            else if (bitmap != null)
            {
                result.setBitmap(bitmap);
            }
        }
        catch (Throwable incredulEx)
        {
            logDebug("g_MIv", incredulEx);
        }
    
        return result;
    }

    /**
     * The content view goes to the constructor. The scroller itself gets absolute x and y and a
     * fixed RelativeLayout box.
     */
    public static SnapScrollView addHorizontalScroll(ViewGroup hostNode, View cView, float sX, float sY, float sW, float sH)
    {
        SnapScrollView result = null;
    
        try
        {
            result = new SnapScrollView(cView);

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            result.setX(sX);
            result.setY(sY);
            result.setLayoutParams(new RelativeLayout.LayoutParams((int) sW, (int) sH));
            result.setFillViewport(true);
            result.setSmoothScrollingEnabled(true);
        }
        catch (Throwable hectoEx)
        {
            logDebug("g_MSh", hectoEx);
        }
    
        return result;
    }

    /**
     * The pager is always placed at y 0. Its height is used only for the constructor and the
     * params.
     */
    public static PagerLayout addPagerLayout(ViewGroup hostNode, float sX, float sW, float sH, int startCount)
    {
        PagerLayout result = null;
    
        try
        {
            result = new PagerLayout(sW, sH, startCount);

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            result.setX(sX);
            result.setY(0);
            result.setLayoutParams(new RelativeLayout.LayoutParams((int) sW, (int) sH));
        }
        catch (Throwable socialEx)
        {
            logDebug("g_MSe", socialEx);
        }
    
        return result;
    }

    /**
     * The constructor receives only the width and the step. The height is used only for the
     * RelativeLayout params.
     */
    public static ControlPanel addControlPanel(ViewGroup hostNode, View baseView, float rX, float rY, float tW, float tH, int rStep)
    {
        ControlPanel result = null;
    
        try
        {
            result = new ControlPanel(baseView, tW, rStep);

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            result.setX(rX);
            result.setY(rY);
            result.setLayoutParams(new RelativeLayout.LayoutParams((int) tW, (int) tH));
        }
        catch (Throwable socialEx)
        {
            logDebug("g_MSp", socialEx);
        }
    
        return result;
    }

    public static int getAttacker()
    {
        return attacker;
    }

    /**
     * The constructor receives the width and height. Position and params are applied after the
     * panel is attached.
     */
    public static DeviceListPanel addDeviceListPanel(ViewGroup hostNode, View baseView, float adX, float adY, float adW, float adH)
    {
        DeviceListPanel result = null;
    
        try
        {
            result = new DeviceListPanel(baseView, adW, adH);

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            result.setX(adX);
            result.setY(adY);
            result.setLayoutParams(new RelativeLayout.LayoutParams((int) adW, (int) adH));
        }
        catch (Throwable increEx)
        {
            logDebug("g_MLi", increEx);
        }
    
        return result;
    }

    /**
     * All geometry goes to the constructor. No layout params or position are set here.
     */
    public static SpinnerView addSpinnerView(ViewGroup hostNode, float pX, float pY, float pW, float pH)
    {
        SpinnerView result = null;
    
        try
        {
            result = new SpinnerView(pX, pY, pW, pH);

            if (hostNode != null)
            {
                hostNode.addView(result);
            }
        }
        catch (Throwable panelEx)
        {
            logDebug("g_MPr", panelEx);
        }
    
        return result;
    }

    /**
     * Returns 1 when the whole package name matches the regular expression "chi.gb.dn". Otherwise
     * it returns 0, including when gameContext is null. getDeviceInfo uses the result to choose
     * the report label.
     */
    public static int getAppVariant()
    {
        int result = 0;
    
        try
        {
            if (gameContext != null &&
                gameContext.getContext().getPackageName().matches("chi.gb.dn"))
            {
                return 1;
            }
            else
            {
                return result;
            }

        }
        catch (Throwable subatomEx)
        {
            logException("g_AV", subatomEx);
        }

        return result;
    }

    /**
     * Seats 1..4 return their hand's male flag. Any other seat, or an exception, gives true.
     */
    static boolean isMale(int slotNumber)
    {
        try
        {
            switch (slotNumber)
            {
                case 4:
                    return hand4.male;
                case 3:
                    return hand3.male;
                case 2:
                    return hand2.male;
                case 1:
                    return hand1.male;
                default:
                    return true;
            }
        }
        catch (Throwable testEx)
        {
            logException("g_GSx", testEx);
        }

        return true;
    }

    /**
     * Searches a seat's hand for card number sIndex and returns its view. Out-of-range arguments
     * are reported, but the search goes ahead. An invalid seat then gets null from getHand, and
     * the result is null.
     */
    public static TileView findCard(int gIndex, int sIndex)
    {
        try
        {
            if (gIndex < 1 || gIndex > 4)
            {
                reportError("g_Gc", "w_" + gIndex);
            }

            if (sIndex < 0 || sIndex > 35)
            {
                reportError("g_Gc", "v_" + sIndex);
            }

            HandLayout gHandPile = getHand(gIndex);
        
            if (gHandPile == null)
            {
                return null;
            }

            for (int i = 0, t = gHandPile.size(); i < t; i++)
            {
                TileView qSlotView = gHandPile.getCard(i);
            
                // A null entry ends the search with null instead of skipping to later entries.
                if (qSlotView == null)
                {
                    return null;
                }
            
                if (sIndex == qSlotView.getIndex())
                {
                    return qSlotView;
                }
            }
        }
        catch (Throwable testEx)
        {
            logException("g_GC", testEx);
        }

        return null;
    }

    /**
     * Vertical counterpart of addLinearLayout, with the float setting the width this time. It
     * returns nothing, so the new layout can only be reached through hostNode.
     */
    public static void addColumnLayout(ViewGroup hostNode, float layoutW)
    {
        try
        {
            LinearLayout result = new LinearLayout(gameContext.getContext());

            if (hostNode != null)
            {
                hostNode.addView(result);
            }

            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(
                layoutW < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (layoutW > 0 ? (int) layoutW : 0),
                ViewGroup.LayoutParams.WRAP_CONTENT);

            result.setLayoutParams(newParams);
            result.setOrientation(LinearLayout.VERTICAL);
        }
        catch (Throwable increEx)
        {
            logDebug("g_MCo", increEx);
        }
    }

    public static int getTaker()
    {
        return taker;
    }

    /**
     * Accepts 0..4 and returns false, leaving taker unchanged, for any other value.
     */
    static boolean setTaker(int mode)
    {
        if (mode >= 0 && mode < 5)
        {
            taker = mode;
            return true;
        }
    
        return false;
    }

    /**
     * Seats 1..4 map to hand1..hand4. Any other number gives null.
     */
    public static HandLayout getHand(int gIndex)
    {
        try
        {
            switch (gIndex)
            {
                case 1:
                    return hand1;
                case 2:
                    return hand2;
                case 3:
                    return hand3;
                case 4:
                    return hand4;
            }
        }
        catch (Throwable testEx)
        {
            logException("g_GH", testEx);
        }

        return null;
    }

    /**
     * Makes a blocking GET to directHost, returns the response body, and is called off the main
     * thread by sendLog. urlPath must already contain '?', because fixed parameters are appended
     * with '&'. These are the user tag and id, the app version code, the SDK level,
     * country_language, the language code from the Strings table, and the request counter.
     * Response lines are joined without separators. Any failure, including the 15 s connect and 10
     * s read timeouts, returns whatever was read so far, often the empty string.
     */
    public static String fetchUrl(String urlPath)
    {
        StringBuilder result = new StringBuilder();
    
        try
        {
            String asString = "http://" + directHost + "/durak/" + urlPath +
                "&us=" + userTag + userId +
                "&bd=" + gameContext.getContext().getPackageManager().getPackageInfo(gameContext.getContext().getPackageName(), 0).versionCode +
                "&os=and_" + android.os.Build.VERSION.SDK_INT +
                "&co=" + Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage() +
                "&la=" + Strings.languages[Strings.languageIndex][0] +
                "&ind=" + requestCounter++;

            URL url = new URL(asString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream())))
            {
                for (String rln; (rln = r.readLine()) != null; )
                {
                    result.append(rln);
                }
            }
        }
        catch (Throwable anErr)       // don't log
        {
        }

        return result.toString();
    }

    /**
     * Draws a frame from eight pieces around the box (fX,fY)-(fX2,fY2), inset by density pixels,
     * with each piece ctrlUnit = 8·density thick. The centre is left undrawn. Example: at density
     * 2 the unit is 16, so the top-left piece covers fX+2..fX+18. r is a scratch rectangle
     * supplied by the caller, and it ends up holding the bottom-right piece's bounds.
     */
    public static void drawCorners(float fX, float fY, float fX2, float fY2, Canvas c, Rect r)
    {
        try
        {
            int ctrlUnit = (int) (8 * density);
            
            // tl
            r.set((int)(fX + density), (int)(fY + density), (int)(fX + density + ctrlUnit), (int)(fY + density + ctrlUnit));
            if (topLeftCorner != null)
            {
                c.drawBitmap(topLeftCorner, null, r, null);
            }

            // tc
            r.set((int)(fX + density + ctrlUnit), (int)(fY + density), (int)(fX2 - density - ctrlUnit), (int)(fY + density + ctrlUnit));
            if (topCorner != null)
            {
                c.drawBitmap(topCorner, null, r, null);
            }

            // tr
            r.set((int)(fX2 - density - ctrlUnit), (int)(fY + density), (int)(fX2 - density), (int)(fY + density + ctrlUnit));
            if (topRightCorner != null)
            {
                c.drawBitmap(topRightCorner, null, r, null);
            }

            // lc
            r.set((int)(fX + density), (int)(fY + density + ctrlUnit), (int)(fX + density + ctrlUnit), (int)(fY2 - density - ctrlUnit));
            if (leftEdge != null)
            {
                c.drawBitmap(leftEdge, null, r, null);
            }

            // rc
            r.set((int)(fX2 - density - ctrlUnit), (int)(fY + density + ctrlUnit), (int)(fX2 - density), (int)(fY2 - density - ctrlUnit));
            if (rightEdge != null)
            {
                c.drawBitmap(rightEdge, null, r, null);
            }

            // bl
            r.set((int)(fX + density), (int)(fY2 - density - ctrlUnit), (int)(fX + density + ctrlUnit), (int)(fY2 - density));
            if (bottomLeftCorner != null)
            {
                c.drawBitmap(bottomLeftCorner, null, r, null);
            }

            // bc
            r.set((int)(fX + density + ctrlUnit), (int)(fY2 - density - ctrlUnit), (int)(fX2 - density - ctrlUnit), (int)(fY2 - density));
            if (bottomCorner != null)
            {
                c.drawBitmap(bottomCorner, null, r, null);
            }

            // br
            r.set((int)(fX2 - density - ctrlUnit), (int)(fY2 - density - ctrlUnit), (int)(fX2 - density), (int)(fY2 - density));
            if (bottomRightCorner != null)
            {
                c.drawBitmap(bottomRightCorner, null, r, null);
            }
        }
        catch (Throwable internalEx)
        {
            logException("g_Df", internalEx);
        }
    }

    /**
     * No range check is made. An id outside 0..68 throws ArrayIndexOutOfBoundsException to the
     * caller.
     */
    public static void incrementCounter(final int id, final int amount)
    {
        counters[id] += amount;
    }

    /**
     * Posts the toast to the main looper, so it can be called from any thread. gameContext is
     * dereferenced before the post and outside any try, so a null there goes straight to the
     * caller. A period above 0 gives a long toast.
     */
    public static void showToast(final int resId, final int period)
    {
        Handler makeup = new Handler(gameContext.getContext().getMainLooper());
    
        makeup.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Toast.makeText(DurakUtils.gameContext.getContext(), Strings.get(resId), period > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
                catch (Throwable testEx)
                {
                    logException("g_Ms", testEx);
                }
            }
        });
    }

    public static boolean isNetworkAvailable()
    {
        try
        {
            // Without a context the method reports the problem and returns false.
            if (gameContext == null)
            {
                reportError("g_In", "Gg");
            }
            else
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) gameContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
                {
                    return true;
                }
            }
        }
        catch (Throwable netEx)
        {
            logException("g_In", netEx);
        }

        return false;
    }

    /**
     * Reloads only the card back at index 4, sized to cardWidth by cardHeight and chosen by
     * cardBackIndex. The previous bitmap is recycled first, so nothing may still draw it. A null
     * resources argument leaves everything as it was.
     */
    public static void loadSuitBitmaps(Resources resources)
    {
        if (resources == null)
        {
            return;
        }
        
        try
        {
            // отпустить старую ?
            if (suitBitmaps[4] != null)
            {
                suitBitmaps[4].recycle();
                suitBitmaps[4] = null;
            }
            
            switch (cardBackIndex)
            {
                case 1:
                    suitBitmaps[4] = decodeResourceScaled(resources, R.drawable.b36, cardWidth, cardHeight);
                    break;
                case 2:
                    suitBitmaps[4] = decodeResourceScaled(resources, R.drawable.c36, cardWidth, cardHeight);
                    break;
                default:
                    suitBitmaps[4] = decodeResourceScaled(resources, R.drawable.a36, cardWidth, cardHeight);
                    break;
            }
        }
        catch (Throwable testEx)
        {
            logException("g_SCB", testEx);
        }

    }

    /**
     * Fills a seat from info. A first character of '1' marks the seat as male, and the rest of the
     * string goes to a new ItemRow that is added to tableView. An empty info only marks the seat
     * as out of play, and codes outside 1..4 are ignored. A null info throws, which is caught and
     * logged.
     */
    public static void seatPlayer(CardTableView tableView, int code, String info)
    {
        try
        {
            switch (code)
            {
                case 2:
                    if (info.length() > 0)
                    {
                        hand2.inPlay = true;
                        hand2.male = info.charAt(0) == '1';
                        tableView.slotView2 = new ItemRow(info.substring(1));
                        tableView.addView(tableView.slotView2);
                    }
                    else
                    {
                        hand2.inPlay = false;
                    }
                
                    break;
                case 3:
                    if (info.length() > 0)
                    {
                        hand3.inPlay = true;
                        hand3.male = info.charAt(0) == '1';
                        tableView.slotView3 = new ItemRow(info.substring(1));
                        tableView.addView(tableView.slotView3);
                    }
                    else
                    {
                        hand3.inPlay = false;
                    }
                
                    break;
                case 4:
                    if (info.length() > 0)
                    {
                        hand4.inPlay = true;
                        hand4.male = info.charAt(0) == '1';
                        tableView.slotView4 = new ItemRow(info.substring(1));
                        tableView.addView(tableView.slotView4);
                    }
                    else
                    {
                        hand4.inPlay = false;
                    }
                
                    break;
                case 1:
                    if (info.length() > 0)
                    {
                        hand1.inPlay = true;
                        hand1.male = info.charAt(0) == '1';
                        tableView.slotView1 = new ItemRow(info.substring(1));
                        tableView.addView(tableView.slotView1);
                    }
                    else
                    {
                        hand1.inPlay = false;
                    }
                
                    break;
            }
        }
        catch (Throwable testEx)
        {
            logException("g_SH", testEx);
        }
    
    }

    /**
     * Sends an "err" report through sendLog, recomputes myTurn as whether the local seat is
     * attacking or defending, then shows toast string 26 in the long form. A null details argument
     * sends nothing at all. Every failure here is swallowed.
     */
    public static void reportError(String place, String details)
    {
        if (details == null) return;

        try
        {
            sendLog("err", place + " " + getDeviceInfo(), details);
            gameContext.myTurn = getMyHand() == getAttacker() || getMyHand() == getDefender();
            showToast(26, 1);
        }
        catch (Throwable warEx)
        {
            // silence
        }
    }

    /**
     * Sends one log line from a new thread, so callers never wait on the network. It does nothing
     * when offline or when detail is null. Only the "log" command goes on to parse the reply. The
     * reply is pipe-separated, with OK first, then server host, direct host, status, upgrade flag,
     * message and best result.
     */
    public static void sendLog(final String logCmd, final String logSt, final String detail)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!isNetworkAvailable())
                    {
                        return;
                    }

                    if (detail == null)
                    {
                        return;
                    }

                    String str = fetchUrl("log.aspx?a0=" + logCmd +
                            "&a1=" + (logSt.length() > 0 ? URLEncoder.encode(logSt,"utf-8") : "a1") +
                            "&a2=" + URLEncoder.encode(detail, "utf-8"));

                    // For every other command the request has already been sent, and its reply is
                    // ignored.
                    if (logCmd.compareTo("log") != 0)
                    {
                        // this is a regular log, no processing
                        return;
                    }
                
                    // serverHost = parts[1]
                    // directHost = parts[2]
                    // statusCode = parts[3]
                    // upgradeAvailable = parts[4]=='1'
                    // message = parts[5] if len>0
                    // bestResult = parts[6]

                    String message = "";
                    // split drops trailing empty fields, so a reply whose last fields are empty
                    // yields fewer than 7 parts and is ignored.
                    String[] parts = str.split("\\|");

                    if (parts.length < 7)
                    {
                        return;
                    }
                
                    if (parts[0].compareTo("OK") != 0)
                    {
                        return;
                    }
                
                    if (parts[1].length() > 0)
                    {
                        serverHost = parts[1];
                    }
                
                    if (parts[2].length() > 7)
                    {
                        directHost = parts[2];
                    }

                    if (parts[3].length() > 4)
                    {
                        statusCode = parts[3];
                    }

                    // An empty fifth field makes charAt throw. The outer catch then ends the
                    // thread before preferences, promo or ads are handled.
                    upgradeAvailable = parts[4].charAt(0) == '1';

                    if (parts[5].length() > 0)
                    {
                        message = parts[5];
                    }

                    // sync updates
                    try
                    {
                        // Works only when gameContext's Context is an Activity. Otherwise the cast
                        // fails and is logged, and the rest of the method still runs.
                        SharedPreferences settings = ((Activity)gameContext.getContext()).getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("G.upgrade", upgradeAvailable ? 1 : 0);
                        editor.putString("best", parts[6]);
                        editor.apply();
                    }
                    catch (Throwable testEx)
                    {
                        logDebug("g_Lg2", testEx);
                    }
                
                    // A non-empty message shows the promo. Otherwise ads load unless the status's
                    // ninth character is '0'; a status shorter than 9 characters also loads ads.
                    if (message.length() > 0)
                    {
                        AdLoader.showPromo(message);
                    }
                    else if (statusCode.length() < 9 || statusCode.charAt(8) != '0')
                    {
                        // check for regular ad
                        for (int i = 0; i < 20 && gameContext.dealing; i++)
                        {
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (Throwable anEx)
                            {
                            }
                        }

                        AdLoader.loadAds();
                    }
                }
                catch (Throwable testEx)
                {
                }
            }
        };

        thread.start();
    }

    /**
     * Builds a report from the exception message (the text "null" when there is none) plus only
     * those stack frames whose text contains the package name, with "<init>" renamed CONSTR. It
     * sends the report as "exc", then updates myTurn and shows the same toast as reportError.
     */
    public static void logException(String ctxCode, Throwable testEx)
    {
        if (testEx == null) return;

        try
        {
            String ref = gameContext.getContext().getPackageName();
            StackTraceElement[] trace = testEx.getStackTrace();
            StringBuilder report = new StringBuilder(testEx.getMessage() + "\r\n");

            for(StackTraceElement nl : trace)
            {
                if (nl.toString().contains(ref))
                {
                    report.append(nl.toString().replaceAll("<init>","CONSTR")).append("\r\n");
                }
            }

            sendLog("exc", ctxCode + " " + getDeviceInfo(), report.toString());
            gameContext.myTurn = getMyHand() == getAttacker() || getMyHand() == getDefender();
            showToast(26, 1);
        }
        catch (Throwable differentEx)
        {
            // silence
        }
    }

    /**
     * Only 1..4 are accepted. Any other value returns false and leaves the seat unchanged.
     */
    static boolean setFirst(int mode)
    {
        if (mode > 0 && mode < 5)
        {
            first = mode;
            return true;
        }

        return false;
    }

    /**
     * Loads every bitmap the table needs, then rebuilds all 36 card views. It depends on
     * boardWidth, boardHeight, textSize, cardWidth, cardHeight and photoSize already being set.
     * The first null decode or exception returns false without logging, and anything loaded up to
     * that point stays in place.
     */
    static boolean loadResources(Context context)
    {
        try
        {
            Resources resources = context.getResources();
        
            if (resources == null)
            {
                return false;
            }
            else
            {
                if (!loadBackground(resources))
                {
                    return false;
                }
                
                // Each suit image is decoded for a square of 0.8·textSize. For example, textSize
                // 40 gives a 32x32 target.
                suitBitmaps[0] = decodeResourceScaled(resources, R.drawable.mast0, (int)(textSize * 0.8), (int)(textSize * 0.8));
                if (suitBitmaps[0] == null)
                {
                    return false;
                }

                suitBitmaps[1] = decodeResourceScaled(resources, R.drawable.mast1, (int)(textSize * 0.8), (int)(textSize * 0.8));
                if (suitBitmaps[1] == null)
                {
                    return false;
                }

                suitBitmaps[2] = decodeResourceScaled(resources, R.drawable.mast2, (int)(textSize * 0.8), (int)(textSize * 0.8));
                if (suitBitmaps[2] == null)
                {
                    return false;
                }

                suitBitmaps[3] = decodeResourceScaled(resources, R.drawable.mast3, (int)(textSize * 0.8), (int)(textSize * 0.8));
                if (suitBitmaps[3] == null)
                {
                    return false;
                }

                loadSuitBitmaps(resources);
                if (suitBitmaps[4] == null)
                {
                    return false;
                }
                
                maleAvatar = decodeResourceScaled(resources, R.drawable.foto_m, photoSize, photoSize);
                if (maleAvatar == null)
                {
                    return false;
                }

                femaleAvatar = decodeResourceScaled(resources, R.drawable.foto_w, photoSize, photoSize);
                if (femaleAvatar == null)
                {
                    return false;
                }
                
                // These are decoded without scaling and with no null check. A piece that fails
                // only disappears from drawCorners.
                topLeftCorner = BitmapFactory.decodeResource(resources, R.drawable.tv11);
                topCorner = BitmapFactory.decodeResource(resources, R.drawable.tv12);
                topRightCorner = BitmapFactory.decodeResource(resources, R.drawable.tv13);

                leftEdge = BitmapFactory.decodeResource(resources, R.drawable.tv21);
                rightEdge = BitmapFactory.decodeResource(resources, R.drawable.tv23);

                bottomLeftCorner = BitmapFactory.decodeResource(resources, R.drawable.tv31);
                bottomCorner = BitmapFactory.decodeResource(resources, R.drawable.tv32);
                bottomRightCorner = BitmapFactory.decodeResource(resources, R.drawable.tv33);

                // пересоздать все 36 карт колоды
                for (int si = 0; si < 36; si++)
                {
                    cards[si] = new TileView(context, si);
                    
                    if (cards[si] == null)
                    {
                        return false;
                    }
                    else
                    {
                        cards[si].loadBitmap(resources);
                    }
                }
            }
        }
        catch (Throwable testEx)
        {
            return false;
        }

        return true;
    }

    /**
     * Only 1..4 are accepted. Any other value returns false and leaves the seat unchanged.
     */
    static boolean setAttacker(int mode)
    {
        if (mode > 0 && mode < 5)
        {
            attacker = mode;
            return true;
        }
    
        return false;
    }

    /**
     * Recycles the old background before decoding the new one, so anything still holding the old
     * bitmap must not draw it afterwards. Returns false when the decode fails or throws. Returns
     * true when no background is selected.
     */
    public static boolean loadBackground(Resources resources)
    {
        try
        {
            // отпустить старую ?
            if (backgroundBitmap != null)
            {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
            
            switch (backgroundIndex)
            {
                case 1:
                    backgroundBitmap = decodeResourceScaled(resources, R.drawable.bg1, Math.max(boardWidth, boardHeight), Math.max(boardWidth, boardHeight));
                    return backgroundBitmap != null;
                case 2:
                    backgroundBitmap = decodeResourceScaled(resources, R.drawable.bg2, Math.max(boardWidth, boardHeight), Math.max(boardWidth, boardHeight));
                    return backgroundBitmap != null;
                case 3:
                    backgroundBitmap = decodeResourceScaled(resources, R.drawable.bg3, Math.max(boardWidth, boardHeight), Math.max(boardWidth, boardHeight));
                    return backgroundBitmap != null;
                default:
                    return true;
            }

        }
        catch (Throwable anErr)
        {
            return false;
        }
    }

    public static int getDefender()
    {
        return defender;
    }

    /**
     * Sends an "inf" report, whose reply is never parsed.
     */
    public static void logInfo(String ctxCode, String details)
    {
        sendLog("inf", ctxCode + " " + getDeviceInfo(), details);
    }

    /**
     * Builds the same filtered stack report as logException but sends it as "dbg". It leaves
     * myTurn alone and shows no toast.
     */
    public static void logDebug(String ctxCode, Throwable testEx)
    {
        if (testEx == null) return;

        try
        {
            String ref = gameContext.getContext().getPackageName();
            StackTraceElement[] trace = testEx.getStackTrace();
            StringBuilder report = new StringBuilder(testEx.getMessage() + "\r\n");

            for(StackTraceElement nl : trace)
            {
                if (nl.toString().contains(ref))
                {
                    report.append(nl.toString().replaceAll("<init>","CONSTR")).append("\r\n");
                }
            }

            sendLog("dbg", ctxCode + " " + getDeviceInfo(), report.toString());
        }
        catch (Throwable differentEx)
        {
            // silence
        }
    }

    static boolean setDefender(int mode)
    {
        if (mode > 0 && mode < 5)
        {
            defender = mode;
            return true;
        }
    
        return false;
    }

    public static int getTrump()
    {
        return trump;
    }

    /**
     * Sends an "adv" report, whose reply is never parsed.
     */
    public static void logAdvert(String ctxCode, String details)
    {
        sendLog("adv", ctxCode + " " + getDeviceInfo(), details);
    }

    /**
     * Accepts the same arguments as logInfo and sends nothing.
     */
    public static void logNothing(String ctxCode, String details)
    {
        // silence
    }

    /**
     * Suits are numbered 0..3. Any other value returns false and leaves trump unchanged.
     */
    static boolean setTrump(int mode)
    {
        if (mode >= 0 && mode <= 3)
        {
            trump = mode;
            return true;
        }
    
        return false;
    }

    public static int getMyHand()
    {
        return myHand;
    }

    /**
     * Builds a shuffled deal string. Each step removes a uniformly random card from those left, so
     * every order of the 36 cards is equally likely, and each card is written as two digits. The
     * six-character prefix holds the transfer flag, the team flag and loserHand. Example: transfer
     * off, team on and loserHand 4 give "0_1_4_" followed by 72 digits, 78 characters in all. A
     * length mismatch is reported, but the string is still returned.
     */
    public static String buildDeckCode()
    {
        String result = "";

        try
        {
            // This local list and the StringBuilder below hide the static deck and cards fields
            // inside this method.
            ArrayList<Integer> deck = new ArrayList<>();
        
            for (int i = 35; i >= 0; i--)
            {
                deck.add(i);
            }
        
            StringBuilder cards = new StringBuilder();

            for (int k = 36; k > 0; k--)
            {
                // Math.random() is below 1, so next always falls in 0..k-1 of the k cards still in
                // the list.
                int next = (int) (k * Math.random());
                int nextCard = deck.get(next);
                deck.remove(next);
                cards.append(nextCard < 10 ? "0" + String.valueOf(nextCard) : "" + String.valueOf(nextCard));
            }
        
            result = (transferVariant ? "1_" : "0_") + (teamGame ? "1_" : "0_") + loserHand + "_" + cards.toString();
        }
        catch (Throwable testEx)
        {
            logException("g_Sh", testEx);
        }

        if (result.length() != 78)
        {
            reportError("g_Sh", "len_" + result);
        }

        return result;
    }

    /**
     * Only 1..4 are accepted. Any other value returns false and leaves the seat unchanged.
     */
    static boolean setMyHand(int mode)
    {
        if (mode > 0 && mode < 5)
        {
            myHand = mode;
            return true;
        }
    
        return false;
    }

    /**
     * Returns true when some pair at 0, 2 or 4 has a laid card that is still uncovered and the
     * next pair's laid card exists. Example: slot 0 holds a card, slot 1 is empty and slot 2 holds
     * a card, so p = 0 succeeds. False when input is disabled or slot 2 is empty.
     */
    public static boolean canStartRound()
    {
        try
        {
            if (gameContext.inputDisabled)
            {
                return false;
            }

            if (tableCards.get(2) == null)
            {
                return false;
            }

            for (int p = 0; p <= 4; p += 2)
            {
                if (DurakUtils.tableCards.get(p) != null && DurakUtils.tableCards.get(p + 1) == null && DurakUtils.tableCards.get(p + 2) != null)
                {
                    return true;
                }
            }
        }
        catch (Throwable altErr)
        {
            logException("g_AP", altErr);
        }

        return false;
    }

    /**
     * Collects up to 20 .jpg or .png paths from the DCIM folder and from one level of its
     * subfolders whose names do not start with a dot. The extension test is case-insensitive, and
     * the order is whatever File.list returns. A subfolder that cannot be listed throws, and the
     * paths found so far are returned.
     */
    public static ArrayList<String> listGalleryImages()
    {
        ArrayList<String> result = new ArrayList<>();
    
        try
        {
            String dcimFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM;
            File dcimFolder = new File(dcimFolderPath);
        
            if (!dcimFolder.exists())
            {
                return result;
            }
        
            if (!dcimFolder.canRead())
            {
                return result;
            }
        
            String[] list = dcimFolder.list();
        
            if (list == null)
            {
                return result;
            }
        
            // первые 20 файлов jpg|png, также из подпапок, чьё имя не начинается с точки
            int limit = 20, count = 0;

            for (int i = 0, t = list.length; i < t && count < limit; i++)
            {
                File pFile = new File(dcimFolderPath + "/" + list[i]);
            
                if (!pFile.exists())
                {
                    // silence
                }
                else if (!pFile.canRead())
                {
                    // silence
                }
                else if (pFile.isDirectory())
                {
                    if (!list[i].startsWith("."))
                    {
                        String[] folderList = pFile.list();
                    
                        for (int j = 0, u = folderList.length; j < u && count < limit; j++)
                        {
                            String pName = folderList[j].toLowerCase(Locale.getDefault());
                        
                            if (pName.endsWith(".jpg") || pName.endsWith(".png"))
                            {
                                result.add(dcimFolderPath + "/" + list[i] + "/" + folderList[j]);
                                count++;
                            }
                        }
                    }
                }
                else if (pFile.isFile())
                {
                    String pName = list[i].toLowerCase(Locale.getDefault());
                
                    if (pName.endsWith(".jpg") || pName.endsWith(".png"))
                    {
                        result.add(dcimFolderPath + "/" + list[i]);
                        count++;
                    }
                }
            }
        }
        catch (Throwable anErr)
        {
            // ни в коем случае не ругаться
        }

        return result;
    }

    /**
     * Compares the English display name of the default locale's country with a fixed list of 15
     * country names. It returns true on the first match. An empty or unlisted country gives false.
     */
    static boolean isRussianRegion()
    {
        try
        {
            String pCountry = Locale.getDefault().getDisplayCountry(Locale.US);

            if (pCountry.equalsIgnoreCase("Russia"))
            {
                return true;
            }
            
            if (pCountry.equalsIgnoreCase("Ukraine"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Belarus"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Kazakhstan"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Uzbekistan"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Tajikistan"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Armenia"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Azerbaijan"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Moldova"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Latvia"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Lithuania"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Estonia"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Georgia"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Turkmenistan"))
            {
                return true;
            }
            if (pCountry.equalsIgnoreCase("Kyrgyzstan"))
            {
                return true;
            }
            return false;
        }
        catch (Throwable testEx)
        {
            logDebug("g_Cc", testEx);
        }

        return false;
    }

    /**
     * Joins the app-variant label from getAppVariant with the deviceKind letter. For example,
     * variant 0 and deviceKind 3 give the variant-0 label followed by W. Every log report carries
     * this string after its context code.
     */
    private static String getDeviceInfo()
    {
        String result = "";

        try
        {
            switch (getAppVariant())
            {
                case 0:
                    result = "Дурак++, ";
                    break;
                case 1:
                    result = "Durak++, ";
                    break;
                default:
                    result = "def, ";
                    break;
            }
        
            switch (deviceKind)
            {
                case 0:
                    result += "A";
                    break;
                case 1:
                    result += "B";
                    break;
                case 2:
                    result += "O";
                    break;
                case 3:
                    result += "W";
                    break;
                default:
                    result += "default";
                    break;
            }
        
        }
        catch (Throwable testEx)
        {
            logException("g_Gsn", testEx);
        }

        return result;
    }

    public interface Callback
    {
        void removeTopView();
    }

    public interface IntListener
    {
        void onPageScrolled(int inx);
    }

    public interface ViewIntListener
    {
        void onButtonClick(View view, int inx);
    }

};
