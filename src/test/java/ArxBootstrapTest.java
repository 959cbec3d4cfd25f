/*
 * Runs ArxBootstrap as a separate JVM with user.home and HOME pointed at each test's temporary
 * folder, then checks its exit status, its captured output and the files it leaves under the
 * Library folders there. Each start call overwrites the shared out field, which the assertions
 * that follow then read. The tests cover copying Launcher.jar from the bundle, keeping a readable
 * jar while replacing broken ones, the dry-run command line, and status 1 when no bundle sits
 * beside the class folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs ArxBootstrap in a child JVM whose user.home (and HOME) is a temporary folder; the bundle
// beside target/classes is the stand-in target/Launcher.jar that the build makes.
class ArxBootstrapTest {

    static final Path CLASSES = Path.of("target/classes").toAbsolutePath();
    static final Path BUNDLE = Path.of("target/Launcher.jar").toAbsolutePath();
    /**
     * The child uses the same Java runtime as the test, and the dry-run test expects this exact
     * path at the start of the printed command.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * A fresh folder for each test, so files written in one test never reach another.
     */
    @TempDir
    Path home;
    String out;

    Path dir() {
        return home.resolve("Library/Application Support/ArxCraft");
    }

    Path logs() {
        return home.resolve("Library/Logs/ArxCraft");
    }

    int start(Path classPath, boolean dryRun) throws Exception {
        // Standard error is merged into standard output, so a single readAllBytes collects
        // everything; reading before waitFor keeps the child from blocking on a full pipe.
        ProcessBuilder pb = new ProcessBuilder(JAVA, "-Duser.home=" + home, "-cp",
                classPath.toString(), "ArxBootstrap").redirectErrorStream(true);
        pb.environment().put("HOME", home.toString());
        // Removed first, so a value inherited from the test runner cannot turn a normal run into a
        // dry run.
        pb.environment().remove("ARXCRAFT_BOOTSTRAP_DRYRUN");
        if (dryRun) {
            pb.environment().put("ARXCRAFT_BOOTSTRAP_DRYRUN", "");
        }
        Process p = pb.start();
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    void firstStartSeedsTheJarAndStartsTheLauncher() throws Exception {
        assertEquals(0, start(CLASSES, false));

        assertArrayEquals(Files.readAllBytes(BUNDLE), Files.readAllBytes(dir().resolve("Launcher.jar")));
        assertFalse(Files.exists(dir().resolve("Launcher.jar.part")));
        Path launcherLog = logs().resolve("launcher.log");
        String line = "";
        // The launcher may still be writing after the bootstrap exits, so its log is checked every
        // 100 ms, up to 200 times (about 20 seconds).
        for (int i = 0; i < 200 && !line.contains("noJavaCheck"); i++) {
            Thread.sleep(100);
            line = Files.exists(launcherLog) ? Files.readString(launcherLog) : "";
        }
        assertTrue(line.contains(dir() + " with launcher.noJavaCheck=true"), line);
        String log = Files.readString(logs().resolve("bootstrap.log"));
        assertTrue(log.contains("  seeded from the bundle\n  started, output goes to " + launcherLog), log);
    }

    @Test
    void keepsAGoodJarAndReseedsDamagedOnes() throws Exception {
        // Builds a valid jar that holds only a manifest; a dry run must leave it byte for byte
        // unchanged.
        Path jar = Files.createDirectories(dir()).resolve("Launcher.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (OutputStream o = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
        }
        byte[] good = Files.readAllBytes(jar);
        start(CLASSES, true);
        assertArrayEquals(good, Files.readAllBytes(jar));

        // A file that is not a zip must be replaced with the bundle's bytes.
        Files.writeString(jar, "not a zip");
        start(CLASSES, true);
        assertArrayEquals(Files.readAllBytes(BUNDLE), Files.readAllBytes(jar));

        // A zip with an entry but no manifest must be replaced too.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(jar))) {
            z.putNextEntry(new ZipEntry("a.txt"));
        }
        start(CLASSES, true);
        assertArrayEquals(Files.readAllBytes(BUNDLE), Files.readAllBytes(jar));
    }

    @Test
    void dryRunPrintsTheCommandAndStartsNothing() throws Exception {
        assertEquals(0, start(CLASSES, true));

        assertTrue(out.endsWith(JAVA + " -Dlauncher.noJavaCheck=true -jar "
                + dir().resolve("Launcher.jar") + System.lineSeparator()), out);
        assertFalse(Files.exists(logs().resolve("launcher.log")));
    }

    @Test
    void aMissingBundleFailsWithStatusOne(@TempDir Path alone) throws Exception {
        // As with target/classes, the bundle is looked for beside the class folder.
        Path classes = Files.createDirectory(alone.resolve("classes"));
        // Only the class file is copied, so alone/Launcher.jar does not exist and the log should
        // mark it MISSING.
        Files.copy(CLASSES.resolve("ArxBootstrap.class"), classes.resolve("ArxBootstrap.class"));

        assertEquals(1, start(classes, false));
        String log = Files.readString(logs().resolve("bootstrap.log"));
        assertTrue(log.contains("  seed: " + alone.resolve("Launcher.jar") + " (MISSING)"), log);
        assertTrue(log.contains("FAILED: java.nio.file.NoSuchFileException"), log);
    }
}
