/*
 * Builds the activity's screens in code and drives a remote TV from them. Page builders such as
 * heading, inicio, homeRail and catalog append views to the shared content layout, reading the
 * in-memory library and the catalog filter state. The remote panel is a dialog that polls the
 * server's device list every few seconds and sends control commands. All network calls run on the
 * single-thread io executor, and their results are posted back to the UI thread with
 * runOnUiThread. The server address always comes from the "server" preference, and the target TV
 * comes from remoteTvId.
 */
package dev.y5.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * A single thread runs every poll and control request one at a time, in the order they were
     * submitted, so a command never overtakes an earlier one.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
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
    private String page = "Inicio";
    /**
     * The container that every page builder here appends to, in the order the views should appear.
     */
    private LinearLayout content;
    private boolean favoritesView;
    /**
     * An empty query and an empty result type both mean no search or favorites filter is active.
     */
    private String catalogQuery = "";
    private String catalogResultType = "";
    private boolean scrubbing;
    /**
     * An empty id means no TV has been picked yet, so showRemotePanel opens chooseRemoteTv instead
     * of the panel.
     */
    private String remoteTvId = "";
    private SharedPreferences prefs;

    /**
     * One media item. The code compares type with "Movie" and "Episode". A resumeTicks value above
     * 0 marks partial progress, and an empty imageTag means there is no poster to load. Only
     * favorite and played can change after construction.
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

        Entry(String id, String title, String type, String description, long resumeTicks, String imageTag, boolean favorite, String seriesName, int seasonNumber, int episodeNumber, boolean played) {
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
        TextView eyebrow = text("MANDO Y5", 13, 0xFFBFA8FF, true);
        panel.addView(eyebrow);
        gap(panel, 14);
        TextView status = text("Conectando con la TV…", 19, 0xFFF7F5FA, true);
        panel.addView(status);
        gap(panel, 5);
        TextView timeText = text("--:-- / --:--", 13, 0xFFA3A1AD, false);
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
                } catch (Exception ignored) {}
            });
            // Reposting happens on every run, whatever the network outcome, so polling continues
            // until the dialog closes.
            ui.postDelayed(refresh[0], 2500);
        };
        // Removing the pending callback on dismiss stops the loop. The isShowing checks cover a
        // run that was already executing.
        dialog.setOnDismissListener(dialog2 -> ui.removeCallbacks(refresh[0]));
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
        TextView ey = text("Y5  /  " + title.toUpperCase(), 10, 0xFFBFA8FF, true);
        ey.setLetterSpacing(0.18f);
        content.addView(ey);
        gap(content, 8);
        content.addView(text(title, 29, 0xFFF7F5FA, true));
        gap(content, 4);
        content.addView(text(subtitle, 14, 0xFFA3A1AD, false));
        gap(content, 21);
    }

    /**
     * Draws the home page. It shows a hero banner with a poster, a fade, text and two buttons,
     * then up to three horizontal rails built from the library.
     */
    private void inicio() {
        FrameLayout visual = new FrameLayout(this);
        visual.setBackgroundColor(0xFF09090C);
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
        TextView kicker = text(hero == null ? "Y5 STREAM" : "Y5 STREAM  ·  DESTACADO", 10, 0xFFBFA8FF, true);
        kicker.setLetterSpacing(0.15f);
        copy.addView(kicker);
        gap(copy, 5);
        TextView heroTitle = text(hero == null ? "El cine empieza aquí." : hero.title, 34, 0xFFF7F5FA, true);
        heroTitle.setMaxWidth(dp(520));
        heroTitle.setMaxLines(1);
        heroTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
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
        desc.setEllipsize(android.text.TextUtils.TruncateAt.END);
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
        // The banner height comes from compactHome, in dp.
        content.addView(visual, new LinearLayout.LayoutParams(-1, dp(compactHome())));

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
        header.addView(text(title, 19, 0xFFF7F5FA, true));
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
                card.setBackground(focused ? outlined(0xFF17191F, 5, 0xFFF7F5FA) : background(Color.TRANSPARENT, 0));
                card.animate().scaleX(focused ? 1.04f : 1f).scaleY(focused ? 1.04f : 1f).setDuration(170).start();
                card.setElevation(focused ? dp(14) : 0);
            });
            FrameLayout art = new FrameLayout(this);
            art.setBackgroundColor(0xFF19191F);
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            card.addView(art, new LinearLayout.LayoutParams(-1, dp(114)));
            // With no image tag no load is started, and the card keeps its dark art background.
            if (!entry.imageTag.isEmpty()) loadPoster(entry, poster);
            // Episode cards show the series name because, in the series rail, a single episode
            // stands for the series.
            TextView label = text(entry.type.equals("Episode") ? entry.seriesName : entry.title, 14, 0xFFF7F5FA, true);
            label.setMaxLines(1);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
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
    private int compactHome() {
        return getResources().getConfiguration().screenHeightDp < 600 ? 226 : 270;
    }

    /**
     * Builds a focusable tile and returns it inside a wrapper row. The wrapper has width 0 and
     * weight 1, so tiles placed in one row share its width equally, with 12 dp between them.
     */
    private View tile(String label, String detail, int accent, Runnable action) {
        LinearLayout tile = column();
        pad(tile, 17, 16);
        tile.setBackground(gradient(11, 0xFF25202D, 0xFF19191F));
        tile.addView(text("●", 12, accent, true));
        gap(tile, 4);
        tile.addView(text(label + "  →", 19, 0xFFF7F5FA, true));
        gap(tile, 5);
        tile.addView(text(detail, 12, 0xFFA3A1AD, false));
        tile.setFocusable(true);
        tile.setOnClickListener(v -> action.run());
        pressFeedback(tile);
        tile.setOnFocusChangeListener((v, focused) -> {
            tile.setBackground(focused ? outlined(0xFF342B41, 11, 0xFFBFA8FF) : gradient(11, 0xFF25202D, 0xFF19191F));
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
            empty.addView(text("✦", 31, 0xFFBFA8FF, true));
            gap(empty, 12);
            empty.addView(text("Tus historias tienen sitio aquí", 25, 0xFFF7F5FA, true));
            gap(empty, 7);
            empty.addView(text("Pon vídeos en la carpeta Test del ordenador y pulsa Actualizar.", 15, 0xFFA3A1AD, false));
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
            content.addView(text("Resultados de «" + catalogQuery + "»", 17, 0xFFA3A1AD, false));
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
                card.setBackground(focused ? outlined(0xFF24202F, 10, 0xFFBFA8FF) : background(Color.TRANSPARENT, 10));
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
                TextView marker = text("★  FAVORITO", 9, 0xFFF7F5FA, true);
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
            TextView name = text(entry.title, 15, 0xFFF7F5FA, true);
            pad(name, 8, 8);
            name.setMaxLines(2);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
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
        if (shown == 0) content.addView(text(catalogResultType.isEmpty() ? "Todavía no hay títulos en esta sección." : "No se encontraron títulos.", 17, 0xFFA3A1AD, false));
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

}
