/*
 * Builds the whole interface in code and rebuilds it for each page: render either hands off to
 * renderMobile or lays out a TV screen with a side navigation column and a scrolling content
 * column, which the page builders then fill. Playback, live view, session, profile and library
 * state live in fields shared by all pages. Several main-looper handlers run repeating ticks for
 * the cursor, player controls, remote polling and progress saving, and each tick stops re-posting
 * once its player or view is gone. Blocking work is split across three executors, and decoded
 * posters are held in an LRU cache bounded by bytes. onCreate must set prefs, the session and isTv
 * before the first render, because every builder reads isTv.
 */
package dev.y5.stream;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int BG = 0xff09090c;
    private static final int PANEL = 0xff19191f;
    private static final int LINE = 0xff282830;
    private static final int WHITE = 0xfff7f5fa;
    private static final int MUTED = 0xffa3a1ad;
    private static final int PURPLE = 0xffbfa8ff;

    /**
     * A library item. favorite and played are the only non-final fields, so they can change on an
     * existing Entry while everything else stays fixed after construction.
     */
    static class Entry {
        final String id;
        final String title;
        final String type;
        final String description;
        final long resumeTicks;
        final String imageTag;
        boolean favorite;
        final String seriesName;
        final int seasonNumber;
        final int episodeNumber;
        boolean played;

        Entry(String id, String title, String type, String description, long resumeTicks, String imageTag,
              boolean favorite, String seriesName, int seasonNumber, int episodeNumber, boolean played) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.description = description;
            this.resumeTicks = resumeTicks;
            this.imageTag = imageTag;
            this.favorite = favorite;
            this.seriesName = seriesName;
            this.seasonNumber = seasonNumber;
            this.episodeNumber = episodeNumber;
            this.played = played;
        }
    }

    /**
     * Separate executors keep a task queued on one from waiting behind another. io and updateIo
     * each run their tasks one at a time in submission order, while artIo can run two at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService updateIo = Executors.newSingleThreadExecutor();
    private final ExecutorService artIo = Executors.newFixedThreadPool(2);
    /**
     * The capacity is counted in bytes because sizeOf returns each bitmap's byte count. A 300x450
     * ARGB_8888 poster takes 300*450*4 = 540,000 bytes, so about 15 of them fit in 8,388,608 bytes
     * before the least recently used ones are evicted.
     */
    private final LruCache<String, Bitmap> posterCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private final List<Entry> library = new ArrayList<>();
    private final List<Entry> catalogResults = new ArrayList<>();
    private String catalogResultType = "";
    private String catalogQuery = "";
    private SharedPreferences prefs;
    /**
     * volatile makes a write on one thread visible to reads on other threads without locking; the
     * same holds for adultToken below.
     */
    private volatile String authToken = "";
    private SessionStore sessionStore;
    private volatile String adultToken = "";
    private String profileId = "principal";
    private String profileName = "Principal";
    private LinearLayout root;
    private LinearLayout content;
    private String page = "Inicio";
    private String detailSeries = "";
    private String remoteTvId = "";
    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout playerChrome;
    private TextView playerPlayButton;
    private TextView playerClock;
    private SeekBar playerSeek;
    private LinearLayout liveBar;
    private Entry playingEntry;
    private Entry detailEntry;
    private boolean favoritesView;
    private WebView liveView;
    private View liveCursor;
    private int liveCursorX;
    private int liveCursorY;
    private int liveDirectionX;
    private int liveDirectionY;
    private long liveCursorStarted;
    private final Handler liveCursorHandler = new Handler(Looper.getMainLooper());
    /**
     * Moves the live cursor while a direction is held, re-posting itself every 16 ms. The step
     * grows with hold time: 7 dp under 300 ms, 11 dp up to 800 ms, then 18 dp. At density 2, a
     * press held for one second moves 36 px per tick. The tick stops for good once both directions
     * are zero or either view is null.
     */
    private final Runnable liveCursorTick = new Runnable() {
        @Override public void run() {
            if (liveView == null || liveCursor == null
                    || (liveDirectionX == 0 && liveDirectionY == 0)) return;
            long held = SystemClock.uptimeMillis() - liveCursorStarted;
            int step = dp(held > 800 ? 18 : held > 300 ? 11 : 7);
            moveLiveCursor(liveDirectionX * step, liveDirectionY * step);
            liveCursorHandler.postDelayed(this, 16);
        }
    };
    private LinearLayout liveScreen;
    private boolean liveExpanded;
    private boolean liveTribuna;
    private String tribunaDate;
    private JSONObject tribunaStatus;
    private JSONObject tribunaGuide;
    private LinearLayout tribunaCards;
    private ExoPlayer tribunaPlayer;
    private View liveCustomScreen;
    private int livePreviousSystemUiVisibility;
    private WebChromeClient.CustomViewCallback liveCustomCallback;
    private boolean remoteClosed;
    private long lastCommandSequence;
    private boolean isTv;
    private boolean connected;
    private boolean reportedStart;
    private boolean transcoding;
    private volatile boolean libraryLoading;
    private boolean awaitingInstallPermission;
    private final Handler adultHandler = new Handler(Looper.getMainLooper());
    /**
     * Clears the adult token and the cached library. It re-renders the home page only when neither
     * the live view nor the player is active, so an ongoing session is not torn down. It refreshes
     * the library in either case.
     */
    private final Runnable adultExpiry = () -> {
        adultToken = "";
        library.clear();
        detailEntry = null;
        if (liveView == null && player == null) render("Inicio");
        refreshLibrary();
    };
    private final Handler chromeHandler = new Handler(Looper.getMainLooper());
    /**
     * Repeats every 500 ms only while a player exists on TV. Without one, the next run does a
     * single update and then stops.
     */
    private final Runnable chromeTick = new Runnable() {
        @Override public void run() {
            updatePlayerChrome();
            if (player != null && isTv) chromeHandler.postDelayed(this, 500);
        }
    };
    private final Runnable hideChrome = this::hidePlayerChrome;
    private boolean scrubbing;
    private String mediaSourceId = "";
    private String playSessionId = "";
    private String trackEntryId = "";
    private String selectedSourceId = "";
    private int selectedAudioIndex = -1;
    private int selectedSubtitleIndex = -2;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Handler remoteHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 2.5 s. Once remoteClosed is set, or on a non-TV device, it returns without
     * re-posting, so polling needs a fresh post to restart.
     */
    private final Runnable remoteTick = new Runnable() {
        @Override public void run() {
            if (remoteClosed || !isTv) return;
            pollRemoteCommand();
            remoteHandler.postDelayed(this, 2500);
        }
    };
    /**
     * Saves the playback position every 15 s, and stops re-posting when either the player or
     * playingEntry is cleared.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (player == null || playingEntry == null) return;
            savePosition();
            progressHandler.postDelayed(this, 15000);
        }
    };

    /**
     * Returns early while scrubbing so the controls stay visible during a seek drag. The end
     * action checks that alpha is still 0, because something can raise alpha during the 220 ms
     * fade; in that case the chrome is kept. Only after a real hide is focus moved back to
     * playerView.
     */
    private void hidePlayerChrome() {
        if (playerChrome == null || scrubbing) return;
        playerChrome.animate().alpha(0f).setDuration(220).withEndAction(() -> {
            if (playerChrome != null && playerChrome.getAlpha() == 0f) {
                playerChrome.setVisibility(View.GONE);
                if (playerView != null) playerView.requestFocus();
            }
        }).start();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("y5_stream", MODE_PRIVATE);
        sessionStore = new SessionStore(this);
        // Reads the session token from SessionStore. The migration below then removes the older
        // "token" and "userId" preference keys once, guarded by localModeVersion.
        authToken = sessionStore.get();
        profileId = prefs.getString("profileId", "principal");
        // One-time migration: drop the stored token and user id
        if (prefs.getInt("localModeVersion", 0) < 1) {
            prefs.edit()
                    .remove("token")
                    .remove("userId")
                    .putInt("localModeVersion", 1)
                    .apply();
        }
        // Clear this specific saved server address so it is discovered again
        if (prefs.getString("server", "").equals("http://192.168.1.41:8097")) {
            prefs.edit().remove("server").apply();
        }
        // isTv requires both television UI mode and a screen at least 500 dp wide. A TV-mode
        // screen narrower than that gets the mobile layout.
        UiModeManager modes = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        isTv = modes != null && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                && getResources().getConfiguration().screenWidthDp >= 500;
        if (isTv) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // Renders the home page before any server connection, so the screen shows at once. The
        // server step then starts from the saved address.
        render("Inicio");
        connectLocalServer(prefs.getString("server", ""), false);
        // Discovery runs for any saved server address that is not https.
        if (!prefs.getString("server", "").startsWith("https://")) discoverServer();
    }

    @Override protected void onResume() {
        super.onResume();
        // Resumes an update install that was waiting on the install-unknown-apps permission. The
        // flag is cleared before installing, so a later resume does not start the install again.
        if (awaitingInstallPermission && getPackageManager().canRequestPackageInstalls()) {
            awaitingInstallPermission = false;
            installDownloadedUpdate();
        }
    }

    /**
     * Converts dp to pixels and rounds by adding 0.5 before truncating. For example, 7 dp at
     * density 2.625 is 18.375, plus 0.5, truncated to 18 px.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }
    /**
     * Adds a fixed 1 dp stroke in the colour given as stroke on top of the rounded fill.
     */
    private GradientDrawable outlined(int color, int radius, int stroke) {
        GradientDrawable drawable = background(color, radius); drawable.setStroke(dp(1), stroke); return drawable;
    }
    private GradientDrawable gradient(int radius, int... colors) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors); drawable.setCornerRadius(dp(radius)); return drawable;
    }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
    private void pad(View view, int horizontal, int vertical) { view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical)); }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }
    /**
     * Both listeners return false, so the view's normal click and key handling still runs after
     * the scale animation. On release, the view scales back to the focused 1.035 rather than 1 if
     * it holds focus, matching the focus zoom.
     */
    private void pressFeedback(View view) {
        view.setOnTouchListener((target, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                target.animate().scaleX(.96f).scaleY(.96f).setDuration(90).start();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                target.animate()
                        .scaleX(target.isFocused() ? 1.035f : 1f)
                        .scaleY(target.isFocused() ? 1.035f : 1f)
                        .setDuration(150).start();
            }
            return false;
        });
        view.setOnKeyListener((target, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Key down shrinks the view to 0.96; key up restores 1.035 when focused, or 1
                // otherwise.
                float scale = event.getAction() == KeyEvent.ACTION_DOWN ? .96f : target.isFocused() ? 1.035f : 1f;
                target.animate().scaleX(scale).scaleY(scale).setDuration(100).start();
            }
            return false;
        });
    }

    /**
     * The focus listener rebuilds the background on every focus change, adding a purple outline, a
     * slight zoom and an 8 dp elevation while focused.
     */
    private TextView button(String label, Runnable action) {
        TextView view = text(label, isTv ? 13 : 14, WHITE, true);
        pad(view, isTv ? 14 : 16, isTv ? 8 : 10); view.setGravity(Gravity.CENTER);
        view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END);
        view.setBackground(background(0xff26262d, 8)); view.setFocusable(true); view.setClickable(true);
        view.setOnClickListener(source -> action.run()); pressFeedback(view);
        view.setOnFocusChangeListener((view2, focused) -> {
            view.setBackground(focused ? outlined(0xff3a304c, 8, PURPLE) : background(0xff26262d, 8));
            view.setTextColor(WHITE);
            view.animate().scaleX(focused ? 1.02f : 1f).scaleY(focused ? 1.02f : 1f).setDuration(130).start();
            view.setElevation(focused ? dp(8) : 0);
        });
        return view;
    }
    private TextView playerBarAction(String label, Runnable action) {
        TextView view = text(label, 12, WHITE, true); pad(view, 10, 6); view.setGravity(Gravity.CENTER);
        view.setBackground(outlined(0xcc161820, 7, LINE)); view.setFocusable(true); view.setClickable(true);
        view.setOnClickListener(source -> action.run()); pressFeedback(view);
        view.setOnFocusChangeListener((view2, focused) -> view.setBackground(outlined(focused ? 0xff30284a : 0xcc161820, 7, focused ? PURPLE : LINE)));
        return view;
    }
    /**
     * Replaces the focus listener that button installed, so a primary button fills with purple on
     * focus instead of getting an outline. Its dark text colour is no longer reset to white.
     */
    private TextView primaryButton(String label, Runnable action) {
        TextView view = button(label, action);
        view.setTextColor(0xff17121f);
        view.setBackground(background(WHITE, 8));
        view.setOnFocusChangeListener((view2, focused) -> {
            view.setBackground(background(focused ? PURPLE : WHITE, 8));
            view.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f).setDuration(130).start();
            view.setElevation(dp(focused ? 10 : 3));
        });
        return view;
    }
    /**
     * Any label not matched below falls through to the settings icon. Passing an active label that
     * matches no item, as render does for "Perfil", draws the item in its non-current style.
     */
    private View navItem(String label, String active) {
        boolean current = label.equals(active);
        int icon = label.equals("Inicio") ? R.drawable.nav_home
                : label.equals("Películas") ? R.drawable.nav_movies
                : label.equals("Series") ? R.drawable.nav_series
                : label.equals("Directos") ? R.drawable.nav_live
                : label.equals("Perfil") ? R.drawable.nav_profile
                : R.drawable.nav_settings;
        FrameLayout item = new FrameLayout(this);
        item.setContentDescription(label);
        LinearLayout column = column(); column.setGravity(Gravity.CENTER);
        ImageView view = new ImageView(this);
        view.setImageResource(icon); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setColorFilter(current ? PURPLE : MUTED);
        column.addView(view, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView caption = text(label, 9, current ? WHITE : MUTED, current);
        caption.setGravity(Gravity.CENTER); caption.setSingleLine(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(3);
        column.addView(caption, params);
        item.addView(column, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        if (current) {
            View accent = new View(this); accent.setBackground(background(PURPLE, 2));
            item.addView(accent, new FrameLayout.LayoutParams(dp(3), dp(27), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        }
        // A colour of 0 gives non-current items a fully transparent background.
        item.setBackground(background(current ? 0xff211b2b : 0, 9)); item.setFocusable(true); item.setClickable(true);
        item.setOnClickListener(source -> render(label)); pressFeedback(item);
        item.setOnFocusChangeListener((view2, focused) -> {
            item.setBackground(background(focused ? 0xff30263d : current ? 0xff211b2b : 0, 9));
            view.setColorFilter(focused || current ? PURPLE : MUTED);
            caption.setTextColor(focused || current ? WHITE : MUTED);
            item.animate().scaleX(focused ? 1.04f : 1f).scaleY(focused ? 1.04f : 1f).setDuration(130).start();
        });
        return item;
    }
    private void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * Each call discards the previous view tree and builds a new one through setContentView. page
     * is stored first so that both renderMobile and the switch below read the new value.
     */
    private void render(String nextPage) {
        page = nextPage;
        if (!isTv) { renderMobile(); return; }
        // TVs shorter than 520 dp get smaller padding, gaps and nav item heights so all nav items
        // fit.
        boolean tightTv = getResources().getConfiguration().screenHeightDp < 520;
        root = row(); root.setGravity(Gravity.TOP); root.setBackgroundColor(BG); setContentView(root);
        LinearLayout nav = column(); pad(nav, 4, tightTv ? 8 : 14); nav.setBackgroundColor(0xff111116);
        root.addView(nav, new LinearLayout.LayoutParams(dp(60), -1));
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.y5_mascota);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP); nav.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
        gap(nav, tightTv ? 10 : 16);
        String[] pages = {"Inicio", "Películas", "Series", "Directos", "Ajustes"};
        for (String item : pages) {
            nav.addView(navItem(item, page), new LinearLayout.LayoutParams(-1, dp(tightTv ? 42 : 48))); gap(nav, tightTv ? 3 : 6);
        }
        // This weight-1 spacer takes up the remaining height, which pushes the profile item to the
        // bottom of the nav column.
        nav.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
        View profile = navItem("Perfil", "");
        profile.setContentDescription("Perfil: " + profileName);
        // Overrides the render("Perfil") listener that navItem installed, so this item opens the
        // profile chooser instead.
        profile.setOnClickListener(source -> chooseProfile());
        nav.addView(profile, new LinearLayout.LayoutParams(-1, dp(48)));
        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true);
        scroller.setVerticalScrollBarEnabled(false); root.addView(scroller, new LinearLayout.LayoutParams(0, -1, 1));
        content = column(); pad(content, 20, 14); scroller.addView(content);
        // "Temporadas" and "Ficha" have no nav item and are reached only through calls to render.
        // Every unmatched name, "Inicio" included, builds the home page.
        switch (page) {
            case "Películas": catalog("Películas", "Movie"); break;
            case "Series": seriesCatalog(); break;
            case "Temporadas": seriesPage(); break;
            case "Ficha": detailPage(); break;
            case "Directos": directos(); break;
            case "Ajustes": ajustes(); break;
            default: inicio(); break;
        }
    }

}
