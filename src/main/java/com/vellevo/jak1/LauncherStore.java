/*
 * Persists launcher state as JSON files and directories under the app's files directory, and
 * coordinates with the installer through a non-blocking lock on install.lock. Metadata reads never
 * fail, because any error yields an empty object, and writes go through AtomicFile so the file on
 * disk is never left half-written. publishInstallation moves a staged directory into the library
 * under a fresh name and rewrites the game's metadata. installed and staleness later validate that
 * metadata and those files. Cleanup methods take the install lock with tryLock and back off when
 * an install holds it.
 */
package com.vellevo.jak1;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Durable launcher persistence: JSON metadata, install paths and the install lock. */
final class LauncherStore {
    /**
     * Results of staleness: INCOMPATIBLE means the data version differs, OUTDATED means the tools
     * differ, and CURRENT covers everything else.
     */
    static final int CURRENT = 0;
    static final int OUTDATED = 1;
    static final int INCOMPATIBLE = 2;

    /**
     * Any failure, such as a missing file, an I/O error or malformed JSON, yields an empty object.
     * Callers then see the opt* defaults, for example "" from optString.
     */
    static JSONObject read(File file) {
        try (InputStream in = new AtomicFile(file).openRead();
             ByteArrayOutputStream content = new ByteArrayOutputStream()) {
            InstallFiles.copy(in, content);
            return new JSONObject(content.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * AtomicFile commits only in finishWrite. On an IOException the partial output is discarded
     * with failWrite and the error is rethrown, so the previous file stays intact.
     */
    static void write(File file, JSONObject value) throws IOException {
        InstallFiles.mkdir(file.getParentFile());
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
        } catch (IOException error) {
            if (out != null) atomic.failWrite(out);
            throw error;
        }
    }

    /**
     * job, log, session, crashDump and pendingReportDir only build paths under getFilesDir(); none
     * of them creates or checks the file.
     */
    static File job(Context context) {
        return new File(context.getFilesDir(), "install-state.json");
    }

    static File log(Context context) {
        return new File(context.getFilesDir(), "install.log");
    }

    static File session(Context context) {
        return new File(context.getFilesDir(), "session.json");
    }

    static File crashDump(Context context, String game) {
        return new File(context.getFilesDir(), "config/" + game + "/crash.txt");
    }

    static File pendingReportDir(Context context) {
        return new File(context.getFilesDir(), "reports/pending");
    }

    /**
     * Deletes leftover trash directories and, when no install holds the lock, moves an abandoned
     * install-work directory aside and deletes it.
     */
    static void discardStaleWork(Context context) {
        // listFiles returns null when the directory cannot be listed, which the null check below
        // covers.
        File[] stale = context.getFilesDir().listFiles(
                (directory, name) -> name.startsWith("install-trash-"));
        if (stale != null) {
            for (File file : stale) {
                // Removal errors are ignored; a directory left behind keeps its install-trash-
                // prefix and is retried on the next call.
                try { InstallFiles.removeTree(context.getFilesDir(), file); }
                catch (IOException ignored) {}
            }
        }

        File work = new File(context.getFilesDir(), "install-work");
        if (!work.exists()) return;
        // The install-trash- prefix lets the loop above delete this directory later if the
        // deletion below fails. nanoTime keeps successive names distinct.
        File quarantine = new File(context.getFilesDir(), "install-trash-" + System.nanoTime());
        try (RandomAccessFile raw =
                     new RandomAccessFile(new File(context.getFilesDir(), "install.lock"), "rw");
             FileChannel channel = raw.getChannel();
             FileLock lock = channel.tryLock()) {
            // tryLock returns null when another process holds the lock. The work directory is
            // moved only while this call holds the lock, so a running install's work is never
            // taken away.
            if (lock == null || !work.renameTo(quarantine)) return;
        } catch (IOException | OverlappingFileLockException alreadyOwned) {
            return;
        }
        // The lock is already released here. Deleting outside it is fine because the directory now
        // has a quarantine name the installer does not use.
        try { InstallFiles.removeTree(context.getFilesDir(), quarantine); }
        catch (IOException ignored) {}
    }

    /**
     * Returns true when the lock is held by another process, held within this process, or the lock
     * file cannot be opened. When the lock is free it is taken and released at once, and the
     * result is false.
     */
    static boolean installing(Context context) {
        try (RandomAccessFile raw =
                     new RandomAccessFile(new File(context.getFilesDir(), "install.lock"), "rw");
             FileChannel channel = raw.getChannel();
             FileLock lock = channel.tryLock()) {
            return lock == null;
        } catch (OverlappingFileLockException | IOException ignored) {
            return true;
        }
    }

    /** Moves a staged installation into the library and records it as the game's current one. */
    static File publishInstallation(Context context, String game, File staged,
                                    String tools, int dataVersion) throws Exception {
        if (!InstallFiles.validGame(game)) throw new IOException("Juego no válido");
        File library = new File(context.getFilesDir(), "library");
        InstallFiles.mkdir(library);
        // A random suffix gives each publish its own directory, for example jak1-<uuid>, so the
        // previous installation is never overwritten in place.
        String directory = game + "-" + UUID.randomUUID();
        File target = new File(library, directory);
        // File.renameTo moves without copying and fails across filesystems. On failure the staged
        // directory stays where it is.
        if (!staged.renameTo(target)) throw new IOException("No se pudo guardar la instalación");
        File metadata = new File(library, game + ".json");
        // The old directory name is read before the metadata is replaced. If the process dies
        // after the write, the metadata already points at the complete new install and only an
        // orphan directory remains.
        String old = read(metadata).optString("directory");
        write(metadata, new JSONObject()
                .put("game", game)
                .put("arch", "arm64")
                .put("directory", directory)
                .put("tools", tools)
                .put("dataVersion", dataVersion)
                .put("installed", System.currentTimeMillis()));
        ModManager.resetForGame(context, game);
        // old is "" when there was no earlier metadata. The equality check guards against deleting
        // the directory that was just published.
        if (!old.isEmpty() && !old.equals(directory)) {
            try { InstallFiles.removeGameInstallation(library, game, old); }
            catch (IOException ignored) {}
        }
        return target;
    }

    /** Deletes a game's installation and its metadata. */
    static void removeInstallation(Context context, String game) throws Exception {
        File library = new File(context.getFilesDir(), "library");
        File metadata = new File(library, game + ".json");
        JSONObject value = read(metadata);
        // A missing or unreadable metadata file reads as an empty object, so optString("game")
        // returns "" and this throws.
        if (!InstallFiles.validGame(game) || !game.equals(value.optString("game"))) {
            throw new IOException("No se encontró la instalación");
        }
        InstallFiles.removeGameInstallation(library, game, value.getString("directory"));
        // The metadata is removed only after the directory removal above succeeds; if that removal
        // throws, the metadata is kept.
        new AtomicFile(metadata).delete();
        ModManager.resetForGame(context, game);
    }

    static int staleness(Context context, String game, String tools, int dataVersion) {
        File library = new File(context.getFilesDir(), "library");
        JSONObject value = read(new File(library, game + ".json"));
        // Missing metadata counts as data version 1. For example, with no file, dataVersion 1 and
        // empty tools the result is CURRENT, while dataVersion 2 gives INCOMPATIBLE.
        if (value.optInt("dataVersion", 1) != dataVersion) return INCOMPATIBLE;
        // A null or empty tools argument skips the tools comparison.
        return tools == null || tools.isEmpty() || tools.equals(value.optString("tools"))
                ? CURRENT
                : OUTDATED;
    }

    /**
     * Deletes tool directories that neither {@code keep} nor any installed game refers to, unless an
     * install holds the lock.
     */
    static void discardUnusedTools(Context context, String keep) {
        File tools = new File(context.getFilesDir(), "tools");
        File[] directories = tools.listFiles(File::isDirectory);
        if (directories == null) return;

        Set<String> needed = new HashSet<>();
        needed.add(keep);
        // Games without metadata add "" to the set, which matches no directory name.
        for (String game : new String[]{"jak1", "jak2", "jak3"}) {
            JSONObject value = read(new File(new File(context.getFilesDir(), "library"),
                    game + ".json"));
            needed.add(value.optString("tools"));
        }

        try (RandomAccessFile raw =
                     new RandomAccessFile(new File(context.getFilesDir(), "install.lock"), "rw");
             FileChannel channel = raw.getChannel();
             FileLock lock = channel.tryLock()) {
            // The directory list and the needed set are gathered before the lock is taken.
            // Deletion happens only while holding it, so a running install's tools are left alone.
            if (lock == null) return;
            for (File directory : directories) {
                if (!needed.contains(directory.getName())) {
                    try { InstallFiles.removeTree(tools, directory); }
                    catch (IOException ignored) {}
                }
            }
        } catch (IOException | OverlappingFileLockException installerOwnsState) {
            return;
        }
    }

    static File installed(Context context, String game) {
        if (!InstallFiles.validGame(game)) return null;
        File library = new File(context.getFilesDir(), "library");
        JSONObject value = read(new File(library, game + ".json"));
        // Metadata must name this game and arm64; otherwise null is returned.
        if (!"arm64".equals(value.optString("arch")) || !game.equals(value.optString("game"))) {
            return null;
        }
        try {
            // Any exception here, from a missing "directory" key or from InstallFiles.child,
            // results in null.
            File installation = InstallFiles.child(library, value.getString("directory"));
            for (String kernel : new String[]{"KERNEL.CGO", "GAME.CGO"}) {
                File cgo = new File(installation, "out/" + game + "/iso/" + kernel);
                // Both CGO files must exist and be non-empty. A zero-length file counts as an
                // incomplete install.
                if (!cgo.isFile() || cgo.length() == 0L) return null;
            }
            if (!new File(installation, "iso_data/" + game + "/buildinfo.json").isFile()
                    || !new File(installation, "game/graphics/opengl_renderer/shaders")
                    .isDirectory()) {
                return null;
            }
            return installation;
        } catch (Exception ignored) {
            return null;
        }
    }
}
