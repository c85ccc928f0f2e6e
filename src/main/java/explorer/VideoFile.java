/*
 * A plain holder filled through setters and read by VideoListAdapter. getPath() joined with
 * getName() gives the file's full path, getTitle() is the row label and getThumbnail() is the row
 * image.
 */
package explorer;

import android.graphics.Bitmap;

/**
 * One video that MediaStore lists, as ExplorerActivity fills it: the file name, its folder path
 * ending in "/", the MediaStore row id and a mini thumbnail (null when none could be made).
 */
public class VideoFile {
    private String name;
    private String title;
    private String id;
    private String path;
    private Bitmap thumbnail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
