/*
 * Manages mod packages for each game under the app's files directory. Importing unzips a package
 * into packages/<id>, and enabling copies its entries over files in the active installation. A
 * per-game state.json holds each package's enabled flag and the name of the installation directory
 * that state belongs to. Before a mod first overwrites a path, the prior content is saved in
 * originals, or an empty ".absent" marker is written if no file existed; disabling copies that
 * back or deletes the file. importPackage, listMods and setEnabled read state through readState,
 * which resets it and drops the saved originals whenever the active installation changes.
 */
package com.vellevo.jak1;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Imports, lists, enables and deletes mod packages for an installed game. */
final class ModManager {
    /**
     * Key of the object that maps a package id to its enabled flag.
     */
    private static final String ENABLED_KEY = "enabled";
    /**
     * Key holding the name of the installation directory the saved state was recorded for.
     */
    private static final String INSTALLATION_KEY = "installation";
    /**
     * Suffix of an empty marker file recording that a path did not exist before a mod wrote it, so
     * a disable deletes the file instead of restoring content.
     */
    private static final String ABSENT = ".absent";

    private ModManager() {}

    private static File modsRoot(Context context, String game) {
        return new File(context.getFilesDir(), "mods/" + game);
    }

    private static File packagesDir(Context context, String game) {
        return new File(modsRoot(context, game), "packages");
    }

    private static File originalsDir(Context context, String game) {
        return new File(modsRoot(context, game), "originals");
    }

    private static File stateFile(Context context, String game) {
        return new File(modsRoot(context, game), "state.json");
    }

    /**
     * Keeps every snapshot directly inside originals: "data/a.bin" becomes "data_a.bin". '%' and '_'
     * are escaped first ("data_a.bin" becomes "data%5Fa.bin"), so no two paths share a snapshot.
     */
    private static String flatten(String path) {
        // The order matters: '%' is escaped first so the '%' added by later escapes is not escaped
        // again. For example, "a%_b/c" becomes "a%25_b/c", then "a%25%5Fb/c", then "a%25%5Fb_c".
        return path.replace("%", "%25").replace("_", "%5F").replace('/', '_');
    }

    static File activeInstallDir(Context context, String game) {
        // Returns null for a game id that InstallFiles.validGame rejects; otherwise it returns
        // whatever LauncherStore.installed reports.
        return InstallFiles.validGame(game) ? LauncherStore.installed(context, game) : null;
    }

    private static String activeInstallation(Context context, String game) {
        File dir = activeInstallDir(context, game);
        // An empty string stands for no active installation, and readState then saves nothing.
        return dir == null ? "" : dir.getName();
    }

