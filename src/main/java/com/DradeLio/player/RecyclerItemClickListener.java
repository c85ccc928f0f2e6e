/*
 * Detects taps and long presses on RecyclerView items and reports the touched child view and its
 * adapter position to an ItemClickListener. Touch events reach a GestureDetector from
 * onInterceptTouchEvent. A tap is reported and consumed there, while a long press is reported from
 * the detector's own callback.
 */
package com.DradeLio.player;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class  RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public interface ItemClickListener {
        public void onItemClick(View view, int pos);
        public void onItemLongClick(View view, int pos);
    }

    private ItemClickListener listener;
    GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true makes the detector report the finger-up of a tap, which
            // onInterceptTouchEvent treats as a click.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The child is looked up from the press point; the position passed on can be
                // RecyclerView.NO_POSITION when that view no longer maps to an adapter item.
                View child = recyclerView.findChildViewUnder(e.getX(),e.getY());
                if(child != null && RecyclerItemClickListener.this.listener != null) {
                    Log.d("long", "press");
                    RecyclerItemClickListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());


        // Because of the short-circuit, the detector sees an event only when a child lies under it
        // and a listener is set. Returning true on a tap intercepts that event from the child
        // views.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }


}
