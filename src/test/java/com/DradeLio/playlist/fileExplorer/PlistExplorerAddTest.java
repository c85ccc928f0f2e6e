/*
 * Follows one video from the explorer into the playlist. The playlist's add button starts
 * ExplorerActivity for result 201. The explorer groups the rows of a provider registered under
 * MediaStore.AUTHORITY into folders. Tapping a folder, then a video, adds an item through
 * PlaylistManager. The explorer's result goes back to the playlist, whose list then shows the new
 * row. The singletons are reset around the test so the added item is the only one.
 */
package com.DradeLio.playlist.fileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.DradeLio.R;
import com.DradeLio.playerdb.PlistDbReset;
import com.DradeLio.playlist.PlaylistActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import explorer.FolderListAdapter;
import explorer.VideoFolder;
import playlist.PlaylistItem;
import playlist.PlaylistManager;

@RunWith(RobolectricTestRunner.class)
public class PlistExplorerAddTest {
    /**
     * Two of the three provider rows share this prefix, so they form a single Movies folder, while
     * the third falls in DCIM.
     */
    private static final String MOVIES = "/storage/emulated/0/Movies/";

    /** Stands in for the device's MediaStore: three videos in two folders. */
    public static class FakeMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and sort, and returns the same three rows for every query.
         * The explorer's projection must therefore have exactly three columns, with the path
         * first.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The caller's projection becomes the column names, and addRow throws when a row's
            // length differs from it.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{MOVIES + "a.mp4", "1", "61000"});
            c.addRow(new Object[]{MOVIES + "b.mp4", "2", "1000"});
            c.addRow(new Object[]{"/storage/emulated/0/DCIM/c.mp4", "3", "2000"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    @After
    public void reset() throws Exception {
        PlistDbReset.reset();
    }

    @Test
    public void tappingAVideoInAFolderAddsItAndBackRefreshesThePlaylist() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Only a.mp4 gets a duration from the shadow retriever. It matches the 61000 later
        // expected on the added item.
        ShadowMediaMetadataRetriever.addMetadata(MOVIES + "a.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        PlaylistActivity playlist = Robolectric.setupActivity(PlaylistActivity.class);
        playlist.findViewById(R.id.playlist_controll_addbtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(playlist).getNextStartedActivityForResult();
        assertEquals(201, request.requestCode);

        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, request.intent).setup().get();
        ListView listView = explorer.findViewById(R.id.localListView);
        // The root view shows the fixed title text and one entry per folder: Movies and DCIM.
        assertEquals("폴더", ((TextView) explorer.findViewById(R.id.text_foldername)).getText().toString());
        assertEquals(2, listView.getAdapter().getCount());
        // Folder order is not fixed, so the test looks up which position holds Movies before
        // tapping it.
        int movies = ((VideoFolder) listView.getAdapter().getItem(0)).getName().equals("Movies") ? 0 : 1;
        // A row built with a null convertView still needs a click listener set by the adapter
        // itself for performClick to open the folder.
        listView.getAdapter().getView(movies, null, listView).performClick();
        assertEquals("Movies", ((TextView) explorer.findViewById(R.id.text_foldername)).getText().toString());
        // Inside Movies, the list shows a.mp4 and b.mp4.
        assertEquals(2, listView.getAdapter().getCount());

        // Position 0 is taken to be a.mp4, and the tap must make it the manager's first item, with
        // its path and duration.
        listView.getAdapter().getView(0, null, listView).performClick();
        PlaylistItem added = PlaylistManager.getInstance(explorer).getItems().get(0);
        assertEquals(MOVIES + "a.mp4", added.getPath());
        assertEquals(61000, added.getDuration());

        // The first back inside a folder returns to the folder list. The next back finishes the
        // explorer with result code 201.
        explorer.findViewById(R.id.btn_localback).performClick();
        assertTrue(listView.getAdapter() instanceof FolderListAdapter);
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
        assertEquals(201, shadowOf(explorer).getResultCode());

        // The explorer's result intent is handed to the playlist directly. Settling then lays out
        // row 0 so its label can be read.
        shadowOf(playlist).receiveResult(request.intent, 201, shadowOf(explorer).getResultIntent());
        PlistDbReset.settle();
        RecyclerView rows = playlist.findViewById(R.id.playlist_recyclerView);
        TextView name = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playlistdata_filename);
        assertEquals("a.mp4", name.getText().toString());
    }
}