    private static JSONObject readState(Context context, String game) throws IOException {
        JSONObject state = LauncherStore.read(stateFile(context, game));
        String revision = activeInstallation(context, game);
        // The state is also rebuilt when the enabled object is missing, so enabledMap does not
        // return null for state that comes from here.
        if (!revision.equals(state.optString(INSTALLATION_KEY)) || state.optJSONObject(ENABLED_KEY) == null) {
            // Originals belong to the old tree and vanish with it.
            InstallFiles.removeTree(modsRoot(context, game), originalsDir(context, game));
            state = new JSONObject();
            try {
                state.put(INSTALLATION_KEY, revision).put(ENABLED_KEY, new JSONObject());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // With no active installation, the fresh state is returned but not written to disk.
            if (!revision.isEmpty()) {
                LauncherStore.write(stateFile(context, game), state);
            }
        }
        return state;
    }

    private static JSONObject enabledMap(JSONObject state) {
        return state.optJSONObject(ENABLED_KEY);
    }

    private static void writeState(Context context, String game, JSONObject state) throws IOException {
        LauncherStore.write(stateFile(context, game), state);
    }

    /** Drops the saved originals and the mod state of the game. */
    static void resetForGame(Context context, String game) throws IOException {
        InstallFiles.removeTree(modsRoot(context, game), originalsDir(context, game));
        // AtomicFile.delete removes both the file and its backup copy.
        new AtomicFile(stateFile(context, game)).delete();
    }

    /** Import a zipped mod as a package. It stays disabled until enabled. */
    static Mod importPackage(Context context, String game, InputStream stream) throws IOException, JSONException {
        // A per-call staging directory under the cache; the finally block removes it whether the
        // import succeeds or fails.
        File staging = new File(context.getCacheDir(), "mod-import-" + System.nanoTime());
        try {
            InstallFiles.unzip(stream, staging);
            File manifestFile = new File(staging, "mod.json");
            if (!manifestFile.isFile()) {
                throw new IOException(Texts.get("mod_no_manifest"));
            }
            JSONObject manifest = LauncherStore.read(manifestFile);
            String gameId = manifest.optString("game");
            if (!gameId.equals(game)) {
                throw new IOException(Texts.get("mod_wrong_game", InstallService.title(gameId), InstallService.title(game)));
            }
            String id = manifest.getString("id");
            // The id becomes a directory name, so it must be 2 to 64 characters: a lowercase
            // letter or digit, then lowercase letters, digits or hyphens. "my-mod" passes, while
            // "a" and "My_Mod" fail.
            if (!id.matches("[a-z0-9][a-z0-9-]{1,63}")) {
                throw new IOException(Texts.get("mod_bad_id"));
            }
            // Validates entries and path uniqueness in one checked parse.
            Mod mod = readMod(staging, false);
            if (mod.paths.isEmpty()) {
                throw new IOException(Texts.get("mod_no_files"));
            }
            JSONObject state = readState(context, game);
            // Replacing an enabled package in place would leave the installation's files out of
            // step with the package's new paths.
            if (enabledMap(state).optBoolean(id, false)) {
                throw new IOException(Texts.get("mod_disable_first", mod.name));
            }
            File target = new File(packagesDir(context, game), id);
            InstallFiles.mkdir(target.getParentFile());
            // A package with the same id is replaced as a whole.
            if (target.exists()) {
                InstallFiles.removeTree(packagesDir(context, game), target);
            }
            // If the rename fails, the tree is copied instead, for example when the cache and
            // files directories are on different filesystems; staging is removed in the finally
            // block either way.
            if (!staging.renameTo(target)) {
                InstallFiles.copyTree(staging, target);
            }
            enabledMap(state).put(id, false);
            writeState(context, game, state);
            // Re-reads the package from its final location, so the returned Mod describes the
            // installed copy, marked disabled.
            return readMod(target, false);
        } finally {
            InstallFiles.removeTree(context.getCacheDir(), staging);
        }
    }

    /**
     * Checks each "files" entry for a path not seen before and for an "entry" that exists as a
     * file inside dir. A manifest without "files" yields no paths; importPackage rejects that, but
     * listMods accepts it. The enabled argument is only passed through to the Mod.
     */
    private static Mod readMod(File dir, boolean enabled) throws IOException, JSONException {
        JSONObject source = LauncherStore.read(new File(dir, "mod.json"));
        List<String> paths = new ArrayList<>();
        JSONArray files = source.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject entry = files.getJSONObject(i);
                String path = entry.getString("path");
                if (paths.contains(path)) {
                    throw new IOException(Texts.get("mod_repeats", path));
                }
                if (!InstallFiles.child(dir, entry.getString("entry")).isFile()) {
                    throw new IOException(Texts.get("mod_missing_entry", entry.getString("entry")));
                }
                paths.add(path);
            }
        }
        return new Mod(
                source.getString("id"),
                source.getString("game"),
                source.getString("name"),
                source.optString("description"),
                paths,
                enabled
        );
    }

    /** Packages for the game, sorted by directory name. */
    static List<Mod> listMods(Context context, String game) {
        List<Mod> mods = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be read, giving an empty
        // list.
        File[] dirs = packagesDir(context, game).listFiles();
        if (dirs == null) {
            return mods;
        }
        JSONObject enabled;
        try {
            enabled = enabledMap(readState(context, game));
        } catch (IOException e) {
            // If the state cannot be read, every package is listed as disabled rather than failing
            // the whole listing.
            enabled = new JSONObject();
        }
        Arrays.sort(dirs, Comparator.comparing(File::getName));
        for (File dir : dirs) {
            // Directories without a manifest are skipped silently.
            if (new File(dir, "mod.json").isFile()) {
                try {
                    mods.add(readMod(dir, enabled.optBoolean(dir.getName(), false)));
                } catch (IOException | JSONException ignored) {
                    // Broken packages stay in place but drop out of the list.
                }
            }
        }
        return mods;
    }

    /** Apply or remove one package. Enabling never overwrites another active mod. */
    static void setEnabled(Context context, String game, String id, boolean enabled) throws IOException, JSONException {
        // Enabling and disabling both need an active installation, because they copy files into
        // it.
        File installDir = activeInstallDir(context, game);
        if (installDir == null) {
            throw new IOException(Texts.get("mod_not_installed", InstallService.title(game)));
        }
        JSONObject state = readState(context, game);
        JSONObject enabledMap = enabledMap(state);
        // If the flag already matches, no files are touched. An unknown id reads as disabled, so
        // disabling it does nothing.
        if (enabledMap.optBoolean(id, false) == enabled) {
            return;
        }
        File packageDir = InstallFiles.child(packagesDir(context, game), id);
        Mod mod = readMod(packageDir, enabled);
        // The raw array is read again because Mod keeps only the paths, while each copy also needs
        // the entry name.
        JSONArray files = LauncherStore.read(new File(packageDir, "mod.json")).getJSONArray("files");
        File originalsDir = originalsDir(context, game);

        if (enabled) {
            // Checked before any file changes. If mod A is enabled with "data/a.bin", enabling B
            // with the same path throws mod_conflict naming B, A and "data/a.bin".
            for (Mod active : listMods(context, game)) {
                if (!active.enabled || active.id.equals(id)) {
                    continue;
                }
                for (String path : mod.paths) {
                    if (active.paths.contains(path)) {
                        throw new IOException(Texts.get("mod_conflict", mod.name, active.name, path));
                    }
                }
            }
        }

        // All-or-nothing: every touched file is snapshotted first and restored on failure.
        List<File[]> applied = new ArrayList<>();
        // Originals put back by a disable; deleted only once every file is back, so a failed
        // disable keeps them for the next try.
        List<File> restored = new ArrayList<>();
        try {
            for (int i = 0; i < files.length(); i++) {
                JSONObject fileEntry = files.getJSONObject(i);
                String path = fileEntry.getString("path");
                File target = InstallFiles.child(installDir, path);
                File snapshot = new File(originalsDir, flatten(path));
                File absentMarker = new File(originalsDir, flatten(path) + ABSENT);
                // Current state of the target, used for rollback only.
                File undo = new File(originalsDir, flatten(path) + ".undo");
                InstallFiles.mkdir(originalsDir);
                // The undo copy records the target as it was before this call; if there was no
                // file, a stale undo file is removed, so a rollback deletes the target.
                if (target.isFile()) {
                    copyFile(target, undo);
                } else {
                    undo.delete();
                }
                // Recorded before the target is changed, so a rollback also covers a partial write
                // of this file.
                applied.add(new File[] {target, undo});
                if (enabled) {
                    // Only the first snapshot of a path is kept, so content saved before the mod
                    // was applied is never replaced with modded content.
                    if (!snapshot.isFile() && !absentMarker.isFile()) {
                        if (target.isFile()) {
                            copyFile(target, snapshot);
                        } else {
                            new FileOutputStream(absentMarker).close();
                        }
                    }
                    copyFile(InstallFiles.child(packageDir, fileEntry.getString("entry")), target);
                } else if (snapshot.isFile()) {
                    copyFile(snapshot, target);
                    restored.add(snapshot);
                } else if (absentMarker.isFile()) {
                    // An existing file that cannot be deleted aborts the loop and starts the
                    // rollback.
                    if (target.exists() && !target.delete()) {
                        throw new IOException(Texts.get("mod_remove_failed", path));
                    }
                    restored.add(absentMarker);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Each recorded target gets its undo copy back, or is deleted if it had none. Rollback
            // errors are swallowed so that the original exception is the one rethrown.
            for (File[] target : applied) {
                try {
                    if (target[1].isFile()) {
                        copyFile(target[1], target[0]);
                    } else {
                        target[0].delete();
                    }
                } catch (IOException rollbackFailure) {
                    // Best effort.
                }
            }
            throw e;
        } finally {
            // Undo files are removed on success and on failure alike.
            for (File[] target : applied) {
                target[1].delete();
            }
        }
        for (File original : restored) {
            original.delete();
        }
        // The flag is saved only after every file has changed; on an exception the saved state
        // keeps the old flag.
        enabledMap.put(id, enabled);
        writeState(context, game, state);
    }

    /**
     * A package listed as enabled is disabled first, so its files are restored. A package that
     * listMods drops, for instance one without a manifest, has its directory removed without any
     * restore.
     */
    static void deletePackage(Context context, String game, String id) throws IOException, JSONException {
        Mod mod = null;
        for (Mod candidate : listMods(context, game)) {
            if (candidate.id.equals(id)) {
                mod = candidate;
            }
        }
        if (mod != null && mod.enabled) {
            setEnabled(context, game, id, false);
        }
        InstallFiles.removeTree(packagesDir(context, game), InstallFiles.child(packagesDir(context, game), id));
        // The state is read again because setEnabled may have saved a newer copy.
        JSONObject state = readState(context, game);
        enabledMap(state).remove(id);
        writeState(context, game, state);
    }

    /**
     * Writes into a ".tmp" sibling, syncs it, then renames it over the target. If the first rename
     * fails, the target is deleted and the rename is tried again; if that also fails, the temp
     * file is removed and the call throws.
     */
    private static void copyFile(File source, File target) throws IOException {
        InstallFiles.mkdir(target.getParentFile());
        File staging = new File(target.getParentFile(), target.getName() + ".tmp");
        try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(staging)) {
            InstallFiles.copy(input, output);
            // Syncing before the rename puts the data on disk before the new name refers to it.
            output.getFD().sync();
        }
        if (!staging.renameTo(target)) {
            target.delete();
            if (!staging.renameTo(target)) {
                staging.delete();
                throw new IOException(Texts.get("mod_write_failed", target.getName()));
            }
        }
    }

    /** One self-contained content package, parsed from its mod.json. */
    static final class Mod {
        /**
         * Taken from the manifest; for an imported package it also names the package directory.
         */
        final String id;
        final String game;
        final String name;
        final String description;
        /**
         * Installation-relative paths in manifest order, with no duplicates, as checked by
         * readMod.
         */
        final List<String> paths;
        /**
         * Not final; it is set from the state file when the Mod is built.
         */
        boolean enabled;

        Mod(String id, String game, String name, String description, List<String> paths, boolean enabled) {
            this.id = id;
            this.game = game;
            this.name = name;
            this.description = description;
            this.paths = paths;
            this.enabled = enabled;
        }
    }
}
