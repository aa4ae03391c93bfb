/*
 * Builds a 23-sector ISO 9660 image in memory and writes it to a file. Sector 16 holds the primary
 * volume descriptor, 17 the set terminator, 18 the root directory, 19 the CGO directory, and 20 to
 * 22 the file bodies. put() returns the next offset so that writes chain.
 */
package com.vellevo.jak1;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Writes a small ISO 9660 image: SYSTEM.CNF with a boot serial, and CGO/KERNEL.CGO, GAME.CGO. */
final class IsoImage {
    private static final int SECTOR = 2048;

    private IsoImage() {}

    static File write(File file, String serial) throws IOException {
        byte[] image = new byte[23 * SECTOR];
        // Primary volume descriptor, then the set terminator.
        image[16 * SECTOR] = 1;
        put(image, 16 * SECTOR + 1, "CD001".getBytes(StandardCharsets.US_ASCII));
        image[16 * SECTOR + 6] = 1;
        byte[] volume = new byte[32];
        Arrays.fill(volume, (byte) ' ');
        put(volume, 0, "JAK_TEST".getBytes(StandardCharsets.US_ASCII));
        put(image, 16 * SECTOR + 40, volume);
        // The root record in the descriptor points at sector 18, one sector long.
        put(image, 16 * SECTOR + 156, record("\0", 18, SECTOR, true));
        image[17 * SECTOR] = (byte) 255;
        put(image, 17 * SECTOR + 1, "CD001".getBytes(StandardCharsets.US_ASCII));
        byte[] cnf = ("BOOT2 = cdrom0:\\" + serial + ";1\r\nVER = 1.00\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] kernel = "KERNEL CGO DATA".getBytes(StandardCharsets.US_ASCII);
        byte[] game = "GAME CGO DATA".getBytes(StandardCharsets.US_ASCII);
        // Entries go in name order, CGO before SYSTEM.CNF and GAME before KERNEL, as ISO 9660
        // directories require.
        directory(image, 18, 18, record("CGO", 19, SECTOR, true), record("SYSTEM.CNF;1", 20, cnf.length, false));
        directory(image, 19, 18, record("GAME.CGO;1", 21, game.length, false),
                record("KERNEL.CGO;1", 22, kernel.length, false));
        put(image, 20 * SECTOR, cnf);
        put(image, 21 * SECTOR, game);
        put(image, 22 * SECTOR, kernel);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(image);
        }
        return file;
    }

    private static void directory(byte[] image, int lba, int parent, byte[]... entries) {
        int at = lba * SECTOR;
        // Every directory starts with its self entry (name byte 0) and then its parent entry (name
        // byte 1); the root passes itself as parent.
        at = put(image, at, record("\0", lba, SECTOR, true));
        at = put(image, at, record("\1", parent, SECTOR, true));
        for (byte[] entry : entries) at = put(image, at, entry);
    }

    private static byte[] record(String name, int lba, int size, boolean directory) {
        byte[] id = name.getBytes(StandardCharsets.US_ASCII);
        // A record is 33 bytes plus the name, with one pad byte when the name length is even so
        // the total stays even: CGO gives 36, SYSTEM.CNF;1 gives 46.
        byte[] r = new byte[33 + id.length + (id.length % 2 == 0 ? 1 : 0)];
        r[0] = (byte) r.length;
        both(r, 2, lba);
        both(r, 10, size);
        // Flag 2 marks a directory; bytes 28 and 31 set the volume sequence number to 1 in both
        // byte orders.
        r[25] = (byte) (directory ? 2 : 0);
        r[28] = 1;
        r[31] = 1;
        r[32] = (byte) id.length;
        put(r, 33, id);
        return r;
    }

    private static void both(byte[] r, int at, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian in the first four bytes, big-endian in the next four: writing 18 at
            // offset 2 sets bytes 2 and 9 to 18.
            r[at + i] = (byte) (value >>> (8 * i));
            r[at + 7 - i] = (byte) (value >>> (8 * i));
        }
    }

    private static int put(byte[] into, int at, byte[] data) {
        System.arraycopy(data, 0, into, at, data.length);
        return at + data.length;
    }
}
