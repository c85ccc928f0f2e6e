/*
 * Builds small zip files in a temporary folder and opens them through ArchivePageSource, wrapped
 * in a "book" FileItem backed by a StoreProvider. The tests check which entries become pages, in
 * what order, and what happens with a file that is not a zip.
 */
package app.comic.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.download.ui.FileItem;
import store.StoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ComicArchivePageSourceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ArchivePageSource source(File file) {
		return new ArchivePageSource(new FileItem(new StoreProvider(RuntimeEnvironment.getApplication()), "book", file));
	}

	@Test
	public void pagesAreImageEntriesInNameOrderWithKoreanNames() throws Exception {
		File zip = tmp.newFile("c.zip");
		// Entry names are written in EUC-KR, so load must decode them with that charset for the
		// page names below to match.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("EUC-KR"))) {
			// The entries are written out of order and mixed with a folder entry and a text file.
			// Only the three images, whatever the case of their extension, are expected as pages,
			// sorted by name.
			for (String name : new String[] { "02화.JPG", "표지/", "01화.png", "notes.txt", "03화.gif" }) {
				out.putNextEntry(new ZipEntry(name));
				out.closeEntry();
			}
		}
		ArchivePageSource source = source(zip);
		assertTrue(source.load());
		assertEquals(3, source.getPageCount());
		assertEquals("01화.png", source.getPageName(0));
		assertEquals("02화.JPG", source.getPageName(1));
		assertEquals("03화.gif", source.getPageName(2));
		source.close();
	}

	@Test
	public void fileThatIsNoZipLeavesSourceUnloaded() throws Exception {
		File notZip = tmp.newFile("broken.zip");
		try (FileOutputStream out = new FileOutputStream(notZip)) {
			out.write("not a zip".getBytes());
		}
		ArchivePageSource source = source(notZip);
		assertFalse(source.load());
		assertFalse(source.loaded);
	}
}
