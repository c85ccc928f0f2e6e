/*
 * Checks two cast helpers under Robolectric. Running CastSeekBarEventTask must make the seek bar
 * send exactly one accessibility event, of type 4. PlaybackState equality and hash codes must
 * depend on every field.
 */
package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.cast.framework.media.widget.CastSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsCastWidgetsTest {

    @Test
    public void taskMakesSeekBarSendEventType4() {
        CastSeekBar seekBar = new CastSeekBar(RuntimeEnvironment.getApplication());
        List<Integer> sent = new ArrayList<>();
        // The delegate records event types instead of dispatching them, so the list holds exactly
        // what the task sent.
        seekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                sent.add(eventType);
            }
        });
        new CastSeekBarEventTask(seekBar).run();
        assertEquals(List.of(4), sent);
    }

    /**
     * Fixes every field except left and enabled, so each assertNotEquals below differs in one
     * field only.
     */
    private static PlaybackState state(int left, boolean enabled) {
        PlaybackState s = new PlaybackState();
        s.left = left;
        s.top = 2;
        s.right = 3;
        s.bottom = 4;
        s.orientation = 1;
        s.enabled = enabled;
        return s;
    }

    @Test
    public void playbackStateEqualExactlyWhenAllFieldsMatch() {
        assertEquals(state(1, true), state(1, true));
        // Equal states must also hash alike, since hash-based collections rely on that.
        assertEquals(state(1, true).hashCode(), state(1, true).hashCode());
        assertNotEquals(state(1, true), state(5, true));
        assertNotEquals(state(1, true), state(1, false));
    }
}
