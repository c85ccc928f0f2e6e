/*
 * Runnable that makes the held seek bar send a view-selected accessibility event when run, so the
 * event can be deferred by posting it.
 */
package app.cast;

import android.view.accessibility.AccessibilityEvent;

import com.google.android.gms.cast.framework.media.widget.CastSeekBar;

public final class CastSeekBarEventTask implements Runnable {
    public final CastSeekBar seekBar;

    public CastSeekBarEventTask(CastSeekBar castSeekBar) {
        this.seekBar = castSeekBar;
    }

    @Override
    public final void run() {
        this.seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }
}
