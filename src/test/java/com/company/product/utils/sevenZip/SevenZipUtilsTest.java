/*
 * Checks the 7z helper. Extraction recreates nested folders, even where no folder entry exists,
 * and a stop listener polled during the copy can abort it, leaving no output folder. An entry that
 * would escape the target is rejected. Entry content can be looked up by several candidate names,
 * and a compressed folder can be listed back. The private builder writes real 7z files with
 * commons-compress into the temporary folder.
 */
package com.company.product.utils.sevenZip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SevenZipUtilsTest {

    @TempDir
    File dir;

    /** A 7z of name/content pairs; a null content makes a folder entry. */
    private File sevenZ(String name, String... namesAndContents) throws IOException {
        File file = new File(dir, name);
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            // Arguments go in name/content pairs. A null content turns the entry into a folder and
            // writes no bytes.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(namesAndContents[i]);
                entry.setDirectory(namesAndContents[i + 1] == null);
                out.putArchiveEntry(entry);
                if (namesAndContents[i + 1] != null) out.write(namesAndContents[i + 1].getBytes(UTF_8));
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    @Test
    void extractsNestedFoldersStopsOnListenerAndRejectsEntriesOutside() throws IOException {
        // "d/e.txt" has no folder entry of its own, so extraction must create "d" itself.
        File archive = sevenZ("a.7z", "a", null, "a/b", null, "a/b/c.txt", "deep", "top.txt", "top", "d/e.txt", "no folder entry");
        File out = new File(dir, "out");
        // The listener returning false means the extraction keeps going.
        SevenZipUtils.extract(archive, out, () -> false);
        assertEquals("deep", Files.readString(new File(out, "a/b/c.txt").toPath()));
        assertEquals("top", Files.readString(new File(out, "top.txt").toPath()));
        assertEquals("no folder entry", Files.readString(new File(out, "d/e.txt").toPath()));
        // "deep" wins over "top" even though "top.txt" is listed first. The match follows the
        // archive's entry order, where "a/b/c.txt" comes before "top.txt", not the order of the
        // arguments.
        assertEquals("deep", SevenZipUtils.extractEntryContentAsString(archive, "missing", "top.txt", "a/b/c.txt"));
        // No matching name gives null.
        assertNull(SevenZipUtils.extractEntryContentAsString(archive, "missing"));

        AtomicInteger asked = new AtomicInteger();
        File stopped = new File(dir, "stopped");
        // The listener says stop from its third call onward. The one-mebibyte entry keeps the copy
        // running long enough for that call to happen mid-entry.
        SevenZipUtils.extract(sevenZ("big.7z", "big.bin", "x".repeat(1 << 20), "z.txt", "z"), stopped,
                () -> asked.incrementAndGet() > 2);
        // After a stop, the output folder does not exist.
        assertFalse(stopped.exists());
        // Between 3 and 9 calls shows the listener is polled repeatedly during a copy, and that
        // the copy ends soon after it first returns true.
        assertTrue(asked.get() >= 3 && asked.get() < 10, "the copy ends once stopped: " + asked);

        File evil = sevenZ("evil.7z", "ok.txt", "ok", "../evil.txt", "x");
        // A null listener is accepted. The ".." entry still throws, and nothing appears beside the
        // target.
        assertThrows(IOException.class, () -> SevenZipUtils.extract(evil, new File(dir, "t"), null));
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    void compressedFolderListsItsFilesByName() throws Exception {
        File src = new File(dir, "src/x");
        src.mkdirs();
        Files.writeString(new File(src, "one.txt").toPath(), "1");
        Files.writeString(new File(dir, "src/two.txt").toPath(), "22");
        File archive = new File(dir, "c.7z");
        // The source has "one.txt" inside the subfolder "x" and "two.txt" at the top.
        SevenZipUtils.compress(archive.getPath(), new File(dir, "src"));

        assertTrue(SevenZipUtils.is7Zip(archive));
        Map<String, String> entries = new HashMap<>();
        SevenZipUtils.processAllEntries(archive, (file, entry) ->
                entries.put(entry.getName(), new String(IOUtils.toByteArray(file.getInputStream(entry)), UTF_8)));
        // Entry names are base names only, so "x/one.txt" is listed as "one.txt" and the folder
        // level is not kept.
        assertEquals(Map.of("one.txt", "1", "two.txt", "22"), entries);
    }
}
