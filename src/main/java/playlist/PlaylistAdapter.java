/*
 * Shows playlist rows in a RecyclerView and applies swipe deletes and drag moves to the shared
 * PlaylistManager list. setItems hands over the list and redraws everything, and onBindViewHolder
 * fills a holder from the item at its position. Each bind starts a background availability check:
 * a path existence check for local files, or an HTTP GET for streams. A negative result goes to
 * the holder's Handler, which greys the row. The Context captured when holders are created is the
 * one used later to start the player and to reach PlaylistManager.
 */
package playlist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.DradeLio.R;
import com.DradeLio.player.player;
import com.DradeLio.playlist.PlaylistActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> implements PlaylistEditListener {

    private List<PlaylistViewHolder> viewHolders = new ArrayList<PlaylistViewHolder>();

    /**
     * Must be set through setItems before the RecyclerView asks for the count. removeItem and
     * moveItem edit the manager's list, so they stay in step with this one only when both are the
     * same list object, as getItems returns it.
     */
    private ArrayList<PlaylistItem> items;
    private Context context;

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        Log.d("playlist", "onBindViewHolder");
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
        // Captured on each holder creation; openPlayer, the delete dialog, removeItem and moveItem
        // all use this Context.
        context = parent.getContext();
        PlaylistViewHolder holder = new PlaylistViewHolder(view);
        viewHolders.add(holder);
        Log.d("playlist", "onCreateViewHolder");
        return holder;
    }

    public PlaylistAdapter()
    {
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(ArrayList<PlaylistItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder { //playlist_item.xml
        private PlaylistItem item;

        private TextView streamStatusView;
        private TextView fileNameView;
        private TextView durationView;
        private Button playButton;
        private ConstraintLayout layout;
        private CheckBox checkBox;

        public PlaylistViewHolder (@NonNull View view)
        {
            super(view);
            checkBox = view.findViewById(R.id.playlistdata_checkbox);
            streamStatusView = view.findViewById(R.id.playlistdata_streamboolean);
            fileNameView = view.findViewById(R.id.playlistdata_filename);
            durationView = view.findViewById(R.id.playlistdata_duration);
            playButton = view.findViewById(R.id.playlistdata_playbutton);
            layout = view.findViewById(R.id.playlistdata_layout);
        }

        /**
         * Writes the new state only while the box is on screen, so a change made while the row
         * view is not shown does not reach the item.
         */
        private static void setItemChecked(PlaylistItem item, CompoundButton b, boolean checked) {
            if (b.isShown()) {
                item.setChecked(checked);
            }
        }

        private void openPlayer(PlaylistItem item, View view) {
            ArrayList<PlaylistItem> pitem = new ArrayList<PlaylistItem>();
            pitem.add(item);

            // The single item goes in a list under "playlist", which works as an Intent extra
            // because PlaylistItem and ArrayList are Serializable. The loop mode is read from
            // PlaylistActivity when the button is pressed.
            Intent playerIntent = new Intent(context, player.class);
            playerIntent.putExtra("playlist", pitem);
            playerIntent.putExtra("loop", PlaylistActivity.getLoopMode());
            context.startActivity(playerIntent);
        }

        private boolean isFileAvailable(String path)
        {
            File file = new File(path);
            return file.exists();
        }

        private boolean isUrlAvailable(String urlStr)
        {
            // Starts as 404 so that a malformed URL or an I/O failure, neither of which sets code,
            // is reported as unavailable.
            int code = HttpURLConnection.HTTP_NOT_FOUND;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                code = conn.getResponseCode();
                Log.d("playlist", "url connection check : " + urlStr + "/" + code);
            } catch (MalformedURLException e) {
                Log.d("playlist", "url connection MalformedURLException : " + urlStr);
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("playlist", "url connection IOException : " + urlStr);
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            // 403 Forbidden, 404 Not found
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return false;
            else if (code == HttpURLConnection.HTTP_FORBIDDEN) return false;

            // Every other response code, including redirects and server errors, counts as
            // available.
            return true;
        }

        @SuppressLint("HandlerLeak")
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                boolean avail = msg.getData().getBoolean("avail");
                // msg.obj == item compares references, so a result for an item this holder no
                // longer shows is dropped. An unavailable row becomes unclickable and grey, and
                // its play button opens the delete dialog instead of the player.
                if (!avail && layout != null && msg.obj == item) {
                    layout.setClickable(false);
                    layout.setBackgroundColor(Color.GRAY);
                    playButton.setOnClickListener(this::showDeleteDialog);
                }
            }

            private void showDeleteDialog(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("재생 할 수 없는 파일입니다. 재생 목록에서 삭제 하시겠습니까?")
                        .setPositiveButton("삭제", (dialogInterface, i) -> deleteItem(dialogInterface, i))
                        .setNegativeButton("취소", null)
                        .create()
                        .show();
            }

            private void deleteItem(DialogInterface dialogInterface, int i) {
                // Removes by reference, then passes the manager's list back to setItems so the
                // whole list redraws without the row.
                PlaylistManager.getInstance(context).removeItem(item);
                setItems(PlaylistManager.getInstance(context).getItems());
            }
        };

        void bind(PlaylistItem item)
        {
            this.item = item;

            // A new thread starts on every bind. Its result is written into the item, and only an
            // unavailable result reaches the handler, which drops it if the holder now shows
            // another item.
            new Thread() {
                public void run() {
                    item.setAvailable(item.isStream()? isUrlAvailable(item.getPath()) : isFileAvailable(item.getPath()));
                    if (!item.isAvailable()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("avail", item.isAvailable());
                        Message msg = handler.obtainMessage();
                        msg.obj = item;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }.start();

            // Shows the availability stored before this bind, from the constructor or an earlier
            // check, because the new thread has not finished yet.
            String streamStatusString = item.isAvailable()? "O" : "X";
            streamStatusView.setText(streamStatusString);
            fileNameView.setText(item.getName());

            fileNameView.setSelected(true);

            // Duration is treated as milliseconds: 3725000 gives 3725 s, hour "1", 125 s left, min
            // "2", sec "5", shown as 01:02:05. Only one-digit parts are padded, so 100 hours or
            // more show all their digits.
            long durationInSec = item.getDuration() / 1000;
            String hour = Long.toString(durationInSec / 3600);
            durationInSec -= Long.parseLong(hour) * 3600;
            String min = Long.toString(durationInSec / 60);
            durationInSec -= Long.parseLong(min) * 60;
            String sec = Long.toString(durationInSec);

            hour = hour.length() == 1 ? "0" + hour : hour;
            min = min.length() == 1 ? "0" + min : min;
            sec = sec.length() == 1 ? "0" + sec : sec;
            String dur = hour + ":" + min + ":" + sec;

            durationView.setText(dur);
            // The state is set before the new listener is attached, so restoring it does not fire
            // this item's listener; the listener from the previous bind is still attached at this
            // point.
            checkBox.setChecked(item.isChecked());
            checkBox.setOnCheckedChangeListener((b, isChecked) -> setItemChecked(item, b, isChecked));
            playButton.setOnClickListener(view -> openPlayer(item, view));

            // Only available rows are reset to white and clickable here; greying unavailable ones
            // is left to the handler.
            if (item.isAvailable()) {
                layout.setClickable(true);
                layout.setBackgroundColor(Color.WHITE);
            }
            Log.d("playlist", "onbind : " + fileNameView.getText());
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void removeItem(int position) {
        // Goes straight to the manager's list, then tells the adapter which single row left.
        PlaylistManager.getInstance(context).removeItemAt(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean moveItem(int from, int to) {
        // Repeated neighbour swaps shift the row one step at a time. Moving 1 to 4 swaps (1,2),
        // (2,3) and (3,4), so the item lands at 4 and the rows that were at 2 to 4 move up one.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(PlaylistManager.getInstance(context).getItems(), i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(PlaylistManager.getInstance(context).getItems(), i, i - 1);
            }
        }
        notifyItemMoved(from, to);
        return true;
    }
}
