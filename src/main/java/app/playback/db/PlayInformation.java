/*
 * Room entity holding one resume position per file; because the key is name plus size, a file
 * whose size changes gets a new row, while the same pair always maps to a single row.
 */
package app.playback.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * The position the player last left a file at, keyed on the file's name and size.
 */
@Entity(tableName = "PlayInformation", primaryKeys = {"file_name", "file_size"})
public class PlayInformation {
    @NonNull
    @ColumnInfo(name = "file_name")
    private final String fileName;
    @ColumnInfo(name = "file_size")
    private final long fileSize;
    // player stores the VideoView position in milliseconds here, and stores 0 once an item has
    // played to its end.
    @ColumnInfo(name = "file_position")
    private final long filePosition;

    public PlayInformation(@NonNull String fileName, long fileSize, long filePosition) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.filePosition = filePosition;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getFilePosition() {
        return filePosition;
    }
}
