/*
 * Runs the app's main screen: live web pages, a native HLS player for matches, saved Twitch and
 * YouTube favourites, and the settings panel. Everything runs on the UI thread and switches
 * screens by calling setContentView or render. The live web page keeps its WebView, top bar,
 * remote-control cursor and fullscreen video holder in fields, and closeLivePage must run to
 * release them. The match player keeps one ExoPlayer in tribunaPlayer, and each new match releases
 * the previous player first. Favourites and the server address persist in SharedPreferences:
 * favourites as a JSON array string, the address as a plain string.
 */
package dev.y5.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Set elsewhere; ajustes shows the pair and logout buttons only while this is true and the
     * saved address is HTTPS.
     */
    private boolean connected;
    private LinearLayout content;
    private boolean isTv;
    private LinearLayout liveBar;
    private View liveCursor;
    /**
     * Cursor centre in WebView pixels. It has the same origin as the page because both views sit
     * at the top-left of one FrameLayout.
     */
    private int liveCursorX;
    private int liveCursorY;
    private WebChromeClient.CustomViewCallback liveCustomCallback;
    private View liveCustomScreen;
    /**
     * Only reset to zero here, when the live page closes, together with the pending liveCursorTick
     * posts.
     */
    private int liveDirectionX;
    private int liveDirectionY;
    private boolean liveExpanded;
    /**
     * System UI flags saved before entering video fullscreen and restored exactly when it ends.
     */
    private int livePreviousSystemUiVisibility;
    private LinearLayout liveScreen;
    /**
     * True only when the live page address starts with the tribuna.lol HTTPS prefix; it turns on
     * request blocking, the auto-fullscreen script and the TV cursor.
     */
    private boolean liveTribuna;
    private WebView liveView;
    private SharedPreferences prefs;
    /**
     * At most one player at a time; listeners compare against this field to ignore a player that
     * has since been replaced.
     */
    private ExoPlayer tribunaPlayer;
    /**
     * Volatile so that a write from another thread is seen by the UI. While empty, settings offers
     * to unlock private content; otherwise it offers to hide it.
     */
    private volatile String adultToken = "";
    private final Handler liveCursorHandler = new Handler(Looper.getMainLooper());
    /**
     * Name of the screen currently shown, updated when a player or live page opens.
     */
    private String page = "Inicio";

    /**
     * Builds a full-screen ExoPlayer for the HLS stream derived from url, with automatic
     * reconnection on network errors.
     */
    private void playTribunaMatch(JSONObject match, String url) {
        String stream = tribunaStreamPath(url);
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
        DefaultLoadControl loads = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(12000, 45000, 1000, 4000)
            .build();
        // The factory's live offset matches the 24-second target set on the media item below.
        ExoPlayer player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(http).setLiveTargetOffsetMs(24000))
            .setLoadControl(loads)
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
        screen.setBackgroundColor(0xFF09090C);
        LinearLayout bar = row();
        pad(bar, 18, 10);
        bar.setBackgroundColor(0xFF101422);
        bar.addView(button("←  Directos", this::closeLivePage));
        TextView label = text("   " + title, 20, 0xFFF7F5FA, true);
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
            public void onPageFinished(WebView web, String finished) {
                // onPageFinished can fire more than once; the script's window flag keeps it from
                // installing twice.
                if (liveTribuna && finished != null && finished.startsWith("https://tribuna.lol/")) {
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
            liveCursor.setBackground(outlined(0xFFF7F5FA, 12, 0xFFBFA8FF));
            liveCursor.setElevation(dp(12));
            pageHolder.addView(liveCursor, new FrameLayout.LayoutParams(dp(18), dp(18)));
            TextView help = text("FLECHAS: MOVER  ·  OK: PULSAR  ·  VÍDEO: PANTALLA COMPLETA", 10, 0xFFF7F5FA, true);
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
        local.setBackground(outlined(0xFF19191F, 17, 0xFF282830));
        local.addView(text("BIBLIOTECA  /  CONEXIÓN", 10, 0xFFBFA8FF, true));
        gap(local, 9);
        local.addView(text("Servidor Y5", 24, 0xFFF7F5FA, true));
        gap(local, 7);
        String address = prefs.getString("server", "");
        local.addView(text(address.isEmpty() ? "Aún no hay servidor conectado" : address, 15, 0xFFA3A1AD, false));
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
        remotePanel.setBackground(outlined(0xFF121A29, 14, 0xFF282830));
        remotePanel.addView(text("CASA Y FUERA", 10, 0xFFBFA8FF, true));
        gap(remotePanel, 7);
        remotePanel.addView(text("En casa, busca el servidor. Fuera, conecta su dirección HTTPS y usa una invitación o empareja esta TV.", 14, 0xFFA3A1AD, false));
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
}
