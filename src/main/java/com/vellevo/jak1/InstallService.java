/*
 * Runs a foreground service that either installs a game from a user-chosen ISO or removes an
 * installed one, publishing each step as a JSON job record and as an ongoing notification.
 * onStartCommand takes a file lock and hands the work to a background thread. install checks that
 * the game is closed, backs up any existing installation, probes the ISO natively, unpacks the
 * toolchain, copies the ISO locally, runs the native installer, prunes intermediate output and
 * publishes the result. Progress text from the native side arrives through onNativeProgress and is
 * mapped to localized strings. Every path finishes in end, which records one final state, stops
 * the service and kills the process shortly after.
 */
package com.vellevo.jak1;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

public final class InstallService extends Service {
  private static final String CHANNEL = "installation";
  /**
   * CANCEL stops a running install and is ignored during a removal; REMOVE selects the removal
   * path instead of installing.
   */
  static final String CANCEL = "com.vellevo.CANCEL_INSTALL";
  static final String REMOVE = "com.vellevo.REMOVE_INSTALL";
  private static final int NOTIFICATION = 7;
  private static final long PER_LEVEL = 256L << 20;
  private static final long BASE_PEAK = 2000L << 20;
  /**
   * Each pair is a native message prefix and a string resource name. nativeText takes the first
   * prefix that matches and looks the resource up by name at runtime.
   */
  private static final String[][] NATIVE_TEXTS = {
      {"Comprobando el juego y la edición de la ISO", "install_checking_game"},
      {"Extrayendo y verificando la ISO", "install_extracting"},
      {"Preparando escenarios, texturas y audio", "install_levels"},
      {"Compilando el juego para el teléfono", "install_compiling"},
      {"No se pudo acceder a la ISO seleccionada", "install_iso_access"},
      {"No se pudo abrir la ISO", "install_iso_open_failed"},
      {"No se pudo leer la ISO", "install_iso_read"},
      {"La ISO está incompleta o no es válida", "install_iso_invalid"},
      {"La ISO no contiene un juego Jak reconocido", "install_not_jak"},
      {"Esta edición de la ISO no está soportada", "install_edition_unsupported"},
      {"La verificación de la ISO falló", "install_verify_failed"},
      {"No se pudieron preparar los recursos del juego", "install_assets_failed"},
      {"La compilación del juego falló", "install_compile_failed"},
      {"Faltan archivos compilados del juego", "install_missing_compiled"},
      {"Faltan los escenarios del juego", "install_missing_levels"}
  };

