/*
 * Unpacks each AAR in target/aars into target/aar, spreads its jars into the class output
 * directories, and gathers its resource directory and manifest package for one aapt run. main
 * drives everything in order: extract, build the aapt command, run aapt, then write the
 * Robolectric properties. The properties file is written only once aapt has exited with status
 * zero. unzip is the only helper.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by the pom as a source-file program: java AarResources.java BASEDIR AAPT
 * FRAMEWORK_RES [EXTRA_R_PACKAGE ...].
 * Maven copies the AARs to target/aars; this puts their classes on the class path (target/classes,
 * or target/test-classes for the test libraries), runs aapt over the app's res and theirs to write
 * R and the resource APK, and writes the test_config.properties through which Robolectric finds
 * them.
 */
public class AarResources {
    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File target = new File(base, "target");
        File classes = new File(target, "classes");
        File testClasses = new File(target, "test-classes");
        File[] aars = new File(target, "aars").listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting by file name fixes the order of the -S overlays and of the packages across runs.
        java.util.Arrays.sort(aars);
        File manifest = new File(base, "src/main/AndroidManifest.xml");
        File gen = new File(target, "generated-sources/r");
        File apk = new File(target, "resources.ap_");
        gen.mkdirs();

        // With --auto-add-overlay, the later -S directories may add resources that the app's own
        // res does not define.
        List<String> cmd = new ArrayList<>(List.of(args[1], "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.getPath(), "-S", new File(base, "src/main/res").getPath()));
        List<String> packages = new ArrayList<>();
        // Arguments from index 3 onward name extra packages that also get an R class.
        for (int i = 3; i < args.length; i++) {
            packages.add(args[i]);
        }
        for (File aar : aars) {
            // Test-library AARs only feed test-classes; they add no resources and no package to
            // aapt.
            boolean forTests = aar.getName().startsWith("androidx.test");
            File dir = new File(target, "aar/" + aar.getName().replace(".aar", ""));
            unzip(aar, dir);
            File jar = new File(dir, "classes.jar");
            if (jar.exists()) {
                unzip(jar, forTests ? testClasses : classes);
            }
            File[] libs = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
            // listFiles returns null when the AAR has no libs directory, so an empty array stands
            // in.
            for (File lib : libs == null ? new File[0] : libs) {
                unzip(lib, forTests ? testClasses : classes);
            }
            File res = new File(dir, "res");
            String[] resDirs = res.list();
            // A res directory that is missing or empty is left out, so aapt gets no empty overlay.
            if (!forTests && resDirs != null && resDirs.length > 0) {
                cmd.add("-S");
                cmd.add(res.getPath());
            }
            String aarManifest = Files.readString(new File(dir, "AndroidManifest.xml").toPath(), StandardCharsets.UTF_8);
            // Only the first package attribute in the AAR manifest is taken.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(aarManifest);
            if (!forTests && m.find()) {
                packages.add(m.group(1));
            }
        }
        cmd.addAll(List.of("-I", args[2], "-J", gen.getPath(), "-F", apk.getPath(),
                "--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero aapt exit stops the build before test_config.properties is written.
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed: " + String.join(" ", cmd));
        }

        File config = new File(testClasses, "com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "android_resource_apk=" + apk.getAbsolutePath() + "\n"
                + "android_merged_manifest=" + manifest.getAbsolutePath() + "\n"
                + "android_custom_package=com.galmetix.app.gearconfig\n", StandardCharsets.UTF_8);
    }

    static void unzip(File zip, File into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File out = new File(into, e.getName());
                // Entries whose canonical path falls outside the target directory, and all
                // META-INF entries, are skipped.
                if (!out.getCanonicalPath().startsWith(into.getCanonicalPath()) || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent directories are created here because a zip need not list directory
                    // entries before the files inside them.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream o = new FileOutputStream(out)) {
                        in.transferTo(o);
                    }
                }
            }
        }
    }
}
