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
package dev.y5.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private SharedPreferences prefs;
    private LinearLayout content;
    /**
     * Two worker threads mean at most two poster downloads run at once; the others queue in
     * submission order.
     */
    private final ExecutorService artIo = Executors.newFixedThreadPool(2);
    /**
     * The limit is counted in bytes because sizeOf returns each bitmap's byte count: 8 * 1024 *
     * 1024 = 8,388,608 bytes, so about five 500x750 ARGB_8888 posters (1,500,000 bytes each) fit
     * before the least recently used one is evicted.
     */
    private final LruCache<String, Bitmap> posterCache =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Name of the page currently shown; render(page) uses it to redraw the same page after a
     * filter or flag changes.
     */
    private String page = "Inicio";
    private String detailSeries = "";
    private final List<Entry> library = new ArrayList<>();
    /**
     * Holds the same Entry objects as library, so flag changes made through either list show in
     * both.
     */
    private final List<Entry> catalogResults = new ArrayList<>();
    private String catalogResultType = "";
    private String catalogQuery = "";
    /**
     * Volatile because poster downloads read the tokens on worker threads while they may be set
     * elsewhere.
     */
    private volatile String authToken = "";
    private volatile String adultToken = "";
    private boolean favoritesView = false;
    private Entry detailEntry;

    /**
     * One library item as read from JSON; only favorite and played are mutable, so they can be
     * toggled in place without rebuilding the list.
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

        Entry(String id, String title, String type, String description,
              long resumeTicks, String imageTag, boolean favorite, String seriesName,
              int seasonNumber, int episodeNumber, boolean played) {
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

    private void seriesCatalog() {
        heading("Series", "Tus series, con sus temporadas y capítulos ordenados.");
        List<String> series = seriesNames();
        if (series.isEmpty()) {
            content.addView(text("Aún no hay series. Organiza tus archivos en la página del ordenador.", 17, 0xffa3a1ad, false));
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
            card.setBackground(outlined(0xff19191f, 15, 0xff282830));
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
            meta.addView(text("SERIE  ·  Y5 STREAM", 10, 0xffbfa8ff, true));
            gap(meta, 9);
            TextView title = text(name, 21, 0xfff7f5fa, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(title);
            gap(meta, 9);
            meta.addView(text(watched + " de " + total + " capítulos vistos", 12, 0xffa3a1ad, false));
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
                card.setBackground(outlined(focused ? 0xff28233e : 0xff19191f, 15, focused ? 0xffbfa8ff : 0xff282830));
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
                if (!adultToken.isEmpty()) {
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
        TextView label = text(kicker, 11, 0xffbfa8ff, true);
        label.setLetterSpacing(0.12f);
        meta.addView(label);
        gap(meta, 12);
        TextView title = text(entry.title, 37, 0xfff7f5fa, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(title);
        gap(meta, 13);
        // Episodes show their season and episode numbers; any other type shows either its watched
        // state or a collection label.
        String label2 = entry.type.equals("Episode")
                ? "TEMPORADA " + entry.seasonNumber + "  ·  EPISODIO " + entry.episodeNumber
                : (entry.played ? "✓  VISTA" : "EN TU COLECCIÓN");
        meta.addView(text(label2, 12, 0xffd7c8ff, true));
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
            meta.addView(text("●  Continúa desde " + playbackTime(entry.resumeTicks / 10000), 13, 0xffbfa8ff, true));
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
                content.addView(text("TEMPORADA " + lastSeason, 15, 0xffbfa8ff, true));
                gap(content, 12);
                grid = new GridLayout(this);
                grid.setColumnCount(columns);
                grid.setClipChildren(false);
            }
            LinearLayout card = row();
            pad(card, 11, 11);
            card.setBackground(outlined(0xff19191f, 13, 0xff282830));
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(gradient(10, 0xff30274b, 0xff17283a));
            poster.setClipToOutline(true);
            card.addView(poster, new LinearLayout.LayoutParams(dp(120), dp(90)));
            if (!entry.imageTag.isEmpty()) loadPoster(entry, poster);
            LinearLayout meta = column();
            meta.setPadding(dp(14), dp(5), dp(4), 0);
            meta.addView(text("EPISODIO " + entry.episodeNumber, 10, 0xffbfa8ff, true));
            gap(meta, 5);
            TextView title = text(entry.title, 17, 0xfff7f5fa, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(title);
            gap(meta, 7);
            // Played takes precedence over resume progress when choosing the status line.
            String status = entry.played ? "✓  Visto" : entry.resumeTicks > 0 ? "●  Continuar viendo" : "Ver ficha  →";
            meta.addView(text(status, 11, 0xffa3a1ad, false));
            card.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.setFocusable(true);
            card.setClickable(true);
            card.setOnClickListener(v -> showDetail(entry));
            pressFeedback(card);
            card.setOnFocusChangeListener((v, focused) -> {
                card.setBackground(outlined(focused ? 0xff28233e : 0xff19191f, 13, focused ? 0xffbfa8ff : 0xff282830));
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
        content.addView(text("Canales", 19, 0xfff7f5fa, true));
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
        content.addView(text("Tus canales", 19, 0xfff7f5fa, true));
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
            empty.setBackground(outlined(0xff19191f, 13, 0xff282830));
            empty.addView(text("Todavía no hay canales guardados", 17, 0xfff7f5fa, true));
            gap(empty, 5);
            empty.addView(text("Añade un enlace de YouTube o Twitch para verlo aquí.", 13, 0xffa3a1ad, false));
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
        view.addView(text("Directos", 30, 0xfff7f5fa, true));
        gap(view, 7);
        view.addView(text("Deportes y creadores dentro de Y5 Stream", 14, 0xffa3a1ad, false));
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
            view.addView(text("Tus canales guardados", 20, 0xfff7f5fa, true));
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

}
