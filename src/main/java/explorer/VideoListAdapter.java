/*
 * Shows each VideoFile of a folder as a row with its thumbnail and title. A tap builds the full
 * path from the folder path and file name, reads the clip's duration in milliseconds from the
 * file's metadata, and adds a local item to the shared PlaylistManager. All of this runs on the
 * thread that delivers the tap.
 */
package explorer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.DradeLio.R;

import java.util.ArrayList;

import playlist.PlaylistItem;
import playlist.PlaylistManager;

/**
 * Rows of an opened folder in the explorer. Tapping a video adds it to the playlist as a local
 * file, with its duration read from the file the way the Videos page does.
 */
public class VideoListAdapter extends ArrayAdapter<VideoFile> {

    public VideoListAdapter(Context context, int resource, ArrayList<VideoFile> files) {
        super(context, resource, files);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.explorer_list_row, parent, false);
        VideoFile file = getItem(position);
        ((ImageView) row.findViewById(R.id.explorer_row_image)).setImageBitmap(file.getThumbnail());
        ((TextView) row.findViewById(R.id.explorer_row_name)).setText(file.getTitle());
        row.setOnClickListener(view -> addToPlaylist(file));
        return row;
    }

    private void addToPlaylist(VideoFile file) {
        // Because the folder path ends in "/", "/sdcard/Movies/" plus "a.mp4" gives
        // "/sdcard/Movies/a.mp4".
        String path = file.getPath() + file.getName();
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(path);
        String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long duration = Long.parseLong(durationStr);
        PlaylistManager.getInstance(getContext()).addItem(new PlaylistItem(false, file.getName(), path, duration, true));
    }
}
