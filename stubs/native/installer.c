/*
 * Stand-in for the native installer library (libopengoal_installer.so), whose decompiler and
 * compiler cannot be had here. It does the part of the work that the app's own code checks, on
 * the ISO 9660 image it is given: nativeProbe finds the primary volume and tells the game from
 * the boot serial in SYSTEM.CNF; nativeInstall reports its stages through onNativeProgress,
 * extracts the image into iso_data/<game>, writes buildinfo.json there, "compiles" by copying
 * KERNEL.CGO and GAME.CGO into out/<game>/iso, appends to the install log and returns the game.
 * Its messages are the native texts that InstallService and InstallProgress know.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define SECTOR 2048

static const char *SERIALS[][2] = {
    {"SCUS_971.24", "jak1"}, {"SCUS_972.65", "jak2"}, {"SCUS_973.30", "jak3"}};

struct iso {
    int fd;
    unsigned root_lba, root_size;
    char volume[33];
};

static int throw_io(JNIEnv *env, const char *message) {
    if (!(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    return -1;
}

static unsigned le32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24;
}

static const char *title(const char *game) {
    if (strcmp(game, "jak1") == 0) return "Jak and Daxter";
    if (strcmp(game, "jak2") == 0) return "Jak II";
    return "Jak 3";
}

/* 0 with the root directory found; 1 when the descriptor cannot seek; -1 with an exception. */
static int open_volume(JNIEnv *env, struct iso *iso) {
    unsigned char sector[SECTOR];
    for (unsigned lba = 16; lba < 64; lba++) {
        ssize_t got = pread(iso->fd, sector, SECTOR, (off_t) lba * SECTOR);
        if (got < 0 && errno == ESPIPE) return 1;
        if (got != SECTOR || memcmp(sector + 1, "CD001", 5) != 0 || sector[0] == 255) break;
        if (sector[0] == 1) {
            iso->root_lba = le32(sector + 156 + 2);
            iso->root_size = le32(sector + 156 + 10);
            memcpy(iso->volume, sector + 40, 32);
            iso->volume[32] = 0;
            for (int i = 31; i >= 0 && iso->volume[i] == ' '; i--) iso->volume[i] = 0;
            return 0;
        }
    }
    return throw_io(env, "No primary volume descriptor: not an ISO 9660 image");
}

static int read_at(struct iso *iso, unsigned lba, unsigned offset, void *out, size_t size) {
    return pread(iso->fd, out, size, (off_t) lba * SECTOR + offset) == (ssize_t) size ? 0 : -1;
}

/* Reads a directory's records into memory; NULL when it cannot be read. */
static unsigned char *read_dir(struct iso *iso, unsigned lba, unsigned size) {
    unsigned char *dir = malloc(size);
    if (dir && read_at(iso, lba, 0, dir, size) != 0) {
        free(dir);
        return NULL;
    }
    return dir;
}

/* The record at *at (name without ";1"); moves *at past it. 0 at the end of the directory. */
static int next_record(const unsigned char *dir, unsigned size, unsigned *at, char name[256],
                       unsigned *lba, unsigned *length, int *is_dir) {
    while (*at < size && dir[*at] == 0) *at = (*at / SECTOR + 1) * SECTOR; /* records do not cross sectors */
    if (*at >= size) return 0;
    const unsigned char *record = dir + *at;
    memset(name, 0, 256);
    memcpy(name, record + 33, record[32]);
    char *version = strchr(name, ';');
    if (version) *version = 0;
    *lba = le32(record + 2);
    *length = le32(record + 10);
    *is_dir = (record[25] & 2) != 0;
    *at += record[0];
    return 1;
}

/* Finds name (without ";1") in a directory; fills lba, size and whether it is a directory. */
static int find(struct iso *iso, unsigned dir_lba, unsigned dir_size, const char *name,
                unsigned *lba, unsigned *size, int *is_dir) {
    unsigned char *dir = read_dir(iso, dir_lba, dir_size);
    if (!dir) return -1;
    int found = -1;
    char entry[256];
    for (unsigned at = 0; found < 0 && next_record(dir, dir_size, &at, entry, lba, size, is_dir);) {
        if (strcasecmp(entry, name) == 0) found = 0;
    }
    free(dir);
    return found;
}

