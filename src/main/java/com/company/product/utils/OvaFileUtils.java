/*
 * Reads an OVA package as a plain, uncompressed tar archive to get its OVF descriptor text and to
 * check that it holds the expected entries. The public readOvfDescriptor overloads open a file or
 * URL stream and pass it to the private reader. That reader finds the first entry ending in .ovf,
 * copies it with copy and joins its lines. readOvfVersion and readOvfNetworkName then cut a value
 * between tags out of that text, while isValid walks the whole archive on its own.
 */
package com.company.product.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Utility class providing help methods for accessing the content of a OVA file.
 */
public class OvaFileUtils {

    /**
     * Suffixes are compared against lowercased entry names, so they must stay lower case.
     */
    private static final String OVF_SUFFIX = ".ovf";
    private static final String VMDK_SUFFIX = ".vmdk";
    private static final String MF_SUFFIX = ".mf";
    private static final int EOF = -1;

    /**
     * Lower case because readOvfVersion lowercases the descriptor before searching.
     */
    private static final String OVF_VERSION_START_TOKEN = "<version>";
    private static final String OVF_VERSION_END_TOKEN = "</version>";

    /**
     * Searched case-sensitively, unlike the version tokens.
     */
    private static final String OVF_NETWORK_CONNECTION_START_TOKEN = "<rasd:Connection>";
    private static final String OVF_NETWORK_CONNECTION_END_TOKEN = "</rasd:Connection>";

    public static String readOvfDescriptor(File ovaFile) throws IOException {
        return readOvfDescriptor(new FileInputStream(ovaFile));
    }

    public static String readOvfDescriptor(String ovaFileUrl) throws IOException {
        return readOvfDescriptor(new URL(ovaFileUrl).openStream());
    }

    public static String readOvfVersion(File targetFile) throws IOException {
        String descriptor = readOvfDescriptor(targetFile);
        return readOvfVersion(descriptor);

    }

    /**
     * Works on a lowercased copy, so tag case does not matter but the result is lowercased too:
     * <Version>2.0-A</Version> yields 2.0-a. Returns null for a null descriptor, a missing tag, or
     * an end tag that is not after the start tag.
     */
    public static String readOvfVersion(String descriptor) {
        String version = null;
        if (descriptor != null) {
            descriptor = descriptor.toLowerCase();
            int beginIndex = descriptor.indexOf(OVF_VERSION_START_TOKEN);
            // Starting at beginIndex finds the first end tag after the start tag; with no start
            // tag the search starts at 0 and its result is discarded below.
            int endIndex = descriptor.indexOf(OVF_VERSION_END_TOKEN, beginIndex < 0 ? 0 : beginIndex);
            if (beginIndex >= 0 && endIndex > beginIndex) {
                version = descriptor.substring(beginIndex + OVF_VERSION_START_TOKEN.length(), endIndex);
            }
        }
        return version;
    }

    /**
     * Returns the text inside the first <rasd:Connection> element with its case kept, for example
     * VM Network; null if either tag is absent.
     */
    public static String readOvfNetworkName(String descriptor) {
        String network = null;
        if (descriptor != null) {
            int beginIndex = descriptor.indexOf(OVF_NETWORK_CONNECTION_START_TOKEN);
            int endIndex = descriptor.indexOf(OVF_NETWORK_CONNECTION_END_TOKEN, Math.max(beginIndex, 0));
            if (beginIndex >= 0 && endIndex > beginIndex) {
                network = descriptor.substring(beginIndex + OVF_NETWORK_CONNECTION_START_TOKEN.length(), endIndex);
            }
        }
        return network;
    }

    private static String readOvfDescriptor(InputStream inputStream) throws IOException {
        try (TarArchiveInputStream tarInput = new TarArchiveInputStream(inputStream)) {
            TarArchiveEntry tarEntry = tarInput.getNextTarEntry();

            // Entry names are compared case-insensitively, and only the first .ovf entry is read.
            while (tarEntry != null && !tarEntry.getName().toLowerCase().endsWith(OVF_SUFFIX)) {
                tarEntry = tarInput.getNextTarEntry();
            }

            if (tarEntry == null) {
                return null;
            }

            // The entry size only sets the initial capacity; the buffer grows if more bytes
            // arrive.
            ByteArrayOutputStream ovfFileEntry = new ByteArrayOutputStream((int) tarEntry.getSize());
            copy(tarInput, ovfFileEntry);
            StringBuilder strContent = new StringBuilder();
            String lineStr;
            // Decodes with the platform default charset, and readLine drops line breaks, so lines
            // are joined with no separator between them.
            BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ovfFileEntry.toByteArray())));
            while ((lineStr = in.readLine()) != null) {
                strContent.append(lineStr);
            }

            in.close();

            return strContent.toString();
        }
    }

    private static void copy(TarArchiveInputStream tarInput, OutputStream output) throws IOException {
        int n;
        byte[] buffer = new byte[4096];
        // The tar stream returns -1 at the end of the current entry, so only that entry is copied.
        while (EOF != (n = tarInput.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * True only when every entry has a valid header checksum and some entry names end in .ovf,
     * .vmdk and .mf. An empty archive yields false, and so does any IOException, which is printed
     * and swallowed.
     */
    public static boolean isValid(File ovaFile) {
        try (TarArchiveInputStream tarInput = new TarArchiveInputStream(new FileInputStream(ovaFile))) {
            boolean isOvfEntryPresent = false;
            boolean isVmdkEntryPresent = false;
            boolean isMfEntryPresent = false;

            // Validate that the tar file has the OVF, VMDK and MF entries
            TarArchiveEntry tarEntry = tarInput.getNextTarEntry();
            while (tarEntry != null) {
                if (!tarEntry.isCheckSumOK()) {
                    return false;
                }

                String lowerCaseEntryName = tarEntry.getName().toLowerCase();
                // Each flag latches once true, so later entries cannot clear it.
                if (!isOvfEntryPresent) {
                    isOvfEntryPresent = lowerCaseEntryName.endsWith(OVF_SUFFIX);
                }

                if (!isVmdkEntryPresent) {
                    isVmdkEntryPresent = lowerCaseEntryName.endsWith(VMDK_SUFFIX);
                }

                if (!isMfEntryPresent) {
                    isMfEntryPresent = lowerCaseEntryName.endsWith(MF_SUFFIX);
                }

                tarEntry = tarInput.getNextTarEntry();
            }

            tarInput.close();

            return isOvfEntryPresent && isVmdkEntryPresent && isMfEntryPresent;
        } catch (IOException ex) {
            ex.printStackTrace();

            return false;
        }
    }
}
