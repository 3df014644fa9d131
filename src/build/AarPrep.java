/*
 * Turns a list of AAR files into inputs for a plain Java build. main reads paired options, unpacks
 * each AAR once into its own folder, and copies the classes of its jars into the class output
 * folder. It also collects each AAR's res and assets folders and, when the AAR exports R, its
 * manifest package. If an aapt option is given, runAapt feeds the app's resources and these
 * collected folders to one aapt package call, which writes R sources and the resource apk. Unpack
 * stamps and the no-overwrite copy let reruns skip work already done.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run as a JDK single-file program (Maven cannot unpack AARs):
 * unzips each AAR of a class-path list, copies its classes into the class output folder and,
 * when asked, runs aapt over the app's and the AARs' resources to make R and the resource apk.
 */
public class AarPrep {

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        // Arguments are read in pairs and the first two characters of each name are dropped, so
        // "--classes out" stores key classes. A trailing unpaired argument is ignored, and a
        // repeated name keeps its last value.
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].substring(2), args[i + 1]);
        }
        Path unpack = Path.of(opts.get("unpack"));
        Path classes = Path.of(opts.get("classes"));
        Files.createDirectories(classes);
        // The list holds AAR paths joined by the platform path separator. Trimming drops a
        // trailing newline, and an empty file gives no AARs rather than one empty path.
        String list = Files.readString(Path.of(opts.get("aars"))).trim();
        List<Path> resDirs = new ArrayList<>();
        List<Path> assetDirs = new ArrayList<>();
        Set<String> extraPackages = new LinkedHashSet<>();
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            Path aarPath = Path.of(aar);
            // For example, <repo>/org/acme/widget/<ver>/widget-<ver>.aar unpacks to
            // acme_widget-<ver>. The group prefix keeps same-named artifacts of different groups
            // apart.
            Path dir = unpack.resolve(groupSegment(aarPath) + "_" + aarPath.getFileName().toString().replace(".aar", ""));
            Path stamp = dir.resolve(".unpacked");
            // The stamp is written only after unzip returns, so an unpack that failed midway
            // leaves no stamp and is redone on the next run.
            if (!Files.exists(stamp)) {
                unzip(aarPath, dir);
                Files.writeString(stamp, aar);
            }
            List<Path> jars = new ArrayList<>();
            jars.add(dir.resolve("classes.jar"));
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                if (Files.exists(jar)) {
                    copyClasses(jar, classes);
                }
            }
            Path res = dir.resolve("res");
            boolean hasRes = nonEmpty(res);
            if (hasRes) {
                resDirs.add(res);
            }
            if (nonEmpty(dir.resolve("assets"))) {
                assetDirs.add(dir.resolve("assets"));
            }
            Path rTxt = dir.resolve("R.txt");
            // A present R.txt decides by its size, so an AAR with an empty R.txt gets no R class
            // even if it has resources. Without an R.txt, a non-empty res folder counts as
            // exporting R.
            boolean exportsR = Files.exists(rTxt) ? Files.size(rTxt) > 0 : hasRes;
            if (exportsR) {
                // The set drops packages shared by several AARs and keeps first-seen order.
                extraPackages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        if (opts.containsKey("aapt")) {
            runAapt(opts, resDirs, assetDirs, extraPackages);
        }
    }

    private static String groupSegment(Path aar) {
        // .../repository/<group path>/<artifact>/<version>/<file>.aar
        Path group = aar.getParent().getParent().getParent();
        // Only the last segment of the group path is returned, e.g. acme for org/acme. A path with
        // fewer than three parents throws NullPointerException.
        return group.getFileName().toString();
    }

    private static boolean nonEmpty(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.findAny().isPresent();
        }
    }

    private static void unzip(Path zip, Path target) throws IOException {
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Names are resolved and normalized first, and any whose result falls outside the
                // target folder, such as one starting with ../, is skipped.
                Path out = target.resolve(e.getName()).normalize();
                if (!out.startsWith(target)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zf.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    private static void copyClasses(Path jar, Path classes) throws IOException {
        try (ZipFile zf = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                if (e.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                    continue;
                }
                Path out = classes.resolve(name).normalize();
                // Existing files are never overwritten. The first jar to supply a path keeps it,
                // so list order decides duplicates, and reruns skip files already copied.
                if (!out.startsWith(classes) || Files.exists(out)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zf.getInputStream(e)) {
                    Files.copy(in, out);
                }
            }
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package attribute found in the manifest text. If there is none, the
        // build stops with IOException.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        if (!m.find()) {
            throw new IOException("no package in " + manifest);
        }
        return m.group(1);
    }

    private static void runAapt(Map<String, String> opts, List<Path> resDirs, List<Path> assetDirs,
                                Set<String> extraPackages) throws Exception {
        Path gen = Path.of(opts.get("gen"));
        Files.createDirectories(gen);
        // -m puts R.java under package folders in gen, and -f overwrites earlier output. The app's
        // res folder is the first -S, ahead of every AAR folder.
        List<String> cmd = new ArrayList<>(List.of(opts.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", opts.get("manifest"), "-I", opts.get("framework"), "-J", gen.toString(),
                "-F", opts.get("apk"), "--custom-package", opts.get("package"), "-S", opts.get("res")));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // For example, src/main/res gives src/main/assets, which is added only if it has entries.
        Path appAssets = Path.of(opts.get("res")).resolveSibling("assets");
        if (nonEmpty(appAssets)) {
            cmd.add("-A");
            cmd.add(appAssets.toString());
        }
        for (Path assets : assetDirs) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        if (!extraPackages.isEmpty()) {
            cmd.add("--extra-packages");
            // Joined with colons, e.g. a.b:c.d, so aapt also emits an R class in each AAR package.
            cmd.add(String.join(":", extraPackages));
        }
        // aapt's output goes to this console. A non-zero exit aborts before the Manifest cleanup.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // The app keeps its own checked-in Manifest class; drop aapt's copy of it.
        Files.deleteIfExists(gen.resolve(opts.get("package").replace('.', '/')).resolve("Manifest.java"));
    }
}
