/*
 * Packs a folder tree into a .mcpack zip placed next to it. zipFolder opens the archive, and
 * zipSubFolder recurses through subfolders, writing each file as one entry.
 */
package com.norlavik.pvpskins.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFolderToMcPack {

    /**
     * Writes a sibling <name>.mcpack with entry paths relative to folder, so folder itself is not
     * a top-level entry. Returns null on any exception, and deletes the partial archive.
     */
    public static File zipFolder(File folder){
        // For /x/pack this gives /x/pack.mcpack, and an existing file there is overwritten.
        File zipFile = new File(folder.getParent(), String.format("%s.mcpack", folder.getName()));
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // The base length lets every level strip the same prefix. Closing here writes the
            // central directory before the file is returned.
            zipSubFolder(zos, folder, folder.getPath().length());
            zos.close();
            return zipFile;
        } catch (Exception e) {
            e.printStackTrace();
            zipFile.delete();
            return null;
        }
    }

    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {

        File[] fileList = folder.listFiles();
        BufferedInputStream origin;
        for (File file : fileList) {
            // Directories get no entry of their own, so empty folders are left out of the archive.
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                byte[] buffer = new byte[2048];
                String unmodifiedFilePath = file.getPath();
                // The +1 skips the separator: with base /x/pack (7 characters), /x/pack/a/b.png
                // becomes a/b.png.
                String relativePath = unmodifiedFilePath.substring(basePathLength + 1);
                FileInputStream fis = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fis, buffer.length);

                try {
                    ZipEntry entry = new ZipEntry(relativePath);
                    // Copies the file's modification time so extracted files keep it.
                    entry.setTime(file.lastModified());
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    origin.close();
                }
                out.closeEntry();
            }
        }
    }
}
