package com.vellevo.jak1;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

// The application language and the game text slots each language maps to
final class Language {
    private Language() {
    }

    /**
     * The order here fixes the column order of NAMES and GAME_TEXT; index() returns positions into
     * all three.
     */
    static final String[] SUPPORTED = {"en", "es", "fr", "de", "it", "pt"};

    // The tongue each language is written in, for the picker's first column
    static final String[] NAMES = {"English", "Español", "Français", "Deutsch", "Italiano", "Português (Brasil)"};

    // The game's text-language value for each supported language
    private static final int[][] GAME_TEXT = {
        // en es fr de it pt
        {0, 3, 1, 2, 4, 13},  // jak1
        {0, 3, 1, 2, 4, 14},  // jak2
        {0, 3, 1, 2, 4, 9},   // jak3
    };

    // Settings version written into a fresh pc-settings.gc, per game
    private static final String[] SETTINGS_VERSION = {"#x1000a00040000", "#x200000000", "#x300000000"};

    private static final String CHOSEN = "language";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("precursor", Context.MODE_PRIVATE);
    }

    // The user's own choice, empty meaning the device's; anything stored that is not offered
    // is as if nothing was stored
    static String chosen(Context context) {
        // A stored code that is not offered comes back as "", the device language.
        String code = prefs(context).getString(CHOSEN, "");
        return index(code) >= 0 ? code : "";
    }

    static void choose(Context context, String code) {
        // commit writes synchronously, so wrap and applyToGame called right after see the new
        // choice.
        prefs(context).edit().putString(CHOSEN, index(code) >= 0 ? code : "").commit();
    }

    // The device's language if supported, otherwise English
    static String system() {
        // Only the device's first language counts: Portuguese (Portugal) gives "pt" and so
        // Brazilian Portuguese.
        String device = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        return index(device) >= 0 ? device : "en";
    }

    // What the interface and the game are in right now
    static String current(Context context) {
        String chosen = chosen(context);
        return chosen.isEmpty() ? system() : chosen;
    }

    /**
     * Returns -1 for null or unsupported codes.
     */
    static int index(String code) {
        for (int i = 0; i < SUPPORTED.length; i++) {
            if (SUPPORTED[i].equals(code)) return i;
        }
        return -1;
    }

    // Portuguese means Brazilian Portuguese
    private static Locale locale(String code) {
        return "pt".equals(code) ? new Locale("pt", "BR") : new Locale(code);
    }

    // Wraps the context in the current language and points Texts at its strings
    static Context wrap(Context base) {
        // A copy, so base's own configuration is not changed.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale(current(base)));
        Context context = base.createConfigurationContext(configuration);
        // The lookup reads the wrapped context's resources, not base's
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // Texts.lookup is static: each wrap replaces it, so the last wrapped context wins. An
        // unknown name gives null.
        Texts.lookup = name -> {
            int id = resources.getIdentifier(name, "string", packageName);
            return id == 0 ? null : resources.getString(id);
        };
        return context;
    }

    // Write the language into the game's own settings once per choice. A record
    // that will not write must not leave the setting believing the tag is on disk.
    static void applyToGame(Context context, String game, File config) {
        // Any other game leaves its settings alone.
        int index = "jak1".equals(game) ? 0 : "jak2".equals(game) ? 1 : "jak3".equals(game) ? 2 : -1;
        if (index < 0) return;
        String tag = current(context);
        String recordedKey = "gameLanguage_" + game;
        File pc = new File(config, "OpenGOAL/" + game + "/settings/pc-settings.gc");
        // Skipped when this tag was already written and the file still exists; a deleted file is
        // rewritten.
        if (tag.equals(prefs(context).getString(recordedKey, "")) && pc.isFile()) return;
        // current() returns only supported codes, so the column is never -1; French in jak2 gives
        // GAME_TEXT[1][2] = 1.
        int slot = GAME_TEXT[index][index(tag)];
        try {
            String text;
            // If either field is missing, the text is written back without it and the tag is still
            // recorded.
            if (pc.isFile()) {
                // Patch only the two fields: the record belongs to the game, not to us
                text = new String(Files.readAllBytes(pc.toPath()), StandardCharsets.UTF_8)
                        .replaceAll("\\(text-language -?\\d+\\)", "(text-language " + slot + ")")
                        .replaceAll("\\(subtitle-language -?\\d+\\)", "(subtitle-language " + slot + ")");
            } else {
                // No settings file yet: write a minimal one
                File directory = pc.getParentFile();
                // The directory may already exist, and mkdirs then returns false.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create " + directory);
                }
                text = "(settings " + SETTINGS_VERSION[index] + "\n"
                        + "  (fps 60)\n"
                        + "  (text-language " + slot + ")\n"
                        + "  (subtitle-language " + slot + ")\n"
                        + "  )\n";
            }
            // Write to a temporary file and rename it over the settings
            File temporary = new File(pc.getPath() + ".tmp");
            // The temporary file sits beside the target, and a rename replaces the old file in one
            // step, so the settings are either old or new, never half written.
            Files.write(temporary.toPath(), text.getBytes(StandardCharsets.UTF_8));
            if (!temporary.renameTo(pc)) throw new IOException("Cannot replace " + pc);
            // Recorded only after the rename succeeds; any exception skips this, and the next
            // launch tries again.
            prefs(context).edit().putString(recordedKey, tag).commit();
        } catch (Exception failure) {
            Log.w("OpenGOAL", "Cannot set the game's language", failure);
        }
    }
}
