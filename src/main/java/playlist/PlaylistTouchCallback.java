/*
 * Turns ItemTouchHelper gestures into PlaylistEditListener calls. A horizontal swipe removes the
 * row at the holder's adapter position, and a vertical drag moves it onto the target's position.
 * Long press starts a drag, and swipes are enabled for every row.
 */
package playlist;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class PlaylistTouchCallback extends ItemTouchHelper.Callback {
    private final PlaylistEditListener listener;

    public PlaylistTouchCallback(PlaylistEditListener listener) {
        this.listener = listener;
    }

    /**
     * 해당 위치의 아이템 삭제를 리스너에 넘긴다.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        listener.removeItem(viewHolder.getAdapterPosition());
    }

    /**
     * 스와이프 및 드래그 가능한 동작을 설정한다.
     */
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // START and END cover both horizontal directions in either layout direction; UP and DOWN
        // allow dragging only vertically.
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * 두 위치 사이의 아이템 이동을 리스너에 넘긴다.
     * @return 항상 true
     */
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        listener.moveItem(viewHolder.getAdapterPosition(),
                target.getAdapterPosition());
        // The listener's result is ignored. Returning true tells ItemTouchHelper the move was
        // applied, so the drag continues from the new position.
        return true;
    }

}