/* The game from SYSTEM.CNF's boot serial; NULL with an exception. */
static const char *detect(JNIEnv *env, struct iso *iso, char *serial_out) {
    unsigned lba, size;
    int is_dir;
    char cnf[SECTOR + 1] = {0};
    if (find(iso, iso->root_lba, iso->root_size, "SYSTEM.CNF", &lba, &size, &is_dir) != 0
        || size > SECTOR || read_at(iso, lba, 0, cnf, size) != 0) {
        throw_io(env, "La ISO está incompleta o no es válida (sin SYSTEM.CNF)");
        return NULL;
    }
    for (size_t i = 0; i < sizeof SERIALS / sizeof SERIALS[0]; i++) {
        if (strstr(cnf, SERIALS[i][0])) {
            if (serial_out) strcpy(serial_out, SERIALS[i][0]);
            return SERIALS[i][1];
        }
    }
    throw_io(env, "La ISO no contiene un juego Jak reconocido");
    return NULL;
}

/* The detected game if it is the expected one; NULL with an exception otherwise. */
static const char *check_game(JNIEnv *env, struct iso *iso, jstring expected, char *serial) {
    const char *game = detect(env, iso, serial);
    if (!game) return NULL;
    const char *wanted = (*env)->GetStringUTFChars(env, expected, NULL);
    int same = strcmp(game, wanted) == 0;
    char message[256];
    snprintf(message, sizeof message, "Esta edición de la ISO no está soportada (%s, no %s)", title(game), title(wanted));
    (*env)->ReleaseStringUTFChars(env, expected, wanted);
    if (!same) {
        throw_io(env, message);
        return NULL;
    }
    return game;
}

JNIEXPORT jstring JNICALL Java_com_vellevo_jak1_InstallService_nativeProbe(JNIEnv *env, jobject self,
                                                                          jint fd, jstring expected) {
    struct iso iso = {.fd = fd};
    int opened = open_volume(env, &iso);
    if (opened != 0) return NULL;
    const char *game = check_game(env, &iso, expected, NULL);
    return game ? (*env)->NewStringUTF(env, game) : NULL;
}

