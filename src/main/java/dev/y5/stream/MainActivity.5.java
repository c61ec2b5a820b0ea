/*
 * Builds the screens of a streaming client's main activity: a PIN-gated unlock of adult content
 * with a timed relock, large channel cards, and a seven-day live match guide. Network work runs on
 * a single-threaded `io` executor, crest images on a two-thread `artIo` pool, and results come
 * back through `runOnUiThread`. The `page` field names the current screen, and late callbacks
 * check it before touching views. The guide keeps the last fetched schedule and channel status in
 * fields, so reopening the screen shows them at once while a refresh runs.
 */
package dev.y5.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Path on the user's configured server that receives the PIN in a POST and answers with a
     * token and an expiry time.
     */
    private static final String ADULT_PIN_PATH = "/api/adult/unlock";

    /**
     * One worker thread, so the PIN request and guide fetches run one at a time in submission
     * order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Crest downloads get their own two threads so they never wait behind the guide requests on
     * `io`.
     */
    private final ExecutorService artIo = Executors.newFixedThreadPool(2);
    /**
     * The budget is counted in bitmap bytes, not entries. A 200x200 crest at 4 bytes per pixel
     * counts 160,000 bytes, so about 52 such crests fit before the least recently used is evicted.
     */
    private final LruCache<String, Bitmap> posterCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    private boolean isTv;
    private SharedPreferences prefs;
    private boolean connected;
    private final List<Entry> library = new ArrayList<>();
    /**
     * Holds the adult token, or empty while locked. It is volatile so a value written on the UI
     * thread is visible to code reading it from the executor threads.
     */
    private volatile String adultToken = "";
    /**
     * Bound to the main looper so `adultExpiry` runs on the UI thread, where the library list and
     * views may be touched.
     */
    private final Handler adultHandler = new Handler(Looper.getMainLooper());
    /**
     * Timed relock. Unlike `lockAdult`, it only redraws the home page when neither `liveView` nor
     * `player` is set, so an open live view or player is not replaced when the timer fires.
     */
    private final Runnable adultExpiry = () -> {
        adultToken = "";
        library.clear();
        detailEntry = null;
        if (liveView == null && player == null) render("Inicio");
        refreshLibrary();
    };
    /**
     * Name of the screen on display. Asynchronous guide and crest callbacks compare it with
     * "Tribuna" and do nothing once the user has left.
     */
    private String page = "Inicio";
    private Entry detailEntry;
    private LinearLayout tribunaCards;
    private String tribunaDate;
    private JSONObject tribunaGuide;
    private JSONObject tribunaStatus;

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
        boolean real = title.equals("Furgol");
        FrameLayout card = new FrameLayout(this);
        card.setBackground(outlined(0xFF19191F, 12, 0xFF282830));
        card.setClipToOutline(true);
        card.setFocusable(true);
        card.setClickable(true);

        ImageView art = new ImageView(this);
        art.setImageResource(artRes);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (real) {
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

        LinearLayout text = column();
        pad(text, 14, 12);
        TextView name = text(title, isTv ? 18 : 17, 0xFFF7F5FA, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        TextView note = text(caption.toUpperCase(Locale.ROOT), 10, real ? 0xFFCDBAFF : 0xFFA3A1AD, true);
        note.setLetterSpacing(0.07f);
        text.addView(note);
        card.addView(text, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        card.setOnClickListener(v -> action.run());
        pressFeedback(card);
        card.setOnFocusChangeListener((v, focus) -> {
            // When focus is lost, the background goes back to the outlined or gradient style that
            // matches the `real` flag.
            card.setBackground(focus ? outlined(0xFF302A3D, 12, 0xFFBFA8FF) : real ? outlined(0xFF19191F, 12, 0xFF282830) : gradient(12, 0xFF27222F, 0xFF16181E));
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
        root.setBackgroundColor(0xFF09090C);
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        pad(head, 18, 12);
        head.addView(button(isTv ? "←  Directos" : "←", () -> render("Directos")));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.live_furgol);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setBackground(background(0xFF19191F, 9));
        icon.setClipToOutline(true);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(46), dp(46));
        iconParams.leftMargin = dp(13); head.addView(icon, iconParams);
        LinearLayout titles = column();
        titles.setPadding(dp(10), 0, 0, 0);
        TextView title = text("FURGOL", isTv ? 21 : 18, 0xFFF7F5FA, true);
        title.setLetterSpacing(0.08f); titles.addView(title);
        titles.addView(text("PARTIDOS EN DIRECTO", 10, 0xFFBFA8FF, true));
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
            chip.setBackground(outlined(active ? 0xFF3A2C4C : 0xFF202027, 8, active ? 0xFFBFA8FF : 0xFF282830));
            chip.setOnFocusChangeListener((v, focus) -> { chip.setBackground(outlined(focus ? 0xFF44355A : active ? 0xFF3A2C4C : 0xFF202027, 8, focus || active ? 0xFFBFA8FF : 0xFF282830)); chip.animate().scaleX(focus ? 1.02f : 1f).scaleY(focus ? 1.02f : 1f).setDuration(130).start(); });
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
        if (tribunaGuide == null) { tribunaCards.removeAllViews(); tribunaCards.addView(text("Cargando partidos…", 16, 0xFFA3A1AD, false)); }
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
            } catch (Exception exception) { runOnUiThread(() -> { if (tribunaGuide == null && tribunaCards != null) { tribunaCards.removeAllViews(); tribunaCards.addView(text("No se pudo cargar la programación.", 16, 0xFFA3A1AD, false)); gap(tribunaCards, 12); tribunaCards.addView(button("Reintentar", this::loadTribunaGuide)); } }); }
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
        if (tribunaGuide == null) { tribunaCards.addView(text("Cargando partidos…", 16, 0xFFA3A1AD, false)); return; }
        JSONArray fixtures = tribunaGuide.optJSONArray("fixtures"); Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        // Fixtures are skipped when they are null, fall on another date, are not marked available,
        // or have no signal ids. A `LinkedHashMap` keeps groups in the order their first fixture
        // appears, and fixtures without a competition go under "Deportes".
        if (fixtures != null) for (int i = 0; i < fixtures.length(); i++) { JSONObject fixture = fixtures.optJSONObject(i); if (fixture == null || !tribunaDate.equals(fixture.optString("date")) || !fixture.optBoolean("available") || fixture.optJSONArray("signalIds") == null || fixture.optJSONArray("signalIds").length() == 0) continue; groups.computeIfAbsent(fixture.optString("competition", "Deportes"), key -> new ArrayList<>()).add(fixture); }
        if (groups.isEmpty()) { tribunaCards.addView(text("No hay partidos con señal para este día.", 16, 0xFFA3A1AD, false)); return; }
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) { TextView title = text(group.getKey().toUpperCase(Locale.ROOT), 17, 0xFFF7F5FA, true); title.setLetterSpacing(0.06f); tribunaCards.addView(title); gap(tribunaCards, 10); for (JSONObject fixture : group.getValue()) { tribunaCards.addView(tribunaMatchCard(fixture)); gap(tribunaCards, 9); } gap(tribunaCards, 19); }
    }

    private View tribunaMatchCard(JSONObject fixture) {
        // The card counts as live only when a signal is online and the time window is open. The
        // result is fixed when the card is built.
        boolean now = tribunaActiveSignal(fixture) != null && tribunaIsNow(fixture); LinearLayout row = row(); row.setGravity(Gravity.CENTER_VERTICAL); pad(row, 16, 12); row.setBackground(outlined(0xFF19191F, 10, 0xFF282830)); row.setFocusable(true); row.setClickable(true);
        LinearLayout time = column(); time.addView(text(fixture.optString("time"), isTv ? 18 : 15, 0xFFF7F5FA, true)); time.addView(text(now ? "● DIRECTO" : "PROGRAMADO", 9, now ? 0xFF66D89D : 0xFFA3A1AD, true)); row.addView(time, new LinearLayout.LayoutParams(dp(isTv ? 90 : 76), -2));
        if (isTv) { ImageView home = new ImageView(this); home.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(home, new LinearLayout.LayoutParams(dp(38), dp(38))); loadTribunaCrest(fixture.optString("homeCrest"), home); }
        LinearLayout teams = column(); teams.setPadding(dp(10), 0, dp(8), 0); TextView match = text(fixture.optString("home") + "   vs   " + fixture.optString("away"), isTv ? 17 : 14, 0xFFF7F5FA, true); match.setSingleLine(true); match.setEllipsize(TextUtils.TruncateAt.END); teams.addView(match); teams.addView(text(fixture.optString("competition", "Fútbol"), 11, 0xFFA3A1AD, false)); row.addView(teams, new LinearLayout.LayoutParams(0, -2, 1));
        if (isTv) { ImageView away = new ImageView(this); away.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(away, new LinearLayout.LayoutParams(dp(38), dp(38))); loadTribunaCrest(fixture.optString("awayCrest"), away); gapHorizontal(row, 16); }
        TextView action = text(now ? "VER  ▶" : "PRÓXIMO", isTv ? 12 : 10, now ? 0xFF18111F : 0xFFA3A1AD, true); pad(action, isTv ? 13 : 8, 8); action.setBackground(background(now ? 0xFFBFA8FF : 0xFF282830, 7)); row.addView(action);
        // The click checks the time window and the signal again, because the card may have been
        // drawn earlier. "Not started" and "no signal" produce different messages.
        row.setOnClickListener(v -> { if (!tribunaIsNow(fixture)) toast("El partido aún no ha empezado"); else { String signal = tribunaActiveSignal(fixture); if (signal == null) toast("La señal aún no está emitiendo. Pulsa Actualizar más tarde."); else playTribunaMatch(fixture, signal); } });
        pressFeedback(row); row.setOnFocusChangeListener((v, focus) -> { row.setBackground(outlined(focus ? 0xFF292339 : 0xFF19191F, 10, focus ? 0xFFBFA8FF : 0xFF282830)); row.animate().scaleX(focus ? 1.015f : 1f).scaleY(focus ? 1.015f : 1f).setDuration(130).start(); row.setElevation(focus ? dp(10) : 0); });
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

}
