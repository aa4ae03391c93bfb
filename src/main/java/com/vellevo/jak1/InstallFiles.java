/*
 * Filesystem helpers for an installer: they check game ids and relative names, create directories,
 * stream bytes, unpack zip archives, copy directory trees and delete trees. Every name read from
 * an archive or supplied as a directory goes through child() before it is written to or deleted.
 * Deletion uses removeTree, which first checks that its target sits below the given root. Failures
 * surface as IOException with Spanish messages.
 */
package com.vellevo.jak1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Pure filesystem helpers used by the installer. */
final class InstallFiles {
    static boolean validGame(String game) {
        // Only these three exact ids pass; null gives false rather than throwing.
        return "jak1".equals(game) || "jak2".equals(game) || "jak3".equals(game);
    }

    /** Reject traversal and absolute paths, and anything resolving outside root. */
    static File child(File root, String name) throws IOException {
        // Names are treated as relative with forward slashes, so a backslash anywhere is refused.
        if (name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0
                || new File(name).isAbsolute()) {
            throw new IOException("Ruta no válida");
        }
        File candidate = new File(root, name);
        // The added separator makes "." or "" resolve to the root itself and fail, and stops a
        // sibling like "root2" from matching the prefix "root".
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!candidate.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Ruta fuera de la instalación");
        }
        return candidate;
    }

    static void mkdir(File dir) throws IOException {
        // An existing directory passes; an existing plain file of that name fails because mkdirs
        // returns false.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("No se pudo crear " + dir);
        }
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        // 1 MiB buffer; neither stream is closed or flushed here, so the caller owns both.
        byte[] buffer = new byte[1 << 20];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    static void unzip(InputStream input, File root) throws IOException {
        mkdir(root);
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Each entry name is checked before anything is written, so "../x" or "/etc/x"
                // aborts the whole unzip with entries already extracted left in place.
                File out = child(root, entry.getName());
                if (entry.isDirectory()) {
                    mkdir(out);
                } else {
                    mkdir(out.getParentFile());
                    try (OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
                        // ZipInputStream reports -1 at the end of the current entry, so copy stops
                        // per entry, not at the end of the archive.
                        copy(zip, output);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    static void copyTree(File src, File dst) throws IOException {
        mkdir(dst);
        File[] children = src.listFiles();
        // listFiles returns null when src is not a readable directory; dst is still created empty.
        if (children == null) {
            return;
        }
        for (File child : children) {
            File out = new File(dst, child.getName());
            if (child.isDirectory()) {
                copyTree(child, out);
                continue;
            }
            try (InputStream input = new FileInputStream(child);
                    OutputStream output = new FileOutputStream(out)) {
                copy(input, output);
            }
        }
    }

    /** Remove only a path that is a descendant of the expected extraction root. */
    static void removeTree(File root, File target) throws IOException {
        Path rootPath = root.getCanonicalFile().toPath();
        File normalizedTarget = target.getAbsoluteFile();
        // Only the parent is canonicalized, so a symbolic link as the final component is judged
        // and removed as the link itself.
        Path parent = normalizedTarget.getParentFile().getCanonicalFile().toPath();
        Path targetPath = new File(parent.toFile(), normalizedTarget.getName()).toPath();
        targetPath = targetPath.normalize();
        // The root itself is refused, so at least one path level below it is required.
        if (!targetPath.startsWith(rootPath) || targetPath.equals(rootPath)) {
            throw new IOException("Limpieza fuera del área temporal");
        }
        // NOFOLLOW_LINKS makes a dangling link count as present.
        if (!Files.exists(targetPath, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Without FOLLOW_LINKS the walk visits links as files, and deletes contents before each
        // directory in postVisitDirectory; any failed delete stops the walk mid-tree.
        Files.walkFileTree(targetPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
                    throws IOException {
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path path, IOException exception)
                    throws IOException {
                if (exception != null) {
                    throw exception;
                }
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Removes a selected installed-game directory under the library root,
     * given the directory's basename rather than a filesystem path.
     */
    static void removeGameInstallation(File root, String game, String dirName) throws IOException {
        if (!validGame(game)
                || !dirName.matches(game + "-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IOException("Directorio de instalación no válido");
        }
        File selected = child(root, dirName);
        File rootCanonical = root.getCanonicalFile();
        // After resolving links the directory must be a direct child of the root.
        if (!selected.getCanonicalFile().getParentFile().equals(rootCanonical)) {
            throw new IOException("Ruta fuera de la biblioteca");
        }
        // removeTree re-checks that the normalized path is below the canonical root.
        removeTree(root, selected);
    }
}
