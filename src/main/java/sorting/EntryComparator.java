/*
 * Names are compared with String.compareTo, so "page10.jpg" sorts before "page9.jpg", and "B.jpg"
 * sorts before "a.jpg".
 */
package sorting;

import java.util.Comparator;
import java.util.zip.ZipEntry;

/**
 * Orders a comic's page entries by their names.
 */
public class EntryComparator implements Comparator<ZipEntry> {

    @Override
    public int compare(ZipEntry a, ZipEntry b) {
        return a.getName().compareTo(b.getName());
    }
}
