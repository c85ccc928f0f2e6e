/*
 * Keeps one process-wide playlist in a static list and mirrors it to the app database. getInstance
 * must run first, because it creates the instance and the list and keeps the first Context for
 * database access. addItem writes each new row to the database at once. Removals and reorders only
 * change the list until saveToDatabase replaces the whole table with it. load reads the table back
 * into the same list object.
 */
package playlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.DradeLio.playerdb.AppDatabase;

import app.playback.db.PlaylistInformation;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("StaticFieldLeak")
public class PlaylistManager {
    private static Context appContext;
    static PlaylistManager instance;
    private static ArrayList<PlaylistItem> playlistItems;

    private PlaylistManager(){

    }

    public static PlaylistManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PlaylistManager();
        }
        // Only the first Context passed in is kept; later ones are ignored.
        if (appContext == null)
        {
            appContext=context;
        }
        if (playlistItems == null) {
            playlistItems = new ArrayList<PlaylistItem>();
        }
        return instance;
    }

    public void addItem(PlaylistItem playlistitem)
    {
        boolean pathInList = false;
        // Duplicates are judged by path. contains compares by reference because PlaylistItem does
        // not override equals, so the path check is what stops a second item for the same file.
        for (PlaylistItem i : playlistItems) {
            if (i.getPath().equals(playlistitem.getPath())) pathInList = true;
        }
        if (!playlistItems.contains(playlistitem) && pathInList == false)
        {
            playlistItems.add(playlistitem);
            Log.d("playlist", "add playlist data : " + playlistitem.getName());
            AppDatabase db = AppDatabase.getInstance(appContext);
            PlaylistInformation dbentity = playlistitem.toDbEntity();
            db.playlistInformationDao().insertAll(dbentity);
        } else {
            Log.d("playlist", "already in playlist data : " + playlistitem.getName());
        }
    }

    public void clearSelections()
    {
        for (PlaylistItem item: playlistItems)
            if (item.isChecked()) item.setChecked(false);
    }

    public boolean removeItem(PlaylistItem playlistitem)
    {
        // Matches by reference and leaves the database untouched.
        return playlistItems.remove(playlistitem);
    }

    public PlaylistItem removeItemAt(int idx)
    {
        return playlistItems.remove(idx);
    }

    public ArrayList<PlaylistItem> getItems() {
        return playlistItems;
    }

    public void saveToDatabase() {
        AppDatabase db = AppDatabase.getInstance(appContext);
        ArrayList<PlaylistItem> data = getItems();
        List<PlaylistInformation> dataToInsert = new ArrayList<PlaylistInformation>();
        for (PlaylistItem item : data)
        {
            PlaylistInformation entity = item.toDbEntity();
            Log.d("playlist", "add db playlist : " + entity.getName() + "/" + entity.getPath());
            dataToInsert.add(entity);
        }
        // Entities are built before the table is cleared. deleteAll followed by insertList leaves
        // the table holding exactly the current list, in list order.
        db.playlistInformationDao().deleteAll();
        Log.d("playlist", "playlist db clear");
        db.playlistInformationDao().insertList(dataToInsert);
        Log.d("playlist", "playlist db insert : " + dataToInsert.size());
    }

    /**
     * Replaces what the list holds with the saved rows, in the order they were saved. The list
     * object stays the same, so an adapter that holds it shows the loaded rows.
     */
    public void load() {
        AppDatabase db = AppDatabase.getInstance(appContext);
        List<PlaylistInformation> rows = db.playlistInformationDao().getAll();
        playlistItems.clear();
        for (PlaylistInformation row : rows)
        {
            // Loaded items get source id and tag "-1" and are unchecked, since the constructor
            // sets those and the row's values for them are not read.
            playlistItems.add(new PlaylistItem(row.isStreaming(), row.getName(), row.getPath(), row.getPlaytime(), row.isPossible()));
        }
        Log.d("playlist", "playlist db load : " + playlistItems.size());
    }
}