static int progress(JNIEnv *env, jobject self, const char *game, const char *text) {
    jclass type = (*env)->GetObjectClass(env, self);
    jmethodID method = (*env)->GetMethodID(env, type, "onNativeProgress",
                                           "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, method, (*env)->NewStringUTF(env, game),
                           (*env)->NewStringUTF(env, text));
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int make_dirs(const char *path) {
    char copy[4096];
    snprintf(copy, sizeof copy, "%s", path);
    for (char *p = copy + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(copy, 0700);
        *p = '/';
    }
    return mkdir(copy, 0700) == 0 || errno == EEXIST ? 0 : -1;
}

static int copy_out(struct iso *iso, unsigned lba, unsigned size, const char *path) {
    FILE *out = fopen(path, "wb");
    if (!out) return -1;
    char buffer[64 * SECTOR];
    for (unsigned done = 0; done < size;) {
        unsigned chunk = size - done < sizeof buffer ? size - done : sizeof buffer;
        if (read_at(iso, lba, done, buffer, chunk) != 0 || fwrite(buffer, 1, chunk, out) != chunk) {
            fclose(out);
            return -1;
        }
        done += chunk;
    }
    return fclose(out);
}

/* Extracts a directory of the image into path, with its subdirectories. */
static int extract(struct iso *iso, unsigned dir_lba, unsigned dir_size, const char *path, FILE *log) {
    if (make_dirs(path) != 0) return -1;
    unsigned char *dir = read_dir(iso, dir_lba, dir_size);
    if (!dir) return -1;
    int result = 0, is_dir;
    unsigned lba, size;
    char name[256], child[4096];
    for (unsigned at = 0; result == 0 && next_record(dir, dir_size, &at, name, &lba, &size, &is_dir);) {
        /* The directory itself and its parent are named 0 and 1; no name may leave the folder. */
        if (name[0] == 0 || name[0] == 1 || strchr(name, '/') || strcmp(name, "..") == 0
            || strcmp(name, ".") == 0) {
            continue;
        }
        snprintf(child, sizeof child, "%s/%s", path, name);
        if (is_dir) {
            result = extract(iso, lba, size, child, log);
        } else {
            result = copy_out(iso, lba, size, child);
            if (log) fprintf(log, "extraído %s (%u bytes)\n", child, size);
        }
    }
    free(dir);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_vellevo_jak1_InstallService_nativeInstall(
        JNIEnv *env, jobject self, jstring out_dir, jstring iso_path, jstring log_path,
        jstring expected, jstring options) {
    const char *out = (*env)->GetStringUTFChars(env, out_dir, NULL);
    const char *path = (*env)->GetStringUTFChars(env, iso_path, NULL);
    const char *log_name = (*env)->GetStringUTFChars(env, log_path, NULL);
    const char *config = (*env)->GetStringUTFChars(env, options, NULL);
    FILE *log = fopen(log_name, "a");
    const char *game = NULL;
    char serial[16] = {0}, target[4096];
    struct iso iso = {.fd = open(path, O_RDONLY)};
    if (log) fprintf(log, "instalador nativo: %s, opciones %s\n", path, config);
    if (iso.fd < 0) {
        throw_io(env, "No se pudo abrir la ISO");
        goto done;
    }
    if (open_volume(env, &iso) != 0) {
        throw_io(env, "No se pudo leer la ISO");
        goto done;
    }
    game = check_game(env, &iso, expected, serial);
    if (!game) goto done;
    if (progress(env, self, game, "Comprobando el juego y la edición de la ISO") != 0) goto fail;
    if (log) fprintf(log, "juego %s (%s), volumen %s\n", game, serial, iso.volume);

    if (progress(env, self, game, "Extrayendo y verificando la ISO") != 0) goto fail;
    snprintf(target, sizeof target, "%s/iso_data/%s", out, game);
    if (extract(&iso, iso.root_lba, iso.root_size, target, log) != 0) {
        throw_io(env, "La verificación de la ISO falló");
        goto fail;
    }
    snprintf(target, sizeof target, "%s/iso_data/%s/buildinfo.json", out, game);
    FILE *info = fopen(target, "w");
    if (!info) {
        throw_io(env, "No se pudieron preparar los recursos del juego");
        goto fail;
    }
    fprintf(info, "{\"game\":\"%s\",\"serial\":\"%s\",\"volume\":\"%s\"}\n", game, serial, iso.volume);
    fclose(info);

    if (progress(env, self, game, "Preparando escenarios, texturas y audio") != 0) goto fail;
    if (progress(env, self, game, "Compilando el juego para el teléfono") != 0) goto fail;
    snprintf(target, sizeof target, "%s/out/%s/iso", out, game);
    make_dirs(target);
    unsigned cgo_lba, cgo_size, lba, size;
    int is_dir;
    if (find(&iso, iso.root_lba, iso.root_size, "CGO", &cgo_lba, &cgo_size, &is_dir) != 0 || !is_dir) {
        throw_io(env, "Faltan archivos compilados del juego (CGO)");
        goto fail;
    }
    const char *cgos[] = {"KERNEL.CGO", "GAME.CGO"};
    for (int i = 0; i < 2; i++) {
        snprintf(target, sizeof target, "%s/out/%s/iso/%s", out, game, cgos[i]);
        if (find(&iso, cgo_lba, cgo_size, cgos[i], &lba, &size, &is_dir) != 0 || size == 0
            || copy_out(&iso, lba, size, target) != 0) {
            throw_io(env, "Faltan archivos compilados del juego");
            goto fail;
        }
        if (log) fprintf(log, "compilado %s\n", target);
    }
    goto done;
fail:
    game = NULL;
done:
    if (iso.fd >= 0) close(iso.fd);
    if (log) fclose(log);
    (*env)->ReleaseStringUTFChars(env, out_dir, out);
    (*env)->ReleaseStringUTFChars(env, iso_path, path);
    (*env)->ReleaseStringUTFChars(env, log_path, log_name);
    (*env)->ReleaseStringUTFChars(env, options, config);
    return game ? (*env)->NewStringUTF(env, game) : NULL;
}
