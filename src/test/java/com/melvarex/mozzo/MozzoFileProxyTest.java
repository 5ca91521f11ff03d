/*
 * Checks where MozzoFileProxy puts files and folders, that it refuses a file larger than the free
 * space, and that it unpacks archives nested in archives. Each test works in a fresh temp
 * directory. setUp points the static MozzoConsts.MOZZO_DIR into that directory. tearDown puts the
 * saved value back and clears the proxy's static overloadedDir, because both statics would
 * otherwise carry into the next test.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MozzoFileProxyTest {

	private File root;
	/**
	 * The field is read when the instance is built, which is before setUp overwrites the static,
	 * so tearDown can restore the real value.
	 */
	private String mozzoDir = MozzoConsts.MOZZO_DIR;

	@Before
	public void setUp() throws IOException {
		root = Files.createTempDirectory("mozzo").toFile();
		// Every expected path below is therefore root/Mozzo/... .
		MozzoConsts.MOZZO_DIR = new File(root, "Mozzo").getPath();
	}

	@After
	public void tearDown() {
		MozzoFileProxy.overloadedDir = null;
		MozzoConsts.MOZZO_DIR = mozzoDir;
	}

	@Test
	public void filesLiveUnderTheKiosqueFolderWhenSetElseUnderMozzoDir() {
		File published = MozzoFileProxy.getFile("42/published.json");
		assertEquals(new File(root, "Mozzo/42/published.json"), published);
		// getFile is expected to create the parent folder, here Mozzo/42, as well as return the
		// path.
		assertTrue(published.getParentFile().isDirectory());

		MozzoFileProxy.overloadedDir = MozzoConsts.MOZZO_DIR + "/kiosque/";
		// With overloadedDir set, a bare name goes straight into it, and the two-argument form
		// puts the file in a subfolder named by its second argument.
		assertEquals(new File(root, "Mozzo/kiosque/42.mz"), MozzoFileProxy.getFile("42.mz"));
		assertEquals(new File(root, "Mozzo/kiosque/42/a.png"), MozzoFileProxy.getFile("a.png", "42"));
	}

	@Test
	public void aFileLargerThanTheFreeSpaceIsRefused() throws Exception {
		try {
			// No disk has Long.MAX_VALUE bytes free, so the call must throw
			// MozzoNotEnoughSpaceException; reaching fail() means it did not.
			MozzoFileProxy.getFile("42.mz", Long.MAX_VALUE);
			fail();
		} catch (MozzoNotEnoughSpaceException e) {
		}
		// an unknown length (-1) is let through
		assertEquals(new File(root, "Mozzo/42.png"), MozzoFileProxy.getFile("42.png", -1));
	}

	@Test
	public void nestedZipsAreUnzippedIntoFoldersOfTheirName() throws Exception {
		File inner = new File(root, "inner.zip");
		// These two calls build 42_1.zip holding promo.zip, which itself holds index.html.
		zip(inner, "index.html", "<html/>".getBytes());
		File outer = new File(root, "42_1.zip");
		zip(outer, "promo.zip", Files.readAllBytes(inner.toPath()));

		File dir = MozzoFileProxy.getDir("42");
		ZipFile zipFile = new ZipFile(outer);
		// The first call unpacks the outer archive into folder 42. The second must then expand
		// promo.zip, because the assertion looks for promo/index.html.
		MozzoFileProxy.unzipInDir(dir, zipFile);
		MozzoFileProxy.unzipRecursive(dir);
		zipFile.close();

		assertEquals("<html/>", new String(Files.readAllBytes(new File(dir, "promo/index.html").toPath())));
	}

	/**
	 * Writes a one-entry archive; close ends the entry and writes the archive's directory.
	 */
	private static void zip(File file, String name, byte[] content) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		out.putNextEntry(new ZipEntry(name));
		out.write(content);
		out.close();
	}
}
