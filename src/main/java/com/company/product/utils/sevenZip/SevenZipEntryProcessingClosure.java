/*
 * Callback for visiting 7z archive entries with the open archive at hand, declared so
 * implementations may throw any exception.
 */
package com.company.product.utils.sevenZip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Called for each entry of an archive; the entry's content is read from the open archive.
 */
@FunctionalInterface
public interface SevenZipEntryProcessingClosure {

    void process(SevenZFile sevenZFile, SevenZArchiveEntry entry) throws Exception;
}
