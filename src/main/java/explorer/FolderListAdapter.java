/*
 * Binds VideoFolder objects to rows of one shared layout, each showing the same folder icon and a
 * label of the folder name with its video count, e.g. "Movies (3)" for a folder with three files.
 * getView also sets a click handler that passes the row's position to whichever
 * OnItemClickListener was set last, so setOnItemClickListener works before or after the list is
 * shown.
 */
package explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.DradeLio.R;

import java.util.ArrayList;

/**
 * Rows of the explorer's folder list. A tap on a row goes to the listener with the row's position.
 */
public class FolderListAdapter extends ArrayAdapter<VideoFolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    private OnItemClickListener listener;

    public FolderListAdapter(Context context, int resource, ArrayList<VideoFolder> folders) {
        super(context, resource, folders);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.explorer_list_row, parent, false);
        VideoFolder folder = getItem(position);
        ((ImageView) row.findViewById(R.id.explorer_row_image)).setImageResource(R.drawable.icon_folder_y);
        ((TextView) row.findViewById(R.id.explorer_row_name)).setText(folder.getName() + " (" + folder.getFiles().size() + ")");
        // This is set again on every bind, so a recycled row reports its current position, not the
        // one it was first made for. Taps before any listener is set do nothing.
        row.setOnClickListener(view -> {
            if (listener != null) listener.onItemClick(view, position);
        });
        return row;
    }
}
