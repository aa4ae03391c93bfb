/*
 * Builds a support ZIP and records why the app's processes ended. build writes a summary, the
 * install log and job state, any files left in the pending-report directory (under
 * "ultimo-cierre/"), per-game files and recent logcat. captureAbnormalSession and
 * captureInstallerExit read Android's process-exit records (API 30+) and save traces and session
 * data into that pending directory, so a later build picks them up until clearPending removes it.
 * noteInstallerExit runs captureInstallerExit at most once per job and stores the result in the
 * job state. putFile keeps the end of each file, while copyLimited and logcat keep the start.
 */
package com.vellevo.jak1;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.system.OsConstants;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Reporte diagnóstico para soporte. Un ZIP con:
 * <ul>
 * <li>un resumen del dispositivo y de los juegos instalados (reporte.txt);</li>
 * <li>el registro y el estado de la instalación (install.log, install-state.json);</li>
 * <li>por juego: manifiesto, crash.txt, estado de mods, buildinfo y los últimos logs;</li>
 * <li>lo guardado del último cierre anormal pendiente;</li>
 * <li>el logcat reciente.</li>
 * </ul>
 * De cada archivo se incluye como mucho el final (MAX_FILE bytes).
 * No incluye ISOs, partidas guardadas ni archivos del juego.
 */
final class ReportBuilder {

  /**
   * 4 MiB = 4,194,304 bytes. It is the size cap for putFile, copyLimited and logcat.
   */
  private static final long MAX_FILE = 4 * 1024 * 1024;

  private ReportBuilder() {}

  /**
   * ReportProvider resolves shared names against this same directory, so both must keep using this
   * method.
   */
  static File reportsDir(Context context) {
    return new File(context.getCacheDir(), "reports");
  }

