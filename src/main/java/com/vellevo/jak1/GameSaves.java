/*
 * Reads and writes OpenGOAL memory-card save slots for a game profile. Each of the four slots maps
 * to two bank files. readBank() and parseBank() accept a file only when its length and header
 * checks pass, and readSlot() picks the valid bank with the higher save count as active. jak1
 * level indices are turned into names through a remap table. importSlot() validates incoming bank
 * images with the same parser, moves existing banks aside to .bak, writes through .tmp files and
 * renames, and puts the .bak files back if any write fails.
 */
package com.vellevo.jak1;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OpenGOAL stores each slot in two bank files; the valid copy with the higher
 * save count is the active one.
 */
final class GameSaves {
    static final int SLOT_COUNT = 4;
    static final int HEADER_SIZE = 0x400;

    /**
     * Keyed by profile name and filled only by the static block below; an unknown name gives null,
     * which savesDir() and readBank() turn into no directory and no data.
     */
    static final Map<String, Profile> PROFILES = new HashMap<>();

    static final class Profile {
        final String bascusId;
        final int bankSize;
        final String[] statIcons;
        final String[] statLabels;
        final int[] statDenominators;
        final int completionOffset;

        Profile(String bascusId, int bankSize, String[] statIcons, String[] statLabels,
                int[] statDenominators, int completionOffset) {
            this.bascusId = bascusId;
            this.bankSize = bankSize;
            this.statIcons = statIcons;
            this.statLabels = statLabels;
            this.statDenominators = statDenominators;
            this.completionOffset = completionOffset;
        }

        /**
         * Full file length: a 0x400-byte header, the checksummed bank, and the rest of the 2048
         * extra bytes after it. For jak1 that is 0x10000 + 2048 = 67584 bytes.
         */
        int totalFileSize() {
            return bankSize + 2048;
        }
    }

    static final class BankData {
        long saveCount;
        int levelIndex;
        float completionPercent;
        float[] stats;
    }

    /**
     * present is false when neither bank parses; then both files are null and stats is empty.
     */
    static final class Slot {
        final int index;
        final boolean present;
        final File activeFile;
        final File otherFile;
        final int levelIndex;
        final float[] stats;
        final float completionPercent;
        final long saveCount;

        Slot(int index, boolean present, File activeFile, File otherFile, int levelIndex,
                float[] stats, float completionPercent, long saveCount) {
            this.index = index;
            this.present = present;
            this.activeFile = activeFile;
            this.otherFile = otherFile;
            this.levelIndex = levelIndex;
            this.stats = stats;
            this.completionPercent = completionPercent;
            this.saveCount = saveCount;
        }
    }

    static {
        PROFILES.put("jak1", new Profile("BASCUS-97124AYBABTU!", 0x10000,
                new String[] { "🔵", "🥚", "🪰" },
                new String[] { "Power Cells", "Orbes", "Scout Flies" },
                new int[] { 100, 2000, 112 }, 0x20));
        PROFILES.put("jak2", new Profile("BASCUS-97265AYBABTU!", 0x20000,
                new String[] { "💎", "⚡" }, new String[] { "Gemas", "Habilidad" }, new int[] { 0, 0 }, 0x1C));
        PROFILES.put("jak3", new Profile("BASCUS-97330AYBABTU!", 0x1E000,
                new String[] { "💎", "⚡" }, new String[] { "Gemas", "Habilidad" }, new int[] { 0, 0 }, 0x1C));
    }

    private GameSaves() {
    }

    // Maps the saved 1-based level index to an entry of JAK1_LEVEL_NAMES.
    private static final int[] JAK1_LEVEL_REMAP = {
            0, 1, 2, 3, 3, 4, 5, 6, 7, 7, 8, 9, 10, 11, 12, 13,
            13, 13, 14, 15, 15, 4, 4 };
    private static final String[] JAK1_LEVEL_NAMES = {
            "Geyser Rock", "Sandover Village", "Sentinel Beach", "Forbidden Jungle", "Misty Island",
            "Fire Canyon", "Rock Village", "Lost Precursor City", "Boggy Swamp", "Precursor Basin",
            "Mountain Pass", "Volcanic Crater", "Snowy Mountain", "Spider Cave", "Lava Tube",
            "Gol and Maia's Citadel" };