  /**
   * Starts empty, is set from the "game" extra, and is later replaced by the name that the native
   * code reports.
   */
  private String game = "";
  /**
   * Only the first non-cancel start command launches a job; later ones are ignored.
   */
  private boolean started;
  private boolean removing;
  private FileLock lock;
  private RandomAccessFile lockFile;
  private PowerManager.WakeLock wakeLock;
  /**
   * Volatile because the worker and memory monitor threads read it, while end sets it.
   */
  private volatile boolean ending;

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(Language.wrap(base));
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (intent != null && CANCEL.equals(intent.getAction())) {
      // Removal has no cancel action, so a cancel that arrives during removal is dropped.
      if (removing) return START_NOT_STICKY;
      end("cancelled", getString(R.string.install_cancelled));
      return START_NOT_STICKY;
    }
    if (started) return START_NOT_STICKY;
    started = true;
    removing = intent != null && REMOVE.equals(intent.getAction());
    try {
      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL,
          getString(R.string.channel_installation), NotificationManager.IMPORTANCE_LOW));
      startForeground(NOTIFICATION, notification(getString(R.string.install_starting)));
      // Removal needs only the "game" extra, but installing also needs the ISO URI as the intent
      // data; the exception routes to end("error").
      if (intent == null || (!removing && intent.getData() == null)) {
        throw new IOException(getString(R.string.install_no_iso));
      }
      lockFile = new RandomAccessFile(new File(getFilesDir(), "install.lock"), "rw");
      // A lock already held makes this fail, which blocks a second concurrent job.
      lock = lockFile.getChannel().tryLock();
      if (lock == null) throw new IOException(getString(R.string.install_busy));
      PowerManager power = getSystemService(PowerManager.class);
      if (removing) {
        game = intent.getStringExtra("game");
        new Thread(this::removeInstallation, "Remove installation").start();
        return START_NOT_STICKY;
      }
      game = intent.getStringExtra("game");
      if (!InstallFiles.validGame(game))
        throw new IOException(getString(R.string.install_pick_game));
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
          getPackageName() + ":install");
      // The six-hour timeout releases the wake lock even if end never runs.
      wakeLock.acquire(6 * 60 * 60 * 1000L);
      update("running", -1, getString(R.string.install_preparing), -1);
      Uri iso = intent.getData();
      // Requests a 16 MiB stack for the thread that runs the native install.
      new Thread(null, () -> install(iso), "OpenGOAL installer", 16 << 20).start();
    } catch (Exception error) {
      end("error", message(this, error));
    }
    return START_NOT_STICKY;
  }

  /**
   * Builds the notification. Tapping it opens LauncherActivity, and the distinct request codes 0
   * and 1 keep the open and cancel PendingIntents separate.
   */
  private Notification notification(String text) {
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, LauncherActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent cancel = PendingIntent.getService(this, 1,
        new Intent(this, InstallService.class).setAction(CANCEL),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(getString(removing ? R.string.notify_removing : R.string.notify_preparing))
        .setContentText(text)
        .setContentIntent(open)
        .setOngoing(true)
        .setOnlyAlertOnce(true);
    if (!removing) {
      builder.addAction(new Notification.Action.Builder(null,
          getString(R.string.cancel), cancel).build());
    }
    return builder.build();
  }

  /**
   * Synchronized with end. Once ending is set this returns at once, so late progress cannot
   * overwrite the final state.
   */
  private synchronized void update(String state, int stage, String message, int percent)
      throws Exception {
    if (ending) return;
    JSONObject event = new JSONObject()
        .put("state", state)
        .put("stage", stage)
        .put("message", message)
        .put("game", game)
        .put("operation", removing ? "remove" : "install")
        .put("pid", Process.myPid())
        .put("percent", percent)
        .put("updated", System.currentTimeMillis());
    // Writes the job record before the notification, so the launcher sees the same message the
    // user does.
    LauncherStore.write(LauncherStore.job(this), event);
    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(message));
  }

  /**
   * Accepts the game name and a raw native message. The stage comes from InstallProgress.stage and
   * the percent stays unknown (-1).
   */
  public void onNativeProgress(String nativeGame, String message) throws Exception {
    game = nativeGame;
    update("running", InstallProgress.stage(message), nativeText(this, message), -1);
  }

  /**
   * Turns an error into user text. A null message falls back to the exception class name, a
   * message mentioning "ISO 9660" or "primary volume" means the file is not a PS2 ISO, and
   * "truncated" means a damaged ISO.
   */
  private static String message(Context context, Throwable error) {
    String text = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    if (text.contains("ISO 9660") || text.contains("primary volume"))
      return context.getString(R.string.install_not_ps2_iso);
    if (text.contains("Truncated") || text.contains("truncated"))
      return context.getString(R.string.install_iso_damaged);
    return nativeText(context, text);
  }

  /**
   * Returns the message unchanged when no prefix matches or the resource name resolves to id 0.
   */
  private static String nativeText(Context context, String message) {
    for (String[] text : NATIVE_TEXTS) {
      if (message.startsWith(text[0])) {
        int id = context.getResources()
            .getIdentifier(text[1], "string", context.getPackageName());
        if (id != 0) return context.getString(id);
      }
    }
    return message;
  }

  /**
   * Looks for a process named "<package>:game". A null process list is treated as an error instead
   * of assuming the game is closed.
   */
  private void requireGameClosed(int messageId) throws IOException {
    List<ActivityManager.RunningAppProcessInfo> processes = getSystemService(
        ActivityManager.class).getRunningAppProcesses();
    if (processes == null)
      throw new IOException(getString(R.string.install_cannot_check_game));
    String gameProcess = getPackageName() + ":game";
    for (ActivityManager.RunningAppProcessInfo process : processes)
      if (gameProcess.equals(process.processName))
        throw new IOException(getString(messageId));
  }

  /**
   * Returns tools/<hash> from the expected hash in assets. Unpacking goes to a staging directory
   * "unpacking", a .complete marker is written and synced, and only then is the directory renamed.
   * A crash therefore never leaves a marked but partial toolchain.
   */
  private File prepareTools() throws Exception {
    String expected;
    try (InputStream stream = getAssets().open("toolchain.sha256");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      InstallFiles.copy(stream, output);
      expected = output.toString("UTF-8").trim();
    }
    // The hash must be exactly 64 lowercase hex digits because it becomes a directory name.
    if (!expected.matches("[a-f0-9]{64}"))
      throw new IOException(getString(R.string.install_tools_invalid));
    File tools = new File(getFilesDir(), "tools");
    InstallFiles.mkdir(tools);
    File ready = new File(tools, expected);
    if (!new File(ready, ".complete").isFile()) {
      File incomplete = new File(tools, "unpacking");
      // Clears any staging directory left by an interrupted earlier unpack.
      InstallFiles.removeTree(tools, incomplete);
      update("running", 0, getString(R.string.install_tools), -1);
      InstallFiles.unzip(getAssets().open("toolchain.zip"), incomplete);
      try (FileOutputStream marker = new FileOutputStream(new File(incomplete, ".complete"))) {
        marker.write(expected.getBytes(StandardCharsets.UTF_8));
        marker.getFD().sync();
      }
      // A ready directory that exists without its marker is reported rather than overwritten.
      if (ready.exists()) throw new IOException(getString(R.string.install_tools_incomplete));
      if (!incomplete.renameTo(ready))
        throw new IOException(getString(R.string.install_tools_save_failed));
    }
    return ready;
  }

  /**
   * Returns -1 when the provider gives no size or the query throws.
   */
  private long isoSize(Uri iso) {
    try (Cursor cursor = getContentResolver().query(iso,
        new String[]{OpenableColumns.SIZE}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
        return cursor.getLong(0);
    } catch (Exception ignored) { }
    return -1;
  }

  private void copyIso(Uri source, File target) throws Exception {
    long size = isoSize(source);
    // A known size below 1 GB is rejected; an unknown size (-1) is allowed through.
    if (size >= 0 && size < 1_000_000_000L)
      throw new IOException(getString(R.string.install_iso_invalid));
    // Free space needed, estimated from the ISO size when it is known.
    long required = size > 0 ? size * 3 + 3_000_000_000L : 20_000_000_000L;
    // For example, a 4.7 GB ISO needs 4.7 × 3 + 3 = 17.1 GB, and the message rounds up to 18 GB;
    // an unknown size needs 20 GB.
    if (target.getParentFile().getUsableSpace() < required)
      throw new IOException(getString(R.string.install_space,
          (int) ((required + 999_999_999L) / 1_000_000_000L)));
    long copied = 0;
    long updated = 0;
    // Percent is -1 (indeterminate) when the size is unknown.
    update("running", 0, getString(R.string.install_copying), size > 0 ? 0 : -1);
    try (InputStream input = getContentResolver().openInputStream(source);
         FileOutputStream output = new FileOutputStream(target)) {
      if (input == null) throw new IOException(getString(R.string.install_iso_open_failed));
      byte[] buffer = new byte[1 << 20];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
        copied += read;
        long now = SystemClock.elapsedRealtime();
        // Reports at most every 500 ms. Because updated starts at 0, the first chunk reports
        // immediately.
        if (now - updated > 500) {
          update("running", 0, getString(R.string.install_copying_mb,
              (int) (copied / 1_000_000)), size > 0
              ? (int) Math.min(100, copied * 100 / size) : -1);
          updated = now;
        }
      }
      // The data is flushed to disk before the length check, so a copy that passes is complete on
      // storage.
      output.getFD().sync();
      if (size >= 0 && copied != size)
        throw new IOException(getString(R.string.install_iso_copy_incomplete));
    }
  }

  private void install(Uri iso) {
    try {
      requireGameClosed(R.string.install_close_game_install);
      // Only an existing installation is backed up, and a failed backup is only logged.
      if (LauncherStore.installed(this, game) != null) backup(Backups.PREPARE);
      File data = new File(getFilesDir(), "install-work");
      // Deletes work left by any earlier attempt before starting fresh.
      InstallFiles.removeTree(getFilesDir(), data);
      InstallFiles.mkdir(data);
      // Opened without append, so each install starts a new log; every later write appends.
      try (FileOutputStream log = new FileOutputStream(LauncherStore.log(this))) {
        log.write(("Precursor installer, powered by OpenGOAL (AI-assisted)\nJuego: "
            + game + "\n" + ReportBuilder.deviceInfo(this) + ReportBuilder.memoryLine(this) + "\n")
            .getBytes(StandardCharsets.UTF_8));
      }
      startMemoryMonitor();
      update("running", -1, getString(R.string.install_checking_iso, title(game)), -1);
      System.loadLibrary("opengoal_installer");
      try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(iso, "r")) {
        if (descriptor == null) throw new IOException(getString(R.string.install_iso_open_failed));
        // The log line below treats a null result as meaning the provider needs a local copy
        // before the ISO can be checked.
        String detected = nativeProbe(descriptor.getFd(), game);
        try (PrintWriter log = new PrintWriter(new FileOutputStream(LauncherStore.log(this), true))) {
          log.println(detected == null
              ? "El proveedor requiere una copia local para comprobar la ISO."
              : "ISO comprobada: " + title(detected) + ". Coincide con el juego seleccionado.");
        }
      }
      File tools = prepareTools();
      File out = new File(data, "data");
      InstallFiles.mkdir(out);
      // Links the unpacked tool directories into the output tree instead of copying them.
      for (String name : new String[]{"goal_src", "decompiler", "game", "custom_assets"})
        Os.symlink(new File(tools, name).getAbsolutePath(),
            new File(out, name).getAbsolutePath());
      File input = new File(data, "input.iso");
      copyIso(iso, input);
      // The native installer returns the game it actually installed, which replaces the selected
      // name and is validated again.
      game = nativeInstall(out.getAbsolutePath(), input.getAbsolutePath(),
          LauncherStore.log(this).getAbsolutePath(), game, decompilerConfig());
      if (!InstallFiles.validGame(game))
        throw new IOException(getString(R.string.install_unknown_game));
      update("running", 4, getString(R.string.install_finishing), -1);
      File source = new File(out, "iso_data/" + game);
      File buildInfo = new File(data, "buildinfo.json");
      // buildinfo.json is moved out first because removing iso_data deletes it, then it is put
      // back into a recreated iso_data/<game>.
      Files.copy(new File(source, "buildinfo.json").toPath(), buildInfo.toPath());
      InstallFiles.removeTree(out, new File(out, "iso_data"));
      InstallFiles.mkdir(source);
      Files.move(buildInfo.toPath(), new File(source, "buildinfo.json").toPath());
      InstallFiles.removeTree(out, new File(out, "decompiler_out"));
      InstallFiles.removeTree(out, new File(out, "out/" + game + "/obj"));
      InstallFiles.removeTree(out, new File(out, "install-config"));
      update("running", 4, getString(R.string.install_saving), -1);
      LauncherStore.publishInstallation(this, game, out, tools.getName(), BuildConfig.GAME_DATA_VERSION);
      end("ready", getString(R.string.install_ready, title(game)));
    } catch (Throwable error) {
      Log.e("OpenGOALInstaller", "Installation failed", error);
      try (PrintWriter log = new PrintWriter(new FileOutputStream(LauncherStore.log(this), true))) {
        error.printStackTrace(log);
      } catch (IOException ignored) { }
      end("error", message(this, error));
    } finally {
      // Runs on every outcome, releasing read access to the ISO; a failure here is ignored.
      try {
        getContentResolver().releasePersistableUriPermission(iso, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (Exception ignored) { }
    }
  }

  /**
   * For example, 6000 MiB free, a 500 MiB threshold and 8 cores give min(8, (6000 − 500 − 2000) /
   * 256 = 13) = 8 threads. A negative result is raised to 1, and low-RAM devices always get 1.
   */
  private String decompilerConfig() throws Exception {
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    getSystemService(ActivityManager.class).getMemoryInfo(info);
    int processors = Runtime.getRuntime().availableProcessors();
    // Number of levels extracted in parallel, limited by cores and available memory.
    int extractors = (int) Math.max(1, Math.min(processors,
        (info.availMem - info.threshold - BASE_PEAK) / PER_LEVEL));
    if (getSystemService(ActivityManager.class).isLowRamDevice()) extractors = 1;
    try (PrintWriter log = new PrintWriter(new FileOutputStream(LauncherStore.log(this), true))) {
      log.println("RAM: " + (info.totalMem >> 20) + " MB total, "
          + (info.availMem >> 20) + " MB libres, umbral " + (info.threshold >> 20)
          + " MB; " + processors + " núcleos -> "
          + extractors + " niveles a la vez");
    }
    return new JSONObject().put("levels_extract_threads", extractors).toString();
  }

  /**
   * Reads VmRSS in kB and shifts by 10 to get MiB. It logs a memory line when RSS moves by at
   * least 64 MiB or every 30 s, and exits once ending is set.
   */
  private void startMemoryMonitor() {
    Thread monitor = new Thread(() -> {
      long lastRss = -1;
      long lastLogged = 0;
      while (!ending) {
        long rss = ReportBuilder.procKb("/proc/self/status", "VmRSS").get("VmRSS") >> 10;
        long now = SystemClock.elapsedRealtime();
        if (lastRss < 0 || Math.abs(rss - lastRss) >= 64 || now - lastLogged >= 30_000) {
          appendLog(ReportBuilder.memoryLine(this));
          lastRss = rss;
          lastLogged = now;
        }
        SystemClock.sleep(2000);
      }
    }, "Install memory monitor");
    monitor.setDaemon(true);
    monitor.start();
  }

  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Only installs are logged, and nothing is logged after the job has ended.
    if (started && !removing && !ending)
      appendLog("Android pide liberar memoria (onTrimMemory " + level + ") "
          + ReportBuilder.memoryLine(this));
  }

  /**
   * Write failures are swallowed so logging never aborts the job.
   */
  private void appendLog(String line) {
    try (PrintWriter log = new PrintWriter(new FileOutputStream(LauncherStore.log(this), true))) {
      log.println(line);
    } catch (IOException ignored) { }
  }

  private void backup(String reason) {
    try {
      Backups.snapshot(this, reason);
    } catch (IOException error) {
      Log.w("OpenGOALInstaller", "Backup failed", error);
    }
  }

  /**
   * Any other value, including null, yields "Jak 3".
   */
  static String title(String shortName) {
    if ("jak1".equals(shortName)) return "Jak and Daxter";
    if ("jak2".equals(shortName)) return "Jak II";
    return "Jak 3";
  }

  /**
   * Validates the game, requires it closed, backs it up, then removes it. Every failure ends the
   * job with an error.
   */
  private void removeInstallation() {
    try {
      if (!InstallFiles.validGame(game))
        throw new IOException(getString(R.string.install_invalid_game));
      requireGameClosed(R.string.install_close_game_remove);
      backup(Backups.REMOVE);
      update("running", -1, getString(R.string.install_removing, title(game)), -1);
      LauncherStore.removeInstallation(this, game);
      end("removed", getString(R.string.install_removed, title(game)));
    } catch (Exception error) {
      end("error", message(this, error));
    }
  }

  private native String nativeProbe(int fd, String expected) throws IOException;
  private native String nativeInstall(String outDir, String isoPath, String logPath,
      String expected, String options) throws IOException;

  /**
   * Runs at most once. update is called before ending is set so the final record gets written, and
   * the process is killed 300 ms after stopSelf.
   */
  private synchronized void end(String state, String message) {
    if (ending) return;
    try {
      update(state, -1, message, -1);
    } catch (Exception error) {
      Log.e("OpenGOALInstaller", "Cannot save state", error);
    }
    ending = true;
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    // Kill the service process shortly after stopping.
    new Handler(Looper.getMainLooper()).postDelayed(
        () -> Process.killProcess(Process.myPid()), 300);
  }

  /**
   * A foreground-service timeout from the system is recorded as an error and ends the job.
   */
  @Override public void onTimeout(int startId, int fgsType) {
    end("error", getString(R.string.install_timeout));
  }
}
