/*
 * Checks two archive readers: one that finds a gzip-compressed tar placed after a leading
 * shell-script prefix, and one for OVA packages, which are plain tars holding an OVF descriptor,
 * disks and a manifest. The static tar builder feeds both. It is wrapped in gzip behind junk for
 * the first reader and used bare for OVA files. Each test writes its archives into the per-test
 * temporary folder.
 */
package com.company.product.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ArchiveUtils (tar.gz behind junk) and OvaFileUtils (OVA tars). */
class ArchiveUtilsTest {

    @TempDir
    File dir;

    /** A tar of name/content pairs; a name ending in "/" is a folder. */
    static byte[] tar(String... namesAndContents) throws IOException {
        // The tar is built in memory. It is only complete once the output stream is closed, which
        // writes the end-of-archive blocks, so the bytes are read after the try block.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bos)) {
            // Arguments go in name/content pairs. An odd count fails on the missing content at
            // index i + 1.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] data = namesAndContents[i + 1].getBytes(UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
                // The size has to be set before the entry is put, because the tar stream limits
                // how many bytes the entry may take.
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        return bos.toByteArray();
    }

    /**
     * The junk goes first and the content is appended after it, so the archive starts at the
     * offset given by the junk's length.
     */
    private File file(String name, byte[] junk, byte[] content) throws IOException {
        File f = new File(dir, name);
        FileUtils.writeByteArrayToFile(f, junk);
        FileUtils.writeByteArrayToFile(f, content, true);
        return f;
    }

    private File junkTarGz(String... namesAndContents) throws IOException {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(tar(namesAndContents));
        }
        // The nanoTime suffix lets one test build several archives in the same folder without
        // overwriting them.
        return file("a" + System.nanoTime() + ".tar.gz", "#!/bin/sh\necho self-extracting\nexit 0\n".getBytes(UTF_8), gz.toByteArray());
    }

    @Test
    void tarGzBehindJunkIsReadAndExtracted() throws IOException {
        // Holds a folder entry "pkg/", a nested file and a top-level file.
        File archive = junkTarGz("pkg/", "", "pkg/conf/a.txt", "alpha", "b.txt", "beta");

        // With the flag true, the name lookup ignores case.
        assertEquals("alpha", ArchiveUtils.extractTarGzEntryContentAsString(archive, "PKG/CONF/A.TXT", true));
        // A folder entry gives null rather than content.
        assertNull(ArchiveUtils.extractTarGzEntryContentAsString(archive, "pkg/", true));
        // With the flag false, looking up this top-level file throws instead of returning "beta".
        assertThrows(IOException.class, () -> ArchiveUtils.extractTarGzEntryContentAsString(archive, "b.txt", false));

        File tree = new File(dir, "tree");
        // The last flag false keeps the archive's folder structure under the target.
        ArchiveUtils.extractTarGzContent(archive, tree, true, false);
        assertEquals("alpha", Files.readString(new File(tree, "pkg/conf/a.txt").toPath()));
        assertEquals("beta", Files.readString(new File(tree, "b.txt").toPath()));

        File flat = new File(dir, "flat");
        flat.mkdirs();
        // The last flag true flattens the tree: only the base names a.txt and b.txt land in the
        // target, and the folder entry adds nothing.
        ArchiveUtils.extractTarGzContent(archive, flat, true, true);
        String[] names = flat.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"a.txt", "b.txt"}, names);

        // An entry whose name climbs out of the target with ".." must fail, and nothing may be
        // written beside the target.
        File evil = junkTarGz("../evil.txt", "x");
        assertThrows(IOException.class, () -> ArchiveUtils.extractTarGzContent(evil, new File(dir, "t"), true, false));
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    void ovaDescriptorVersionNetworkAndValidity() throws IOException {
        String ovf = "<Envelope>\n<ProductSection><Version>2.1.0-B7</Version></ProductSection>\n"
                + "<Item><rasd:Connection>VM Network</rasd:Connection></Item></Envelope>";
        // The empty junk array makes these OVA files start directly with the tar.
        File ova = file("vm.ova", new byte[0], tar("vm.ovf", ovf, "vm-disk1.vmdk", "disk", "vm.mf", "SHA1(vm.ovf)= 00"));
        File noMf = file("nomf.ova", new byte[0], tar("vm.OVF", ovf, "vm-disk1.vmdk", "disk"));
        File noOvf = file("noovf.ova", new byte[0], tar("vm-disk1.vmdk", "disk"));

        assertTrue(OvaFileUtils.isValid(ova));
        // The manifest is required. The ".OVF" upper-case extension in this archive does not make
        // up for the missing ".mf".
        assertFalse(OvaFileUtils.isValid(noMf));
        assertFalse(OvaFileUtils.isValid(noOvf));

        String descriptor = OvaFileUtils.readOvfDescriptor(ova);
        // The descriptor comes back with its line breaks removed.
        assertEquals(ovf.replace("\n", ""), descriptor);
        // The reader also accepts a URL string, and it finds the upper-case ".OVF" entry.
        assertEquals(descriptor, OvaFileUtils.readOvfDescriptor(noMf.toURI().toURL().toString()));
        assertNull(OvaFileUtils.readOvfDescriptor(noOvf));
        // The version is read from the Version element and lower-cased, so "B7" becomes "b7".
        assertEquals("2.1.0-b7", OvaFileUtils.readOvfVersion(ova));
        assertNull(OvaFileUtils.readOvfVersion("<Envelope/>"));
        assertEquals("VM Network", OvaFileUtils.readOvfNetworkName(descriptor));
        assertNull(OvaFileUtils.readOvfNetworkName(null));
    }
}
