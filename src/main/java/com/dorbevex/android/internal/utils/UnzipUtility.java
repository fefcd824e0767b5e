/*
 * Extracts the file entries of a zip archive on disk into a target folder and reports whether
 * anything was written. The archive path and target folder are fixed at construction. unzip()
 * walks the entries in archive order, checks each resolved path against the canonical target
 * folder, creates parent folders and copies the bytes through a 16 KiB buffer. I/O errors are
 * printed and swallowed, so callers see only the boolean result.
 */
package com.dorbevex.android.internal.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtility {
    private final String zipFile;
    private final String zipPath;

    /**
     * Size in bytes of both the read chunk and the output stream buffer (16 * 1024).
     */
    private static final int BUFFER = 16384;

    public UnzipUtility(final String zipFile, final String zipPath) {
        this.zipFile = zipFile;
        this.zipPath = zipPath;
    }

    /**
     * Returns false when the archive is absent, holds only directory or skipped entries, or fails
     * with an IOException before the first file is written; a failure after that still returns
     * true.
     */
    public boolean unzip() {
        BufferedInputStream bufferedInputStream = null;
        ZipFile zipFile = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        // Becomes true once at least one file entry has been extracted
        boolean success = false;

        try {
            File file = new File(this.zipFile);
            if (file.exists()) {
                zipFile = new ZipFile(file);
                Enumeration zipFileEntries = zipFile.entries();

                // Process each entry
                while (zipFileEntries.hasMoreElements()) {
                    // grab a zip file entry
                    ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                    File destFile = new File(this.zipPath, entry.getName());

                    // Skip entries that would be written outside the target folder
                    String targetDir = new File(this.zipPath).getCanonicalPath() + File.separator;
                    // The separator suffix keeps sibling folders out: with target /data/out, an
                    // entry ../outx/a resolves to /data/outx/a, which does not start with
                    // /data/out/ and is skipped.
                    if (!destFile.getCanonicalPath().startsWith(targetDir)) {
                        continue;
                    }

                    File destinationParent = destFile.getParentFile();
                    // Directory entries pass through here too, so for them only the parent folder
                    // is created; file entries get their folders before the output stream opens.
                    destinationParent.mkdirs();

                    if (!entry.isDirectory()) {
                        bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry));

                        byte[] dataBuffer = new byte[BUFFER];
                        fileOutputStream = new FileOutputStream(destFile);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);
                        int currentByte;

                        // read returns up to BUFFER bytes and -1 at the end of the entry; only the
                        // count actually read is written.
                        while ((currentByte = bufferedInputStream.read(dataBuffer, 0, BUFFER)) != -1) {
                            bufferedOutputStream.write(dataBuffer, 0, currentByte);
                        }

                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                        bufferedInputStream.close();
                        success = true;
                    }
                }
            }
        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            try {
                // The archive is closed first, so a failing stream close below cannot leak it.
                if (zipFile != null) {
                    zipFile.close();
                }

                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }

                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        return success;
    }
}