   /**
    * Returns a formatted message when the session ended abnormally, or null when it did not. The
    * message is found by turning Android's exit record and the game's crash dump into a string
    * resource id, where 0 means "nothing to report".
    */
   static String captureAbnormalSession(Context context,
                                               JSONObject session) {
    // When "game" is missing, optString gives an empty slug, and crashDump and title then receive
    // that empty slug.
    String slug = session.optString("game");
    int pid = session.optInt("pid", -1);
    StringBuilder exitInfo = new StringBuilder();
    int reason = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && pid > 0) {
      // With a positive pid and maxNum 1, this yields at most the single record for that pid.
      List<ApplicationExitInfo> exits =
          context.getSystemService(ActivityManager.class)
              .getHistoricalProcessExitReasons(context.getPackageName(), pid, 1);
      for (ApplicationExitInfo exit : exits) {
        exitInfo.append(exit).append('\n');
        // A kill by SIGKILL, a self-exit with status 0, and reasons not listed here all keep the
        // previous value (0 on the first record), so they count as normal. For example, SIGNALED
        // with a status other than SIGKILL maps to exit_crashed.
        reason = switch (exit.getReason()) {
          case ApplicationExitInfo.REASON_CRASH,
              ApplicationExitInfo.REASON_CRASH_NATIVE -> R.string.exit_crashed;
          case ApplicationExitInfo.REASON_ANR -> R.string.exit_anr;
          case ApplicationExitInfo.REASON_LOW_MEMORY -> R.string.exit_low_memory;
          case ApplicationExitInfo.REASON_SIGNALED -> exit.getStatus() == OsConstants.SIGKILL
                  ? reason
                  : R.string.exit_crashed;
          case ApplicationExitInfo.REASON_EXIT_SELF -> exit.getStatus() == 0 ? reason : R.string.exit_error;
          default -> reason;
        };
        // The native trace is saved next to the session files; a read failure is ignored so the
        // message is still returned.
        if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
          try (var input = exit.getTraceInputStream()) {
            if (input != null) {
              InstallFiles.mkdir(LauncherStore.pendingReportDir(context));
              copyLimited(input, new File(LauncherStore.pendingReportDir(context),
                  "tombstone.pb"));
            }
          } catch (IOException ignored) {
          }
        }
      }
    }
    // A non-empty crash dump marks the session as crashed even with no exit record, for example
    // below API 30.
    boolean crashDump = LauncherStore.crashDump(context, slug).isFile()
        && LauncherStore.crashDump(context, slug).length() > 0;
    if (crashDump && reason == 0) {
      reason = R.string.exit_crashed;
    }
    if (reason == 0) {
      return null;
    }

    File pending = LauncherStore.pendingReportDir(context);
    try {
      InstallFiles.mkdir(pending);
      write(new File(pending, "session.json"), session.toString(2));
      // The buffer stays empty below API 30, with no positive pid, or when Android returns no
      // record.
      write(new File(pending, "exit-info.txt"), exitInfo.length() == 0
          ? "(no disponible en esta versión de Android)" : exitInfo.toString());
      if (crashDump) {
        copyLimited(new FileInputStream(LauncherStore.crashDump(context, slug)),
            new File(pending, "crash-" + slug + ".txt"));
      }
    } catch (Exception ignored) {
      // El recordatorio sigue disponible aunque no se pueda adjuntar un dump o archivo complementario.
    }
    // The resource id chosen above receives the game's title as its format argument.
    return context.getString(reason, InstallService.title(slug));
  }

  static boolean hasPendingCrash(Context context) {
    // list() returns null when the directory does not exist, which counts as "no pending crash".
    String[] files = LauncherStore.pendingReportDir(context).list();
    return files != null && files.length > 0;
  }

  static void clearPending(Context context) {
    try {
      // Errors are ignored, so the pending files may stay and be included in the next build.
      InstallFiles.removeTree(context.getFilesDir(), LauncherStore.pendingReportDir(context));
    } catch (IOException ignored) {
    }
  }

  /**
   * Deletes every earlier report first, so the reports directory holds only the ZIP built by this
   * call. The stamp uses the default time zone, and the name fits the pattern ReportProvider
   * accepts.
   */
  static File build(Context context, String userNote) throws Exception {
    File dir = reportsDir(context);
    InstallFiles.mkdir(dir);
    File[] old = dir.listFiles();
    if (old != null) {
      for (File report : old) {
        report.delete();
      }
    }
    String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    File out = new File(dir, "precursor-reporte-" + stamp + ".zip");

    // The ZIP is only complete after this block closes the stream and its central directory is
    // written.
    try (var zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
      putText(zip, "reporte.txt", summary(context, userNote));
      var filesDir = context.getFilesDir();
      // putFile skips paths that are not regular files, so a missing log simply adds no entry.
      putFile(zip, "install.log", LauncherStore.log(context));
      putFile(zip, "install-state.json", LauncherStore.job(context));
      // Pending files are copied but not removed; clearing them is left to clearPending.
      var pending = LauncherStore.pendingReportDir(context).listFiles();
      if (pending != null) {
        for (var entry : pending) {
          putFile(zip, "ultimo-cierre/" + entry.getName(), entry);
        }
      }
      for (String slug : new String[] {"jak1", "jak2", "jak3"}) {
        putFile(zip, slug + "/manifest.json", new File(filesDir, "library/" + slug + ".json"));
        putFile(zip, slug + "/crash.txt", LauncherStore.crashDump(context, slug));
        putFile(zip, slug + "/mods.json", new File(filesDir, "mods/" + slug + "/state.json"));
        // A null tree means the game is not installed, so buildinfo and game logs are skipped.
        File tree = LauncherStore.installed(context, slug);
        if (tree != null) {
          putFile(zip, slug + "/buildinfo.json",
              new File(tree, "iso_data/" + slug + "/buildinfo.json"));
          // listFiles returns null when the log directory is missing.
          File[] goalLogs = new File(tree, "log").listFiles((d, n) -> n.endsWith(".log"));
          if (goalLogs != null) {
            // Sorting newest first and taking up to three keeps the three most recently modified
            // .log files.
            Arrays.sort(goalLogs,
                (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int i = 0; i < Math.min(3, goalLogs.length); i++) {
              putFile(zip, slug + "/log/" + goalLogs[i].getName(), goalLogs[i]);
            }
          }
        }
      }
      // When logcat fails, its error text is stored as the entry instead of aborting the build.
      putText(zip, "logcat.txt", logcat());
    }
    return out;
  }

  private static String summary(Context context, String userNote) {
    StringBuilder s = new StringBuilder(
        "Precursor (powered by OpenGOAL, proyecto no oficial) - reporte de problema\n");
    s.append("Fecha: ").append(new Date()).append("\n\n");
    // A null or blank note is left out, and a non-empty note is stored trimmed.
    if (userNote != null && !userNote.trim().isEmpty()) {
      s.append("Qué pasó (según quien reporta):\n").append(userNote.trim()).append("\n\n");
    }
    s.append(deviceInfo(context));
    for (String slug : new String[] {"jak1", "jak2", "jak3"}) {
      s.append(InstallService.title(slug)).append(": ")
          .append(LauncherStore.installed(context, slug) != null ? "instalado" : "no instalado")
          .append('\n');
    }
    s.append("\nNo se incluyen partidas guardadas, ISOs ni archivos del juego.\n");
    return s.toString();
  }

  /** Datos de la app, del dispositivo y de su memoria, para el reporte. */
  static String deviceInfo(Context context) {
    StringBuilder s = new StringBuilder();
    s.append("App: io.github.example.precursor " + BuildConfig.VERSION_NAME
            + " (" + BuildConfig.VERSION_CODE + ")")
        .append("\nCommit: " + BuildConfig.GIT_COMMIT)
        .append("   Compilado: " + BuildConfig.BUILD_TIME).append('\n');
    s.append("Dispositivo: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        .append(" (").append(Build.DEVICE).append(", ").append(Build.HARDWARE).append(")\n");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      s.append("SoC: ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL)
          .append('\n');
    }
    s.append("Android: ").append(Build.VERSION.RELEASE)
        .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
    // ABIs are listed in the order Build gives them.
    s.append("ABIs: ").append(String.join(", ", Build.SUPPORTED_ABIS)).append('\n');
    s.append("OpenGL ES: ");
    var am = context.getSystemService(ActivityManager.class);
    s.append(am.getDeviceConfigurationInfo().getGlEsVersion()).append('\n');
    s.append("RAM: ");
    var memInfo = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(memInfo);
    // ">> 20" turns bytes into whole MB, rounding down: 8,000,000,000 bytes gives 7629 MB.
    // getLargeMemoryClass is already in MB.
    s.append(memInfo.totalMem >> 20).append(" MB total, ")
        .append(memInfo.availMem >> 20).append(" MB libres, umbral ")
        .append(memInfo.threshold >> 20).append(" MB, poca RAM: ")
        .append(am.isLowRamDevice() ? "sí" : "no")
        .append(", límite por app: ").append(am.getLargeMemoryClass()).append(" MB\n");
    s.append("Núcleos: ").append(Runtime.getRuntime().availableProcessors()).append('\n');
    s.append("Almacenamiento libre: ")
        .append(new StatFs(context.getFilesDir().getPath()).getAvailableBytes() >> 20)
        .append(" MB\n");
    return s.toString();
  }

  /**
   * Uso de memoria del proceso y del sistema, en una línea con marca de hora, para
   * el log del instalador. Los valores que no se pueden leer quedan en 0.
   */
  static String memoryLine(Context context) {
    // /proc values are in kB, so ">> 10" below gives MB. "Threads" is a count and is printed
    // unshifted. Because procKb fills every key, unboxing never meets null.
    Map<String, Long> self = procKb("/proc/self/status", "VmRSS", "VmHWM", "VmSwap", "Threads");
    Map<String, Long> sys = procKb("/proc/meminfo", "MemAvailable", "SwapTotal", "SwapFree");
    var memInfo = new ActivityManager.MemoryInfo();
    context.getSystemService(ActivityManager.class).getMemoryInfo(memInfo);
    // Locale.ROOT keeps digits and separators independent of the device language.
    return String.format(Locale.ROOT,
        "[mem %s] proceso %d MB (pico %d MB, swap %d MB, %d hilos) | sistema libre %d MB, swap libre %d/%d MB, poca memoria: %s",
        new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()),
        self.get("VmRSS") >> 10, self.get("VmHWM") >> 10, self.get("VmSwap") >> 10,
        self.get("Threads"),
        sys.get("MemAvailable") >> 10, sys.get("SwapFree") >> 10, sys.get("SwapTotal") >> 10,
        memInfo.lowMemory ? "sí" : "no");
  }

  /** Campos de un archivo proc tipo "Clave:    1234 kB"; los ausentes quedan en 0. */
  static Map<String, Long> procKb(String path, String... keys) {
    Map<String, Long> out = new HashMap<>();
    // Filling every key with 0 first makes get() non-null for each requested key, even when the
    // file cannot be read.
    for (String k : keys) {
      out.put(k, 0L);
    }
    try (var r = new BufferedReader(new FileReader(path))) {
      for (String line; (line = r.readLine()) != null; ) {
        int colon = line.indexOf(':');
        // Only requested keys are parsed. For "VmRSS:   1234 kB" the key is "VmRSS" and tok[0] is
        // "1234".
        if (colon < 0 || !out.containsKey(line.substring(0, colon))) {
          continue;
        }
        String[] tok = line.substring(colon + 1).trim().split("\\s+");
        try {
          // An empty or non-numeric value throws NumberFormatException here, so the key keeps 0.
          out.put(line.substring(0, colon), Long.parseLong(tok[0]));
        } catch (NumberFormatException ignored) {
        }
      }
    } catch (IOException ignored) {
    }
    return out;
  }

  /**
   * Si la instalación figura como "running" pero el instalador ya no corre, registra una
   * sola vez el motivo con el que Android lo cerró y lo guarda en el estado del trabajo.
   * Devuelve el motivo, o 0 si no hay nada que registrar.
   */
  static synchronized int noteInstallerExit(Context context) {
    JSONObject job = LauncherStore.read(LauncherStore.job(context));
    // Acts only when the job says "running" but no installer is active, which means the installer
    // died mid-job.
    if (!"running".equals(job.optString("state")) || LauncherStore.installing(context)) {
      return 0;
    }
    // A stored reason, even 0, is returned without logging again, so the capture happens at most
    // once per job.
    if (job.has("exitReason")) {
      return job.optInt("exitReason");
    }
    // A missing pid becomes -1, which captureInstallerExit treats as "search recent records by
    // process name".
    int reason = captureInstallerExit(context, job.optInt("pid", -1));
    try {
      // put changes this job object and returns it, so the saved state is the one just read plus
      // exitReason.
      LauncherStore.write(LauncherStore.job(context), job.put("exitReason", reason));
    } catch (Exception ignored) {
      // el motivo ya quedó escrito en install.log
    }
    return reason;
  }

  /**
   * Registra en install.log el motivo con el que Android terminó el proceso del instalador;
   * en cierres por ANR o crash nativo copia el volcado de Android para el reporte. Android
   * guarda estos motivos desde la API 30.
   *
   * <p>Devuelve el motivo (ApplicationExitInfo.REASON_*), o 0 si no hay dato.
   */
  static int captureInstallerExit(Context context, int pid) {
    StringBuilder s = new StringBuilder("\n=== Cómo terminó el instalador (pid ").append(pid).append(") ===\n");
    int reason = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      var am = context.getSystemService(ActivityManager.class);
      List<ApplicationExitInfo> exits = new ArrayList<>();
      // A positive pid asks for that pid's single record. Otherwise pid 0 asks for up to 16 recent
      // records. Android returns them newest first, so the first match is the latest installer
      // exit.
      for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(context.getPackageName(),
          Math.max(pid, 0), pid > 0 ? 1 : 16)) {
        if ((context.getPackageName() + ":installer").equals(e.getProcessName())) {
          // solo el cierre más reciente del instalador
          exits.add(e);
          break;
        }
      }
      for (ApplicationExitInfo e : exits) {
        reason = e.getReason();
        s.append(e).append("\nMotivo: ").append(exitReasonName(reason))
            .append(", estado ").append(e.getStatus())
            .append(", PSS ").append(e.getPss() >> 10).append(" MB, RSS ").append(e.getRss() >> 10)
            .append(" MB, importancia ").append(e.getImportance()).append('\n');
        // en ANR o crash nativo, copia el volcado de Android para el reporte
        if (reason == ApplicationExitInfo.REASON_ANR
            || reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
          try (var input = e.getTraceInputStream()) {
            if (input != null) {
              File pending = LauncherStore.pendingReportDir(context);
              InstallFiles.mkdir(pending);
              copyLimited(input, new File(pending,
                  reason == ApplicationExitInfo.REASON_ANR ? "installer-anr.txt"
                      : "installer-tombstone.pb"));
              s.append("Volcado guardado para el reporte.\n");
            }
          } catch (IOException ignored) {
          }
        }
      }
    }
    // reason stays 0 below API 30 or when no record matches the installer process name.
    if (reason == 0) {
      s.append("Android no guardó el motivo (o esta versión no lo ofrece).\n");
    }
    // y la memoria ahora, vista desde el launcher
    s.append("Ahora (launcher): ").append(memoryLine(context)).append('\n');
    // The log is opened in append mode, so earlier install output is kept.
    try (var out = new FileOutputStream(LauncherStore.log(context), true)) {
      out.write(s.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException ignored) {
    }
    return reason;
  }

  /** Nombre legible del motivo, para el registro. */
  private static String exitReasonName(int reason) {
    return switch (reason) {
      case ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF (terminó él mismo)";
      case ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED (recibió una señal)";
      case ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY (Android lo cerró por falta de RAM)";
      case ApplicationExitInfo.REASON_CRASH -> "CRASH (excepción Java)";
      case ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE (fallo en código nativo)";
      case ApplicationExitInfo.REASON_ANR -> "ANR (dejó de responder)";
      case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE";
      case ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE";
      case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE";
      case ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED (forzado por el usuario)";
      case ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED";
      case ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED";
      case ApplicationExitInfo.REASON_OTHER -> "OTHER";
      // Unlisted codes show their number so the log still records them.
      default -> "desconocido (" + reason + ")";
    };
  }

  private static String logcat() {
    try {
      // -d dumps and exits, and -t 6000 limits output to the last 6000 lines. stderr is merged so
      // that errors end up in the text too.
      Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "6000")
          .redirectErrorStream(true).start();
      var out = new ByteArrayOutputStream();
      try (InputStream in = p.getInputStream()) {
        byte[] b = new byte[65536];
        // The loop stops once the buffer holds MAX_FILE bytes or more, and a chunk read at that
        // point is discarded.
        for (int n; (n = in.read(b)) != -1 && out.size() < MAX_FILE; ) {
          out.write(b, 0, n);
        }
      }
      // waitFor gives the process up to five seconds after its output is read, then destroy ends
      // it whatever its state.
      p.waitFor(5, TimeUnit.SECONDS);
      p.destroy();
      return out.toString("UTF-8");
    } catch (Exception e) {
      return "logcat no disponible: " + e;
    }
  }

  private static void putText(ZipOutputStream zip, String name, String text) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(text.getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }

  private static void putFile(ZipOutputStream zip, String name, File file) throws IOException {
    // Missing paths and directories add no entry. A file that exists but cannot be opened throws
    // out of build.
    if (!file.isFile()) {
      return;
    }
    try (var in = new RandomAccessFile(file, "r")) {
      // Only the tail is kept: a 10 MiB file seeks past 6 MiB and stores its last 4 MiB, and a
      // smaller file is stored whole.
      long skip = Math.max(0, in.length() - MAX_FILE);
      in.seek(skip);
      zip.putNextEntry(new ZipEntry(name));
      byte[] b = new byte[1 << 18];
      for (int n; (n = in.read(b)) != -1; ) {
        zip.write(b, 0, n);
      }
      zip.closeEntry();
    }
  }

  private static void write(File target, String text) throws IOException {
    // Any existing file is overwritten.
    try (var out = new FileOutputStream(target)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** Copia como mucho MAX_FILE bytes y cierra la entrada. */
  private static void copyLimited(InputStream input, File target) throws IOException {
    // Listing input in the try also closes the caller's stream. The limit is checked before each
    // read, so only the start of the stream is kept.
    try (input; OutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[1 << 18];
      long total = 0;
      for (int read; (read = input.read(buffer)) != -1 && total < MAX_FILE; ) {
        output.write(buffer, 0, read);
        total += read;
      }
    }
  }
}