    /**
     * Returns -1 for any other profile or an index outside 1..23. For example, save 5 reads
     * REMAP[4] = 3, which is Forbidden Jungle.
     */
    static int jak1Level(String profile, int save) {
        if (!"jak1".equals(profile) || save < 1 || save > JAK1_LEVEL_REMAP.length) {
            return -1;
        }
        return JAK1_LEVEL_REMAP[save - 1];
    }

    /**
     * Non-jak1 or out-of-table indices fall back to a numbered label, and 0 or below reads as a
     * new game.
     */
    static String levelName(String profile, int save) {
        int level = jak1Level(profile, save);
        if (level >= 0) {
            return JAK1_LEVEL_NAMES[level];
        }
        return save > 0 ? "Level " + save : "New game";
    }

    static File savesDir(Context context, String profile) {
        Profile metadata = PROFILES.get(profile);
        return metadata == null ? null : new File(context.getFilesDir(),
                "config/" + profile + "/OpenGOAL/" + profile + "/saves/" + metadata.bascusId);
    }

    /**
     * Slot s uses bank files 2s and 2s+1, so slot 2 bank 1 is bank5.bin.
     */
    static File bankFile(File directory, int slot, int bank) {
        return new File(directory, "bank" + (slot * 2 + bank) + ".bin");
    }

