/*
 * Activity that reads a list of PlaylistItem and a loop mode from its Intent, plays one item at a
 * time in a VideoView and lists the item names in a RecyclerView. play sets current and seeks to
 * the position stored for the item's name and size. keepPosition writes the position for current,
 * either as an update or as an insert. Completion, list taps, onPause and onRestart all go through
 * these two methods, and current = -1 means no position may be written.
 */
package com.DradeLio.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DradeLio.R;
import com.DradeLio.playerdb.AppDatabase;

import app.playback.db.PlayInformation;
import app.playback.db.PlayInformationDao;
import playlist.PlaylistItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays the items of the "playlist" extra in order with a VideoView, and lists them below it; a
 * tap on a listed item plays that one. The "loop" extra is PlaylistActivity's loop mode: 0 plays
 * the list once, 1 repeats the current item, 2 repeats the whole list (the order of the usual
 * repeat modes off, one, all). Each item starts where PlayInformationDao says it was left (by file
 * name and size), and its position is kept again whenever the player leaves it.
 */
public class player extends AppCompatActivity {
    /**
     * Any other value, including 0, plays the list once and then finishes.
     */
    private static final int LOOP_ONE = 1;
    private static final int LOOP_ALL = 2;

    private VideoView videoView;
    private TextView titleText;
    private ArrayList<PlaylistItem> items;
    private int loop;
    /** Index of the item being played; -1 when there is none to keep a position for. */
    private int current = -1;
    private PlayInformationDao playInformationDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_layout);

        // The cast assumes the extra was put as an ArrayList; getSerializableExtra returns null
        // when the extra is missing, and the check below handles that.
        items = (ArrayList<PlaylistItem>) getIntent().getSerializableExtra("playlist");
        loop = getIntent().getIntExtra("loop", 0);
        // PlayAll passes an empty list when no item is available.
        if (items == null || items.isEmpty()) {
            finish();
            return;
        }
        // The DAO is fetched only after the empty check, so an activity that finishes at once
        // never asks AppDatabase for it.
        playInformationDao = AppDatabase.getInstance(getApplicationContext()).playInformationDao();

        videoView = findViewById(R.id.player_videoView);
        titleText = findViewById(R.id.player_title);
        RecyclerView recyclerView = findViewById(R.id.player_recyclerView);

        videoView.setMediaController(new MediaController(this));
        // Completion is the only place the loop mode is applied.
        videoView.setOnCompletionListener(mp -> onItemCompleted());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ItemAdapter());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // The position is written before play changes current, because keepPosition writes
                // for items.get(current).
                keepPosition(videoView.getCurrentPosition());
                play(pos);
            }

            @Override
            public void onItemLongClick(View view, int pos) {
            }
        }));

        // After the activity is recreated, the saved index restarts that item; on a fresh start
        // the first item plays.
        play(savedInstanceState != null ? savedInstanceState.getInt("current", 0) : 0);
    }

    private void play(int index) {
        // current is set first, so any later keepPosition writes for this item.
        current = index;
        PlaylistItem item = items.get(index);
        titleText.setText(item.getName());
        videoView.setVideoPath(item.getPath());
        // The lookup uses the same name and size pair that keepPosition writes, so a stream, whose
        // size is 0, is matched on its name alone.
        PlayInformation kept = playInformationDao.findByNameAndSize(item.getName(), fileSize(item));
        if (kept != null) {
            // seekTo takes an int, so the stored long position is narrowed here.
            videoView.seekTo((int) kept.getFilePosition());
        }
        videoView.start();
    }

    /** A stream URL names no local file, so its size is 0. */
    private long fileSize(PlaylistItem item) {
        // File.length returns 0 for a missing file, so a missing local file and a stream share
        // size 0.
        return item.isStream() ? 0 : new File(item.getPath()).length();
    }

    private void keepPosition(long position) {
        PlaylistItem item = items.get(current);
        PlayInformation info = new PlayInformation(item.getName(), fileSize(item), position);
        // Counting first and then updating or inserting keeps one row per name and size pair; e.g.
        // leaving an item at 5000 ms and later at 8000 ms leaves one row holding 8000.
        if (playInformationDao.countByNameAndSize(info.getFileName(), info.getFileSize()) > 0) {
            playInformationDao.updateAll(info);
        } else {
            playInformationDao.insertAll(info);
        }
    }

    private void onItemCompleted() {
        // A finished item starts from the beginning next time.
        keepPosition(0);
        // Example with 3 items: loop 1 repeats any item, the last included; after index 2, the
        // check current + 1 < 3 fails, so loop 2 plays index 0 and loop 0 falls through to finish.
        if (loop == LOOP_ONE) {
            play(current);
        } else if (current + 1 < items.size()) {
            play(current + 1);
        } else if (loop == LOOP_ALL) {
            play(0);
        } else {
            // The list is done; onPause must not keep the end position over the 0 just kept.
            current = -1;
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The position of whatever is playing is written on every pause, so a later play of the
        // same file resumes there.
        if (current >= 0) {
            keepPosition(videoView.getCurrentPosition());
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The VideoView let its player go while stopped; start the item again from its kept position.
        if (current >= 0) {
            play(current);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restart the same item after the activity is recreated.
        outState.putInt("current", current);
    }

    /**
     * Lists every item's name using the platform's one-line layout; items never changes after
     * onCreate, so no change notifications are needed.
     */
    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract and
            // no extra fields are needed.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(items.get(position).getName());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
