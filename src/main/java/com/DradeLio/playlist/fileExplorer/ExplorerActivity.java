/*
 * Lists the device's videos grouped by the folder that holds them, using the MediaStore video
 * table. onCreate runs loadVideoFolders, which turns each cursor row into a VideoFile with a
 * thumbnail and groups the files by parent directory in a map. buildFolderList then converts that
 * map into VideoFolder entries. The ListView first shows the folders, and tapping one calls
 * openFolder, which swaps in a file adapter and sets folderOpened. Back from a folder restores the
 * folder adapter; back from the folder list sets result 201 and finishes.
 */
package com.DradeLio.playlist.fileExplorer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.DradeLio.R;

import explorer.VideoListAdapter;
import explorer.FolderListAdapter;
import explorer.VideoFolder;
import explorer.VideoFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExplorerActivity extends AppCompatActivity {

    private Context context;
    private ListView listView;
    private ImageButton backButton;
    private TextView folderNameText;
    private FolderListAdapter folderListAdapter;
    private ArrayList<VideoFolder> folders;
    private ArrayList<VideoFile> files;
    /**
     * Per instance, so a recreated activity starts with the folder list and the flag false.
     */
    private boolean folderOpened;

    /**
     * Columns are read by index in projection order: 0 is the file path, 1 the row id and 2 the
     * duration.
     */
    private void loadVideoFolders()
    {
        Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DURATION,
        };
        Cursor cursor = context.getContentResolver().query(queryUri, projection, null, null, null);

        Map<String, ArrayList<VideoFile>> map = new HashMap<>();
        ArrayList<VideoFile> tmplist = null;

        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                //File information
                String currentFile = cursor.getString(0);
                // Splits at the last slash, so "/storage/Movies/a.mp4" gives fileName "a.mp4",
                // filePath "/storage/Movies" and directory "Movies".
                int separate = currentFile.lastIndexOf("/");
                String fileName = currentFile.substring(separate+1);
                String filePath = currentFile.substring(0,separate);

                String directory = filePath.substring(filePath.lastIndexOf("/")+1);

                //Video information
                String fileId = cursor.getString(1);
                String fileDuration = cursor.getString(2);

                Log.d("folder_list", "Information : "+filePath+" / "+fileName+" / "+fileId+" / "+fileDuration +" / "+directory);

                //Model save
                VideoFile videoFile = new VideoFile();
                videoFile.setName(fileName);
                videoFile.setTitle(fileName);
                videoFile.setId(fileId);
                // A trailing slash is appended so the stored path ends with a separator, matching
                // the folder paths built in buildFolderList.
                videoFile.setPath(filePath+"/");
                // One thumbnail is fetched per row while the cursor is walked, so load time grows
                // with the number of videos.
                videoFile.setThumbnail(getThumbnail(fileId));

                //path에 따라서 리스트 나누기
                if (map.containsKey(filePath))
                {
                    tmplist = map.get(filePath);
                }
                else
                {
                    tmplist = new ArrayList<>();
                }

                if(tmplist != null)
                {
                    tmplist.add(videoFile);
                    map.put(filePath, tmplist);
                    Log.d("folder_list", "map Add : "+filePath+"/ size : "+(map.get(filePath).size()));
                }
                else
                {
                    tmplist = new ArrayList<>();
                    tmplist.add(videoFile);
                    map.put(filePath, tmplist);
                }

            }
            cursor.close();
        }
        // With a null cursor the map stays empty and folders becomes an empty list.
        folders = buildFolderList(map);
    }

    private Bitmap getThumbnail(String id)
    {
        // The id comes from the integer _ID column, so it parses as the row id that the thumbnail
        // lookup needs.
        long rowId = Long.parseLong(id);
        return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),rowId,MediaStore.Video.Thumbnails.MINI_KIND,null);
    }

    private void openFolder(View view, int pos)
    {
        // pos indexes folders, the same list the folder adapter was built from, so the tapped row
        // and the opened folder match.
        files = folders.get(pos).getFiles();
        VideoListAdapter locallistViewAdapter = new VideoListAdapter(context, R.id.localListView, files);
        listView.setAdapter(locallistViewAdapter);
        folderOpened = true;
        backButton.setVisibility(View.VISIBLE);
        backButton.setClickable(true);
        folderNameText.setText(folders.get(pos).getName());
    }

    private void onBackButtonClick(View view)
    {
        onBackPressed();
    }

    private ArrayList<VideoFolder> buildFolderList(Map<String,ArrayList<VideoFile>> map)
    {
        ArrayList<VideoFolder> list = new ArrayList<>();

        Log.d("map", "maplist : "+map.entrySet());

        // HashMap iteration order is unspecified, so the on-screen folder order does not follow
        // path order.
        for (Map.Entry<String, ArrayList<VideoFile>> elem : map.entrySet())
        {
            String name = elem.getKey();
            // The text after the last slash becomes the display name, so "/storage/Movies" gives
            // "Movies".
            String folderName = name.substring(name.lastIndexOf("/") + 1);

            VideoFolder folder = new VideoFolder();
            folder.setPath(name+"/");
            folder.setName(folderName);
            folder.setFiles(elem.getValue());
            list.add(folder);

            Log.d("map", "tmplist Add : path : "+name + " / name : " + folderName );

            Log.d("map", "map key : "+elem.getKey());
            Log.d("map", "--------------------");
        }
        return list;
    }

    @Override
    public void onBackPressed()
    {
        if (folderOpened)
        {
            listView.setAdapter(folderListAdapter);
            folderOpened = false;
            Log.d("Local", "backpressed : folder back");
            folderNameText.setText("폴더");
        }
        else
        {
            Log.d("Local", "backpressed : exit");
            // Result code 201 is the value PlaylistActivity checks before refreshing its list.
            setResult(201, new Intent());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locallistview);

        // Set to empty lists first so the fields are non-null before loadVideoFolders replaces
        // folders.
        folders = new ArrayList<>();

        files = new ArrayList<>();

        context = this.getApplicationContext();
        listView = findViewById(R.id.localListView);
        backButton = findViewById(R.id.btn_localback);
        folderNameText = findViewById(R.id.text_foldername);

        loadVideoFolders();

        // Built after loadVideoFolders so the adapter receives the filled folder list rather than
        // the empty placeholder.
        folderListAdapter = new FolderListAdapter(context, R.id.localListView, folders);
        //로컬뷰
        backButton.setVisibility(View.VISIBLE);
        backButton.setClickable(true);
        folderListAdapter.setOnItemClickListener((view, pos)->{openFolder(view, pos);});
        listView.setAdapter(folderListAdapter);
        backButton.setOnClickListener((view)->{onBackButtonClick(view);});
    }
}
