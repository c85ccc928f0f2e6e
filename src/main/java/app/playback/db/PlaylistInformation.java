/*
 * Room entity for one saved playlist entry. Every field is final and is set only by the
 * constructor, so a changed entry has to be written as a new object. Because the key pairs
 * filename with filepath, the same name can appear in different folders, while a second row with
 * an identical pair collides with the first.
 */
package app.playback.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * One saved playlist row, keyed on file name and path. PlaylistItem.toDbEntity builds it and
 * PlaylistManager.load turns it back into a PlaylistItem.
 */
@Entity(tableName = "PlaylistInformation", primaryKeys = {"filename", "filepath"})
public class PlaylistInformation {
    @ColumnInfo(name = "isStreaming")
    private final boolean isStreaming;
    @NonNull
    @ColumnInfo(name = "filename")
    private final String filename;
    @NonNull
    @ColumnInfo(name = "filepath")
    private final String filepath;
    @ColumnInfo(name = "playtime")
    private final long playtime;
    @ColumnInfo(name = "isPossible")
    private final boolean isPossible;
    // contId and seqNo may be null, unlike the two key columns, which are marked @NonNull.
    @ColumnInfo(name = "cont_id")
    private final String contId;
    @ColumnInfo(name = "seq_no")
    private final String seqNo;

    // Arguments follow the column order above; both key strings must be non-null because they form
    // the primary key.
    public PlaylistInformation(boolean isStreaming, @NonNull String filename, @NonNull String filepath, long playtime,
                               boolean isPossible, String contId, String seqNo) {
        this.isStreaming = isStreaming;
        this.filename = filename;
        this.filepath = filepath;
        this.playtime = playtime;
        this.isPossible = isPossible;
        this.contId = contId;
        this.seqNo = seqNo;
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    public String getName() {
        return filename;
    }

    public String getPath() {
        return filepath;
    }

    public long getPlaytime() {
        return playtime;
    }

    public boolean isPossible() {
        return isPossible;
    }

    public String getContId() {
        return contId;
    }

    public String getSeqNo() {
        return seqNo;
    }
}
