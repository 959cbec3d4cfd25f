/*
 * Copies a bundled launcher jar into a per-user Application Support folder when the installed copy
 * is missing or unreadable, then starts it in a separate process using the java binary of the
 * current runtime. main wraps run, so any failure is logged and shown in a native alert before the
 * process exits with status 1. Every status line goes to standard output and is also appended to
 * bootstrap.log under ~/Library/Logs, where the launcher's own output also lands.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

// Starts the launcher jar kept in the user's Application Support folder,
// seeding it first from the copy bundled next to this program.
public final class ArxBootstrap {

    private static final String APP_NAME = "ArxCraft";
    private static final String JAR_NAME = "Launcher.jar";

    public static void main(String[] args) {
        try {
            run();
        } catch (Throwable e) {
            report(e);
            System.exit(1);
        }
    }

    private static void run() throws Exception {
        Path dir = Path.of(System.getProperty("user.home"))
                .resolve("Library/Application Support").resolve(APP_NAME);
        Path jar = dir.resolve(JAR_NAME);
        Path bundled = seedJar();

        log("bootstrap " + Instant.now());
        log("  seed: " + bundled + (Files.exists(bundled) ? "" : " (MISSING)"));
        log("  jar : " + jar);

        // Only a missing or damaged jar is reseeded; a jar that opens and has a manifest is never
        // overwritten by the bundled copy.
        if (!isReadableJar(jar)) {
            Files.createDirectories(dir);
            // Copying to a .part file and then renaming it atomically means an interrupted copy
            // never leaves a truncated Launcher.jar behind; if the bundled jar is missing,
            // Files.copy throws and main reports it.
            Path part = dir.resolve(JAR_NAME + ".part");
            Files.copy(bundled, part, StandardCopyOption.REPLACE_EXISTING);
            Files.move(part, jar, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            log("  seeded from the bundle");
        } else {
            log("  existing jar kept (it updates itself)");
        }

        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Dlauncher.noJavaCheck=true");
        cmd.add("-jar");
        cmd.add(jar.toString());

        // Any value counts, even an empty one, because only a null return skips the dry run.
        if (System.getenv("ARXCRAFT_BOOTSTRAP_DRYRUN") != null) {
            log("  dry run, not starting: " + String.join(" ", cmd));
            System.out.println(String.join(" ", cmd));
            return;
        }

        Path out = logDir().resolve("launcher.log");
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The launcher runs in its data folder, and merged stderr goes into launcher.log, which is
        // overwritten on each start.
        pb.directory(dir.toFile());
        pb.redirectOutput(out.toFile());
        pb.redirectErrorStream(true);
        // The child is not waited for, so this program returns and exits while the launcher keeps
        // running.
        pb.start();
        log("  started, output goes to " + out);
    }

    // The seed jar lies in the same directory as the running jar.
    private static Path seedJar() throws Exception {
        Path location = Path.of(ArxBootstrap.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        return location.getParent().resolve(JAR_NAME);
    }

    private static boolean isReadableJar(Path p) {
        if (!Files.isRegularFile(p)) {
            return false;
        }
        // A file that is not a valid zip makes ZipFile throw, which counts as unreadable.
        try (ZipFile z = new ZipFile(p.toFile())) {
            return z.getEntry("META-INF/MANIFEST.MF") != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static Path logDir() throws IOException {
        Path d = Path.of(System.getProperty("user.home"), "Library", "Logs", APP_NAME);
        Files.createDirectories(d);
        return d;
    }

    private static void log(String line) {
        System.out.println(line);
        try {
            // Write failures are ignored so that logging can never abort a start or a failure
            // report.
            Files.writeString(logDir().resolve("bootstrap.log"), line + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    // Shows the failure in a native macOS alert through osascript.
    private static void report(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log("FAILED: " + sw);
        // Double quotes become apostrophes so the text cannot end the AppleScript string early.
        String text = APP_NAME + " could not start: " + t
                + "  -  details in ~/Library/Logs/" + APP_NAME + "/bootstrap.log";
        try {
            new ProcessBuilder("/usr/bin/osascript", "-e",
                    "display alert \"" + APP_NAME + "\" message \""
                    + text.replace("\"", "'") + "\" as critical")
                    .redirectOutput(new File("/dev/null"))
                    .start().waitFor();
        } catch (Exception ignored) {
        }
    }

    private ArxBootstrap() {
    }
}
