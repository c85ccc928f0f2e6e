/*
 * A plain holder whose setter keeps the given files list itself rather than a copy.
 * FolderListAdapter shows the list's size, so files must be set before the folder is listed.
 */
package explorer;

import java.util.ArrayList;

/**
 * A folder holding videos: its name, its path ending in "/", and the videos found in it.
 */
public class VideoFolder {
    private String name;
    private String path;
    private ArrayList<VideoFile> files;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<VideoFile> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<VideoFile> files) {
        this.files = files;
    }
}
