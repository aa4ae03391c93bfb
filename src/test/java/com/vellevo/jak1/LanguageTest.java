/*
 * Checks each supported language by picking its card in settings. A new settings screen is then
 * read for the title and tabs, and the jak1 game screen is started for the text slot it writes to
 * pc-settings.gc. The last pick uses the system entry after the device locale is switched to
 * French.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /** Per language of Language.SUPPORTED: the settings title, its tabs, jak1's text slot. */
    private static final Object[][] SHOWN = {
            {"Settings", List.of("Language", "Updates", "Backups", "Log", "About"), 0},
            {"Ajustes", List.of("Idioma", "Actualizaciones", "Copias", "Registro", "Acerca de"), 3},
            {"Réglages", List.of("Langue", "Mises à jour", "Sauvegardes", "Journal", "À propos"), 1},
            {"Einstellungen", List.of("Sprache", "Updates", "Sicherungen", "Protokoll", "Über"), 2},
            {"Impostazioni", List.of("Lingua", "Aggiornamenti", "Backup", "Log", "Info"), 4},
            {"Configurações", List.of("Idioma", "Atualizações", "Backups", "Registro", "Sobre"), 13},
    };

    private static SettingsActivity settings() {
        return follow(SettingsActivity.class, new Intent(app(), SettingsActivity.class)).get();
    }

    /**
     * Picks a language card. The screen then recreates itself, which Robolectric carries out up
     * to the new instance's window, where it fails (no view root); the next screen opened shows
     * the result.
     */
    private static void pick(String card) {
        try {
            click(settings().getWindow().getDecorView(), card);
        } catch (NullPointerException hostRecreate) {
            // Only the expected failure raised inside java.util.Objects is swallowed; any other
            // null pointer still fails the test.
            assertTrue(hostRecreate.getStackTrace()[0].getClassName().startsWith("java.util.Objects"));
        }
    }

    private static void assertShownIn(int language) throws Exception {
        List<String> texts = texts(settings());
        // Index 2 of the screen's texts is the title, and indexes 3 to 7 are its five tabs.
        assertEquals(SHOWN[language][0], texts.get(2));
        assertEquals(SHOWN[language][1], texts.subList(3, 8));
        // Starting the game screen writes the chosen language's text slot into jak1's settings
        // file.
        follow(Jak1Activity.class, new Intent(app(), Jak1Activity.class).putExtra("game", "jak1"));
        File pc = new File(app().getFilesDir(), "config/jak1/OpenGOAL/jak1/settings/pc-settings.gc");
        assertTrue(read(pc).contains("(text-language " + SHOWN[language][2] + ")"));
    }

    @Test
    public void eachLanguageTranslatesTheScreensAndTheGameText() throws Exception {
        install("jak1");
        assertShownIn(0);
        for (int i = 1; i < Language.SUPPORTED.length; i++) {
            // Cards are labelled with an open circle and two spaces before the name; row 0 is
            // checked before any pick, so the loop starts at 1.
            pick("○  " + Language.NAMES[i]);
            assertShownIn(i);
        }
        // The system entry follows the device's language.
        RuntimeEnvironment.setQualifiers("fr");
        // Under the fr qualifier the system entry names French, and picking it gives row 2.
        assertTrue(texts(settings()).contains("○  Sistema (Français)"));
        pick("○  Sistema (Français)");
        assertShownIn(2);
    }
}