    /**
     * Always returns SLOT_COUNT entries; with an unknown profile every slot comes back not
     * present.
     */
    static List<Slot> readSlots(Context context, String profile) {
        Profile metadata = PROFILES.get(profile);
        File directory = savesDir(context, profile);
        List<Slot> result = new ArrayList<>();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            result.add(readSlot(directory, metadata, slot));
        }
        return result;
    }

    /**
     * Picks by file modification time, not by save count. The strict comparison keeps the lower
     * slot on a tie, and the result is null when no slot is present.
     */
    static Slot latest(Context context, String profile) {
        Slot newest = null;
        for (Slot slot : readSlots(context, profile)) {
            if (slot.present && (newest == null
                    || slot.activeFile.lastModified() > newest.activeFile.lastModified())) {
                newest = slot;
            }
        }
        return newest;
    }

    private static Slot readSlot(File directory, Profile profile, int slot) {
        File first = bankFile(directory, slot, 0);
        File second = bankFile(directory, slot, 1);
        BankData firstData = readBank(first, profile);
        BankData secondData = readBank(second, profile);
        File active;
        File other;
        BankData data;
        // On equal save counts the first bank wins, because of >=.
        if (firstData != null && (secondData == null || firstData.saveCount >= secondData.saveCount)) {
            active = first;
            other = second;
            data = firstData;
        } else if (secondData != null) {
            active = second;
            other = first;
            data = secondData;
        } else {
            return new Slot(slot, false, null, null, 0, new float[0], 0f, 0L);
        }
        return new Slot(slot, true, active, other, data.levelIndex, data.stats,
                data.completionPercent, data.saveCount);
    }

    private static BankData readBank(File file, Profile profile) {
        // A wrong length rejects the file before any read, so partial or foreign files count as
        // absent.
        if (profile == null || !file.isFile() || file.length() != profile.totalFileSize()) {
            return null;
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = new byte[profile.totalFileSize()];
            new DataInputStream(input).readFully(data);
            return parseBank(data, profile);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Folds length/4 little-endian words, and any trailing bytes below a multiple of 4 are
     * ignored. Shifts bind tighter than ^, so each step is (c >> 31) ^ (c << 1) ^ word ^ constant;
     * from c = 0 the first word w gives w ^ 0x12345678.
     */
    static int checksum(byte[] data, int offset, int length) {
        ByteBuffer input = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        int checksum = 0;
        for (int index = 0; index < length / 4; index++) {
            // Arithmetic shift: the sign bit is spread over all bits, not rotated.
            checksum = checksum >> 31 ^ checksum << 1 ^ input.getInt() ^ 0x12345678;
        }
        return checksum ^ 0xedd1e666;
    }

    static BankData parseBank(byte[] data, Profile profile) {
        if (profile == null || data.length != profile.totalFileSize()) {
            return null;
        }
        ByteBuffer header = ByteBuffer.wrap(data, 0, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The save count is stored as a 32-bit value and read unsigned into a long, so values at
        // or above 2^31 still sort above smaller counts.
        long count = header.getInt(0) & 0xFFFFFFFFL;
        // Header layout: word 0 is the save count, word 4 must equal the checksum of the bankSize
        // bytes that follow the header, and word 8 must hold the same constant the checksum mixes
        // in.
        if (header.getInt(8) != 0x12345678 || header.getInt(4) != checksum(data, HEADER_SIZE, profile.bankSize)) {
            return null;
        }

        // The first 0x50 bytes of the bank. The level index sits at 0x10, stat floats follow every
        // 4 bytes from 0x14 (jak1: 0x14, 0x18, 0x1C), and completion is read at the profile's own
        // offset.
        ByteBuffer master = ByteBuffer.wrap(data, HEADER_SIZE, 0x50).slice().order(ByteOrder.LITTLE_ENDIAN);
        BankData result = new BankData();
        result.saveCount = count;
        result.levelIndex = master.getInt(0x10);
        result.stats = new float[profile.statIcons.length];
        for (int index = 0; index < result.stats.length; index++) {
            result.stats[index] = master.getFloat(0x14 + index * 4);
        }
        result.completionPercent = master.getFloat(profile.completionOffset);
        return result;
    }

    // Payloads are one or two complete bank images for one slot; existing banks are
    // moved aside and restored if writing fails.
    static void importSlot(File directory, Profile profile, int slot, List<byte[]> payloads)
            throws IOException {
        // Each payload must pass parseBank(), so a bank image from another game or with a bad
        // checksum is refused before any file is touched.
        if (payloads.isEmpty() || payloads.size() > 2) {
            throw new IOException(Texts.get("save_invalid"));
        }
        for (byte[] payload : payloads) {
            if (parseBank(payload, profile) == null) {
                throw new IOException(Texts.get("save_wrong_game"));
            }
        }

        InstallFiles.mkdir(directory);
        File[] destinations = { bankFile(directory, slot, 0), bankFile(directory, slot, 1) };
        File[] backups = { new File(destinations[0].getPath() + ".bak"),
                new File(destinations[1].getPath() + ".bak") };
        // Clears stale .bak files first so the renames can succeed. If a rename fails partway, any
        // bank already moved stays as .bak.
        for (int index = 0; index < 2; index++) {
            backups[index].delete();
            if (destinations[index].exists() && !destinations[index].renameTo(backups[index])) {
                throw new IOException(Texts.get("save_backup_failed"));
            }
        }

        try {
            // With one payload only bank 0 is written; the old second bank stays aside as .bak and
            // is deleted on success, so the slot ends with a single bank.
            for (int index = 0; index < payloads.size(); index++) {
                File temporary = new File(destinations[index].getPath() + ".tmp");
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(payloads.get(index));
                    // Synced before the rename so the renamed file holds the full image.
                    output.getFD().sync();
                }
                if (!temporary.renameTo(destinations[index])) {
                    throw new IOException(Texts.get("save_write_failed"));
                }
            }
        } catch (IOException exception) {
            // Rollback deletes new and temporary files for both banks, then moves each saved .bak
            // back into place.
            for (int index = 0; index < 2; index++) {
                destinations[index].delete();
                new File(destinations[index].getPath() + ".tmp").delete();
                if (backups[index].exists()) {
                    backups[index].renameTo(destinations[index]);
                }
            }
            throw exception;
        }

        // Runs only after every payload has been written and renamed.
        for (File backup : backups) {
            backup.delete();
        }
    }
}
