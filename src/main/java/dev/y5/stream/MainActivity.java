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
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int BG = 0xff09090c;
    private static final int PANEL = 0xff19191f;
    private static final int LINE = 0xff282830;
    private static final int WHITE = 0xfff7f5fa;
    private static final int MUTED = 0xffa3a1ad;
    private static final int PURPLE = 0xffbfa8ff;

    /**
     * A single library item. The code converts resumeTicks to milliseconds by dividing by 10,000,
     * and back by multiplying by 10,000. Only favorite and played can change after construction.
     * Episodes are ordered by seasonNumber, then episodeNumber.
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

        Entry(String id, String title, String type, String description, long resumeTicks, String imageTag, boolean favorite,
              String seriesName, int seasonNumber, int episodeNumber, boolean played) {
            this.id = id; this.title = title; this.type = type; this.description = description; this.resumeTicks = resumeTicks;
            this.imageTag = imageTag; this.favorite = favorite; this.seriesName = seriesName;
            this.seasonNumber = seasonNumber; this.episodeNumber = episodeNumber; this.played = played;
        }
    }

    /**
     * Separate executors keep a task queued on one from waiting behind another. io and updateIo
     * each run their tasks one at a time in submission order, while artIo can run two at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService updateIo = Executors.newSingleThreadExecutor();
    /**
     * Two worker threads mean at most two poster downloads run at once; the others queue in
     * submission order.
     */
    private final ExecutorService artIo = Executors.newFixedThreadPool(2);
    /**
     * The capacity is counted in bytes because sizeOf returns each bitmap's byte count. A 300x450
     * ARGB_8888 poster takes 300*450*4 = 540,000 bytes, so about 15 of them fit in 8,388,608 bytes
     * before the least recently used ones are evicted.
     */
    private final LruCache<String, Bitmap> posterCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * The entries shown on the home and catalog pages. The remote panel also searches this list by
     * id to find the item that is playing.
     */
    private final List<Entry> library = new ArrayList<>();
    /**
     * Used instead of library only while catalogResultType equals the media type of the page being
     * drawn.
     */
    private final List<Entry> catalogResults = new ArrayList<>();
    private String catalogResultType = "";
    /**
     * An empty query and an empty result type both mean no search or favorites filter is active.
     */
    private String catalogQuery = "";
    private SharedPreferences prefs;
    /**
     * volatile makes a write on one thread visible to reads on other threads without locking; the
     * same holds for adultToken below.
     */
    private volatile String authToken = "";
    private SessionStore sessionStore;
    /**
     * volatile makes a write from one thread visible to reads on other threads; an empty value is
     * what mobileSettings checks to decide whether private content is unlocked.
     */
    private volatile String adultToken=""; private String profileName="Principal";
    private String profileId = "principal";
    private LinearLayout root;
    /**
     * The container that every page builder here appends to, in the order the views should appear.
     */
    private LinearLayout content;
    /**
     * page picks the screen in renderMobile; detailSeries and detailEntry hold the target of the
     * series and detail screens, and remoteTvId holds the device picked for remote control.
     */
    private String page="Inicio"; private String detailSeries=""; private Entry detailEntry; private String remoteTvId="";
    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout playerChrome;
    private TextView playerPlayButton;
    private TextView playerClock;
    private SeekBar playerSeek;
    private LinearLayout liveBar;
    private Entry playingEntry;
    private boolean favoritesView;
    private WebView liveView;
    private View liveCursor;
    /**
     * Cursor centre in WebView pixels. It has the same origin as the page because both views sit
     * at the top-left of one FrameLayout.
     */
    private int liveCursorX;
    private int liveCursorY;
    /**
     * Only reset to zero here, when the live page closes, together with the pending liveCursorTick
     * posts.
     */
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
    /**
     * True only when the live page address starts with the tribuna.lol HTTPS prefix; it turns on
     * request blocking, the auto-fullscreen script and the TV cursor.
     */
    private boolean liveTribuna;
    private String tribunaDate;
    private JSONObject tribunaStatus;
    private JSONObject tribunaGuide;
    private LinearLayout tribunaCards;
    /**
     * At most one player at a time; listeners compare against this field to ignore a player that
     * has since been replaced.
     */
    private ExoPlayer tribunaPlayer;
    private View liveCustomScreen;
    /**
     * System UI flags saved before entering video fullscreen and restored exactly when it ends.
     */
    private int livePreviousSystemUiVisibility;
    private WebChromeClient.CustomViewCallback liveCustomCallback;

    /**
     * Once true, startRemoteControl does nothing and the polling loop stops at its next tick.
     */
    private boolean remoteClosed;

    /**
     * Highest command sequence already handled. It is sent as since and compared against each
     * reply.
     */
    private long lastCommandSequence;
    private boolean isTv;

    /**
     * Set elsewhere; ajustes shows the pair and logout buttons only while this is true and the
     * saved address is HTTPS.
     */
    private boolean connected;
    /**
     * Makes sure the progress loop is started only once for each openPlayer call.
     */
    private boolean reportedStart;
    private boolean transcoding;
    private volatile boolean libraryLoading;
    /** A refresh asked for while a load runs; it runs again once that load has ended. */
    private volatile boolean libraryStale;
    private boolean awaitingInstallPermission;
    /**
     * Bound to the main looper so `adultExpiry` runs on the UI thread, where the library list and
     * views may be touched.
     */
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
    /**
     * Kept as one instance so removeCallbacks can cancel an auto-hide that is already queued.
     */
    private final Runnable hideChrome = this::hidePlayerChrome;
    /**
     * True while the seek bar is being dragged by touch; it stops position updates and per-change
     * seeks from fighting the drag.
     */
    private boolean scrubbing;
    private String mediaSourceId = "";
    private String playSessionId = "";
    /**
     * These selections belong to the entry in trackEntryId and are reset when a different entry
     * starts. Audio -1 means no audioIndex is sent. Subtitle -2 means no subtitleIndex is sent, -1
     * sends -1 and disables text tracks in the player, and 0 or more is sent as is.
     */
    private String trackEntryId = "";
    private String selectedSourceId = "";
    private int selectedAudioIndex = -1;
    private int selectedSubtitleIndex = -2; // -2: por defecto, -1: sin subtítulos, >=0: elegido.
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
            progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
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
        view.setOnFocusChangeListener((source, focused) -> {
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
        view.setOnFocusChangeListener((source, focused) -> view.setBackground(outlined(focused ? 0xff30284a : 0xcc161820, 7, focused ? PURPLE : LINE)));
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
        view.setOnFocusChangeListener((source, focused) -> {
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
        item.setOnFocusChangeListener((source, focused) -> {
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

    /*
     * Builds the phone interface of a media library client entirely in code, choosing what to show
     * from the page field and the connection state each time renderMobile runs. Library entries sit in
     * one shared list, and the home, series and detail screens filter it again on every render rather
     * than caching views. Network calls run in order on one background executor and post their results
     * back with runOnUiThread. The chosen device id and the shown entry or series live in fields, so a
     * later render can read them.
     */

    /**
     * Rebuilds the whole view tree from scratch and replaces the content view, so nothing from the
     * last render survives except the fields.
     */
    private void renderMobile() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout shell = column();
        pad(shell, 18, 18);
        scroll.addView(shell);
        setContentView(scroll);

        // Header: mascot, app title and settings button.
        LinearLayout headerBar = row();
        ImageView mascot = new ImageView(this);
        mascot.setImageResource(R.drawable.y5_mascota);
        mascot.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerBar.addView(mascot,new LinearLayout.LayoutParams(dp(48),dp(48)));
        LinearLayout titleBlock = column();
        titleBlock.setPadding(dp(12),0,0,0);
        titleBlock.addView(text("Y5 STREAM", 20, WHITE, true));
        titleBlock.addView(text("Y5 PROJECTS", 10, PURPLE, true));
        headerBar.addView(titleBlock,new LinearLayout.LayoutParams(0,-2,1));
        headerBar.addView(button("⚙", () -> render("Ajustes")));
        shell.addView(headerBar);
        gap(shell, 20);

        // These pages are checked before the connection test, so settings, detail and series
        // screens still open while disconnected; Directos below is only reachable once connected.
        if (page.equals("Ajustes")) { mobileSettings(shell); return; }
        if (page.equals("Ficha")) { mobileDetail(shell); return; }
        if (page.equals("Temporadas")) { mobileSeries(shell); return; }

        // Not connected yet: offer to connect to the computer.
        if (!connected) {
            shell.addView(text("Tu cine, en cualquier pantalla de casa.", 29, WHITE, true));
            gap(shell, 10);
            shell.addView(text("Buscando el servidor Y5 en tu red local.", 15, MUTED, false));
            gap(shell, 22);
            shell.addView(primaryButton("Conectar con el ordenador  →", this::connectDialog));
            return;
        }

        LinearLayout profileBar = row();
        profileBar.addView(button("◉  " + profileName, this::chooseProfile),
                new LinearLayout.LayoutParams(0, -2, 1));
        profileBar.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        profileBar.addView(button("TV", this::chooseRemoteTv));
        profileBar.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        profileBar.addView(button("↻", this::refreshLibrary));
        shell.addView(profileBar);
        gap(shell,18);
        if(page.equals("Directos")){mobileDirectos(shell);return;}
        shell.addView(button("●  Ver directos  →",()->render("Directos")));
        gap(shell,18);
        // With an empty library the method returns here, so none of the sections below would ever
        // run against an empty list.
        if (library.isEmpty()) {
            shell.addView(text("Tu biblioteca está vacía", 27, WHITE, true));
            gap(shell,9);
            shell.addView(text("Añade vídeos en la página de organización del ordenador.",15,MUTED,false));
            return;
        }

        // The featured item is the first Movie in library order; if there are no movies it falls
        // back to the first entry of any type, which the empty check above guarantees exists.
        Entry featured=null; for(Entry e:library) if(e.type.equals("Movie")){featured=e;break;}
        if(featured==null)featured=library.get(0);
        mobileFeatured(shell,featured);

        List<Entry> continueWatching=new ArrayList<>();
        // Only items with a saved position that are not yet marked played count as in progress, so
        // a finished item with leftover resume ticks stays out of this row.
        for(Entry e:library)if(e.resumeTicks>0&&!e.played)continueWatching.add(e);
        if(!continueWatching.isEmpty()){
            gap(shell,27); mobileSection(shell,"Seguir viendo",continueWatching.size());
            HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.setClipToPadding(false);
            LinearLayout hr=row(); hr.setGravity(Gravity.TOP);
            for(Entry e:continueWatching){
                LinearLayout card=mobilePosterCard(e,e.title,"●  Continuar",()->showDetail(e),140);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(140),-2); lp.rightMargin=dp(12); hr.addView(card,lp);
            }
            hs.addView(hr); shell.addView(hs);
        }

        List<Entry> movies=new ArrayList<>();
        for(Entry e:library)if(e.type.equals("Movie"))movies.add(e);
        if(!movies.isEmpty()){gap(shell,27);mobileSection(shell,"Películas y vídeos",movies.size());mobileGrid(shell,movies,false);}
        List<String> seriesNames=seriesNames();
        if(!seriesNames.isEmpty()){
            gap(shell,27);mobileSection(shell,"Series",seriesNames.size());
            List<Entry> cards=new ArrayList<>();
            // Keeps one card per series name, the first matching Episode in library order, so the
            // grid shows series and not episodes; the order follows seriesNames().
            for(String name:seriesNames)for(Entry e:library)if(e.type.equals("Episode")&&e.seriesName.equals(name)){cards.add(e);break;}
            mobileGrid(shell,cards,true);
        }
        gap(shell,32); shell.addView(text("Y5 PROJECTS  ·  TU CINE",10,MUTED,true));
    }
    /**
     * Section header row: the title takes the remaining width through a weight of 1, and the item
     * count sits at the right edge.
     */
    private void mobileSection(LinearLayout shell,String title,int count){LinearLayout r=row();r.addView(text(title,23,WHITE,true),new LinearLayout.LayoutParams(0,-2,1));r.addView(text(String.valueOf(count),12,PURPLE,true));shell.addView(r);gap(shell,12);}
    private void mobileFeatured(LinearLayout shell,Entry e){
        // clipToOutline lets the rounded gradient background clip the poster and the overlay at
        // its corners.
        FrameLayout hero=new FrameLayout(this); hero.setBackground(gradient(20,0xFF2D2450,0xFF13263A)); hero.setClipToOutline(true);
        ImageView art=new ImageView(this); art.setScaleType(ImageView.ScaleType.CENTER_CROP); hero.addView(art,new FrameLayout.LayoutParams(dp(170),-1,Gravity.RIGHT)); loadPoster(e,art);
        // The horizontal gradient fades from opaque on the left to mostly transparent on the
        // right, so the text stays readable over the poster that is anchored to the right.
        View wash=new View(this); wash.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF191529,0xEF191529,0x3D191529})); hero.addView(wash,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout copy=column(); pad(copy,20,19); copy.addView(text("✦  DESTACADO",10,PURPLE,true)); gap(copy,15);
        // Episodes show the series name and not the episode title, since the featured slot
        // promotes the show as a whole.
        TextView t=text(e.type.equals("Episode")?e.seriesName:e.title,28,WHITE,true); t.setMaxWidth(dp(220)); t.setMaxLines(3); copy.addView(t); gap(copy,9);
        TextView d=text(e.description.isEmpty()?"Tu próxima historia empieza aquí.":e.description,13,0xFFD8D5E4,false); d.setMaxWidth(dp(215)); d.setMaxLines(3); d.setEllipsize(TextUtils.TruncateAt.END); copy.addView(d); gap(copy,17); copy.addView(primaryButton("Ver ficha  →",()->showDetail(e))); hero.addView(copy,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
        hero.setOnClickListener(v->showDetail(e)); pressFeedback(hero); shell.addView(hero,new LinearLayout.LayoutParams(-1,dp(278)));
    }
    /**
     * Builds a clickable poster card; the poster height is width times 1.27, so a 140 dp card gets
     * a poster (int)177.8 = 177 dp tall.
     */
    private LinearLayout mobilePosterCard(Entry entry,String title,String meta,Runnable action,int width){
        LinearLayout card=column(); card.setBackground(outlined(PANEL,15,LINE));
        FrameLayout poster=new FrameLayout(this); poster.setBackground(gradient(15,0xFF30274B,0xFF1A2738)); ImageView art=new ImageView(this); art.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.addView(art,new FrameLayout.LayoutParams(-1,-1)); loadPoster(entry,art);
        card.addView(poster,new LinearLayout.LayoutParams(-1,dp((int)(width*1.27f))));
        TextView name=text(title,15,WHITE,true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); pad(name,11,8); card.addView(name);
        // Meta text that starts with the dot marker, as in the resume labels, uses the accent
        // color; any other text uses the muted color.
        TextView sub=text(meta,11,meta.startsWith("●")?PURPLE:MUTED,false); sub.setMaxLines(1); sub.setEllipsize(TextUtils.TruncateAt.END); sub.setPadding(dp(11),0,dp(11),dp(12)); card.addView(sub);
        card.setClickable(true); card.setOnClickListener(v->action.run()); pressFeedback(card); return card;
    }
    private void mobileGrid(LinearLayout shell,List<Entry> cards,boolean series){
        // Uses three columns at a screen width of 620 dp or more and two below that.
        int columns=getResources().getConfiguration().screenWidthDp>=620?3:2;
        // The 36 dp horizontal padding and the 10 dp gaps are taken off before the width is shared
        // out: at 400 dp it is (400-36-10)/2 = 177; at 700 dp it is (700-36-20)/3 = 214; at 280 dp
        // it would be 117, raised to the minimum of 125.
        int width=Math.max(125,(getResources().getConfiguration().screenWidthDp - 36 - (columns - 1)*10) / columns);
        GridLayout grid=new GridLayout(this); grid.setColumnCount(columns);
        for(Entry e:cards){
            // Series cards open the episode list for that name; other cards open the detail
            // screen, and the label moves through played, then in progress, then the default.
            LinearLayout card=mobilePosterCard(e,series?e.seriesName:e.title,series?"Ver capítulos  →":(e.played?"✓  Vista":(e.resumeTicks>0?"●  Continuar":"Ver ficha  →")),()->{if(series)showSeries(e.seriesName);else showDetail(e);},width);
            // The child count is read before addView, so (count+1) is this card's position from 1;
            // every card except those in the last column gets the 10 dp right gap, for example
            // positions 1 and 3 with two columns, but not 2 and 4.
            GridLayout.LayoutParams lp=new GridLayout.LayoutParams(); lp.width=dp(width); if((grid.getChildCount()+1)%columns!=0)lp.rightMargin=dp(10); lp.bottomMargin=dp(12); grid.addView(card,lp);
        }
        shell.addView(grid);
    }
    private void mobileDetail(LinearLayout shell) {
        // Falls back to the home page when no entry was chosen, which keeps the code below from
        // reading a null detailEntry.
        if (detailEntry == null) { render("Inicio"); return; }
        Entry entry = detailEntry;
        shell.addView(button("←  " + (entry.type.equals("Episode") ? entry.seriesName : "Biblioteca"), this::onBackPressed));
        gap(shell, 20);
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(gradient(18, 0xFF30274B, 0xFF18273A));
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(dp(186), dp(265));
        posterParams.gravity = Gravity.CENTER_HORIZONTAL;
        shell.addView(poster, posterParams);
        loadPoster(entry, poster);
        gap(shell, 19);
        shell.addView(text(entry.type.equals("Episode")
                ? entry.seriesName.toUpperCase() + "  ·  T" + entry.seasonNumber + " E" + entry.episodeNumber
                : "Y5 STREAM  ·  PELÍCULA", 11, PURPLE, true));
        gap(shell, 8);
        shell.addView(text(entry.title, 31, WHITE, true));
        gap(shell, 11);
        shell.addView(text(entry.description.isEmpty() ? "Sin sinopsis disponible." : entry.description,
                15, MUTED, false));
        gap(shell, 21);
        // The play label only changes with resumeTicks; both labels lead to the same play(entry)
        // call.
        shell.addView(primaryButton(entry.resumeTicks > 0 ? "▶  Continuar en este móvil" : "▶  Reproducir en este móvil",
                () -> play(entry)));
        gap(shell, 9);
        shell.addView(button("Enviar a la TV  ↗", () -> chooseTv(entry)));
        gap(shell, 12);
        LinearLayout buttons = row();
        // The buttons pass the opposite of the current flag, so each tap toggles it; the label
        // shows the flag as it was when this screen was built.
        buttons.addView(button(entry.favorite ? "★  Favorito" : "☆  Favorito", () -> setFavorite(entry, !entry.favorite)),
                new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(new View(this), new LinearLayout.LayoutParams(dp(9), 1));
        buttons.addView(button(entry.played ? "✓  Vista" : "Marcar vista", () -> setWatched(entry, !entry.played)),
                new LinearLayout.LayoutParams(0, -2, 1));
        shell.addView(buttons);
        if (entry.type.equals("Episode")) {
            gap(shell, 20);
            shell.addView(button("Todos los capítulos  →", () -> showSeries(entry.seriesName)));
        }
    }

    private void mobileSeries(LinearLayout shell) {
        shell.addView(button("←  Biblioteca", () -> render("Inicio")));
        gap(shell, 18);
        List<Entry> episodes = new ArrayList<>();
        // Episodes are found by an exact match of seriesName against detailSeries and then sorted
        // by season and then by episode number.
        for (Entry entry : library) if (entry.type.equals("Episode") && entry.seriesName.equals(detailSeries)) episodes.add(entry);
        episodes.sort((a, b) -> a.seasonNumber != b.seasonNumber ? a.seasonNumber - b.seasonNumber : a.episodeNumber - b.episodeNumber);
        // An unknown or empty series name ends up here and gets a message instead of the header,
        // which would otherwise read episodes.get(0).
        if (episodes.isEmpty()) { shell.addView(text("No hay capítulos disponibles.", 16, MUTED, false)); return; }
        Entry first = episodes.get(0);
        LinearLayout head = row();
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        head.addView(poster, new LinearLayout.LayoutParams(dp(104), dp(150)));
        loadPoster(first, poster);
        LinearLayout titles = column();
        titles.setPadding(dp(17), 0, 0, 0);
        titles.addView(text("SERIE  ·  Y5 STREAM", 10, PURPLE, true));
        gap(titles, 8);
        titles.addView(text(detailSeries, 27, WHITE, true));
        gap(titles, 7);
        titles.addView(text(episodes.size() + " capítulos", 13, MUTED, false));
        head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        shell.addView(head);
        gap(shell, 25);
        // -1 starts the tracker so the first episode prints a season header; since the list is
        // sorted, each later header appears once, when the season number changes.
        int season = -1;
        for (Entry episode : episodes) {
            if (season != episode.seasonNumber) {
                season = episode.seasonNumber;
                shell.addView(text("TEMPORADA " + season, 12, PURPLE, true));
                gap(shell, 10);
            }
            LinearLayout card = column();
            pad(card, 16, 13);
            card.setBackground(outlined(PANEL, 13, LINE));
            card.addView(text("E" + episode.episodeNumber + "  " + episode.title, 17, WHITE, true));
            gap(card, 4);
            card.addView(text(episode.played ? "✓ Visto" : episode.resumeTicks > 0 ? "● Continuar viendo" : "Ver ficha  →", 12, MUTED, false));
            card.setOnClickListener(v -> showDetail(episode));
            pressFeedback(card);
            shell.addView(card);
            gap(shell, 10);
        }
    }

    private void mobileSettings(LinearLayout shell) {
        shell.addView(button("←  Biblioteca", () -> render("Inicio")));
        gap(shell, 18);
        shell.addView(text("Ajustes", 30, WHITE, true));
        gap(shell, 8);
        shell.addView(text(connected ? "●  Biblioteca conectada" : "○  Buscando ordenador", 14,
                connected ? 0xFF72D9B3 : MUTED, false));
        gap(shell, 22);
        shell.addView(button("Dirección del ordenador", this::connectDialog));
        gap(shell, 10);
        shell.addView(button("Actualizar biblioteca", this::refreshLibrary));
        gap(shell, 10);
        shell.addView(button("Buscar actualización de la app", () -> checkAppUpdate(true)));
        gap(shell, 10);
        // The button label and the action both read adultToken at the time of rendering, so it
        // shows unlock when the token is empty and hide when one is held.
        shell.addView(button(adultToken.isEmpty() ? "Contenido privado" : "Ocultar contenido privado", () -> {
            if (adultToken.isEmpty()) showAdultPin(); else lockAdult();
        }));
        gap(shell, 10);
    }

    private void chooseTv(Entry entry) {
        // The server address is read on the UI thread before the task is queued, so the background
        // task uses the value as it was at the time of the tap.
        String server = prefs.getString("server", "");
        io.execute(() -> { try {
            JSONArray rows = request(server, "/api/devices", "GET", null).optJSONArray("Devices");
            List<String> ids = new ArrayList<>(), names = new ArrayList<>();
            // A missing Devices array gives null, which the loop condition treats as no devices
            // and not as an error.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject d = rows.optJSONObject(i); if (d == null) continue;
                String id = d.optString("Id"), name = d.optString("Name");
                // The phone's own device and entries without an id are skipped; ids and names grow
                // together, so the dialog position w picks the matching id.
                if (!id.equals(deviceId()) && !id.isEmpty()) { ids.add(id);
                names.add(name.isEmpty() ? "Y5 Stream TV" : name); }
            }
            runOnUiThread(() -> {
                // The lists are only read here, after the worker has stopped adding to them; an
                // empty result gives a hint and no dialog.
                if (ids.isEmpty()) { toast("Abre Y5 Stream en la TV y conecta la misma biblioteca"); return; }
                new AlertDialog.Builder(this).setTitle("Enviar a qué TV")
                    .setItems(names.toArray(new String[0]), (d,w)->sendToTv(ids.get(w),entry))
                    .setNegativeButton("Cancelar",null).show();
            });
        } catch(Exception e){runOnUiThread(()->toast("No se encontraron televisores: "+e.getMessage()));} });
    }

    /**
     * Asks the server to start this entry on the chosen device; the request is queued behind any
     * earlier task on the same worker.
     */
    private void sendToTv(String targetId, Entry entry) {
        String server = prefs.getString("server", "");
        io.execute(() -> { try {
            JSONObject payload = new JSONObject();
            payload.put("deviceId", targetId); payload.put("itemId", entry.id);
            request(server, "/api/cast", "POST", payload);
            // remoteTvId is set only when the request returned without an exception, so a failed
            // send keeps the device that was remembered before.
            runOnUiThread(()->{remoteTvId=targetId;toast("Enviado a la TV: "+entry.title);showRemotePanel();});
        } catch(Exception e){runOnUiThread(()->toast("No se pudo enviar: "+e.getMessage()));} });
    }

    /**
     * Works like chooseTv but only stores the chosen device and opens the remote panel, with
     * nothing sent to it.
     */
    private void chooseRemoteTv() {
        String server=prefs.getString("server","");
        io.execute(()->{try{
            JSONArray rows=request(server,"/api/devices","GET",null).optJSONArray("Devices");
            List<String> ids=new ArrayList<>(),names=new ArrayList<>();
            // optString with a fallback replaces a missing Name with the default label, and the
            // own device and empty ids are left out of the list as in chooseTv.
            for(int i=0;rows!=null&&i<rows.length();i++){JSONObject d=rows.optJSONObject(i);if(d==null)continue;String id=d.optString("Id");if(!id.isEmpty()&&!id.equals(deviceId())){ids.add(id);names.add(d.optString("Name","Y5 Stream TV"));}}
            runOnUiThread(()->{if(ids.isEmpty()){toast("Abre Y5 Stream en la TV primero");return;}new AlertDialog.Builder(this).setTitle("Controlar TV").setItems(names.toArray(new String[0]),(d,w)->{remoteTvId=ids.get(w);showRemotePanel();}).show();});
        }catch(Exception e){runOnUiThread(()->toast("No se encontró la TV"));}});
    }

    /*
     * Builds the activity's screens in code and drives a remote TV from them. Page builders such as
     * heading, inicio, homeRail and catalog append views to the shared content layout, reading the
     * in-memory library and the catalog filter state. The remote panel is a dialog that polls the
     * server's device list every few seconds and sends control commands. All network calls run on the
     * single-thread io executor, and their results are posted back to the UI thread with
     * runOnUiThread. The server address always comes from the "server" preference, and the target TV
     * comes from remoteTvId.
     */

    /**
     * Opens the control dialog for the chosen TV. It starts a self-rescheduling poll that
     * refreshes the status, time, seek bar and next-episode button until the dialog is dismissed.
     */
    private void showRemotePanel() {
        if (remoteTvId.isEmpty()) {
            chooseRemoteTv();
            return;
        }
        LinearLayout panel = column();
        pad(panel, 24, 18);
        TextView eyebrow = text("MANDO Y5", 13, PURPLE, true);
        panel.addView(eyebrow);
        gap(panel, 14);
        TextView status = text("Conectando con la TV…", 19, WHITE, true);
        panel.addView(status);
        gap(panel, 5);
        TextView timeText = text("--:-- / --:--", 13, MUTED, false);
        panel.addView(timeText);
        gap(panel, 12);

        SeekBar seek = new SeekBar(this);
        seek.setMax(1000);
        seek.setEnabled(false);
        panel.addView(seek, new LinearLayout.LayoutParams(-1, dp(44)));
        gap(panel, 14);
        // Single-element arrays let the listener and poll lambdas share and change these values.
        // The duration stays 0 until a poll reports one, which keeps seeking disabled.
        final long[] duration = new long[]{0};
        final boolean[] scrubbing = new boolean[]{false};
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && duration[0] > 0) {
                    // The bar runs from 0 to 1000 parts of the duration. For example, a duration
                    // of 90000 ms at progress 250 gives 90000*250/1000 = 22500 ms. The
                    // multiplication happens in long arithmetic before the division.
                    long position = duration[0] * progress / 1000;
                    timeText.setText(playbackTime(position) + " / " + playbackTime(duration[0]));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar bar) { scrubbing[0] = true; }
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                scrubbing[0] = false;
                // Only one Seek command is sent per drag, when the finger lifts. Moving the thumb
                // before the first duration arrives sends nothing.
                if (duration[0] > 0) remoteControl("Seek", duration[0] * bar.getProgress() / 1000);
            }
        });

        panel.addView(button("⏯  Reproducir / pausar", () -> remoteControl("Toggle")));
        gap(panel, 10);
        LinearLayout row = row();
        row.addView(button("↶  10 s", () -> remoteControl("Back10")));
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        row.addView(button("10 s  ↷", () -> remoteControl("Forward10")));
        panel.addView(row);
        gap(panel, 10);
        TextView nextButton = button("Siguiente capítulo  →", () -> remoteControl("Next"));
        // Stays hidden until a poll finds a playing library item that has a following episode.
        nextButton.setVisibility(View.GONE);
        panel.addView(nextButton);

        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Controlar TV")
            .setView(panel)
            .setPositiveButton("Cerrar", null)
            .create();
        Handler ui = new Handler(Looper.getMainLooper());
        // The id and URL are captured when the dialog opens, so every poll of this dialog asks
        // about the same TV on the same server.
        String targetId = remoteTvId;
        String serverUrl = prefs.getString("server", "");
        // Polls the TV state every 2.5 s while the dialog is open.
        final Runnable[] refresh = new Runnable[1];
        // The runnable reads itself through the array, which lets it post itself again.
        refresh[0] = () -> {
            // Once the dialog has closed, the chain ends here for any run that was already queued.
            if (!dialog.isShowing()) return;
            // The HTTP request runs off the main thread. Only the view updates are posted back to
            // it.
            io.execute(() -> {
                try {
                    JSONObject response = request(serverUrl, "/api/devices", "GET", null);
                    JSONArray devices = response.optJSONArray("Devices");
                    JSONObject tv = null;
                    // A missing "Devices" array skips the loop and leaves tv null, so it is
                    // reported as a disconnected TV.
                    for (int i = 0; devices != null && i < devices.length(); i++) {
                        JSONObject candidate = devices.optJSONObject(i);
                        if (candidate != null && targetId.equals(candidate.optString("Id"))) {
                            tv = candidate;
                            break;
                        }
                    }
                    JSONObject selectedTv = tv;
                    runOnUiThread(() -> {
                        // The dialog can close while the request is in flight, so the check is
                        // repeated before touching its views.
                        if (!dialog.isShowing()) return;
                        if (selectedTv == null) {
                            status.setText("TV desconectada");
                            seek.setEnabled(false);
                            nextButton.setVisibility(View.GONE);
                            return;
                        }
                        JSONObject playback = selectedTv.optJSONObject("Playback");
                        if (playback == null) {
                            status.setText("Nada en reproducción");
                            timeText.setText("--:-- / --:--");
                            seek.setEnabled(false);
                            nextButton.setVisibility(View.GONE);
                            return;
                        }
                        status.setText((playback.optBoolean("IsPlaying") ? "▶  " : "⏸  ") + playback.optString("Title", "Vídeo"));
                        Entry current = null;
                        for (Entry item : library) {
                            // If the playing id is not in the library, current stays null and is
                            // passed to nextEpisode as null.
                            if (item.id.equals(playback.optString("ItemId"))) {
                                current = item;
                                break;
                            }
                        }
                        nextButton.setVisibility(nextEpisode(current) == null ? View.GONE : View.VISIBLE);
                        long total = playback.optLong("DurationMs"), position = playback.optLong("PositionMs");
                        duration[0] = total;
                        seek.setEnabled(total > 0);
                        if (!scrubbing[0]) {
                            timeText.setText(playbackTime(position) + " / " + (total > 0 ? playbackTime(total) : "--:--"));
                            // For example, position 30000 and total 120000 give 30000*1000/120000
                            // = 250. Math.min caps the progress at 1000 if the reported position
                            // runs past the duration. With no total, the bar goes to 0.
                            seek.setProgress(total > 0 ? (int) Math.min(1000, position * 1000 / total) : 0);
                        }
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> { if (dialog.isShowing()) { status.setText("TV desconectada"); seek.setEnabled(false); } });
                }
                // Reposting happens once this poll has finished, whatever the network outcome, so
                // a slow server never piles polls up and polling continues until the dialog closes.
                finally { ui.postDelayed(refresh[0], 2500); }
            });
        };
        // Removing the pending callback on dismiss stops the loop. The isShowing checks cover a
        // run that was already executing.
        dialog.setOnDismissListener(closed -> ui.removeCallbacks(refresh[0]));
        dialog.show();
        // The first poll runs at once instead of waiting 2.5 s.
        ui.post(refresh[0]);
    }

    /**
     * A position of 0 is harmless here, because positionMs is only put into the body for "Seek".
     */
    private void remoteControl(String command) { remoteControl(command, 0); }

    private void remoteControl(String command, long positionMs) {
        String url = prefs.getString("server", "");
        // The target TV is read before the task is queued, so a later change to remoteTvId does
        // not redirect a command that is already pending.
        String deviceId = remoteTvId;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("deviceId", deviceId);
                body.put("command", command);
                if (command.equals("Seek")) body.put("positionMs", positionMs);
                request(url, "/api/control", "POST", body);
            } catch (Exception ignored) {
                runOnUiThread(() -> toast("No se pudo controlar la TV"));
            }
        });
    }

    /**
     * Writes the standard page header into content: an uppercase eyebrow with the title, the large
     * title, then the subtitle, with fixed gaps.
     */
    private void heading(String title, String subtitle) {
        TextView eyebrow = text("Y5  /  " + title.toUpperCase(), 10, PURPLE, true);
        eyebrow.setLetterSpacing(0.18f);
        content.addView(eyebrow);
        gap(content, 8);
        content.addView(text(title, 29, WHITE, true));
        gap(content, 4);
        content.addView(text(subtitle, 14, MUTED, false));
        gap(content, 21);
    }

    /**
     * Draws the home page. It shows a hero banner with a poster, a fade, text and two buttons,
     * then up to three horizontal rails built from the library.
     */
    private void inicio() {
        FrameLayout visual = new FrameLayout(this);
        visual.setBackgroundColor(BG);
        // The hero is the first Movie in the library if there is one, otherwise the first entry.
        // With an empty library it is null, and the banner switches to generic text with buttons
        // for the settings and live pages.
        Entry hero = library.isEmpty() ? null : library.get(0);
        for (Entry item : library) {
            if (item.type.equals("Movie")) {
                hero = item;
                break;
            }
        }
        if (hero != null) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            visual.addView(image, new FrameLayout.LayoutParams(-1, -1));
            loadPoster(hero, image);
        }
        View fade = new View(this);
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF08090D, 0xF008090D, 0xB008090D, 0x1808090D}));
        visual.addView(fade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout copy = column();
        pad(copy, 22, 14);
        TextView kicker = text(hero == null ? "Y5 STREAM" : "Y5 STREAM  ·  DESTACADO", 10, PURPLE, true);
        kicker.setLetterSpacing(0.15f);
        copy.addView(kicker);
        gap(copy, 5);
        TextView heroTitle = text(hero == null ? "El cine empieza aquí." : hero.title, 34, WHITE, true);
        heroTitle.setMaxWidth(dp(520));
        heroTitle.setMaxLines(1);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(heroTitle);
        gap(copy, 5);
        if (hero != null) {
            // An episode shows its series and numbering, for example season 2 episode 5 reads
            // "Name · T2 E5". A movie with resumeTicks above 0 reads "PELÍCULA · CONTINUAR".
            String label = hero.type.equals("Episode") ? hero.seriesName + "  ·  T" + hero.seasonNumber + " E" + hero.episodeNumber : hero.resumeTicks > 0 ? "PELÍCULA  ·  CONTINUAR" : "PELÍCULA";
            TextView meta = text(label, 11, 0xFFD9C8FF, true);
            copy.addView(meta);
            gap(copy, 7);
        }
        TextView desc = text(hero == null ? "Una experiencia propia para tus películas, series y directos." : (hero.description.isEmpty() ? "Tu cine. Tu momento." : hero.description), 15, 0xFFD9DEF0, false);
        desc.setMaxWidth(dp(460));
        desc.setMaxLines(1);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(desc);
        gap(copy, 9);
        LinearLayout cta = row();
        // This is an effectively final copy of hero, which the lambdas below need because hero is
        // reassigned in the loop.
        Entry selected = hero;
        cta.addView(primaryButton(hero == null ? "Buscar vídeos  →" : "Reproducir  ▶", () -> {
            if (selected == null) render("Ajustes");
            else play(selected);
        }));
        cta.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        cta.addView(button(hero == null ? "Ver directos" : "Ver ficha  →", () -> {
            if (selected == null) render("Directos");
            else showDetail(selected);
        }));
        copy.addView(cta);
        visual.addView(copy, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // The banner height comes from homeBannerHeight, in dp.
        content.addView(visual, new LinearLayout.LayoutParams(-1, dp(homeBannerHeight())));

        // Each entry is sorted into the rails. Any item with progress that is not marked played
        // goes to resume, so a movie can appear in both resume and movies. For series, only the
        // first episode seen for each seriesName is kept, and it stands for the whole series.
        List<Entry> resume = new ArrayList<>(), movies = new ArrayList<>(), series = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Entry item : library) {
            if (item.resumeTicks > 0 && !item.played) resume.add(item);
            if (item.type.equals("Movie")) movies.add(item);
            else if (item.type.equals("Episode") && !seen.contains(item.seriesName)) {
                seen.add(item.seriesName);
                series.add(item);
            }
        }
        // Empty rails are left out entirely, so no header is shown without cards.
        if (!resume.isEmpty()) homeRail("Seguir viendo", resume);
        if (!movies.isEmpty()) homeRail("Películas", movies);
        if (!series.isEmpty()) homeRail("Series", series);
        gap(content, 28);
    }

    /**
     * Appends a titled, horizontally scrolling row of fixed 202 by 146 dp cards. Clicking a card
     * opens its detail, and focusing it outlines, enlarges and lifts it for remote or D-pad
     * navigation.
     */
    private void homeRail(String title, List<Entry> entries) {
        gap(content, 17);
        LinearLayout header = row();
        header.addView(text(title, 19, WHITE, true));
        content.addView(header);
        gap(content, 9);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout row = row();
        row.setClipChildren(false);
        for (Entry entry : entries) {
            LinearLayout card = column();
            card.setBackground(background(Color.TRANSPARENT, 0));
            card.setFocusable(true);
            card.setClickable(true);
            card.setOnClickListener(v -> showDetail(entry));
            pressFeedback(card);
            card.setOnFocusChangeListener((v, focused) -> {
                card.setBackground(focused ? outlined(0xFF17191F, 5, WHITE) : background(Color.TRANSPARENT, 0));
                card.animate().scaleX(focused ? 1.04f : 1f).scaleY(focused ? 1.04f : 1f).setDuration(170).start();
                card.setElevation(focused ? dp(14) : 0);
            });
            FrameLayout art = new FrameLayout(this);
            art.setBackgroundColor(PANEL);
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            card.addView(art, new LinearLayout.LayoutParams(-1, dp(114)));
            // With no image tag no load is started, and the card keeps its dark art background.
            if (!entry.imageTag.isEmpty()) loadPoster(entry, poster);
            // Episode cards show the series name because, in the series rail, a single episode
            // stands for the series.
            TextView label = text(entry.type.equals("Episode") ? entry.seriesName : entry.title, 14, WHITE, true);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(dp(3), dp(6), dp(3), 0);
            card.addView(label);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(202), dp(146));
            p.rightMargin = dp(8);
            row.addView(card, p);
        }
        scroll.addView(row);
        content.addView(scroll);
    }

    /**
     * Returns a banner height in dp: 226 on screens shorter than 600 dp, otherwise 270.
     */
    private int homeBannerHeight() {
        return getResources().getConfiguration().screenHeightDp < 600 ? 226 : 270;
    }

    /**
     * Builds a focusable tile and returns it inside a wrapper row. The wrapper has width 0 and
     * weight 1, so tiles placed in one row share its width equally, with 12 dp between them.
     */
    private View tile(String label, String detail, int accent, Runnable action) {
        LinearLayout tile = column();
        pad(tile, 17, 16);
        tile.setBackground(gradient(11, 0xFF25202D, PANEL));
        tile.addView(text("●", 12, accent, true));
        gap(tile, 4);
        tile.addView(text(label + "  →", 19, WHITE, true));
        gap(tile, 5);
        tile.addView(text(detail, 12, MUTED, false));
        tile.setFocusable(true);
        tile.setOnClickListener(v -> action.run());
        pressFeedback(tile);
        tile.setOnFocusChangeListener((v, focused) -> {
            tile.setBackground(focused ? outlined(0xFF342B41, 11, PURPLE) : gradient(11, 0xFF25202D, PANEL));
            v.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f).setDuration(140).start();
            v.setElevation(focused ? dp(10) : 0);
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(128), 1);
        p.rightMargin = dp(12);
        LinearLayout wrap = row();
        wrap.addView(tile, new LinearLayout.LayoutParams(-1, -1));
        wrap.setLayoutParams(p);
        return wrap;
    }

    /**
     * Draws a catalog page for one media type. It shows an empty-library prompt, or the tools row
     * followed by a poster grid of the library or of the current filtered results.
     */
    private void catalog(String title, String mediaType) {
        heading(title, library.isEmpty() ? "Tus vídeos aparecerán aquí cuando el ordenador esté conectado." : "Tu colección, a tu manera.");
        // With no library at all, the page shows only the prompt pointing to the settings page and
        // stops, so no tools or grid are built.
        if (library.isEmpty()) {
            LinearLayout empty = column();
            pad(empty, 28, 27);
            empty.setBackground(gradient(18, 0xFF292044, 0xFF151D31));
            empty.addView(text("✦", 31, PURPLE, true));
            gap(empty, 12);
            empty.addView(text("Tus historias tienen sitio aquí", 25, WHITE, true));
            gap(empty, 7);
            empty.addView(text("Pon vídeos en la carpeta Test del ordenador y pulsa Actualizar.", 15, MUTED, false));
            gap(empty, 18);
            empty.addView(primaryButton("Buscar ordenador  →", () -> render("Ajustes")));
            content.addView(empty, new LinearLayout.LayoutParams(-1, dp(250)));
            return;
        }
        // A filter made on another media type's page is dropped here, so its results and query do
        // not carry over into this page.
        if (!catalogResultType.isEmpty() && !catalogResultType.equals(mediaType)) clearCatalogFilter();
        LinearLayout tools = row();
        tools.addView(button("Buscar", () -> searchDialog(mediaType)));
        tools.addView(new View(this), new LinearLayout.LayoutParams(dp(12), 1));
        tools.addView(button(favoritesView ? "★ Mis favoritos" : "☆ Mis favoritos", () -> loadCatalogFilter(mediaType, "", true)));
        if (!catalogResultType.isEmpty()) {
            tools.addView(new View(this), new LinearLayout.LayoutParams(dp(12), 1));
            tools.addView(button("Ver todo", () -> {
                clearCatalogFilter();
                render(page);
            }));
        }
        content.addView(tools);
        gap(content, 20);
        if (!catalogQuery.isEmpty()) {
            content.addView(text("Resultados de «" + catalogQuery + "»", 17, MUTED, false));
            gap(content, 12);
        }
        int shown = 0;
        // Filtered results are used only when they were produced for this media type. Either list
        // is still checked for type below.
        List<Entry> entries = catalogResultType.equals(mediaType) ? catalogResults : library;
        // The grid is at least 400 dp wide and has 2 to 6 columns. At 1280 dp the width is 1168,
        // 1168/185 gives 6 columns, and each card is (1168-72)/6 = 182 dp. At 480 dp the floor of
        // 400 gives 2 columns of (400-24)/2 = 188 dp.
        int availableWidth = Math.max(400, getResources().getConfiguration().screenWidthDp - 112);
        int columns = Math.max(2, Math.min(6, availableWidth / 185));
        final int cardWidth = (availableWidth - columns * 12) / columns;
        GridLayout posterGrid = new GridLayout(this);
        posterGrid.setColumnCount(columns);
        posterGrid.setClipChildren(false);
        for (Entry entry : entries) {
            // Entries of other types are skipped and not counted, so shown reflects only cards
            // that were actually added.
            if (!entry.type.equals(mediaType)) continue;
            LinearLayout card = column();
            card.setBackground(background(Color.TRANSPARENT, 10));
            card.setFocusable(true);
            card.setClickable(true);
            card.setOnClickListener(v -> showDetail(entry));
            pressFeedback(card);
            card.setOnFocusChangeListener((v, focused) -> {
                card.setBackground(focused ? outlined(0xFF24202F, 10, PURPLE) : background(Color.TRANSPARENT, 10));
                card.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f).setDuration(150).start();
                card.setElevation(focused ? dp(12) : 0);
            });
            FrameLayout art = new FrameLayout(this);
            art.setBackground(gradient(13, 0xFF292246, 0xFF202B3A));
            art.setClipToOutline(true);
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            // Without an image tag, a star placeholder fills the art and no poster load is started
            // below.
            if (entry.imageTag.isEmpty()) {
                TextView placeholder = text("✦", 48, 0x88DCCEFF, true);
                placeholder.setGravity(Gravity.CENTER);
                art.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
            }
            if (entry.favorite) {
                TextView marker = text("★  FAVORITO", 9, WHITE, true);
                pad(marker, 8, 5);
                marker.setBackground(background(0xDD12101A, 6));
                FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
                mp.leftMargin = dp(9);
                mp.topMargin = dp(9);
                art.addView(marker, mp);
            }
            // Posters keep a 1.35 height-to-width ratio. A 182 dp card gets 245 dp of art after
            // truncation, and the card is 50 dp taller to fit the title.
            int artHeight = (int)(cardWidth * 1.35f);
            card.addView(art, new LinearLayout.LayoutParams(-1, dp(artHeight)));
            TextView name = text(entry.title, 15, WHITE, true);
            pad(name, 8, 8);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(name, new LinearLayout.LayoutParams(-1, -2));
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = dp(cardWidth);
            p.height = dp(artHeight + 50);
            p.rightMargin = dp(12);
            p.bottomMargin = dp(12);
            posterGrid.addView(card, p);
            // The poster load starts only after the card is in the grid, and only for entries with
            // a tag.
            if (!entry.imageTag.isEmpty()) loadPoster(entry, poster);
            shown++;
        }
        // With no matching cards, the message tells an empty section apart from a filter that
        // found nothing.
        if (shown == 0) content.addView(text(catalogResultType.isEmpty() ? "Todavía no hay títulos en esta sección." : "No se encontraron títulos.", 17, MUTED, false));
        else content.addView(posterGrid);
    }

    /**
     * Collects each distinct series name from the library's episodes and sorts them ignoring case.
     * The duplicate check is case-sensitive, so "Foo" and "foo" are both kept. An empty library
     * gives an empty list.
     */
    private List<String> seriesNames() {
        List<String> names = new ArrayList<>();
        for (Entry entry : library) if (entry.type.equals("Episode") && !names.contains(entry.seriesName)) names.add(entry.seriesName);
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /*
     * Builds the screens of a media client's main activity from an in-memory list of library entries:
     * a series catalog, each series' season and episode grids, a detail page with play, favorite and
     * watched actions, a title search, and live-channel pages. Every page appends views to the shared
     * content container and moves to another page by setting fields such as detailSeries or
     * detailEntry before calling render with a page name. Poster art is fetched off the UI thread by a
     * two-thread pool and kept in a byte-limited memory cache keyed by id and image tag. Favorite
     * flags persist in SharedPreferences and are copied back onto entries whenever JSON items are
     * read.
     */

    private void seriesCatalog() {
        heading("Series", "Tus series, con sus temporadas y capítulos ordenados.");
        List<String> series = seriesNames();
        if (series.isEmpty()) {
            content.addView(text("Aún no hay series. Organiza tus archivos en la página del ordenador.", 17, MUTED, false));
            return;
        }
        // Example: screenWidthDp 960 gives available 848, so 2 columns and cardWidth (848 - 28) /
        // 2 = 410; width 1280 gives 1168, 3 columns and (1168 - 42) / 3 = 375; the floor of 320
        // keeps very narrow screens at one column.
        int available = Math.max(320, getResources().getConfiguration().screenWidthDp - 112);
        int columns = available >= 1150 ? 3 : available >= 700 ? 2 : 1;
        int cardWidth = (available - columns * 14) / columns;
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(columns);
        grid.setClipChildren(false);
        for (String name : series) {
            int total = 0;
            int watched = 0;
            Entry cover = null;
            // One pass per series counts its episodes and how many are played, and takes the first
            // matching episode in library order as the cover art.
            for (Entry item : library) {
                if (item.type.equals("Episode") && item.seriesName.equals(name)) {
                    total++;
                    if (item.played) watched++;
                    if (cover == null) cover = item;
                }
            }
            LinearLayout card = row();
            pad(card, 12, 12);
            card.setBackground(outlined(PANEL, 15, LINE));
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(gradient(12, 0xff30274b, 0xff17283a));
            poster.setClipToOutline(true);
            card.addView(poster, new LinearLayout.LayoutParams(dp(105), dp(148)));
            // A series with no episodes keeps the gradient placeholder, because loadPoster is only
            // called when a cover exists.
            if (cover != null) loadPoster(cover, poster);
            LinearLayout meta = column();
            meta.setPadding(dp(16), dp(8), dp(4), 0);
            meta.addView(text("SERIE  ·  Y5 STREAM", 10, PURPLE, true));
            gap(meta, 9);
            TextView title = text(name, 21, WHITE, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(title);
            gap(meta, 9);
            meta.addView(text(watched + " de " + total + " capítulos vistos", 12, MUTED, false));
            gap(meta, 12);
            meta.addView(text("Ver temporadas  →", 12, 0xffd9c8ff, true));
            card.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.setFocusable(true);
            card.setClickable(true);
            card.setOnClickListener(v -> showSeries(name));
            pressFeedback(card);
            // Focus, such as from a remote's D-pad, recolours the outline and scales the card up
            // slightly, and losing focus restores both.
            card.setOnFocusChangeListener((v, focused) -> {
                card.setBackground(outlined(focused ? 0xff28233e : PANEL, 15, focused ? PURPLE : LINE));
                card.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f).setDuration(170).start();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dp(cardWidth);
            params.height = dp(172);
            params.rightMargin = dp(14);
            params.bottomMargin = dp(14);
            grid.addView(card, params);
        }
        content.addView(grid);
    }

    /**
     * detailSeries must be set before render so that the season page knows which series to list.
     */
    private void showSeries(String name) {
        detailSeries = name;
        render("Temporadas");
    }

    /**
     * Resets search and favorites filtering; an empty catalogResultType and query mean no filter
     * is applied.
     */
    private void clearCatalogFilter() {
        catalogResultType = "";
        catalogQuery = "";
        favoritesView = false;
        catalogResults.clear();
    }

    private void searchDialog(String type) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Título de película o serie");
        input.setText(catalogQuery);
        pad(input, 20, 8);
        new AlertDialog.Builder(this)
                .setTitle("Buscar vídeos")
                .setView(input)
                .setPositiveButton("Buscar", (dialog, which) -> {
                    String query = input.getText().toString().trim();
                    // A blank or whitespace-only query closes the dialog without changing the
                    // current filter.
                    if (!query.isEmpty()) loadCatalogFilter(type, query, false);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Rebuilds catalogResults from library for a single type: in favorites mode it keeps entries
     * whose favorite flag is set and ignores the query, otherwise it matches the title
     * case-insensitively, so query "star" matches "Star Trek". The query is saved so that the
     * search dialog opens prefilled.
     */
    private void loadCatalogFilter(String type, String query, boolean favorites) {
        catalogResults.clear();
        for (Entry item : library) {
            if (!item.type.equals(type)) continue;
            boolean matches = favorites
                    ? item.favorite
                    : item.title.toLowerCase().contains(query.toLowerCase());
            if (matches) catalogResults.add(item);
        }
        catalogResultType = type;
        catalogQuery = query;
        favoritesView = favorites;
        render(page);
    }

    private void loadPoster(Entry entry, ImageView target) {
        // Including imageTag in the key means a new image tag for the same id misses the cache and
        // downloads again.
        String cacheKey = entry.id + ":" + entry.imageTag;
        Bitmap cached = posterCache.get(cacheKey);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        // The server URL is read on the calling thread before the task is queued, so later
        // preference changes don't affect it.
        String serverUrl = prefs.getString("server", "");
        artIo.execute(() -> {
            HttpURLConnection connection = null;
            try {
                String path = "/api/poster/" + Uri.encode(entry.id);
                connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if (serverUrl.startsWith("https://") && !authToken.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                if (serverUrl.startsWith("https://") && !adultToken.isEmpty()) {
                    connection.setRequestProperty("X-Y5-Adult-Token", adultToken);
                }
                // Any non-200 status, an undecodable stream, or any exception leaves the target
                // showing its placeholder, and the connection is always disconnected in finally.
                if (connection.getResponseCode() != 200) return;
                final Bitmap bitmap;
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
                if (bitmap == null) return;
                posterCache.put(cacheKey, bitmap);
                // Views may only be changed on the UI thread; the image starts fully transparent
                // and fades in over 240 ms.
                runOnUiThread(() -> {
                    target.setAlpha(0f);
                    target.setImageBitmap(bitmap);
                    target.animate().alpha(1f).setDuration(240).start();
                });
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Stores the entry first so detailPage can read it when render builds the "Ficha" page.
     */
    private void showDetail(Entry entry) { detailEntry = entry; render("Ficha"); }

    private void detailPage() {
        Entry entry = detailEntry;
        // With no selected entry the page falls back to the home page and adds nothing here.
        if (entry == null) { render("Inicio"); return; }

        content.addView(button("←  Volver", this::onBackPressed));
        gap(content, 19);
        LinearLayout hero = row();
        pad(hero, 27, 27);
        hero.setBackground(gradient(20, 0xff33294f, 0xff1c2336, 0xff111a28));
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(gradient(14, 0xff30274b, 0xff17283a));
        poster.setClipToOutline(true);
        hero.addView(poster, new LinearLayout.LayoutParams(dp(220), dp(305)));
        // Entries with an empty image tag skip the network request and keep the gradient.
        if (!entry.imageTag.isEmpty()) loadPoster(entry, poster);

        LinearLayout meta = column();
        meta.setPadding(dp(31), dp(9), dp(5), 0);
        String kicker = entry.type.equals("Episode") ? "SERIE  /  " + entry.seriesName.toUpperCase() : "PELÍCULA  /  Y5 STREAM";
        TextView label = text(kicker, 11, PURPLE, true);
        label.setLetterSpacing(0.12f);
        meta.addView(label);
        gap(meta, 12);
        TextView title = text(entry.title, 37, WHITE, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(title);
        gap(meta, 13);
        // Episodes show their season and episode numbers; any other type shows either its watched
        // state or a collection label.
        String details = entry.type.equals("Episode")
                ? "TEMPORADA " + entry.seasonNumber + "  ·  EPISODIO " + entry.episodeNumber
                : (entry.played ? "✓  VISTA" : "EN TU COLECCIÓN");
        meta.addView(text(details, 12, 0xffd7c8ff, true));
        gap(meta, 18);
        TextView synopsis = text(entry.description.isEmpty() ? "Sin sinopsis disponible." : entry.description, 16, 0xffdce0f0, false);
        synopsis.setMaxLines(5);
        synopsis.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(synopsis);
        // The resume line appears only for started, unwatched items, the same condition that turns
        // the play button's label into "Continuar".
        if (entry.resumeTicks > 0 && !entry.played) {
            gap(meta, 20);
            // resumeTicks is divided by 10000 before formatting; for example, 36,000,000,000 ticks
            // become 3,600,000.
            meta.addView(text("●  Continúa desde " + playbackTime(entry.resumeTicks / 10000), 13, PURPLE, true));
        }
        hero.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(hero);
        gap(content, 19);

        LinearLayout actions = row();
        TextView playButton = primaryButton(entry.resumeTicks > 0 && !entry.played ? "▶  Continuar" : "▶  Reproducir", () -> play(entry));
        actions.addView(playButton);
        gapHorizontal(actions, 11);
        actions.addView(button(entry.favorite ? "★  Favorito" : "☆  Favorito", () -> setFavorite(entry, !entry.favorite)));
        gapHorizontal(actions, 11);
        actions.addView(button(entry.played ? "✓  Vista" : "Marcar vista", () -> setWatched(entry, !entry.played)));
        if (entry.type.equals("Episode")) {
            gapHorizontal(actions, 11);
            actions.addView(button("Capítulos  →", () -> showSeries(entry.seriesName)));
        }
        content.addView(actions);
        // Gives the play button initial focus so remote navigation starts on the main action.
        playButton.requestFocus();
    }

    private void seriesPage() {
        content.addView(button("←  Series", () -> render("Series")));
        gap(content, 18);
        heading(detailSeries, "Temporadas y capítulos en orden");
        List<Entry> episodes = new ArrayList<>();
        for (Entry item : library) {
            if (item.type.equals("Episode") && item.seriesName.equals(detailSeries)) episodes.add(item);
        }
        // Orders by season, then by episode: (2,1), (1,3), (1,1) become (1,1), (1,3), (2,1). This
        // order is what lets the loop below start one grid per season.
        episodes.sort((left, right) -> left.seasonNumber != right.seasonNumber
                ? left.seasonNumber - right.seasonNumber
                : left.episodeNumber - right.episodeNumber);
        // Uses a larger margin than the series catalog: width 1280 gives available 994, 2 columns
        // and (994 - 28) / 2 = 483; width 600 clamps to 320, one column and a width of 306.
        int available = Math.max(320, getResources().getConfiguration().screenWidthDp - 286);
        int columns = available >= 720 ? 2 : 1;
        int cardWidth = (available - columns * 14) / columns;
        GridLayout grid = null;
        int lastSeason = -1;
        View firstChapter = null;
        for (Entry entry : episodes) {
            // When the season changes, the finished grid is added before the next season's
            // heading, so each heading sits above its own episodes.
            if (grid == null || lastSeason != entry.seasonNumber) {
                if (grid != null) content.addView(grid);
                lastSeason = entry.seasonNumber;
                gap(content, 16);
                content.addView(text("TEMPORADA " + lastSeason, 15, PURPLE, true));
                gap(content, 12);
                grid = new GridLayout(this);
                grid.setColumnCount(columns);
                grid.setClipChildren(false);
            }
            LinearLayout card = row();
            pad(card, 11, 11);
            card.setBackground(outlined(PANEL, 13, LINE));
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(gradient(10, 0xff30274b, 0xff17283a));
            poster.setClipToOutline(true);
            card.addView(poster, new LinearLayout.LayoutParams(dp(120), dp(90)));
            if (!entry.imageTag.isEmpty()) loadPoster(entry, poster);
            LinearLayout meta = column();
            meta.setPadding(dp(14), dp(5), dp(4), 0);
            meta.addView(text("EPISODIO " + entry.episodeNumber, 10, PURPLE, true));
            gap(meta, 5);
            TextView title = text(entry.title, 17, WHITE, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(title);
            gap(meta, 7);
            // Played takes precedence over resume progress when choosing the status line.
            String status = entry.played ? "✓  Visto" : entry.resumeTicks > 0 ? "●  Continuar viendo" : "Ver ficha  →";
            meta.addView(text(status, 11, MUTED, false));
            card.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.setFocusable(true);
            card.setClickable(true);
            card.setOnClickListener(v -> showDetail(entry));
            pressFeedback(card);
            card.setOnFocusChangeListener((v, focused) -> {
                card.setBackground(outlined(focused ? 0xff28233e : PANEL, 13, focused ? PURPLE : LINE));
                card.animate().scaleX(focused ? 1.015f : 1f).scaleY(focused ? 1.015f : 1f).setDuration(160).start();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dp(cardWidth);
            params.height = dp(112);
            params.rightMargin = dp(14);
            params.bottomMargin = dp(14);
            grid.addView(card, params);
            // Remembers the first card built, the lowest episode of the lowest season, so it can
            // receive focus once every grid is attached.
            if (firstChapter == null) firstChapter = card;
        }
        // The last season's grid is never added inside the loop, so it is attached here; with no
        // episodes, grid stays null and only the heading is shown.
        if (grid != null) content.addView(grid);
        if (firstChapter != null) firstChapter.requestFocus();
    }

    private void setWatched(Entry entry, boolean watched) {
        // Updates the local flag first so that the re-render below shows the new state
        // immediately.
        entry.played = watched;
        sendProgress(entry.id, 0, watched);
        render(page);
    }

    private void setFavorite(Entry entry, boolean favorite) {
        // Persisted under "favorite_" plus the id, the same key that readEntries reads back when
        // entries are rebuilt.
        prefs.edit().putBoolean("favorite_" + entry.id, favorite).apply();
        entry.favorite = favorite;
        // Also updates every library entry with the same id, in case the entry passed in is a
        // separate object from the one in library.
        for (Entry item : library) if (item.id.equals(entry.id)) item.favorite = favorite;
        // In the favorites view, an unfavorited item leaves the results at once rather than
        // waiting for the filter to run again.
        if (favoritesView && !favorite) {
            catalogResults.removeIf(item -> item.id.equals(entry.id));
        }
        toast(favorite ? "Añadido a favoritos" : "Quitado de favoritos");
        render(page);
    }

    /**
     * A null array yields an empty list, and items that are not objects are skipped. org.json's
     * opt getters give "" for missing strings, 0 for missing numbers and false for missing
     * booleans, so absent fields never throw.
     */
    private List<Entry> readEntries(JSONArray items) {
        List<Entry> entries = new ArrayList<>();
        if (items == null) return entries;
        for (int index = 0; index < items.length(); index++) {
            JSONObject object = items.optJSONObject(index);
            if (object == null) continue;
            JSONObject images = object.optJSONObject("ImageTags");
            entries.add(new Entry(
                    object.optString("Id"), object.optString("Name"), object.optString("Type"),
                    object.optString("Overview"), object.optLong("ResumeTicks", 0),
                    images != null ? images.optString("Primary", "") : "",
                    prefs.getBoolean("favorite_" + object.optString("Id"), false),
                    object.optString("SeriesName"), object.optInt("SeasonNumber"), object.optInt("EpisodeNumber"),
                    object.optBoolean("Played")));
        }
        return entries;
    }

    private void directos() {
        heading("Directos", "Elige un canal para verlo en Y5 Stream.");
        content.addView(text("Canales", 19, WHITE, true));
        gap(content, 10);
        LinearLayout channels = row();
        // These four arrays are parallel and indexed together by the loop below, so they must stay
        // the same length and in the same order.
        String[] names = {"Furgol", "Elxokas", "Ibai", "Toadamarillo"};
        String[] subtitles = {"Partidos en directo", "Twitch", "Twitch", "Twitch"};
        int[] artwork = {R.drawable.live_furgol, R.drawable.live_elxokas,
                R.drawable.live_ibai, R.drawable.live_toadamarillo};
        Runnable[] openers = {this::openTribunaGuide, () -> openTwitch("elxokas"),
                () -> openTwitch("ibai"), () -> openTwitch("toadamarillo")};
        for (int index = 0; index < names.length; index++) {
            // Width 0 with weight 1 splits the row equally among the channel cards.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(178), 1f);
            params.rightMargin = dp(10);
            channels.addView(liveChannelCard(names[index], subtitles[index], artwork[index], openers[index]), params);
        }
        content.addView(channels);
        gap(content, 24);
        content.addView(text("Tus canales", 19, WHITE, true));
        gap(content, 10);
        LinearLayout actions = row();
        actions.addView(primaryButton("+  YouTube", () -> addFavorite("YouTube")));
        actions.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        actions.addView(button("+  Twitch", () -> addFavorite("Twitch")));
        content.addView(actions);
        gap(content, 13);

        // When the list is empty, the placeholder card is shown and the loop below adds no rows.
        JSONArray favorites = favorites();
        if (favorites.length() == 0) {
            LinearLayout empty = column();
            pad(empty, 22, 20);
            empty.setBackground(outlined(PANEL, 13, LINE));
            empty.addView(text("Todavía no hay canales guardados", 17, WHITE, true));
            gap(empty, 5);
            empty.addView(text("Añade un enlace de YouTube o Twitch para verlo aquí.", 13, MUTED, false));
            content.addView(empty);
        }
        for (int index = 0; index < favorites.length(); index++) {
            JSONObject favorite = favorites.optJSONObject(index);
            if (favorite == null) continue;
            String name = favorite.optString("name");
            String url = favorite.optString("url");
            String platform = favorite.optString("platform");
            LinearLayout favoriteRow = row();
            TextView open = button(platform.toUpperCase() + "   /   " + name + "    ↗", () -> openStream(platform, url));
            favoriteRow.addView(open, new LinearLayout.LayoutParams(0, dp(55), 1f));
            // The index is copied into an effectively final local so the lambda can capture it;
            // removal works by position in the saved array.
            int position = index;
            TextView remove = button("Quitar", () -> removeFavorite(position));
            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(dp(90), dp(55));
            removeParams.leftMargin = dp(9);
            favoriteRow.addView(remove, removeParams);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, dp(55));
            rowParams.bottomMargin = dp(9);
            content.addView(favoriteRow, rowParams);
        }
    }
    /**
     * Builds the live page into the supplied container rather than content, with cards stacked
     * vertically; saved channels can be opened here but not removed, and their heading appears
     * only when at least one exists.
     */
    private void mobileDirectos(LinearLayout view) {
        view.addView(button("←  Biblioteca", () -> render("Inicio")));
        gap(view, 18);
        view.addView(text("Directos", 30, WHITE, true));
        gap(view, 7);
        view.addView(text("Deportes y creadores dentro de Y5 Stream", 14, MUTED, false));
        gap(view, 22);
        view.addView(liveChannelCard("Furgol", "Partidos en directo", R.drawable.live_furgol, this::openTribunaGuide));
        gap(view, 12);
        view.addView(liveChannelCard("Elxokas", "Twitch", R.drawable.live_elxokas, () -> openTwitch("elxokas")));
        gap(view, 12);
        view.addView(liveChannelCard("Ibai", "Twitch", R.drawable.live_ibai, () -> openTwitch("ibai")));
        gap(view, 12);
        view.addView(liveChannelCard("Toadamarillo", "Twitch", R.drawable.live_toadamarillo, () -> openTwitch("toadamarillo")));
        gap(view, 25);
        JSONArray favorites = favorites();
        if (favorites.length() > 0) {
            view.addView(text("Tus canales guardados", 20, WHITE, true));
            gap(view, 12);
        }
        for (int index = 0; index < favorites.length(); index++) {
            JSONObject favorite = favorites.optJSONObject(index);
            if (favorite == null) continue;
            String name = favorite.optString("name");
            String platform = favorite.optString("platform");
            String url = favorite.optString("url");
            view.addView(button(name + "  ↗", () -> openStream(platform, url)));
            gap(view, 10);
        }
    }

    /*
     * Builds the screens of a streaming client's main activity: a PIN-gated unlock of adult content
     * with a timed relock, large channel cards, and a seven-day live match guide. Network work runs on
     * a single-threaded `io` executor, crest images on a two-thread `artIo` pool, and results come
     * back through `runOnUiThread`. The `page` field names the current screen, and late callbacks
     * check it before touching views. The guide keeps the last fetched schedule and channel status in
     * fields, so reopening the screen shows them at once while a refresh runs.
     */

    /**
     * Path on the user's configured server that receives the PIN in a POST and answers with a
     * token and an expiry time.
     */
    private static final String ADULT_PIN_PATH = "/api/adult/unlock";

    /**
     * Asks for a PIN of up to four digits and trades it with the server for a token. On success it
     * schedules `adultExpiry` for the time the server reports.
     */
    private void showAdultPin() {
        if (!connected) { toast("Conecta primero el servidor Y5"); return; }
        EditText pin = new EditText(this);
        pin.setSingleLine(true);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        pin.setHint("PIN de 4 cifras");
        new AlertDialog.Builder(this)
            .setTitle("Desbloquear XXX durante 30 minutos")
            .setView(pin)
            .setPositiveButton("Desbloquear", (dialog, which) -> {
                // The server address is read on the UI thread before the task is queued, so the
                // background work uses the value current at the moment of the click.
                String server = prefs.getString("server", "");
                io.execute(() -> {
                    try {
                        JSONObject unlock = request(server, ADULT_PIN_PATH, "POST", new JSONObject().put("pin", pin.getText().toString()));
                        runOnUiThread(() -> {
                            // A reply without a token leaves the token empty, so the content stays
                            // locked even though the success toast still appears.
                            adultToken = unlock.optString("token", "");
                            // Any earlier pending expiry is cancelled, so repeated unlocks never
                            // leave two timers running.
                            adultHandler.removeCallbacks(adultExpiry);
                            long expiresAt = unlock.optLong("expiresAt");
                            // The delay is the server expiry minus the current time, with a floor
                            // of one second. With `expiresAt` five minutes ahead, the delay is
                            // 300000 ms. If `expiresAt` is missing, `optLong` gives 0, the
                            // difference is negative, and the lock fires after 1000 ms.
                            adultHandler.postDelayed(adultExpiry, Math.max(1000L, expiresAt - System.currentTimeMillis()));
                            refreshLibrary();
                            toast("XXX desbloqueado durante 30 minutos");
                        });
                    } catch (Exception exception) {
                        // Every failure shows this one message, network errors included, and the
                        // token is left as it was.
                        runOnUiThread(() -> toast("PIN incorrecto o permiso no disponible"));
                    }
                });
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Manual relock: clears the token, cancels the pending expiry, drops the cached library and
     * the open detail entry, returns to the home page and reloads the library.
     */
    private void lockAdult() {
        adultToken = "";
        adultHandler.removeCallbacks(adultExpiry);
        library.clear();
        detailEntry = null;
        render("Inicio");
        refreshLibrary();
    }

    private View liveChannelCard(String title, String caption, int artRes, Runnable action) {
        // Only the card titled exactly "Furgol" shows its art full width. Every other card shows a
        // centred logo on a gradient, and the focus listener restores whichever background was
        // chosen here.
        boolean fullArt = title.equals("Furgol");
        FrameLayout card = new FrameLayout(this);
        card.setBackground(outlined(PANEL, 12, LINE));
        card.setClipToOutline(true);
        card.setFocusable(true);
        card.setClickable(true);

        ImageView art = new ImageView(this);
        art.setImageResource(artRes);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (fullArt) {
            card.addView(art, new FrameLayout.LayoutParams(-1, dp(isTv ? 178 : 116)));
        } else {
            card.setBackground(gradient(12, 0xFF27222F, 0xFF16181E));
            FrameLayout.LayoutParams logoSize = new FrameLayout.LayoutParams(dp(isTv ? 76 : 68), dp(isTv ? 76 : 68), Gravity.CENTER);
            logoSize.bottomMargin = dp(isTv ? 16 : 4);
            card.addView(art, logoSize);
        }

        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0, 0x5508080C, 0xF508080C}));
        // The shade always has the full-art height, so on logo cards it darkens the lower part of
        // the card behind the text.
        card.addView(shade, new FrameLayout.LayoutParams(-1, dp(isTv ? 178 : 116)));

        LinearLayout copy = column();
        pad(copy, 14, 12);
        TextView name = text(title, isTv ? 18 : 17, WHITE, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(name);
        TextView note = text(caption.toUpperCase(Locale.ROOT), 10, fullArt ? 0xFFCDBAFF : MUTED, true);
        note.setLetterSpacing(0.07f);
        copy.addView(note);
        card.addView(copy, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        card.setOnClickListener(v -> action.run());
        pressFeedback(card);
        card.setOnFocusChangeListener((v, focus) -> {
            // When focus is lost, the background goes back to the outlined or gradient style that
            // matches the `fullArt` flag.
            card.setBackground(focus ? outlined(0xFF302A3D, 12, PURPLE) : fullArt ? outlined(PANEL, 12, LINE) : gradient(12, 0xFF27222F, 0xFF16181E));
            card.animate().scaleX(focus ? 1.025f : 1f).scaleY(focus ? 1.025f : 1f).setDuration(140).start();
            card.setElevation(focus ? dp(12) : 0);
        });
        return card;
    }

    /**
     * Rebuilds the whole guide screen: header, seven day chips and an empty card column. It then
     * draws whatever guide is already held and starts a refresh.
     */
    private void openTribunaGuide() {
        page = "Tribuna";
        // The chosen date survives between visits. Only the first visit defaults to today in
        // Madrid time.
        if (tribunaDate == null) tribunaDate = LocalDate.now(ZoneId.of("Europe/Madrid")).toString();
        LinearLayout root = column();
        root.setBackgroundColor(BG);
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        pad(head, 18, 12);
        head.addView(button(isTv ? "←  Directos" : "←", () -> render("Directos")));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.live_furgol);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setBackground(background(PANEL, 9));
        icon.setClipToOutline(true);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(46), dp(46));
        iconParams.leftMargin = dp(13); head.addView(icon, iconParams);
        LinearLayout titles = column();
        titles.setPadding(dp(10), 0, 0, 0);
        TextView title = text("FURGOL", isTv ? 21 : 18, WHITE, true);
        title.setLetterSpacing(0.08f); titles.addView(title);
        titles.addView(text("PARTIDOS EN DIRECTO", 10, PURPLE, true));
        head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(button(isTv ? "Actualizar" : "↻", this::loadTribunaGuide));
        root.addView(head);

        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout days = row(); pad(days, 18, 5);
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Madrid"));
        DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE d", new Locale("es", "ES"));
        for (int i = 0; i < 7; i++) {
            LocalDate day = today.plusDays(i); String iso = day.toString(); boolean active = iso.equals(tribunaDate);
            // The first two chips read like "HOY  14" and "MAÑANA  15". Later days use the Spanish
            // short weekday and day of month in upper case, for example "JUE 17".
            String label = i == 0 ? "HOY  " + day.getDayOfMonth() : i == 1 ? "MAÑANA  " + day.getDayOfMonth() : day.format(format).toUpperCase(Locale.ROOT);
            // Picking a day stores it and rebuilds the entire screen. The rebuild also fetches the
            // guide again.
            TextView chip = button(label, () -> { tribunaDate = iso; openTribunaGuide(); });
            chip.setBackground(outlined(active ? 0xFF3A2C4C : 0xFF202027, 8, active ? PURPLE : LINE));
            chip.setOnFocusChangeListener((v, focus) -> { chip.setBackground(outlined(focus ? 0xFF44355A : active ? 0xFF3A2C4C : 0xFF202027, 8, focus || active ? PURPLE : LINE)); chip.animate().scaleX(focus ? 1.02f : 1f).scaleY(focus ? 1.02f : 1f).setDuration(130).start(); });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, dp(46)); chipParams.rightMargin = dp(8); days.addView(chip, chipParams);
        }
        scroller.addView(days); root.addView(scroller); gap(root, 10);
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        // `tribunaCards` is replaced on every rebuild, so cards drawn later always land in the
        // column that is on screen.
        tribunaCards = column(); pad(tribunaCards, 18, 6); scroll.addView(tribunaCards); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Rendering first shows the held guide, or the loading text, at once. The fetch then
        // replaces it when new data arrives.
        setContentView(root); renderTribunaMatches(); loadTribunaGuide();
    }

    /**
     * Fetches a URL and parses the body as a JSON object, with a 6 s connect timeout and a 10 s
     * read timeout. Any status other than 200 throws.
     */
    private JSONObject publicJson(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(6000); connection.setReadTimeout(10000); connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            // The size check runs before each write, so a body of exactly 2,000,000 bytes is
            // accepted and one more byte throws.
            try (InputStream input = connection.getInputStream()) { int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 2000000) throw new Exception("Guía demasiado grande"); output.write(buffer, 0, read); } }
            return new JSONObject(output.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    private void loadTribunaGuide() {
        // On a refresh the old cards stay visible. The loading text only replaces them when no
        // guide has been fetched yet.
        if (tribunaCards == null || !"Tribuna".equals(page)) return;
        if (tribunaGuide == null) { tribunaCards.removeAllViews(); tribunaCards.addView(text("Cargando partidos…", 16, MUTED, false)); }
        io.execute(() -> {
            try {
                // The second address is only tried when the first throws. If both fail, control
                // reaches the outer catch.
                JSONObject guide; try { guide = publicJson("https://files.tribuna.lol/_status/programming-home.json"); } catch (Exception ignored) { guide = publicJson("https://tribuna.lol/api/programming"); }
                // A failed status fetch is ignored and becomes an empty object, so every match
                // then shows as not live instead of the whole load failing.
                JSONObject channelStatus = null; try { channelStatus = publicJson("https://files.tribuna.lol/_status/channels.json").optJSONObject("channels"); } catch (Exception ignored) {}
                JSONObject finalGuide = guide, finalStatus = channelStatus == null ? new JSONObject() : channelStatus;
                // The fetched data is stored and drawn on the UI thread, and
                // `renderTribunaMatches` drops it from the screen if the user has already left.
                runOnUiThread(() -> { tribunaGuide = finalGuide; tribunaStatus = finalStatus; renderTribunaMatches(); });
            } catch (Exception exception) { runOnUiThread(() -> { if (tribunaGuide == null && tribunaCards != null) { tribunaCards.removeAllViews(); tribunaCards.addView(text("No se pudo cargar la programación.", 16, MUTED, false)); gap(tribunaCards, 12); tribunaCards.addView(button("Reintentar", this::loadTribunaGuide)); } }); }
        });
    }

    // Maps a fixture signal id to its key in the channel status map.
    private String tribunaStreamPath(String signalId) {
        // Unknown ids return null, and `tribunaActiveSignal` then skips them, so they never count
        // as online.
        switch (signalId) {
            case "movistar-champions": return "mligacamp";
            case "vamos3": return "vamos3";
            case "mplus": return "mplus";
            case "hypermotion-2": return "hyper2";
            case "hypermotion": return "hyper";
            case "movistar-liga": return "mliga";
            case "dazn-25": return "dliga";
            case "dazn-50": return "daznliga";
            default: return null;
        }
    }

    /**
     * Returns the first signal, in the fixture's order, whose mapped key has the status "online".
     * It returns null before any status is loaded or when no signal qualifies.
     */
    private String tribunaActiveSignal(JSONObject fixture) {
        JSONArray signals = fixture.optJSONArray("signalIds");
        if (signals == null) return null;
        for (int i = 0; i < signals.length(); i++) {
            String signal = signals.optString(i); String path = tribunaStreamPath(signal);
            if (path != null && tribunaStatus != null && "online".equals(tribunaStatus.optString(path))) return signal;
        }
        return null;
    }

    // A match counts as live from 20 minutes before kick-off until 180 minutes after.
    private boolean tribunaIsNow(JSONObject fixture) {
        try {
            // Date and time are joined into a zone-less timestamp and compared with Madrid
            // wall-clock time. A start of 21:00 counts as live from 20:40 through 00:00, both ends
            // included. A missing time makes the parse throw, which gives false.
            LocalDateTime start = LocalDateTime.parse(fixture.optString("date") + "T" + fixture.optString("time"));
            LocalDateTime now = LocalDateTime.now(ZoneId.of("Europe/Madrid"));
            return !now.isBefore(start.minusMinutes(20)) && !now.isAfter(start.plusMinutes(180));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Groups the day's playable fixtures under their competition names and draws one heading per
     * group, followed by its cards.
     */
    private void renderTribunaMatches() {
        if (tribunaCards == null || !"Tribuna".equals(page)) return;
        tribunaCards.removeAllViews();
        if (tribunaGuide == null) { tribunaCards.addView(text("Cargando partidos…", 16, MUTED, false)); return; }
        JSONArray fixtures = tribunaGuide.optJSONArray("fixtures"); Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        // Fixtures are skipped when they are null, fall on another date, are not marked available,
        // or have no signal ids. A `LinkedHashMap` keeps groups in the order their first fixture
        // appears, and fixtures without a competition go under "Deportes".
        if (fixtures != null) for (int i = 0; i < fixtures.length(); i++) { JSONObject fixture = fixtures.optJSONObject(i); if (fixture == null || !tribunaDate.equals(fixture.optString("date")) || !fixture.optBoolean("available") || fixture.optJSONArray("signalIds") == null || fixture.optJSONArray("signalIds").length() == 0) continue; groups.computeIfAbsent(fixture.optString("competition", "Deportes"), key -> new ArrayList<>()).add(fixture); }
        if (groups.isEmpty()) { tribunaCards.addView(text("No hay partidos con señal para este día.", 16, MUTED, false)); return; }
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) { TextView title = text(group.getKey().toUpperCase(Locale.ROOT), 17, WHITE, true); title.setLetterSpacing(0.06f); tribunaCards.addView(title); gap(tribunaCards, 10); for (JSONObject fixture : group.getValue()) { tribunaCards.addView(tribunaMatchCard(fixture)); gap(tribunaCards, 9); } gap(tribunaCards, 19); }
    }

    private View tribunaMatchCard(JSONObject fixture) {
        // The card counts as live only when a signal is online and the time window is open. The
        // result is fixed when the card is built.
        boolean now = tribunaActiveSignal(fixture) != null && tribunaIsNow(fixture); LinearLayout row = row(); row.setGravity(Gravity.CENTER_VERTICAL); pad(row, 16, 12); row.setBackground(outlined(PANEL, 10, LINE)); row.setFocusable(true); row.setClickable(true);
        LinearLayout time = column(); time.addView(text(fixture.optString("time"), isTv ? 18 : 15, WHITE, true)); time.addView(text(now ? "● DIRECTO" : "PROGRAMADO", 9, now ? 0xFF66D89D : MUTED, true)); row.addView(time, new LinearLayout.LayoutParams(dp(isTv ? 90 : 76), -2));
        if (isTv) { ImageView home = new ImageView(this); home.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(home, new LinearLayout.LayoutParams(dp(38), dp(38))); loadTribunaCrest(fixture.optString("homeCrest"), home); }
        LinearLayout teams = column(); teams.setPadding(dp(10), 0, dp(8), 0); TextView match = text(fixture.optString("home") + "   vs   " + fixture.optString("away"), isTv ? 17 : 14, WHITE, true); match.setSingleLine(true); match.setEllipsize(TextUtils.TruncateAt.END); teams.addView(match); teams.addView(text(fixture.optString("competition", "Fútbol"), 11, MUTED, false)); row.addView(teams, new LinearLayout.LayoutParams(0, -2, 1));
        if (isTv) { ImageView away = new ImageView(this); away.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(away, new LinearLayout.LayoutParams(dp(38), dp(38))); loadTribunaCrest(fixture.optString("awayCrest"), away); gapHorizontal(row, 16); }
        TextView action = text(now ? "VER  ▶" : "PRÓXIMO", isTv ? 12 : 10, now ? 0xFF18111F : MUTED, true); pad(action, isTv ? 13 : 8, 8); action.setBackground(background(now ? PURPLE : LINE, 7)); row.addView(action);
        // The click checks the time window and the signal again, because the card may have been
        // drawn earlier. "Not started" and "no signal" produce different messages.
        row.setOnClickListener(v -> { if (!tribunaIsNow(fixture)) toast("El partido aún no ha empezado"); else { String signal = tribunaActiveSignal(fixture); if (signal == null) toast("La señal aún no está emitiendo. Pulsa Actualizar más tarde."); else playTribunaMatch(fixture, signal); } });
        pressFeedback(row); row.setOnFocusChangeListener((v, focus) -> { row.setBackground(outlined(focus ? 0xFF292339 : PANEL, 10, focus ? PURPLE : LINE)); row.animate().scaleX(focus ? 1.015f : 1f).scaleY(focus ? 1.015f : 1f).setDuration(130).start(); row.setElevation(focus ? dp(10) : 0); });
        return row;
    }

    /**
     * Loads a team crest into `target`, trying the shared cache before the network.
     */
    private void loadTribunaCrest(String address, ImageView target) {
        // Only addresses under this one host prefix are fetched. For any other address the image
        // view stays empty.
        if (!address.startsWith("https://static.futbolenlatv.com/")) return;
        // The "crest:" prefix keeps crest keys apart from other entries in the shared
        // `posterCache`.
        String key = "crest:" + address; Bitmap cached = posterCache.get(key); if (cached != null) { target.setImageBitmap(cached); return; }
        // A status other than 200, a decode failure or an exception leaves the view empty without
        // a message. A decoded image is cached even when the page has changed, but it is only
        // shown while the guide screen is current.
        artIo.execute(() -> { HttpURLConnection c = null; try { c = (HttpURLConnection) new URL(address).openConnection(); c.setConnectTimeout(4000); c.setReadTimeout(6000); if (c.getResponseCode() != 200) return; Bitmap b; try (InputStream i = c.getInputStream()) { b = BitmapFactory.decodeStream(i); } if (b != null) { posterCache.put(key, b); runOnUiThread(() -> { if ("Tribuna".equals(page)) target.setImageBitmap(b); }); } } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); } });
    }

    /*
     * Runs the app's main screen: live web pages, a native HLS player for matches, saved Twitch and
     * YouTube favourites, and the settings panel. Everything runs on the UI thread and switches
     * screens by calling setContentView or render. The live web page keeps its WebView, top bar,
     * remote-control cursor and fullscreen video holder in fields, and closeLivePage must run to
     * release them. The match player keeps one ExoPlayer in tribunaPlayer, and each new match releases
     * the previous player first. Favourites and the server address persist in SharedPreferences:
     * favourites as a JSON array string, the address as a plain string.
     */

    /**
     * Builds a full-screen ExoPlayer for the HLS stream derived from signal, with automatic
     * reconnection on network errors.
     */
    private void playTribunaMatch(JSONObject match, String signal) {
        String stream = tribunaStreamPath(signal);
        if (stream == null) { toast("No hay reproductor para esta señal"); return; }
        // Release the old player before replacing the field, so its decoder and connections are
        // not held twice.
        stopTribunaPlayer();
        page = "TribunaPlayer";
        String hls = "https://files.tribuna.lol/" + stream + "/index.m3u8";
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
        http.setUserAgent("Y5 Stream Android");
        http.setConnectTimeoutMs(8000);
        http.setReadTimeoutMs(15000);
        // Búfer y desfase pensados para un directo.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(12000, 45000, 1000, 4000)
            .build();
        // The factory's live offset matches the 24-second target set on the media item below.
        ExoPlayer player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(http).setLiveTargetOffsetMs(24000))
            .setLoadControl(loadControl)
            .build();
        // Stored before any listener exists, so the identity checks in the callbacks see this
        // instance.
        tribunaPlayer = player;
        PlayerView view = new PlayerView(this);
        view.setBackgroundColor(Color.BLACK);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        view.setKeepScreenOn(true);
        view.setUseController(true);
        view.setControllerShowTimeoutMs(5000);
        view.setPlayer(player);
        FrameLayout root = new FrameLayout(this);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!isTv) {
            // Fuera de la TV, botón táctil para volver a la guía de partidos.
            root.addView(button("←  Partidos", () -> { stopTribunaPlayer(); openTribunaGuide(); }),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }
        setContentView(root);
        view.requestFocus();
        // One-element array so the listener and the delayed lambda can both change the count.
        final int[] attempts = new int[] {0};
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Al volver a estar listo se reinicia el contador de reintentos.
                if (state == Player.STATE_READY) attempts[0] = 0;
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Errors from a player already released or replaced are ignored.
                if (tribunaPlayer != player) return;
                // Los errores de red (2000-2999) se reintentan hasta dos veces.
                if (error.errorCode >= 2000
                        && error.errorCode < 3000
                        && attempts[0] < 2) {
                    // Backoff grows with each attempt: the first retry waits 1200 ms and the
                    // second 2400 ms. A third error falls through to giving up, unless STATE_READY
                    // has reset the count in between.
                    attempts[0]++;
                    if (attempts[0] == 1) toast("Reconectando al directo…");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // The player may have been stopped during the wait.
                        if (tribunaPlayer != player) return;
                        // Jump back to the live edge before preparing again, rather than resuming
                        // from a stale position.
                        player.seekToDefaultPosition();
                        player.prepare();
                        player.play();
                    }, 1200L * attempts[0]);
                    return;
                }
                toast("La señal no está disponible ahora");
                stopTribunaPlayer();
                openTribunaGuide();
            }
        });
        // The MIME type forces HLS handling whatever the URL looks like. Playback aims 24 s behind
        // live, stays between 12 and 45 s, and can speed up to 1.02x to catch up.
        player.setMediaItem(new MediaItem.Builder()
            .setUri(hls).setMimeType("application/x-mpegURL")
            .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(24000)
                .setMinOffsetMs(12000)
                .setMaxOffsetMs(45000)
                .setMaxPlaybackSpeed(1.02f)
                .build())
            .build());
        player.prepare();
        player.play();
    }

    /**
     * Sets the field to null after release, so pending retries and callbacks from the old player
     * see a mismatch and stop.
     */
    private void stopTribunaPlayer() {
        if (tribunaPlayer != null) {
            tribunaPlayer.release();
            tribunaPlayer = null;
        }
    }

    /**
     * Accepts only 1 to 25 letters, digits or underscores. If the saved server is not HTTPS, the
     * fixed fallback host is used. For example, "Canal_1" opens server + "/live/twitch/canal_1".
     */
    private void openTwitch(String name) {
        if (!name.matches("[A-Za-z0-9_]{1,25}")) { toast("Canal no válido"); return; }
        String server = prefs.getString("server", "");
        if (!server.startsWith("https://")) server = "https://home-server.example";
        openLivePage("Twitch · " + name, server + "/live/twitch/" + name.toLowerCase(Locale.ROOT));
    }

    /**
     * Replaces the screen with a top bar and a WebView showing address. For tribuna.lol pages on a
     * TV it adds a drawn cursor that the remote moves.
     */
    private void openLivePage(String title, String address) {
        page = "Directo";
        // Decided once per page; later navigations inside the WebView do not change it.
        liveTribuna = address != null && address.startsWith("https://tribuna.lol/");
        LinearLayout screen = column();
        screen.setBackgroundColor(BG);
        LinearLayout bar = row();
        pad(bar, 18, 10);
        bar.setBackgroundColor(0xFF101422);
        bar.addView(button("←  Directos", this::closeLivePage));
        TextView label = text("   " + title, 20, WHITE, true);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(button("Ocultar barra", this::toggleLiveFullscreen));
        screen.addView(bar);
        liveScreen = screen;
        liveBar = bar;
        liveExpanded = false;
        WebView view = new WebView(this);
        liveView = view;
        // Third-party cookies are allowed only for pages that are not tribuna.lol.
        if (!liveTribuna) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        }
        view.setBackgroundColor(Color.BLACK);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setKeepScreenOn(true);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setMediaPlaybackRequiresUserGesture(false);
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setDisplayZoomControls(false);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        view.getSettings().setSupportMultipleWindows(false);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setSafeBrowsingEnabled(true);
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View video, CustomViewCallback callback) {
                // Only one fullscreen video at a time: a second request is dismissed at once.
                if (liveCustomScreen != null) { callback.onCustomViewHidden(); return; }
                FrameLayout holder = new FrameLayout(MainActivity.this);
                holder.setBackgroundColor(Color.BLACK);
                holder.addView(video, new FrameLayout.LayoutParams(-1, -1));
                liveCustomScreen = holder;
                liveCustomCallback = callback;
                ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                livePreviousSystemUiVisibility = decor.getSystemUiVisibility();
                decor.addView(holder, new FrameLayout.LayoutParams(-1, -1));
                // Adds immersive, fullscreen and hide-navigation flags on top of the saved ones,
                // so hideLiveCustomView can restore the exact previous state.
                decor.setSystemUiVisibility(livePreviousSystemUiVisibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            @Override public void onHideCustomView() { hideLiveCustomView(); }
        });
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest request) {
                // Returning null lets the WebView fetch normally. Blocking applies only on
                // tribuna.lol pages.
                if (!liveTribuna) return null;
                Uri uri = request.getUrl();
                String host = uri.getHost();
                String path = uri.getPath();
                // Because && binds tighter than ||, the tribuna.lol host check and the loader path
                // form a single alternative. Only that one script is blocked on the site itself.
                if (host != null && (host.equals("llvpn.com") || host.endsWith(".llvpn.com")
                        || host.equals("www.googletagmanager.com")
                        || host.equals("www.google-analytics.com")
                        || host.equals("static.cloudflareinsights.com")
                        || host.equals("doubleclick.net") || host.endsWith(".doubleclick.net")
                        || "tribuna.lol".equals(host) && "/admaven-loader.js".equals(path))) {
                    // An empty body answers the request without touching the network, so the
                    // blocked resource loads nothing.
                    return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView web, String url) {
                // onPageFinished can fire more than once; the script's window flag keeps it from
                // installing twice.
                if (liveTribuna && url != null && url.startsWith("https://tribuna.lol/")) {
                    enableTribunaAutoFullscreen(web);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
                // Subframe navigations are never intercepted. Only top-level navigations are
                // checked.
                if (!request.isForMainFrame()) return false;
                String target = request.getUrl().getHost();
                // With no saved server, the host is null and matches no target, so only the fixed
                // hosts remain allowed.
                String server = Uri.parse(prefs.getString("server", "")).getHost();
                // Returning true cancels the navigation. Top-level loads stay on tribuna.lol and
                // its subdomains, the fixed home host or the saved server's host. URLs with no
                // host are also cancelled.
                return target == null || (!target.equals("tribuna.lol") && !target.endsWith(".tribuna.lol")
                    && !target.equals("home-server.example")
                    && !target.equals(server));
            }
        });
        FrameLayout pageHolder = new FrameLayout(this);
        pageHolder.addView(view, new FrameLayout.LayoutParams(-1, -1));
        if (liveTribuna && isTv) {
            // Cursor propio para manejar la web con el mando.
            liveCursor = new View(this);
            liveCursor.setFocusable(false);
            liveCursor.setBackground(outlined(WHITE, 12, PURPLE));
            liveCursor.setElevation(dp(12));
            pageHolder.addView(liveCursor, new FrameLayout.LayoutParams(dp(18), dp(18)));
            TextView help = text("FLECHAS: MOVER  ·  OK: PULSAR  ·  VÍDEO: PANTALLA COMPLETA", 10, WHITE, true);
            pad(help, 9, 6);
            help.setBackground(background(0xCC090A0E, 4));
            pageHolder.addView(help, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT));
            // Posted so that it runs after layout; before that the width is zero and
            // moveLiveCursor would return early.
            view.post(() -> {
                liveCursorX = view.getWidth() / 2;
                liveCursorY = view.getHeight() / 2;
                moveLiveCursor(0, 0);
            });
        }
        screen.addView(pageHolder, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(screen);
        view.requestFocus();
        // A null address leaves an empty WebView under the bar.
        if (address != null) view.loadUrl(address);
    }

    /** Inyecta un script que arranca los vídeos visibles y los pone a pantalla completa. */
    private void enableTribunaAutoFullscreen(WebView web) {
        // Only videos larger than 300×160 that are on screen are handled. Each is played at most
        // twice until a 'playing' event marks it started, and fullscreen is requested once per
        // video on its enclosing media-player element. Checks run every 1.5 s and on clicks.
        // 'playing' is caught in the capture phase because it does not bubble.
        web.evaluateJavascript(
            "(function(){if(window.__y5FullscreenWatch)return;window.__y5FullscreenWatch=true;" +
                "const plays=new WeakMap(),started=new WeakSet(),fullscreen=new WeakSet();" +
                "function check(){" +
                    "const videos=[...document.querySelectorAll('video')].filter(v=>{" +
                        "const r=v.getBoundingClientRect();return r.width>300&&r.height>160&&r.bottom>0&&r.top<innerHeight});" +
                    "for(const v of videos){" +
                        "const src=v.currentSrc||v.src||v.querySelector('source[src]')?.src;" +
                        "if(v.paused&&!v.ended&&!started.has(v)&&src&&(plays.get(v)||0)<2){" +
                            "plays.set(v,(plays.get(v)||0)+1);v.play().catch(()=>{})}" +
                        "if(v.paused||v.readyState<2||fullscreen.has(v)||document.fullscreenElement)continue;" +
                        "const target=v.closest('media-player')||v;" +
                        "if(!target.requestFullscreen)continue;" +
                        "fullscreen.add(v);" +
                        "try{Promise.resolve(target.requestFullscreen()).then(()=>{" +
                            "if(v.paused)v.play().catch(()=>{})" +
                        "}).catch(()=>{})" +
                "}catch(e){}}}" +
                "document.addEventListener('playing',e=>{started.add(e.target);check()},true);" +
                "document.addEventListener('click',check,false);setInterval(check,1500)})()",
            null);
    }

    /**
     * Only hides or shows the top bar; system UI flags are untouched. Focus goes back to the
     * WebView so remote keys keep reaching the page.
     */
    private void toggleLiveFullscreen() {
        if (liveView == null || liveBar == null) return;
        liveExpanded = !liveExpanded;
        liveBar.setVisibility(liveExpanded ? View.GONE : View.VISIBLE);
        liveView.requestFocus();
    }

    /**
     * Moves the cursor by dx, dy pixels and keeps its 18 dp square inside the page. If dp(9)
     * returns 18 on a 960-pixel-wide view, X stays within 18..942.
     */
    private void moveLiveCursor(int dx, int dy) {
        if (liveView == null || liveCursor == null) return;
        int width = liveView.getWidth();
        int height = liveView.getHeight();
        if (width <= 0 || height <= 0) return;
        // Cuando el cursor toca el borde superior o inferior, también desplaza la página.
        if (dy > 0 && liveCursorY >= height - dp(20)) liveView.scrollBy(0, dp(4));
        if (dy < 0 && liveCursorY <= dp(20)) liveView.scrollBy(0, -dp(4));
        liveCursorX = Math.max(dp(9), Math.min(width - dp(9), liveCursorX + dx));
        liveCursorY = Math.max(dp(9), Math.min(height - dp(9), liveCursorY + dy));
        // The view's position is its top-left corner, so the half size is subtracted from the
        // centre.
        liveCursor.setX(liveCursorX - dp(9));
        liveCursor.setY(liveCursorY - dp(9));
    }

    /**
     * Sends a synthetic tap at the cursor centre: a down event, then an up event stamped 50 ms
     * later. Both events are recycled after dispatch.
     */
    private void clickLiveCursor() {
        if (liveView == null) return;
        long downTime = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, liveCursorX, liveCursorY, 0);
        MotionEvent up = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, liveCursorX, liveCursorY, 0);
        liveView.dispatchTouchEvent(down);
        liveView.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * Stops cursor repeats and leaves video fullscreen before destroying the WebView. Loading
     * about:blank first stops page media before destroy.
     */
    private void closeLivePage() {
        liveDirectionX = 0;
        liveDirectionY = 0;
        liveCursorHandler.removeCallbacks(liveCursorTick);
        hideLiveCustomView();
        liveScreen = null; liveBar = null; liveExpanded = false;
        if (liveView != null) {
            liveView.stopLoading(); liveView.loadUrl("about:blank"); liveView.destroy(); liveView = null;
        }
        liveCursor = null;
        liveTribuna = false;
        render("Directos");
    }

    /**
     * Clears the fields before calling the callback. If that call causes onHideCustomView to run
     * again, the null check at the top makes it a no-op.
     */
    private void hideLiveCustomView() {
        if (liveCustomScreen == null) return;
        ViewGroup parent = (ViewGroup) liveCustomScreen.getParent();
        if (parent != null) parent.removeView(liveCustomScreen);
        liveCustomScreen = null;
        getWindow().getDecorView().setSystemUiVisibility(livePreviousSystemUiVisibility);
        WebChromeClient.CustomViewCallback callback = liveCustomCallback;
        liveCustomCallback = null;
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * A missing or unreadable value yields an empty array, which the next save then overwrites.
     */
    private JSONArray favorites() {
        try { return new JSONArray(prefs.getString("favorites", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Dialog for a name and a link. Both are trimmed, and an entry is saved only if the name is
     * non-empty and validLink accepts the link. New entries are added at the end.
     */
    private void addFavorite(String platform) {
        LinearLayout form = column();
        pad(form, 20, 10);
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setHint("Nombre para mostrar");
        form.addView(name);
        EditText link = new EditText(this);
        link.setSingleLine(true);
        link.setHint(platform.equals("Twitch") ? "https://www.twitch.tv/canal" : "https://www.youtube.com/@canal/live");
        form.addView(link);
        new AlertDialog.Builder(this)
            .setTitle("Añadir " + platform).setView(form)
            .setPositiveButton("Guardar", (dialog, which) -> {
                String url = link.getText().toString().trim();
                if (!validLink(platform, url) || name.getText().toString().trim().isEmpty()) {
                    toast("Escribe un nombre y un enlace válido de " + platform); return;
                }
                try {
                    JSONArray favorites = favorites();
                    JSONObject item = new JSONObject();
                    item.put("platform", platform);
                    item.put("name", name.getText().toString().trim());
                    item.put("url", url);
                    favorites.put(item);
                    prefs.edit().putString("favorites", favorites.toString()).apply();
                    render("Directos");
                } catch (Exception e) { toast("No se pudo guardar"); }
            })
            .setNegativeButton("Cancelar", null).show();
    }

    static boolean validLink(String platform, String value) {
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
        host = host.toLowerCase();
        if (platform.equals("Twitch")) return host.equals("twitch.tv") || host.equals("www.twitch.tv");
        return host.equals("youtube.com") || host.equals("www.youtube.com")
                || host.equals("youtu.be") || host.equals("m.youtube.com");
    }

    /**
     * Rebuilds the array without the given position. An index out of range copies every entry
     * unchanged.
     */
    private void removeFavorite(int index) {
        JSONArray old = favorites();
        JSONArray updated = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            if (i != index) updated.put(old.opt(i));
        }
        prefs.edit().putString("favorites", updated.toString()).apply();
        render("Directos");
    }

    private void openStream(String platform, String link) {
        try {
            if (platform.equals("Twitch")) {
                List<String> segments = Uri.parse(link).getPathSegments();
                if (!segments.isEmpty() && !segments.get(0).isEmpty()) { openTwitch(segments.get(0)); return; }
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            toast("Instala la app de " + platform + " o un navegador para TV");
        }
    }

    /**
     * Builds the settings panels into content. Pairing and logout are offered only while connected
     * to an HTTPS address.
     */
    private void ajustes() {
        heading("Ajustes", "Tus vídeos del ordenador, en la red de casa.");
        LinearLayout local = column();
        pad(local, 25, 23);
        local.setBackground(outlined(PANEL, 17, LINE));
        local.addView(text("BIBLIOTECA  /  CONEXIÓN", 10, PURPLE, true));
        gap(local, 9);
        local.addView(text("Servidor Y5", 24, WHITE, true));
        gap(local, 7);
        String address = prefs.getString("server", "");
        local.addView(text(address.isEmpty() ? "Aún no hay servidor conectado" : address, 15, MUTED, false));
        gap(local, 21);
        LinearLayout row = row();
        row.addView(primaryButton("Buscar servidor", this::discoverServer));
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        row.addView(button("Cambiar dirección", this::connectDialog));
        local.addView(row);
        gap(local, 12);
        local.addView(button("Actualizar vídeos", this::refreshLibrary));
        if (connected && address.startsWith("https://")) {
            gap(local, 12);
            local.addView(button("Emparejar otra TV", this::approveRemotePair));
            gap(local, 12);
            local.addView(button("Cerrar sesión", this::logoutRemote));
        }
        gap(local, 12);
        local.addView(button("Buscar actualización de la app", () -> checkAppUpdate(true)));
        gap(local, 12);
        // The label and action depend on adultToken when the panel is built, so the screen must be
        // rebuilt to reflect a change.
        local.addView(button(adultToken.isEmpty() ? "Contenido privado" : "Ocultar contenido privado", () -> {
            if (adultToken.isEmpty()) showAdultPin(); else lockAdult();
        }));
        content.addView(local);
        gap(content, 17);
        LinearLayout remotePanel = column();
        pad(remotePanel, 22, 20);
        remotePanel.setBackground(outlined(0xFF121A29, 14, LINE));
        remotePanel.addView(text("CASA Y FUERA", 10, PURPLE, true));
        gap(remotePanel, 7);
        remotePanel.addView(text("En casa, busca el servidor. Fuera, conecta su dirección HTTPS y usa una invitación o empareja esta TV.", 14, MUTED, false));
        content.addView(remotePanel);
    }

    /**
     * Pre-fills the saved address and passes the trimmed text to connectLocalServer.
     */
    private void connectDialog() {
        LinearLayout form = column();
        pad(form, 20, 10);
        EditText address = new EditText(this);
        address.setSingleLine(true);
        address.setHint("https://stream.ejemplo.com");
        address.setText(prefs.getString("server", ""));
        form.addView(address);
        new AlertDialog.Builder(this)
            .setTitle("Dirección del ordenador").setView(form)
            .setPositiveButton("Conectar", (dialog, which) -> connectLocalServer(address.getText().toString().trim(), true))
            .setNegativeButton("Cancelar", null).show();
    }

    private void offerRemoteAuth(String base) {
        if (isTv) { pairThisTv(base); return; }
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Código de invitación");
        new AlertDialog.Builder(this)
                .setTitle("Entrar en Y5 Stream")
                .setMessage("Escribe la invitación que creó el propietario.")
                .setView(input)
                .setPositiveButton("Entrar", (dialog, which) -> io.execute(() -> {
                    try {
                        JSONObject body = new JSONObject()
                                .put("code", input.getText().toString().trim())
                                .put("deviceName", isTv ? "Y5 Stream TV" : "Y5 Stream móvil");
                        saveRemoteSession(base, request(base, "/api/auth/redeem", "POST", body));
                    } catch (Exception error) {
                        runOnUiThread(() -> toast("Invitación no válida o caducada"));
                    }
                }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void saveRemoteSession(String base, JSONObject result) throws Exception {
        String token = result.getString("token");
        sessionStore.set(token);
        authToken = token;
        adultToken = "";
        profileId = result.getString("profileId");
        profileName = result.optString("name", "Y5 Stream");
        prefs.edit().putString("server", base).putString("profileId", profileId).apply();
        runOnUiThread(() -> connectLocalServer(base, true));
    }

    private void pairThisTv(String base) {
        io.execute(() -> {
            try {
                JSONObject start = request(base, "/api/auth/pair/start", "POST", new JSONObject());
                String id = start.getString("pairingId");
                String code = start.getString("code");
                runOnUiThread(() -> {
                    boolean[] active = {true};
                    Handler handler = new Handler(Looper.getMainLooper());
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("Emparejar esta TV")
                            .setMessage("En un móvil Y5 Stream ya autorizado, abre Ajustes → Emparejar otra TV e introduce: " + code)
                            .setNegativeButton("Cancelar", null).create();
                    dialog.setOnDismissListener(d -> active[0] = false);
                    dialog.show();
                    handler.post(new Runnable() {
                        @Override public void run() {
                            if (!active[0]) return;
                            io.execute(() -> {
                                try {
                                    JSONObject poll = request(base, "/api/auth/pair/poll?pairingId=" + Uri.encode(id), "GET", null);
                                    String status = poll.optString("status");
                                    if (status.equals("approved")) {
                                        saveRemoteSession(base, poll);
                                        runOnUiThread(dialog::dismiss);
                                    } else if (status.equals("expired")) {
                                        runOnUiThread(() -> { dialog.dismiss(); toast("Código caducado"); });
                                    } else runOnUiThread(() -> handler.postDelayed(this, 3000));
                                } catch (Exception ignored) { runOnUiThread(() -> handler.postDelayed(this, 3000)); }
                            });
                        }
                    });
                });
            } catch (Exception error) { runOnUiThread(() -> toast("No se pudo iniciar el emparejamiento")); }
        });
    }

    private void approveRemotePair() {
        String base = prefs.getString("server", "");
        if (!base.startsWith("https://") || authToken.isEmpty()) return;
        EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setHint("Seis cifras de la TV");
        new AlertDialog.Builder(this).setTitle("Autorizar TV").setView(code)
                .setPositiveButton("Autorizar", (dialog, which) -> io.execute(() -> {
                    try {
                        request(base, "/api/auth/pair/approve", "POST", new JSONObject().put("code", code.getText().toString().trim()));
                        runOnUiThread(() -> toast("TV autorizada"));
                    } catch (Exception error) { runOnUiThread(() -> toast("Código no válido o caducado")); }
                }))
                .setNegativeButton("Cancelar", null).show();
    }

    private void logoutRemote() {
        String base = prefs.getString("server", "");
        io.execute(() -> {
            try { request(base, "/api/auth/logout", "POST", new JSONObject()); } catch (Exception ignored) {}
            authToken = ""; adultToken = ""; sessionStore.clear(); connected = false;
            runOnUiThread(() -> { library.clear(); render("Inicio"); toast("Sesión cerrada"); });
        });
    }

    private void chooseProfile() {
        String base = prefs.getString("server", "");
        if (!connected) { toast("Conecta primero el ordenador Y5"); return; }
        io.execute(() -> {
            try {
                JSONArray profiles = request(base, "/api/profiles", "GET", null).getJSONArray("Profiles");
                List<String> ids = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject profile = profiles.getJSONObject(i);
                    ids.add(profile.getString("id"));
                    names.add(profile.getString("name"));
                }
                runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle("Elegir perfil")
                        .setItems(names.toArray(new String[0]), (dialog, which) -> {
                            profileId = ids.get(which);
                            profileName = names.get(which);
                            prefs.edit().putString("profileId", profileId).apply();
                            refreshLibrary();
                            render(page);
                        })
                        .setNegativeButton("Volver", null).show());
            } catch (Exception error) { runOnUiThread(() -> toast("No se pudieron cargar los perfiles")); }
        });
    }

    private String deviceId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "y5-stream-tv" : id;
    }

    private JSONObject request(String base, String path, String method, JSONObject body) throws Exception {
        String text = requestRaw(base, path, method, body);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private String requestRaw(String base, String path, String method, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        http.setRequestMethod(method);
        http.setConnectTimeout(6000);
        http.setReadTimeout(10000);
        if (base.startsWith("https://")) http.setInstanceFollowRedirects(false);
        http.setRequestProperty("Accept", "application/json");
        if (base.equals(prefs.getString("server", "")) && base.startsWith("https://") && !authToken.isEmpty()) {
            http.setRequestProperty("Authorization", "Bearer " + authToken);
        }
        if (base.equals(prefs.getString("server", "")) && !adultToken.isEmpty()) {
            http.setRequestProperty("X-Y5-Adult-Token", adultToken);
        }
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int status = http.getResponseCode();
        InputStream stream = status >= 200 && status < 300 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            if (stream != null) {
                byte[] buffer = new byte[4096];
                for (int read; (read = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
                stream.close();
            }
        } finally { http.disconnect(); }
        if (status == 401 && base.equals(prefs.getString("server", "")) && base.startsWith("https://")) {
            authToken = ""; adultToken = ""; sessionStore.clear(); connected = false;
        }
        if (status < 200 || status >= 300) throw new Exception("Servidor: HTTP " + status);
        return bytes.toString("UTF-8");
    }

    private void connectLocalServer(String base, boolean announce) {
        Uri uri = Uri.parse(base);
        String scheme = uri.getScheme();
        if (!(scheme != null && (scheme.equals("http") || scheme.equals("https"))) || uri.getHost() == null) {
            if (announce) toast("Indica la dirección del ordenador");
            return;
        }
        String normalized = base.replaceAll("/+$", "");
        io.execute(() -> {
            try {
                JSONObject info = request(normalized, "/api/info", "GET", null);
                boolean noLogin = info.optBoolean("NoLogin", false);
                if (!noLogin && !normalized.startsWith("https://")) throw new Exception("El acceso remoto exige HTTPS");
                if (!noLogin && (authToken.isEmpty() || !normalized.equals(prefs.getString("server", "")))) {
                    runOnUiThread(() -> offerRemoteAuth(normalized)); return;
                }
                JSONArray profiles = request(normalized, "/api/profiles", "GET", null).getJSONArray("Profiles");
                boolean restored = false;
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject profile = profiles.getJSONObject(i);
                    if (profile.optString("id").equals(profileId)) {
                        profileName = profile.optString("name");
                        restored = true;
                        break;
                    }
                }
                if (!restored && profiles.length() > 0) {
                    profileId = profiles.getJSONObject(0).getString("id");
                    profileName = profiles.getJSONObject(0).getString("name");
                    prefs.edit().putString("profileId", profileId).apply();
                }
                prefs.edit().putString("server", normalized).apply();
                connected = true;
                runOnUiThread(() -> { if (announce) toast("Biblioteca conectada"); render(page); refreshLibrary(); if (isTv) startRemoteControl(); checkAppUpdate(false); });
            } catch (Exception error) {
                if (normalized.startsWith("https://") && authToken.isEmpty()) runOnUiThread(() -> offerRemoteAuth(normalized));
                else if (announce) runOnUiThread(() -> toast("No se pudo conectar: " + error.getMessage()));
            }
        });
    }

    private void discoverServer() {
        io.execute(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                socket.setSoTimeout(1400);
                byte[] request = "Y5_STREAM_DISCOVER".getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(prefs.getString("discoveryAddress", "255.255.255.255")), 8098));
                byte[] buffer = new byte[256];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String base = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                runOnUiThread(() -> connectLocalServer(base, true));
            } catch (Exception error) {
                if (!connected) runOnUiThread(() -> toast("No se encontró el ordenador; indica su dirección en Ajustes"));
            }
        });
    }

    private void refreshLibrary() {
        String base = prefs.getString("server", "");
        if (base.isEmpty()) return;
        if (libraryLoading) { libraryStale = true; return; }
        libraryLoading = true;
        io.execute(() -> {
            try {
                JSONObject result;
                try {
                    result = request(base, "/api/library?profile=" + Uri.encode(profileId), "GET", null);
                } catch (Exception firstError) {
                    Thread.sleep(800);
                    result = request(base, "/api/library?profile=" + Uri.encode(profileId), "GET", null);
                }
                List<Entry> loaded = readEntries(result.optJSONArray("Items"));
                runOnUiThread(() -> {
                    library.clear(); library.addAll(loaded); connected = true;
                    render(page); toast(loaded.size() + " títulos cargados");
                });
            } catch (Exception error) { runOnUiThread(() -> toast("La biblioteca tarda en responder; vuelve a intentarlo")); }
            finally {
                libraryLoading = false;
                if (libraryStale) { libraryStale = false; runOnUiThread(this::refreshLibrary); }
            }
        });
    }

    private void checkAppUpdate(boolean manual) {
        String base = prefs.getString("server", "");
        if (base.isEmpty() || !connected) { if (manual) toast("Conecta primero el ordenador Y5"); return; }
        updateIo.execute(() -> {
            try {
                JSONObject update = request(base, "/api/update", "GET", null);
                long current = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                int remote = update.optInt("VersionCode", 0);
                if (remote <= current) {
                    if (manual) runOnUiThread(() -> toast("Ya tienes la última versión"));
                    return;
                }
                if (!manual) {
                    int remembered = prefs.getInt("lastUpdatePromptCode", 0);
                    if (remembered == remote) return;
                    prefs.edit().putInt("lastUpdatePromptCode", remote).apply();
                }
                String versionName = update.optString("VersionName", String.valueOf(remote));
                runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle("Y5 Stream " + versionName + " disponible")
                        .setMessage("Descargar desde tu ordenador e instalar en este dispositivo. Android te pedirá confirmar la instalación.")
                        .setPositiveButton("Actualizar", (dialog, which) -> downloadAppUpdate(update))
                        .setNegativeButton("Ahora no", null)
                        .show());
            } catch (Exception error) {
                if (manual) runOnUiThread(() -> toast("No se pudo comprobar la actualización"));
            }
        });
    }

    private File updateFile() {
        return new File(new File(getCacheDir(), "updates"), "y5-stream.apk");
    }

    private void downloadAppUpdate(JSONObject update) {
        String base = prefs.getString("server", "");
        String path = update.optString("Url", "");
        String expectedHash = update.optString("Sha256", "").toLowerCase(Locale.ROOT);
        long expectedSize = update.optLong("Size", 0);
        if (!path.equals("/api/update/apk") || !expectedHash.matches("[a-f0-9]{64}") || expectedSize <= 0 || expectedSize > 250_000_000L) {
            toast("Actualización no válida"); return;
        }
        LinearLayout layout = column();
        pad(layout, 22, 18);
        TextView progressLabel = text("Conectando con el ordenador…", 14, WHITE, false);
        layout.addView(progressLabel);
        gap(layout, 14);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        layout.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8)));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Descargando Y5 Stream " + update.optString("VersionName"))
                .setView(layout)
                .setCancelable(false)
                .create();
        dialog.show();
        updateIo.execute(() -> {
            File file = updateFile();
            File partial = new File(file.getParentFile(), "y5-stream.partial");
            HttpURLConnection http = null;
            try {
                file.getParentFile().mkdirs();
                http = (HttpURLConnection) new URL(base + path).openConnection();
                http.setConnectTimeout(10000);
                http.setReadTimeout(60000);
                if (base.startsWith("https://") && !authToken.isEmpty()) {
                    http.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                if (http.getResponseCode() != 200) throw new Exception("Descarga no disponible");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                int lastPercent = -1;
                try (InputStream input = http.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        downloaded += read;
                        if (downloaded > expectedSize) throw new Exception("Tamaño incorrecto");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        int percent = (int) (downloaded * 100 / expectedSize);
                        if (percent >= lastPercent + 2 || percent == 100) {
                            lastPercent = percent;
                            int shown = percent;
                            long currentBytes = downloaded;
                            runOnUiThread(() -> {
                                progress.setProgress(shown);
                                progressLabel.setText(shown + "%  ·  " + (currentBytes / 1048576) + " / " + (expectedSize / 1048576) + " MB");
                            });
                        }
                    }
                }
                runOnUiThread(() -> progressLabel.setText("Comprobando la descarga…"));
                StringBuilder actualHash = new StringBuilder();
                for (byte part : digest.digest()) actualHash.append(String.format(Locale.ROOT, "%02x", part & 255));
                if (downloaded != expectedSize || !actualHash.toString().equals(expectedHash)) {
                    throw new Exception("El archivo no coincide con la versión publicada");
                }
                if (file.exists() && !file.delete()) throw new Exception("No se pudo reemplazar el archivo anterior");
                if (!partial.renameTo(file)) throw new Exception("No se pudo guardar la actualización");
                runOnUiThread(() -> { dialog.dismiss(); installDownloadedUpdate(); });
            } catch (Exception error) {
                partial.delete();
                runOnUiThread(() -> { dialog.dismiss(); toast("Error al actualizar: " + error.getMessage()); });
            } finally {
                if (http != null) http.disconnect();
            }
        });
    }

    /*
     * Plays server-hosted video entries in ExoPlayer, polls a remote-command endpoint when running on
     * TV, saves watch progress on a timer, and installs a downloaded APK update. Playback runs through
     * play, then startPlayback, which asks the server for a stream URL on the single-thread io
     * executor, then openPlayer on the UI thread, which builds the player, its view and the TV chrome.
     * A player listener reacts to ready, ended and error states. The player, playingEntry and the
     * per-entry track choices are shared by these paths, and network results always come back to the
     * UI thread through runOnUiThread.
     */

    /**
     * Checks in order that the APK exists and that the app may request installs, then hands a
     * content URI to the system installer.
     */
    private void installDownloadedUpdate() {
        File apk = updateFile();
        if (!apk.isFile()) {
            toast("No se encontró la actualización descargada");
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            // Records that the user was sent to the settings screen for this permission; the
            // Cancel button clears it.
            awaitingInstallPermission = true;
            new AlertDialog.Builder(this).setTitle("Permitir instalación")
                    .setMessage("Android necesita que autorices a Y5 Stream a instalar esta actualización. Solo tendrás que hacerlo una vez.")
                    .setPositiveButton("Abrir ajustes", (d, w) -> startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("Cancelar", (d, w) -> awaitingInstallPermission = false)
                    .show();
            return;
        }
        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider". The read grant lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(uri);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } catch (Exception e) {
            toast("No se pudo abrir el instalador: " + e.getMessage());
        }
    }

    private void startRemoteControl() {
        if (!isTv || remoteClosed) return;
        // Removing before posting keeps repeated calls from starting a second polling loop.
        remoteHandler.removeCallbacks(remoteTick);
        remoteHandler.post(remoteTick);
    }

    private void pollRemoteCommand() {
        // Player state is read here on the UI thread, because ExoPlayer must be used from the
        // thread that created it. The io task gets only plain copies.
        String server = prefs.getString("server", "");
        Entry current = playingEntry;
        String itemId = current != null && player != null ? current.id : "";
        long position = player == null ? 0 : Math.max(0, player.getCurrentPosition());
        long duration = player == null ? 0 : Math.max(0, player.getDuration());
        boolean playing = player != null && player.isPlaying();
        io.execute(() -> {
            try {
                JSONObject response = request(server, "/api/command?deviceId=" + Uri.encode(deviceId()) + "&since=" + lastCommandSequence
                        + "&name=" + Uri.encode("Y5 Stream TV") + "&itemId=" + Uri.encode(itemId)
                        + "&positionMs=" + position + "&durationMs=" + duration + "&playing=" + (playing ? "1" : "0"), "GET", null);
                long sequence = response.optLong("Sequence", 0);
                // Stale or repeated replies are ignored. For example, with lastCommandSequence 7,
                // a reply with Sequence 7 does nothing, while 8 is handled and stored.
                if (sequence <= lastCommandSequence) return;
                lastCommandSequence = sequence;
                String command = response.optString("Command");
                if (command.equals("Play")) {
                    JSONObject item = request(server, "/api/item/" + Uri.encode(response.optString("ItemId")), "GET", null);
                    // The single item object is wrapped in an array so the list parser can be
                    // reused.
                    List<Entry> entries = readEntries(new JSONArray().put(item));
                    if (!entries.isEmpty()) runOnUiThread(() -> startPlayback(entries.get(0), false, 0));
                } else runOnUiThread(() -> {
                    if (player == null) return;
                    if (command.equals("Toggle")) togglePlayback();
                    else if (command.equals("Back10")) skipPlayback(-10_000);
                    else if (command.equals("Forward10")) skipPlayback(10_000);
                    else if (command.equals("Next")) playNextEpisode();
                    else if (command.equals("Seek") && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
                        long durationMs = player.getDuration();
                        long target = Math.max(0, response.optLong("PositionMs"));
                        // Clamps the target into the media. With a duration of 60,000 ms, a
                        // PositionMs of 90,000 becomes 60,000. A negative value becomes 0 on the
                        // line above.
                        if (durationMs > 0 && durationMs != C.TIME_UNSET) target = Math.min(durationMs, target);
                        player.seekTo(target);
                        showPlayerChrome();
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    private static final long PROGRESS_INTERVAL_MS = 15_000;

    /**
     * Asks whether to resume only when a saved position exists; otherwise playback starts from
     * zero.
     */
    private void play(Entry item) {
        long resume = item.resumeTicks;
        if (resume > 0) {
            new AlertDialog.Builder(this).setTitle(item.title).setMessage("¿Continuar donde lo dejaste?")
                    .setPositiveButton("Continuar", (d, w) -> startPlayback(item, false, resume))
                    .setNegativeButton("Desde el inicio", (d, w) -> startPlayback(item, false, 0)).show();
        } else startPlayback(item, false, 0);
    }

    /**
     * Returns the episode of the same series with the smallest season and episode pair that comes
     * strictly after current. If current is S1E10 and the library holds S2E1 and S1E11, S1E11 wins
     * because its season is equal and its episode is higher. It returns null for a null or
     * non-episode entry, or when no later episode exists.
     */
    private Entry nextEpisode(Entry current) {
        if (current == null || !current.type.equals("Episode")) return null;
        Entry next = null;
        for (Entry item : library) {
            if (!item.type.equals("Episode") || !item.seriesName.equals(current.seriesName)) continue;
            boolean inOrder = item.seasonNumber > current.seasonNumber
                    || item.seasonNumber == current.seasonNumber && item.episodeNumber > current.episodeNumber;
            if (inOrder && (next == null || item.seasonNumber < next.seasonNumber
                    || item.seasonNumber == next.seasonNumber && item.episodeNumber < next.episodeNumber)) next = item;
        }
        return next;
    }

    private void playNextEpisode() {
        Entry next = nextEpisode(playingEntry);
        if (next != null) startPlayback(next, false, 0);
    }

    private void startPlayback(Entry item, boolean transcode, long resumeTicks) {
        // Track choices carry over to retries and resumes of the same entry, but not to a
        // different one.
        if (!item.id.equals(trackEntryId)) {
            trackEntryId = item.id;
            selectedSourceId = "";
            selectedAudioIndex = -1;
            selectedSubtitleIndex = -2;
        }
        String server = prefs.getString("server", "");
        // Without a configured server, playback is not attempted.
        if (server.isEmpty()) { toast("Conecta el servidor Y5 primero"); return; }
        toast(transcode ? "Probando reproducción compatible…" : "Preparando vídeo…");
        io.execute(() -> {
            try {
                String playUrl = "/api/play/" + Uri.encode(item.id) + "?transcode=" + (transcode ? "1" : "0");
                if (selectedAudioIndex >= 0) playUrl += "&audioIndex=" + selectedAudioIndex;
                // A value of -2 leaves the server's default subtitle choice. A value of -1 or more
                // is passed through.
                if (selectedSubtitleIndex >= -1) playUrl += "&subtitleIndex=" + selectedSubtitleIndex;
                JSONObject play = request(server, playUrl, "GET", null);
                // The returned Url and SubtitleUrl are paths and are made absolute by prefixing
                // the server.
                String url = server + play.getString("Url");
                String subtitle = play.optString("SubtitleUrl", "");
                boolean transcoding = play.optBoolean("Transcoding", false);
                runOnUiThread(() -> openPlayer(item, url, subtitle.isEmpty() ? "" : server + subtitle, transcoding, resumeTicks));
            } catch (Exception e) {
                runOnUiThread(() -> toast("No se pudo preparar el vídeo: " + e.getMessage()));
            }
        });
    }

    private void openPlayer(Entry item, String url, String subtitle, boolean transcoding, long resumeTicks) {
        // Any earlier player is torn down before the new one replaces it.
        stopPlayer(false);
        playingEntry = item;
        this.transcoding = transcoding;
        reportedStart = false;
        // Cross-protocol redirects are only followed for non-HTTPS streams;
        // the bearer and adult tokens are only sent to HTTPS streams.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setAllowCrossProtocolRedirects(!url.startsWith("https://"));
        Map<String, String> requestProperties = new HashMap<>();
        // Extra headers are set only when there is something to send, so an empty token adds no
        // header.
        if (url.startsWith("https://") && !authToken.isEmpty()) requestProperties.put("Authorization", "Bearer " + authToken);
        if (url.startsWith("https://") && !adultToken.isEmpty()) requestProperties.put("X-Y5-Adult-Token", adultToken);
        if (!requestProperties.isEmpty()) dataSourceFactory.setDefaultRequestProperties(requestProperties);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        // Text tracks are turned off only when subtitles were explicitly set to -1.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, selectedSubtitleIndex == -1).build());
        playerView = new PlayerView(this);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setShowSubtitleButton(!isTv);
        playerView.setKeepScreenOn(true);
        // On TV the custom player chrome replaces the default controller.
        playerView.setUseController(!isTv);
        if (!isTv) playerView.setControllerShowTimeoutMs(6000);
        playerView.setPlayer(player);
        FrameLayout playerRoot = new FrameLayout(this);
        playerRoot.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        if (isTv) buildTvPlayerChrome(item, playerRoot);
        else {
            // Adds the track-dialog action to the default controller's bottom bar when that view
            // exists in its layout.
            ViewGroup controls = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            if (controls != null) controls.addView(playerBarAction("Audio · CC", this::showTrackDialog));
        }
        setContentView(playerRoot);
        playerView.requestFocus();
        MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(url);
        // Sets the HLS MIME type whenever the URL contains the playlist extension, even if the
        // path does not end with it.
        if (url.contains(".m3u8")) mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);
        if (!subtitle.isEmpty()) {
            mediaItem.setSubtitleConfigurations(Collections.singletonList(
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle))
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
        }
        player.setMediaItem(mediaItem.build());
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // On the first READY state, the progress loop is scheduled to save after one full
                // interval.
                if (state == Player.STATE_READY && !reportedStart) {
                    reportedStart = true;
                    progressHandler.removeCallbacks(progressTick);
                    progressHandler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
                } else if (state == Player.STATE_ENDED) {
                    // Marks the item watched and looks up its successor before the player is
                    // stopped. The screen then returns to a listing that depends on the item type
                    // and on whether the device is a TV.
                    item.played = true; sendProgress(item.id, 0, true);
                    Entry next = nextEpisode(item);
                    stopPlayer(true);
                    if (item.type.equals("Episode")) detailSeries = item.seriesName;
                    render(item.type.equals("Episode") ? (isTv ? "Temporadas" : "Inicio") : (isTv ? "Películas" : "Inicio"));
                    if (next != null) new AlertDialog.Builder(MainActivity.this).setTitle("Capítulo terminado")
                            .setMessage("Siguiente: T" + next.seasonNumber + " E" + next.episodeNumber + " · " + next.title)
                            .setPositiveButton("Reproducir siguiente", (d, w) -> startPlayback(next, false, 0))
                            .setNegativeButton("Ahora no", null).show();
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                // Converts milliseconds to ticks for the retry, so 83,500 ms becomes 835,000,000.
                // It falls back to the original resume value when no player remains.
                long position = player == null ? resumeTicks : player.getCurrentPosition() * 10_000L;
                // Read before stopPlayer so the failed attempt's mode is not lost.
                boolean failedAttemptWasTranscoded = MainActivity.this.transcoding;
                stopPlayer(false);
                // A direct-play failure is retried once with transcoding. A failure while
                // transcoding ends with a message and a return to the listing.
                if (!failedAttemptWasTranscoded) {
                    startPlayback(item, true, position);
                } else {
                    toast("No se pudo reproducir. Comprueba el formato del archivo.");
                    render(item.type.equals("Episode") ? "Series" : "Películas");
                }
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) { updatePlayerChrome(); }
        });
        player.prepare();
        // Converts ticks to milliseconds, so 600,000,000 ticks seeks to 60,000 ms.
        if (resumeTicks > 0) player.seekTo(resumeTicks / 10_000);
        player.play();
        // Starts the 500 ms clock and seek-bar refresh loop on TV.
        if (isTv) { showPlayerChrome(); chromeHandler.post(chromeTick); }
    }

    /**
     * Formats as minutes and seconds, switching to hours once the value reaches 60 minutes. 95,000
     * ms gives "01:35", and 3,725,000 ms gives total 3725 s and 62 minutes, so "1:02:05". Negative
     * input gives "00:00".
     */
    private String playbackTime(long milliseconds) {
        long total = Math.max(0, milliseconds / 1000);
        long minutes = total / 60;
        if (minutes >= 60) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", minutes / 60, minutes % 60, total % 60);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, total % 60);
    }

    /**
     * Builds an overlay on top of the PlayerView: a title bar at the top, and a clock, seek bar
     * and buttons at the bottom. The seek bar counts whole seconds, and its max stays 1 until
     * updatePlayerChrome learns the duration.
     */
    private void buildTvPlayerChrome(Entry item, FrameLayout root) {
        playerChrome = new FrameLayout(this);
        root.addView(playerChrome, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = row(); pad(top, 34, 22);
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xEE080A12, 0x00080A12}));
        LinearLayout titles = column(); TextView header = text(item.title, 27, WHITE, true); header.setMaxLines(1); titles.addView(header);
        if (item.type.equals("Episode")) titles.addView(text(item.seriesName + "  ·  T" + item.seasonNumber + " E" + item.episodeNumber, 13, 0xFFD2C3FF, false));
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(button("Cerrar  ✕", this::onBackPressed));
        playerChrome.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bottom = column(); pad(bottom, 34, 28);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xF5080A12, 0x00080A12}));
        playerClock = text("00:00  /  00:00", 14, WHITE, true); bottom.addView(playerClock); gap(bottom, 8);
        playerSeek = new SeekBar(this); playerSeek.setMax(1); playerSeek.setFocusable(true);
        playerSeek.setProgressTintList(ColorStateList.valueOf(PURPLE));
        playerSeek.setThumbTintList(ColorStateList.valueOf(WHITE));
        playerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in seconds, so it is multiplied by 1000 to show the time under the
                // thumb.
                if (fromUser && playerClock != null && player != null) playerClock.setText(playbackTime(progress * 1000L) + "  /  " + playbackTime(player.getDuration()));
                // Key-driven changes seek right away. During a touch drag, the seek waits until
                // the drag ends.
                if (fromUser && !scrubbing && player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) player.seekTo(progress * 1000L);
            }
            // Cancels auto-hide so the chrome stays visible for the whole drag.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { scrubbing = true; chromeHandler.removeCallbacks(hideChrome); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the final drag position, then shows the chrome again, which re-arms
                // auto-hide.
                if (player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) player.seekTo(seekBar.getProgress() * 1000L);
                scrubbing = false; showPlayerChrome();
            }
        });
        bottom.addView(playerSeek, new LinearLayout.LayoutParams(-1, dp(48))); gap(bottom, 14);
        LinearLayout controls = row();
        controls.addView(button("↶  10 s", () -> skipPlayback(-10_000))); gapHorizontal(controls, 12);
        playerPlayButton = primaryButton("Pausa", this::togglePlayback); controls.addView(playerPlayButton); gapHorizontal(controls, 12);
        controls.addView(button("10 s  ↷", () -> skipPlayback(10_000))); gapHorizontal(controls, 12);
        controls.addView(playerBarAction("Audio · CC", this::showTrackDialog));
        // The next-episode button appears only when a later episode of the series exists in the
        // library.
        if (nextEpisode(item) != null) { gapHorizontal(controls, 12); controls.addView(button("Siguiente episodio  →", this::playNextEpisode)); }
        bottom.addView(controls);
        playerChrome.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    private void gapHorizontal(LinearLayout row, int width) { row.addView(new View(this), new LinearLayout.LayoutParams(dp(width), 1)); }

    /**
     * Does nothing until the player and every chrome view exist. While the duration is unknown,
     * the clock shows "--:--" and the seek bar is disabled.
     */
    private void updatePlayerChrome() {
        if (player == null || playerClock == null || playerSeek == null || playerPlayButton == null) return;
        long duration = player.getDuration(); long position = Math.max(0, player.getCurrentPosition());
        boolean known = duration > 0 && duration != C.TIME_UNSET;
        playerClock.setText(playbackTime(position) + "  /  " + (known ? playbackTime(duration) : "--:--"));
        playerSeek.setEnabled(known);
        // The max is the duration in seconds, at least 1 and capped at Integer.MAX_VALUE. For
        // 5,400,000 ms the max is 5400, and the progress is clamped to that max.
        if (known) { playerSeek.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(1, duration / 1000))); if (!scrubbing) playerSeek.setProgress((int) Math.min(playerSeek.getMax(), position / 1000)); }
        playerPlayButton.setText(player.isPlaying() ? "⏸  Pausa" : "▶  Reanudar");
    }

    /**
     * Cancels any pending hide and any running fade before fading the chrome in.
     */
    private void showPlayerChrome() {
        if (playerChrome == null) return;
        chromeHandler.removeCallbacks(hideChrome); playerChrome.animate().cancel(); playerChrome.setVisibility(View.VISIBLE);
        playerChrome.animate().alpha(1f).setDuration(180).start(); updatePlayerChrome();
        // Focus moves to the play button only when focus is not already inside the chrome, so a
        // D-pad user keeps their place.
        if (playerPlayButton != null && !playerChrome.hasFocus()) playerPlayButton.requestFocus();
        // Auto-hides after 10 s only while playing, so a paused video keeps its controls on
        // screen.
        if (player != null && player.isPlaying()) chromeHandler.postDelayed(hideChrome, 10_000);
    }

    /**
     * Flips between play and pause, then shows the chrome so the new state and button text are
     * visible.
     */
    private void togglePlayback() { if (player == null) return; if (player.isPlaying()) player.pause(); else player.play(); showPlayerChrome(); }

    /*
     * An Android activity that plays library items with ExoPlayer, shows live pages in a WebView, and
     * reports playback progress to the server saved under the "server" preference. Main-thread
     * Handlers drive the repeating work: a progress save every 15 s, a player-controls refresh every
     * 500 ms on TV, and a remote-command poll every 2.5 s. Network calls run on the single-thread `io`
     * executor and post their results back with runOnUiThread. The fields `player`, `playingEntry` and
     * the control views are shared by all of these. stopPlayer must null them and remove the
     * callbacks, because each tick checks those fields before it does anything.
     */

    /**
     * Clamps the target to the range 0..duration. With position 5000 ms and delta -10000, the
     * target is 0. With duration 60000, position 55000 and delta +10000, the target is 60000. An
     * unknown duration applies only the lower bound.
     */
    private void skipPlayback(long delta) {
        if (player == null || !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) return;
        long duration = player.getDuration();
        long target = Math.max(0, player.getCurrentPosition() + delta);
        if (duration > 0 && duration != C.TIME_UNSET) target = Math.min(duration, target);
        player.seekTo(target);
        showPlayerChrome();
    }

    /**
     * Captures the entry and server on the UI thread, then fetches the item's first media source
     * on `io`. `labels` and `actions` grow in step, so the dialog's `which` index picks the
     * matching action. Row 0 is always "subtitles off".
     */
    private void showTrackDialog() {
        if (player == null || playingEntry == null) return;
        final Entry entry = playingEntry;
        final String server = prefs.getString("server", "");
        io.execute(() -> {
            try {
                JSONObject item = request(server, "/api/item/" + Uri.encode(entry.id), "GET", null);
                JSONArray sources = item.optJSONArray("MediaSources");
                JSONObject source = sources == null ? null : sources.optJSONObject(0);
                JSONArray streams = source == null ? null : source.optJSONArray("MediaStreams");
                if (streams == null) throw new Exception("No hay información de pistas");
                int defaultAudio = source.optInt("DefaultAudioStreamIndex", -1);
                int defaultSubtitle = source.optInt("DefaultSubtitleStreamIndex", -1);
                List<String> labels = new ArrayList<>();
                List<Runnable> actions = new ArrayList<>();
                // The "off" row is checked when subtitles were explicitly disabled (-1), or are
                // still at the default (-2) and the server's default index is negative.
                labels.add((selectedSubtitleIndex == -1 || (selectedSubtitleIndex == -2 && defaultSubtitle < 0) ? "✓  " : "") + "Subtítulos: desactivados");
                actions.add(() -> { selectedSubtitleIndex = -1; restartWithTracks(entry); });
                for (int i = 0; i < streams.length(); i++) {
                    JSONObject stream = streams.optJSONObject(i);
                    if (stream == null) continue;
                    String type = stream.optString("Type");
                    if (!type.equals("Audio") && !type.equals("Subtitle")) continue;
                    int index = stream.optInt("Index", -1);
                    if (index < 0) continue;
                    String title = stream.optString("DisplayTitle", "");
                    if (title.isEmpty()) title = stream.optString("Language", "Pista " + index);
                    // Audio uses the chosen index if it is 0 or more, else the server default.
                    // Subtitles use the chosen value if it is -1 or more, else the default. A
                    // value of -1 marks no stream, since negative indexes were skipped above. For
                    // example, with a selection of -2 and a default of 3, stream 3 is checked.
                    boolean selected = type.equals("Audio")
                            ? index == (selectedAudioIndex >= 0 ? selectedAudioIndex : defaultAudio)
                            : index == (selectedSubtitleIndex >= -1 ? selectedSubtitleIndex : defaultSubtitle);
                    labels.add((selected ? "✓  " : "") + (type.equals("Audio") ? "Audio: " : "Subtítulos: ") + title);
                    if (type.equals("Audio")) actions.add(() -> { selectedAudioIndex = index; restartWithTracks(entry); });
                    else actions.add(() -> { selectedSubtitleIndex = index; restartWithTracks(entry); });
                }
                // Any failure, including a missing MediaStreams array, ends in the toast instead
                // of a dialog.
                runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("Audio y subtítulos")
                        .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                        .setNegativeButton("Volver", null).show());
            } catch (Exception ignored) { runOnUiThread(() -> toast("No se pudieron cargar las pistas")); }
        });
    }

    /**
     * Does nothing if playback stopped or switched to another item while the dialog was open.
     * Otherwise it restarts at the current position times 10000, so 90,000 ms becomes 900,000,000.
     */
    private void restartWithTracks(Entry entry) {
        if (player == null || playingEntry == null || !playingEntry.id.equals(entry.id)) return;
        startPlayback(entry, false, Math.max(0, player.getCurrentPosition()) * 10000);
    }

    /**
     * A position of 0 is never sent, so a player that has not started yet cannot overwrite the
     * stored resume point.
     */
    private void savePosition() {
        if (player != null && playingEntry != null && player.getCurrentPosition() > 0) {
            // Milliseconds times 10000 gives 100-nanosecond units, so 15,000 ms is sent as
            // 150,000,000.
            sendProgress(playingEntry.id, player.getCurrentPosition() * 10000, false);
        }
    }

    /**
     * Server and profile are read on the calling thread before queuing, so a later profile change
     * does not relabel this report. An empty server sends nothing, and request errors are dropped.
     */
    private void sendProgress(String id, long ticks, boolean played) {
        String server = prefs.getString("server", "");
        String profile = profileId;
        if (server.isEmpty()) return;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("profileId", profile);
                body.put("ticks", ticks);
                body.put("played", played);
                request(server, "/api/progress/" + Uri.encode(id), "POST", body);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Saving comes first, because savePosition reads `player` and `playingEntry`, which are
     * cleared below. Removing the callbacks stops queued ticks from touching released views.
     */
    private void stopPlayer(boolean skipSave) {
        if (player == null) return;
        if (!skipSave) savePosition();
        progressHandler.removeCallbacks(progressTick);
        chromeHandler.removeCallbacks(chromeTick);
        chromeHandler.removeCallbacks(hideChrome);
        if (playerChrome != null) playerChrome.animate().cancel();
        // The view is detached before release so it no longer holds the released player.
        if (playerView != null) playerView.setPlayer(null);
        player.release();
        player = null;
        playerView = null;
        playingEntry = null;
        playerChrome = null;
        playerSeek = null;
        playerPlayButton = null;
        playerClock = null;
        scrubbing = false;
        mediaSourceId = "";
        playSessionId = "";
        reportedStart = false;
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Back closes the innermost layer first: the tribuna player, then the live page's custom view,
     * fullscreen mode or the page itself, then the player, then the page hierarchy.
     */
    @Override public void onBackPressed() {
        if (tribunaPlayer != null) {
            stopTribunaPlayer();
            openTribunaGuide();
        } else if (liveView != null) {
            if (liveCustomScreen != null) hideLiveCustomView();
            else if (liveExpanded) toggleLiveFullscreen();
            else closeLivePage();
        } else if (player != null) {
            // On TV, leaving an episode goes to Series and any other item to Películas. Off TV it
            // always goes to Inicio.
            String target = isTv ? playingEntry != null && playingEntry.type.equals("Episode") ? "Series" : "Películas" : "Inicio";
            stopPlayer(false); render(target);
        } else if (page.equals("Ficha")) render(detailEntry != null && detailEntry.type.equals("Episode") ? "Temporadas" : !isTv ? "Inicio" : "Películas");
        else if (page.equals("Temporadas")) render(!isTv ? "Inicio" : "Series");
        else if (page.equals("Tribuna")) render("Directos");
        else if (!page.equals("Inicio")) render("Inicio");
        else super.onBackPressed();
    }

    /**
     * While a tribuna live page is showing on TV, the D-pad drives an on-screen cursor and every
     * D-pad key is consumed. Center or Enter clicks on key up. A direction key-down starts
     * movement only when the direction changes, so auto-repeat events don't restart it. The first
     * step is 8 dp, then the tick runs every 16 ms.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (liveView != null && liveTribuna && isTv && liveCustomScreen == null) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_UP) toggleLiveFullscreen();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) clickLiveCursor();
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int x = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
                    int y = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
                    if (x != liveDirectionX || y != liveDirectionY) {
                        liveDirectionX = x;
                        liveDirectionY = y;
                        liveCursorStarted = SystemClock.uptimeMillis();
                        liveCursorHandler.removeCallbacks(liveCursorTick);
                        moveLiveCursor(x * dp(8), y * dp(8));
                        liveCursorHandler.postDelayed(liveCursorTick, 16);
                    }
                } else {
                    // Any non-down event for a direction key, such as key up, stops the cursor.
                    liveDirectionX = 0;
                    liveDirectionY = 0;
                    liveCursorHandler.removeCallbacks(liveCursorTick);
                }
                return true;
            }
        }
        if (player != null) {
            int code = event.getKeyCode();
            boolean up = event.getAction() == KeyEvent.ACTION_UP;
            // Both the down and up events are consumed, but the dialog opens only on key up, so it
            // opens once per press.
            if (code == KeyEvent.KEYCODE_MENU) {
                if (up) showTrackDialog();
                return true;
            }
            if (isTv) {
                if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    if (!up) return true;
                    if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) togglePlayback();
                    else if (code == KeyEvent.KEYCODE_MEDIA_PLAY && !player.isPlaying()) { player.play(); showPlayerChrome(); }
                    else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE && player.isPlaying()) { player.pause(); showPlayerChrome(); }
                    return true;
                }
                // With the controls hidden, Center, Up and Down reveal them, while Left and Right
                // seek 10 s without showing them.
                boolean chromeHidden = playerChrome == null || playerChrome.getVisibility() != View.VISIBLE;
                if (chromeHidden && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    if (up) showPlayerChrome();
                    return true;
                }
                if (chromeHidden && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    if (up) skipPlayback(code == KeyEvent.KEYCODE_DPAD_LEFT ? -10000 : 10000);
                    return true;
                }
                // With the controls visible, Back hides them instead of leaving playback.
                if (!chromeHidden && code == KeyEvent.KEYCODE_BACK) {
                    if (up) hidePlayerChrome();
                    return true;
                }
                // Any other key resets the 10 s auto-hide. It is re-armed only on key up while
                // playing, so paused controls stay on screen.
                if (!chromeHidden) {
                    chromeHandler.removeCallbacks(hideChrome);
                    if (up && player.isPlaying()) chromeHandler.postDelayed(hideChrome, 10000);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onPause() {
        super.onPause();
        // The player is paused before the save, so the reported position matches where playback
        // stopped.
        if (player != null) { player.pause(); savePosition(); }
        if (tribunaPlayer != null) tribunaPlayer.pause();
    }

    @Override protected void onDestroy() {
        if (liveView != null) {
            liveView.destroy();
            liveView = null;
        }
        adultHandler.removeCallbacks(adultExpiry);
        // The flag is set before the callback is removed, so a tick already running will not
        // reschedule itself.
        remoteClosed = true;
        remoteHandler.removeCallbacks(remoteTick);
        // This enqueues a final progress post on `io`. The plain shutdown that follows lets that
        // queued post still run.
        stopPlayer(false);
        stopTribunaPlayer();
        io.shutdown();
        updateIo.shutdownNow();
        artIo.shutdownNow();
        super.onDestroy();
    }
}
