/*
 * Defines the callback that receives the open 7z archive together with its current entry, so the
 * entry's data can be read from the archive while it is positioned there.
 */
package com.company.product.utils.sevenZip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

@FunctionalInterface
public interface SevenZipEntryProcessingClosure {
    void process(SevenZFile archive, SevenZArchiveEntry entry) throws Exception;
}
