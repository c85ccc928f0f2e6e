package app.playback.db;

public interface PlayInformationDao {
    /**
     * Returns null when no row matches both the name and the size.
     */
    PlayInformation findByNameAndSize(String filename, long filesize);

    void insertAll(PlayInformation... playInformation);

    void updateAll(PlayInformation... playInformation);

    // Returns 1 when a matching row exists, otherwise 0.
    int countByNameAndSize(String filename, long filesize);
}
