/*
 * Mutable value holder for four edge coordinates, an orientation and an enabled flag. Equality and
 * hashing cover all six fields, so equal instances hash alike.
 */
package app.cast;

import java.util.Objects;

public final class PlaybackState {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int orientation;
    public boolean enabled;

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaybackState)) {
            return false;
        }
        PlaybackState playbackState = (PlaybackState) obj;
        // The fields are public and mutable, so an instance used as a hash key must not change
        // afterwards.
        return this.left == playbackState.left && this.top == playbackState.top && this.right == playbackState.right && this.bottom == playbackState.bottom && this.orientation == playbackState.orientation && this.enabled == playbackState.enabled;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Objects.hash(this.left, this.top, this.right, this.bottom, this.orientation, this.enabled);
    }
}
