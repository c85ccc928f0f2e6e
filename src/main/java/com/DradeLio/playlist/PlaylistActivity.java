/*
 * Shows the saved playlist in a RecyclerView. The user can play the checked items, play every
 * available item, delete the checked items, cycle a loop mode, or open ExplorerActivity to browse
 * videos. onCreate loads PlaylistManager, takes its item list and hands it to the adapter, and
 * every button handler then reads or changes that list through playlistItems. Playback starts the
 * player activity with the chosen items and the current loopMode as extras. The manager is asked
 * to save after a delete and again in onStop.
 */
package com.DradeLio.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.DradeLio.R;
import com.DradeLio.player.player;
import com.DradeLio.playlist.fileExplorer.ExplorerActivity;

import playlist.PlaylistAdapter;
import playlist.PlaylistManager;
import playlist.PlaylistItem;
import playlist.PlaylistTouchCallback;

import java.util.ArrayList;

public class PlaylistActivity extends AppCompatActivity {

    /**
     * Static, so one value is shared across instances and readable through getLoopMode without an
     * instance. It holds 0, 1 or 2 and is cycled by toggleLoop.
     */
    private static int loopMode;

    private ImageView titleArrow;
    private RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton playAllButton;
    private ImageButton deleteButton;
    private ImageButton loopButton;
    private ImageButton addButton;

    private PlaylistAdapter adapter;
    private ArrayList<PlaylistItem> playlistItems;
    ItemTouchHelper.Callback swipeCallback;

    private void openFileExplorer(View view)
    {
        Intent intent = new Intent(this, ExplorerActivity.class);
        // Request code 201 is matched in onActivityResult together with result code 201, which
        // ExplorerActivity sets when back is pressed on its folder list.
        startActivityForResult(intent, 201);
    }


    /**
     * Only checked items are sent, in list order, as the "playlist" extra. With nothing checked, a
     * toast is shown and no activity starts.
     */
    private void playSelected(View view)
    {
        ArrayList<PlaylistItem> selectedItems = new ArrayList<>();
        for (PlaylistItem item : playlistItems)
        {
            if (item.isChecked())
            {
                selectedItems.add(item);
            }
        }

        if (selectedItems.size() == 0) //empty list
        {
            Toast.makeText(this, "선택 목록이 비어있습니다", Toast.LENGTH_SHORT).show();
        }
        else // non empty
        {
            for (PlaylistItem item : selectedItems)
            {
                Log.d("playlist", "SELECTED : "+item.getName());
            }
            Intent playlistPlay = new Intent(this, player.class);
            playlistPlay.putExtra("playlist", selectedItems);
            playlistPlay.putExtra("loop", loopMode);
            startActivity(playlistPlay);
        }
    }

    private void playAll(View view)
    {
        // Works on a shallow copy, so unavailable items can be dropped while the original list is
        // being iterated. Unlike playSelected, an empty result still starts the player.
        ArrayList<PlaylistItem> availableItems = (ArrayList<PlaylistItem>)playlistItems.clone();
        for (PlaylistItem item : playlistItems)
        {
            if (item.isAvailable())
                Log.d("playlist", "LIST ADD : "+item.getName());
            else
            {
                availableItems.remove(item);
                Log.d("playlist", "LIST NOT AVAILABLE : "+item.getName());
            }
        }
        Intent playlistPlay = new Intent(this, player.class);
        playlistPlay.putExtra("playlist", availableItems);
        playlistPlay.putExtra("loop", loopMode);
        startActivity(playlistPlay);
    }

    private void deleteSelected(View view)
    {
        // Checked items are gathered first and removed in a second loop, because removing inside
        // the for-each over playlistItems would throw ConcurrentModificationException.
        ArrayList<PlaylistItem> deleteList = new ArrayList<>();
        for (PlaylistItem item : playlistItems)
        {
            if (item.isChecked())
            {
                deleteList.add(item);
                Log.d("playlist","DELETE : "+item.getName());
            }
        }

        for (PlaylistItem item : deleteList)
        {
            playlistItems.remove(item);
        }

        adapter.setItems(playlistItems);

        PlaylistManager.getInstance(getApplicationContext()).saveToDatabase();
    }

    /**
     * Cycles 0 → 1 → 2 → 0, and any other value is left unchanged. It is static because it touches
     * only the static loopMode.
     */
    private static void toggleLoop(View view)
    {
        if (loopMode == 0)
        {
            loopMode = 1;
        }
        else if (loopMode == 1)
        {
            loopMode = 2;
        }
        else if (loopMode == 2)
        {
            loopMode = 0;
        }
        Log.d("playlist","Loop state change : "+loopMode);
    }

    public static int getLoopMode()
    {
        return loopMode;
    }

    private void onTitleArrowClick(View view)
    {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("playlist", "Activity Result : "+resultCode);
        // Only a return from the explorer with result 201 redraws the list. Any other result
        // leaves the adapter untouched.
        if (requestCode == 201 && resultCode == 201)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_layout);

        titleArrow = findViewById(R.id.playlist_titleArrow);

        recyclerView = findViewById(R.id.playlist_recyclerView);

        playButton = findViewById(R.id.playlist_controll_playbtn);
        playAllButton = findViewById(R.id.playlist_controll_playallbtn);
        deleteButton = findViewById(R.id.playlist_controll_deletebtn);
        loopButton = findViewById(R.id.playlist_controll_loopbtn);
        addButton = findViewById(R.id.playlist_controll_addbtn);

        // Reset on every creation, so the loop choice does not carry over from an earlier visit
        // even though the field is static.
        loopMode = 0;

        adapter = new PlaylistAdapter( );

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // load must run before getItems, so the list given to the adapter reflects the stored
        // playlist.
        PlaylistManager.getInstance(getApplicationContext()).load();

        playlistItems = PlaylistManager.getInstance(getApplicationContext()).getItems();

        adapter.setItems(playlistItems);

        swipeCallback = new PlaylistTouchCallback(adapter);
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);

        titleArrow.setOnClickListener((View view)->{onTitleArrowClick(view);});
        addButton.setOnClickListener((View view)->{openFileExplorer(view);});
        playButton.setOnClickListener((View view)->{playSelected(view);});
        playAllButton.setOnClickListener((View view)->{playAll(view);});
        deleteButton.setOnClickListener((View view)->{deleteSelected(view);});
        loopButton.setOnClickListener((View view)->{toggleLoop(view);});

        Log.d("playlist", "playlist size : "+adapter.getItemCount());
    }

    @Override
    protected void onStop()
    {
        // Saving before super.onStop persists the playlist whenever the screen leaves view, not
        // only after deletes.
        PlaylistManager.getInstance(getApplicationContext()).saveToDatabase();
        super.onStop();
    }
}
