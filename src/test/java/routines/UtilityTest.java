/*
 * Checks Utility's static helpers: a zip compress and uncompress round trip, extraction that must
 * stay inside its output folder, the VALIDA_FLUSSO_AV code-and-amount rule, string trimming, and
 * mime types taken from the name or from the content. zipWith builds the archives that the
 * extraction and content tests read.
 */
package routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call overwrites the same prova.zip, so a test must use one archive before building the
	 * next. Names ending in / become directory entries with no data, and every other entry holds
	 * the UTF-8 bytes of dato.
	 */
	private File zipWith(String... entryNames) throws IOException {
		File zip = new File(folder.getRoot(), "prova.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		for (String entryName : entryNames) {
			zos.putNextEntry(new ZipEntry(entryName));
			if (!entryName.endsWith("/")) {
				zos.write("dato".getBytes("UTF-8"));
			}
		}
		// Closing writes the zip's central directory; before that the file is not a readable
		// archive.
		zos.close();
		return zip;
	}

	@Test
	public void compressThenUncompressGivesTheFileBackUnderItsLastName() throws Exception {
		File file = new File(folder.newFolder("in"), "a.xml");
		FileUtils.writeStringToFile(file, "<avviso/>", "UTF-8");
		File zip = new File(folder.getRoot(), "a.zip");
		Utility.compressZipFile(file.getPath(), zip.getPath());

		File out = new File(folder.getRoot(), "out");
		// out does not exist yet, so the call has to create it.
		Utility.uncompressFiles_IN_ZIP_Format(zip.getPath(), out.getPath());
		assertEquals("<avviso/>", FileUtils.readFileToString(new File(out, "a.xml"), "UTF-8"));
		// A single child shows that the entry was stored under a.xml alone, not under the in
		// folder it came from.
		assertEquals(1, out.list().length);
	}

	@Test
	public void uncompressWritesEntriesInsideTheOutputFolderOnly() throws Exception {
		File out = new File(folder.getRoot(), "out");
		Utility.uncompressFiles_IN_ZIP_Format(zipWith("sub/b.txt").getPath(), out.getPath());
		assertEquals("dato", FileUtils.readFileToString(new File(out, "sub/b.txt"), "UTF-8"));
		// The directory entry comes first, so extraction must accept an entry with no data and
		// still write the file that follows into that folder.
		Utility.uncompressFiles_IN_ZIP_Format(zipWith("cartella/", "cartella/c.txt").getPath(), out.getPath());
		assertEquals("dato", FileUtils.readFileToString(new File(out, "cartella/c.txt"), "UTF-8"));

		// ../evil.txt resolves to the temporary root, one level above out.
		String evil = zipWith("../evil.txt").getPath();
		assertThrows(IOException.class, () -> Utility.uncompressFiles_IN_ZIP_Format(evil, out.getPath()));
		// Throwing is not enough: the file must also not have been written before the check.
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());
	}

	@Test
	public void validaFlussoAvFollowsItsRules() {
		// On the same code an amount of 5.00 passes and 0.10 fails, so the amount is checked too;
		// a null amount leaves the code alone to decide.
		assertTrue(Utility.VALIDA_FLUSSO_AV("000000000000000123", new BigDecimal("5.00")));
		assertFalse(Utility.VALIDA_FLUSSO_AV("000000000000000123", new BigDecimal("0.10")));
		assertTrue(Utility.VALIDA_FLUSSO_AV("000000000000000123", null));
		// A code one character shorter, a letter in the last place, or a null code each fail,
		// however valid the amount.
		assertFalse(Utility.VALIDA_FLUSSO_AV("00000000000000123", new BigDecimal("5.00")));
		assertFalse(Utility.VALIDA_FLUSSO_AV("00000000000000012A", new BigDecimal("5.00")));
		assertFalse(Utility.VALIDA_FLUSSO_AV(null, new BigDecimal("5.00")));
	}

	@Test
	public void trimStringaCutsToMaxLength() {
		assertEquals("ABC", Utility.TRIM_STRINGA("ABCDEF", 3));
		assertEquals("AB", Utility.TRIM_STRINGA("AB", 3));
		// null yields the empty string rather than an exception.
		assertEquals("", Utility.TRIM_STRINGA(null, 3));
	}

	@Test
	public void mimeTypeFollowsTheName() throws Exception {
		// Only names are passed, so the type must come from the extension.
		assertEquals("application/zip", Utility.MIME_TYPE("avviso.zip"));
		assertEquals("text/plain", Utility.MIME_TYPE("avviso.txt"));
	}

	@Test
	public void isZipMimeTypeLooksAtTheContent() throws Exception {
		File text = folder.newFile("testo.zip");
		FileUtils.writeStringToFile(text, "solo testo, nessun archivio\n", "UTF-8");
		assertTrue(Utility.IS_ZIP_MIME_TYPE(zipWith("a.txt").getPath()));
		// A .zip name is not enough: text content must be refused.
		assertFalse(Utility.IS_ZIP_MIME_TYPE(text.getPath()));
		// A missing file gives false rather than an exception.
		assertFalse(Utility.IS_ZIP_MIME_TYPE(new File(folder.getRoot(), "mancante.zip").getPath()));
	}
}
