/*
 * Builds the phone interface of a media library client entirely in code, choosing what to show
 * from the page field and the connection state each time renderMobile runs. Library entries sit in
 * one shared list, and the home, series and detail screens filter it again on every render rather
 * than caching views. Network calls run in order on one background executor and post their results
 * back with runOnUiThread. The chosen device id and the shown entry or series live in fields, so a
 * later render can read them.
 */
package dev.y5.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * One library item as it was parsed from the server; favorite and played are not final, so
     * they can change on the same object that several screens share.
     */
    static class Entry {
        final String id, title, type, description, imageTag, seriesName;
        final long resumeTicks; boolean favorite, played;
        final int seasonNumber, episodeNumber;
        Entry(String id,String title,String type,String description,long resumeTicks,String imageTag,boolean favorite,String seriesName,int seasonNumber,int episodeNumber,boolean played){this.id=id;this.title=title;this.type=type;this.description=description;this.resumeTicks=resumeTicks;this.imageTag=imageTag;this.favorite=favorite;this.seriesName=seriesName;this.seasonNumber=seasonNumber;this.episodeNumber=episodeNumber;this.played=played;}
    }

    /**
     * A single worker thread, so device lookups and cast requests run one at a time in the order
     * they were submitted and never on the UI thread.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    /**
     * Every screen below reads this list while it builds its views, so it is only meant to be read
     * from the UI thread.
     */
    private final List<Entry> library=new ArrayList<>();
    private SharedPreferences prefs; private boolean connected;
    /**
     * volatile makes a write from one thread visible to reads on other threads; an empty value is
     * what mobileSettings checks to decide whether private content is unlocked.
     */
    private volatile String adultToken=""; private String profileName="Principal";
    /**
     * page picks the screen in renderMobile; detailSeries and detailEntry hold the target of the
     * series and detail screens, and remoteTvId holds the device picked for remote control.
     */
    private String page="Inicio"; private String detailSeries=""; private Entry detailEntry; private String remoteTvId="";

    /**
     * Rebuilds the whole view tree from scratch and replaces the content view, so nothing from the
     * last render survives except the fields.
     */
    private void renderMobile() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF09090C);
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
        titleBlock.addView(text("Y5 STREAM", 20, 0xFFF7F5FA, true));
        titleBlock.addView(text("Y5 PROJECTS", 10, 0xFFBFA8FF, true));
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
            shell.addView(text("Tu cine, en cualquier pantalla de casa.", 29, 0xFFF7F5FA, true));
            gap(shell, 10);
            shell.addView(text("Buscando el servidor Y5 en tu red local.", 15, 0xFFA3A1AD, false));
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
            shell.addView(text("Tu biblioteca está vacía", 27, 0xFFF7F5FA, true));
            gap(shell,9);
            shell.addView(text("Añade vídeos en la página de organización del ordenador.",15,0xFFA3A1AD,false));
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
        gap(shell,32); shell.addView(text("Y5 PROJECTS  ·  TU CINE",10,0xFFA3A1AD,true));
    }
    /**
     * Section header row: the title takes the remaining width through a weight of 1, and the item
     * count sits at the right edge.
     */
    private void mobileSection(LinearLayout shell,String title,int count){LinearLayout r=row();r.addView(text(title,23,0xFFF7F5FA,true),new LinearLayout.LayoutParams(0,-2,1));r.addView(text(String.valueOf(count),12,0xFFBFA8FF,true));shell.addView(r);gap(shell,12);}
    private void mobileFeatured(LinearLayout shell,Entry e){
        // clipToOutline lets the rounded gradient background clip the poster and the overlay at
        // its corners.
        FrameLayout hero=new FrameLayout(this); hero.setBackground(gradient(20,0xFF2D2450,0xFF13263A)); hero.setClipToOutline(true);
        ImageView art=new ImageView(this); art.setScaleType(ImageView.ScaleType.CENTER_CROP); hero.addView(art,new FrameLayout.LayoutParams(dp(170),-1,Gravity.RIGHT)); loadPoster(e,art);
        // The horizontal gradient fades from opaque on the left to mostly transparent on the
        // right, so the text stays readable over the poster that is anchored to the right.
        View wash=new View(this); wash.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF191529,0xEF191529,0x3D191529})); hero.addView(wash,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout copy=column(); pad(copy,20,19); copy.addView(text("✦  DESTACADO",10,0xFFBFA8FF,true)); gap(copy,15);
        // Episodes show the series name and not the episode title, since the featured slot
        // promotes the show as a whole.
        TextView t=text(e.type.equals("Episode")?e.seriesName:e.title,28,0xFFF7F5FA,true); t.setMaxWidth(dp(220)); t.setMaxLines(3); copy.addView(t); gap(copy,9);
        TextView d=text(e.description.isEmpty()?"Tu próxima historia empieza aquí.":e.description,13,0xFFD8D5E4,false); d.setMaxWidth(dp(215)); d.setMaxLines(3); d.setEllipsize(TextUtils.TruncateAt.END); copy.addView(d); gap(copy,17); copy.addView(primaryButton("Ver ficha  →",()->showDetail(e))); hero.addView(copy,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
        hero.setOnClickListener(v->showDetail(e)); pressFeedback(hero); shell.addView(hero,new LinearLayout.LayoutParams(-1,dp(278)));
    }
    /**
     * Builds a clickable poster card; the poster height is width times 1.27, so a 140 dp card gets
     * a poster (int)177.8 = 177 dp tall.
     */
    private LinearLayout mobilePosterCard(Entry entry,String title,String meta,Runnable action,int width){
        LinearLayout card=column(); card.setBackground(outlined(0xFF19191F,15,0xFF282830));
        FrameLayout poster=new FrameLayout(this); poster.setBackground(gradient(15,0xFF30274B,0xFF1A2738)); ImageView art=new ImageView(this); art.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.addView(art,new FrameLayout.LayoutParams(-1,-1)); loadPoster(entry,art);
        card.addView(poster,new LinearLayout.LayoutParams(-1,dp((int)(width*1.27f))));
        TextView name=text(title,15,0xFFF7F5FA,true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); pad(name,11,8); card.addView(name);
        // Meta text that starts with the dot marker, as in the resume labels, uses the accent
        // color; any other text uses the muted color.
        TextView sub=text(meta,11,meta.startsWith("●")?0xFFBFA8FF:0xFFA3A1AD,false); sub.setMaxLines(1); sub.setEllipsize(TextUtils.TruncateAt.END); sub.setPadding(dp(11),0,dp(11),dp(12)); card.addView(sub);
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
                : "Y5 STREAM  ·  PELÍCULA", 11, 0xFFBFA8FF, true));
        gap(shell, 8);
        shell.addView(text(entry.title, 31, 0xFFF7F5FA, true));
        gap(shell, 11);
        shell.addView(text(entry.description.isEmpty() ? "Sin sinopsis disponible." : entry.description,
                15, 0xFFA3A1AD, false));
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
        if (episodes.isEmpty()) { shell.addView(text("No hay capítulos disponibles.", 16, 0xFFA3A1AD, false)); return; }
        Entry first = episodes.get(0);
        LinearLayout head = row();
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        head.addView(poster, new LinearLayout.LayoutParams(dp(104), dp(150)));
        loadPoster(first, poster);
        LinearLayout des = column();
        des.setPadding(dp(17), 0, 0, 0);
        des.addView(text("SERIE  ·  Y5 STREAM", 10, 0xFFBFA8FF, true));
        gap(des, 8);
        des.addView(text(detailSeries, 27, 0xFFF7F5FA, true));
        gap(des, 7);
        des.addView(text(episodes.size() + " capítulos", 13, 0xFFA3A1AD, false));
        head.addView(des, new LinearLayout.LayoutParams(0, -2, 1));
        shell.addView(head);
        gap(shell, 25);
        // -1 starts the tracker so the first episode prints a season header; since the list is
        // sorted, each later header appears once, when the season number changes.
        int season = -1;
        for (Entry episode : episodes) {
            if (season != episode.seasonNumber) {
                season = episode.seasonNumber;
                shell.addView(text("TEMPORADA " + season, 12, 0xFFBFA8FF, true));
                gap(shell, 10);
            }
            LinearLayout card = column();
            pad(card, 16, 13);
            card.setBackground(outlined(0xFF19191F, 13, 0xFF282830));
            card.addView(text("E" + episode.episodeNumber + "  " + episode.title, 17, 0xFFF7F5FA, true));
            gap(card, 4);
            card.addView(text(episode.played ? "✓ Visto" : episode.resumeTicks > 0 ? "● Continuar viendo" : "Ver ficha  →", 12, 0xFFA3A1AD, false));
            card.setOnClickListener(v -> showDetail(episode));
            pressFeedback(card);
            shell.addView(card);
            gap(shell, 10);
        }
    }

    private void mobileSettings(LinearLayout shell) {
        shell.addView(button("←  Biblioteca", () -> render("Inicio")));
        gap(shell, 18);
        shell.addView(text("Ajustes", 30, 0xFFF7F5FA, true));
        gap(shell, 8);
        shell.addView(text(connected ? "●  Biblioteca conectada" : "○  Buscando ordenador", 14,
                connected ? 0xFF72D9B3 : 0xFFA3A1AD, false));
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

}
