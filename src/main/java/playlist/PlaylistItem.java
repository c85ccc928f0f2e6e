/*
 * Holds one playlist entry: whether it is a stream, its name, path, duration, availability and
 * check state. It is Serializable so the adapter can pass it to the player in an Intent extra, and
 * toDbEntity turns it into a database row.
 */
package playlist;

import app.playback.db.PlaylistInformation;

import java.io.Serializable;

public class PlaylistItem implements Serializable {
    private boolean stream;
    private String name;
    private String path;
    private long duration;
    private boolean available;
    private boolean checked;
    private String sourceId;
    private String sourceTag;

    public PlaylistItem(boolean stream, String name, String path, long duration, boolean available)
    {
        this.stream = stream;
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.available = available;

        // Source id and tag always start as "-1" and have no setter, so every row written by
        // toDbEntity carries "-1" for both.
        sourceId = "-1";
        sourceTag = "-1";
        checked = false;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public PlaylistInformation toDbEntity() {
        return new PlaylistInformation(stream, name, path, duration, available, sourceId, sourceTag);
    }

    public long getDuration() {
        return duration;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isStream() {
        return stream;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
