/*
 * Activity that shows the current playlist's tracks in a grid and, when a track is tapped, that
 * track's info. On create it registers for the playlist manager's local broadcasts and asks it to
 * load playlist.json. On NOT_LOADED it sets a built-in playlist and asks for expansion from
 * resource arrays; on LOADED or EXPANDED it takes the tracks of the manager's current playlist and
 * refreshes the grid. A tap opens a progress dialog and starts a TrackInfoResolver. Its result
 * comes back to showTrackInfo, which passes it to runnables or a dialog callback that work on the
 * info fields; infoText joins those fields for the panel and the dialog.
 */
package com.talbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the current playlist's tracks and a panel with the info of the
 * track last tapped.
 */
public class Audioplayer_1597309517_2202f54d53 extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Each action is this prefix followed by LOADED, NOT_LOADED or EXPANDED.
     */
    private static final String BROADCAST =
            Audioplayer_1597309517_2202f54d53_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_";

    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoLocation = "";
    /**
     * Sets the info panel's visibility in updateViews.
     */
    boolean showingTrackInfo;
    String lastErrorUri;

    private List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView grid;
    private TextView infoPanel;

    /**
     * Given the filter, any action other than NOT_LOADED is LOADED or EXPANDED, and both reload
     * the tracks.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST + "NOT_LOADED").equals(intent.getAction())) {
                // first run: make the playlist from the built-in arrays, and save it
                Audioplayer_1597309517_2202f54d53_PlaylistManager.setCurrentPlaylist(
                        new Playlist("builtin", getString(R.string.app_name)));
                // The four resource arrays go in together so their rows line up, and the file is
                // the same PLAYLIST_FILE that onCreate asked to load.
                startService(Audioplayer_1597309517_2202f54d53_PlaylistManager.createExpandIntent(
                        context, PLAYLIST_FILE, R.array.playlist_files, R.array.playlist_titles,
                        R.array.playlist_descriptions, R.array.playlist_track_types, true));
            } else {
                // Replaces the list reference, not its contents; the adapter reads tracks on every
                // call, so after the notify it works on the new list.
                tracks = Audioplayer_1597309517_2202f54d53_PlaylistManager.getCurrentPlaylist()
                        .tracks;
                grid.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        infoPanel = findViewById(R.id.track_info);
        grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return tracks.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                // Converts 16 density-independent pixels to pixels, for example 32 at density 2.0.
                int padding = (int) (16 * getResources().getDisplayMetrics().density);
                view.setPadding(padding, padding, padding, padding);
                // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // Holders are reused for other positions, so the listener is set again on every
                // bind.
                holder.itemView.setOnClickListener(view -> onTrackClick(item));
            }
        });
        IntentFilter filter = new IntentFilter(BROADCAST + "LOADED");
        filter.addAction(BROADCAST + "NOT_LOADED");
        filter.addAction(BROADCAST + "EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request so the reply cannot arrive before the receiver is
        // there.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(Audioplayer_1597309517_2202f54d53_PlaylistManager.createLoadIntent(
                this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate; otherwise the broadcast manager would keep a
        // reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** shows the progress dialog and reads the track's info on a worker thread */
    void onTrackClick(AudioItem item) {
        // In onCreateDialog, id 3 builds the progress dialog and any other id builds the info
        // dialog.
        showDialog(3);
        // playbackCallback is overridable, so a subclass decides which callback the resolver gets.
        new TrackInfoResolver(item.location, playbackCallback(item)).start();
    }

    TrackInfoResolver.PlaybackCallback playbackCallback(AudioItem item) {
        return new TrackInfoPlaybackCallback(this, item);
    }

    /** called on the resolver's worker thread; a null trackInfo means it failed */
    void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Three outcomes: a failure, info with no tag shown directly, or tagged info passed to a
        // dialog callback.
        if (trackInfo == null) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        } else if (!trackInfo.hasTag()) {
            runOnUiThread(new ShowTrackInfoRunnable(this, item));
        } else {
            trackInfo.getResultInfo(new TrackInfoDialogCallback(this, item));
        }
    }

    void resetTrackInfo() {
        // Empty strings, not null, so join skips the fields and no stale info is shown.
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = "";
        infoLocation = "";
    }

    void applyTrackInfo() {
        // Goes through the overridable infoText, so a subclass's field set is used.
        infoPanel.setText(infoText());
    }

    void updateViews() {
        infoPanel.setVisibility(showingTrackInfo ? View.VISIBLE : View.GONE);
    }

    /** the info fields that are set, one a line */
    String infoText() {
        // Example: title "A" and location "B" with the other fields empty give "A\nB".
        return join(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    static String join(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                // Null and empty lines are skipped, and a newline goes only between kept lines;
                // join("A", "", null, "B") gives "A\nB", and all empty gives "".
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // a message, even empty, at creation keeps the message view that each show fills
        AlertDialog info = new AlertDialog.Builder(this).setMessage("")
                .setPositiveButton(android.R.string.ok, null).create();
        // showDialog reuses the dialog created for an id, so the message is refreshed on every
        // show; infoText is overridable, so the subclass's text is used.
        info.setOnShowListener(dialog -> info.setMessage(infoText()));
        return info;
    }
}
