/*
 * Edits a list by row position: removal, and a move from one index to another.
 */
package playlist;

public interface PlaylistEditListener {
    void removeItem(int position);
    boolean moveItem(int from, int to);
}
