/*
 * Declares the playlist table's operations: clear, insert entries, read all.
 */
package app.playback.db;

import java.util.List;

public interface PlaylistInformationDao {

    void deleteAll();

    void insertAll(PlaylistInformation... information);

    void insertList(List<PlaylistInformation> playlist);

    List<PlaylistInformation> getAll();
}
