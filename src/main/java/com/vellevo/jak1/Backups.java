package com.vellevo.jak1;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dated snapshots of the whole config directory, kept as restore points.
 */
final class Backups {
    static final String UPDATE = "update";
    static final String PREPARE = "prepare";
    static final String RESTORE = "restore";
    static final String REMOVE = "remove";
    /** The five newest snapshots are kept; older ones are removed after each new one. */
    static final int KEEP = 5;

    private Backups() {
    }

    /** Snapshot root inside the app's files directory. */
    static File root(Context context) {
        return new File(context.getFilesDir(), "backups");
    }

    private static File config(Context context) {
        return new File(context.getFilesDir(), "config");
    }

    /** Oversized and transient files are not copied into snapshots. */
    private static boolean skip(File file) {
        String name = file.getName();
        return name.equals("crash.txt") || name.endsWith(".log")
                || name.endsWith(".tmp") || file.length() > 32L * 1024 * 1024;
    }

    /**
     * Copies the current config tree into a partial directory and renames it when
     * complete. Nothing is created when config has no files to keep.
     */
    static File snapshot(Context context, String reason) throws IOException {
        File source = config(context);
        if (!hasFiles(source)) {
            return null;
        }
        File rootDir = root(context);
        InstallFiles.mkdir(rootDir);
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
        String stamp = format.format(new Date(time));
        // Bumps the stamp by one millisecond until no snapshot with this reason has that name. For
        // example, two snapshots in the same millisecond get stamps ending -123 and -124.
        while (new File(rootDir, stamp + "_" + reason).exists()) {
            time += 1L;
            stamp = format.format(new Date(time));
        }
        // The leading dot keeps list() from showing this directory. If it is left behind, prune()
        // removes it after an hour.
        File partial = new File(rootDir, ".partial-" + stamp);
        // Clears any leftover partial directory with this stamp, so copyTree starts empty.
        InstallFiles.removeTree(rootDir, partial);
        copyTree(source, new File(partial, "config"));
        File destination = new File(rootDir, stamp + "_" + reason);
        // The snapshot only appears under its final name once every file has been copied.
        if (!partial.renameTo(destination)) {
            throw new IOException("Cannot finish backup " + destination);
        }
        // Pruning runs after the rename, so the new snapshot counts toward KEEP.
        prune(context);
        return destination;
    }

    static List<Backup> list(Context context) {
        List<Backup> result = new ArrayList<>();
        File rootDir = root(context);
        File[] entries = rootDir.listFiles(file -> file.isDirectory() && !file.getName().startsWith("."));
        if (entries == null) {
            return result;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
        for (File entry : entries) {
            String name = entry.getName();
            // The stamp ends at the first '_', so the reason may itself contain '_'. Entries with
            // no '_' or an unparsable stamp are skipped.
            int separator = name.indexOf('_');
            if (separator < 0) {
                continue;
            }
            try {
                result.add(new Backup(entry, format.parse(name.substring(0, separator)).getTime(),
                        name.substring(separator + 1)));
            } catch (ParseException ignored) {
            }
        }
        // Newest first. prune() relies on this order to treat index KEEP onward as the oldest.
        result.sort((a, b) -> Long.compare(b.time, a.time));
        return result;
    }

    /** Replaces config with the selected snapshot (saving current config first). */
    static void restore(Context context, Backup backup) throws IOException {
        File source = new File(backup.dir, "config");
        if (!source.isDirectory()) {
            throw new IOException("Backup is empty: " + backup.dir);
        }
        // Held under a hidden name while the snapshot below prunes, which would otherwise remove
        // this backup when it is the oldest of KEEP.
        File held = new File(root(context), ".restoring-" + backup.dir.getName());
        if (!backup.dir.renameTo(held)) {
            throw new IOException("Cannot restore " + backup.dir);
        }
        try {
            // The state being replaced gets its own snapshot, so a restore is never final.
            snapshot(context, RESTORE);
            // Files that the backup would hold but does not were made after it, and go.
            removeNewer(config(context), new File(held, "config"));
            copyTree(new File(held, "config"), config(context));
        } finally {
            held.renameTo(backup.dir);
        }
    }

    private static void removeNewer(File directory, File backup) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File kept = new File(backup, child.getName());
            if (Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            if (child.isDirectory()) {
                removeNewer(child, kept);
            } else if (!skip(child) && !kept.isFile()) {
                Files.delete(child.toPath());
            }
        }
    }

    private static void prune(Context context) {
        List<Backup> backups = list(context);
        // Failed removals are ignored and retried on the next prune.
        for (int i = KEEP; i < backups.size(); i++) {
            try {
                InstallFiles.removeTree(root(context), backups.get(i).dir);
            } catch (IOException ignored) {
            }
        }
        // Leftovers from an interrupted snapshot older than an hour are removed.
        File[] partials = root(context).listFiles(file -> file.getName().startsWith(".partial-"));
        if (partials != null) {
            for (File partial : partials) {
                // 60 * 60 * 1000 = 3,600,000 ms.
                if (System.currentTimeMillis() - partial.lastModified() > 60L * 60 * 1000) {
                    try {
                        InstallFiles.removeTree(root(context), partial);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private static boolean hasFiles(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            // A directory counts only if it holds, at any depth, a file that would be copied.
            if (child.isDirectory() ? hasFiles(child) : !skip(child)) {
                return true;
            }
        }
        return false;
    }

    private static void copyTree(File source, File destination) throws IOException {
        // Null for a missing or unreadable directory. Nothing is created then.
        File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        InstallFiles.mkdir(destination);
        for (File child : children) {
            // Symbolic links are neither followed nor copied.
            if (Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            File target = new File(destination, child.getName());
            if (child.isDirectory()) {
                copyTree(child, target);
                continue;
            }
            if (skip(child)) {
                continue;
            }
            // Each file is written under a ".copying" name, synced, then atomically moved over the
            // target. The target therefore holds either its old content or the complete new copy.
            File copy = new File(destination, child.getName() + ".copying");
            try (InputStream in = new FileInputStream(child);
                    FileOutputStream out = new FileOutputStream(copy)) {
                InstallFiles.copy(in, out);
                out.getFD().sync();
            }
            Files.move(copy.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            // The copy keeps the source's modification time.
            target.setLastModified(child.lastModified());
        }
    }

    /** One snapshot: directory, capture time and operation reason from its name. */
    static final class Backup {
        final File dir;
        final long time;
        final String reason;

        Backup(File dir, long time, String reason) {
            this.dir = dir;
            this.time = time;
            this.reason = reason;
        }
    }
}
