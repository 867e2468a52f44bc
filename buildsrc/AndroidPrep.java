/*
 * Turns key=value command-line settings into the Android inputs of the build. It relinks the
 * source trees on every run. Unless the saved input fingerprint still matches, it then unpacks the
 * AARs, rewrites their resources for aapt v1, adds missing framework attributes, runs aapt
 * package, writes and compiles the R classes, and writes the Robolectric config. All steps share
 * the static settings map and the paths set in main, and they must run in main's order: aapt reads
 * the res copies that sanitize leaves under work/res, libraryR reads the R.txt and gen directory
 * aapt writes, and compileR compiles whatever gen holds.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Prepares the Android side of the Maven build (run by exec-maven-plugin in generate-sources):
 * unpacks AARs (classes onto the class paths, res/ for aapt), merges all resources with Debian's aapt v1,
 * writes R classes (app + project packages from aapt, AAR packages from their R.txt), the Robolectric
 * test config, and the source tree that both compilers read (src/main/java and stubs/, minus the files
 * named in buildsrc/excluded-files.txt).
 */
public class AndroidPrep {
    /**
     * Settings from the command line, keyed by the text before the first '=' of each argument;
     * every later step reads its inputs from here, so keys such as basedir, res, manifest, assets
     * and frameworkRes must be given for the steps that read them.
     */
    static Map<String, String> a = new HashMap<>();
    static Path base, build, work, classes, testClasses;

    public static void main(String[] args) throws Exception {
        // An argument with no '=' gives indexOf -1 and substring(0, -1) throws; a value may itself
        // contain '=' because only the first one splits, and a repeated key keeps its last value.
        for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
        base = Paths.get(a.get("basedir"));
        build = Paths.get(a.get("builddir"));
        work = build.resolve("android");
        classes = Paths.get(a.get("classes"));
        testClasses = Paths.get(a.get("testClasses"));
        Files.createDirectories(work);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        // Runs before the up-to-date check, so a changed exclusion list or a new source file takes
        // effect even when no Android input changed.
        sourceTree();
        List<Path> mainAars = listAars(work.resolve("aars-main.txt"));
        List<Path> testAars = new ArrayList<>(listAars(work.resolve("aars-test.txt")));
        // An AAR on both lists is unpacked only into the main class tree; test-only AARs go to the
        // test class tree, and their resources never reach the merge because their Aar results are
        // dropped.
        testAars.removeAll(mainAars);
        String fp = fingerprint(mainAars, testAars);
        Path fpFile = work.resolve("inputs.fingerprint");
        // Skips all Android work when the digest of AAR paths, resource files and this script
        // equals the saved one and the aapt output still exists.
        if (Files.exists(fpFile) && Files.readString(fpFile).equals(fp) && Files.exists(work.resolve("resources.ap_"))) {
            System.out.println("[AndroidPrep] up to date");
            return;
        }
        // Removed before any work and written only after the last step, so a run that fails part
        // way leaves no fingerprint and the next run rebuilds everything.
        Files.deleteIfExists(fpFile);
        long t0 = System.currentTimeMillis();
        List<Aar> aars = new ArrayList<>();
        for (Path p : mainAars) aars.add(unpack(p, classes));
        for (Path p : testAars) unpack(p, testClasses);
        sanitize(aars);
        Path extra = androidExtra(aars);
        aapt(aars, extra);
        libraryR(aars);
        compileR();
        testConfig();
        Files.writeString(fpFile, fp);
        System.out.println("[AndroidPrep] done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    // ---------------------------------------------------------------- sources
    static void sourceTree() throws IOException {
        sourceTree(build.resolve("build-src"), a.getOrDefault("sourceRoots", "src/main/java"));
        sourceTree(build.resolve("build-test-src"), a.getOrDefault("testSourceRoots", "src/test/java"));
    }

    /**
     * Rebuilds out as a tree of symbolic links to each .java and .kt file under the
     * comma-separated roots, keyed by the path inside its root so all roots merge into one package
     * layout. Exclusion entries are matched against the path relative to basedir with forward
     * slashes, e.g. src/main/java/a/B.java; blank lines and lines starting with # are ignored.
     */
    static void sourceTree(Path out, String roots) throws IOException {
        Set<String> excluded = new HashSet<>();
        Path list = base.resolve(a.getOrDefault("excluded", "buildsrc/excluded-files.txt"));
        if (Files.exists(list)) for (String l : Files.readAllLines(list)) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) excluded.add(l);
        }
        // Cleared first so files removed from a root or newly excluded do not linger as stale
        // links.
        if (Files.exists(out)) deleteTree(out);
        Files.createDirectories(out);
        Map<String, Path> seen = new HashMap<>();
        int n = 0;
        for (String root : roots.split(",")) {
            Path r = base.resolve(root.trim());
            // A root that is not a directory is skipped rather than failing the run.
            if (!Files.isDirectory(r)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.walk(r)) {
                files = s.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".kt")).collect(Collectors.toList());
            }
            for (Path f : files) {
                String rel = base.relativize(f).toString().replace('\\', '/');
                if (excluded.contains(rel)) continue;
                String inTree = r.relativize(f).toString();
                // Two roots giving the same relative path, e.g. src/main/java/a/B.java and
                // stubs/a/B.java, would need one link in one place, so this fails the run instead
                // of letting one file win.
                if (seen.containsKey(inTree)) throw new IllegalStateException("same source path in two roots: " + f + " and " + seen.get(inTree));
                seen.put(inTree, f);
                Path link = out.resolve(inTree);
                Files.createDirectories(link.getParent());
                // Links point at absolute paths, so they resolve wherever the out tree sits.
                Files.createSymbolicLink(link, f.toAbsolutePath());
                n++;
            }
        }
        System.out.println("[AndroidPrep] " + out.getFileName() + ": " + n + " files (left out: buildsrc/excluded-files.txt)");
    }

    // ---------------------------------------------------------------- AARs
    record Aar(String name, Path dir, String pkg) {}

    /**
     * Expects one line of paths joined by the platform path separator; a missing or blank file
     * yields an empty list.
     */
    static List<Path> listAars(Path f) throws IOException {
        if (!Files.exists(f)) return List.of();
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    /**
     * Digest of what the Android steps depend on: the AAR paths in order, tagged M or T, then the
     * path, size and modification time of each file under the manifest, res and assets settings in
     * sorted walk order, then the bytes of the file named by self. AAR contents are covered only
     * through their paths, while touching any project resource forces a rebuild.
     */
    static String fingerprint(List<Path> main, List<Path> test) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path p : main) md.update(("M" + p).getBytes());
        for (Path p : test) md.update(("T" + p).getBytes());
        for (String k : new String[]{"manifest", "res", "assets"}) {
            Path p = Paths.get(a.get(k));
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.sorted().collect(Collectors.toList())) {
                    if (!Files.isRegularFile(f)) continue;
                    md.update((f + ":" + Files.size(f) + ":" + Files.getLastModifiedTime(f).toMillis()).getBytes());
                }
            }
        }
        md.update(Files.readAllBytes(Paths.get(a.get("self"))));
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Extracts the AAR once into work/aar/<name>; the .done marker is written only after
     * extraction, so a half-finished directory is wiped and unzipped again. The jars are unpacked
     * into classesOut on every call, and the package comes from the manifest's package attribute,
     * or null when there is none, which libraryR treats as no R class.
     */
    static Aar unpack(Path aar, Path classesOut) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve("aar").resolve(name);
        if (!Files.exists(dir.resolve(".done"))) {
            if (Files.exists(dir)) deleteTree(dir);
            unzip(aar, dir, null);
            Files.writeString(dir.resolve(".done"), "");
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
            s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        // classes.jar goes first, then the libs jars in sorted order, so later jars overwrite
        // same-named classes. module-info, the jar manifest and signature files are dropped, since
        // each jar carries its own and they do not belong in one shared class tree.
        for (Path j : jars) unzip(j, classesOut, n -> !(n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || n.endsWith("/")));
        String pkg = null;
        Path man = dir.resolve("AndroidManifest.xml");
        if (Files.exists(man)) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
            if (m.find()) pkg = m.group(1);
        }
        return new Aar(name, dir, pkg);
    }

    /**
     * Copies each file entry of zip under out, replacing existing files; when keep is not null, it
     * filters entries by name. An entry whose normalised target lands outside out, such as ../x,
     * is skipped.
     */
    static void unzip(Path zip, Path out, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                String n = e.getName();
                if (e.isDirectory() || (keep != null && !keep.test(n))) continue;
                Path t = out.resolve(n).normalize();
                if (!t.startsWith(out)) continue;
                Files.createDirectories(t.getParent());
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---------------------------------------------------------------- aapt v1 compatibility rewrites of AAR res
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    static void sanitize(List<Aar> aars) throws IOException {
        Map<String, String> macros = new HashMap<>();
        for (Aar x : aars) {
            Path res = x.dir.resolve("res");
            if (!Files.isDirectory(res)) continue;
            for (Path f : files(res)) if (f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values")) {
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        Path resOut = work.resolve("res");
        // Cleared so resources of an AAR no longer on the list are not passed to aapt.
        if (Files.exists(resOut)) deleteTree(resOut);
        // Each @+id/name declared inline in an AAR's XML is collected, so it can also be written
        // as an explicit id item in values/aapt1_ids.xml.
        Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Aar x : aars) {
            Path res = x.dir.resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path out = resOut.resolve(x.name);
            Set<String> ids = new TreeSet<>();
            for (Path f : files(res)) {
                Path t = out.resolve(res.relativize(f).toString());
                Files.createDirectories(t.getParent());
                if (!f.toString().endsWith(".xml")) { Files.copy(f, t); continue; }
                String s = Files.readString(f, StandardCharsets.UTF_8);
                Matcher pm = plusId.matcher(s);
                while (pm.find()) ids.add(pm.group(1));
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    s = MACRO.matcher(s).replaceAll("");
                    // Rewrites both the self-closing <id name="x"/> and the empty open/close form
                    // into <item type="id" name="x"/>.
                    s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                    // Drops format from android: attr declarations whether it comes before or
                    // after the name, e.g. <attr format="color" name="android:tint"/> becomes
                    // <attr name="android:tint"/>.
                    s = s.replaceAll("(<attr\\s+)format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "$1$2");
                    s = s.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                    // A dimen whose text ends in %, e.g. <dimen name="w">50%</dimen>, becomes a
                    // generic dimen item with the same name and text.
                    s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                }
                if (s.contains("@macro/")) {
                    // Up to five passes, so a macro whose value itself holds @macro/ is expanded
                    // too; an unknown name keeps its original reference text, and quoteReplacement
                    // keeps a $ or \ in a value literal.
                    for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                        Matcher mm = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                        StringBuilder sb = new StringBuilder();
                        while (mm.find()) mm.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(mm.group(1), mm.group(0))));
                        mm.appendTail(sb);
                        s = sb.toString();
                    }
                }
                Files.writeString(t, s, StandardCharsets.UTF_8);
            }
            // Only written when at least one id was found; the TreeSet makes the ids sorted and
            // unique.
            if (!ids.isEmpty()) {
                Files.createDirectories(out.resolve("values"));
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
                for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
                Files.writeString(out.resolve("values/aapt1_ids.xml"), sb.append("</resources>\n"));
            }
        }
    }

    /** android:* attributes that the AARs use but API 29's framework-res.apk lacks: a small "android" package with their real ids. */
    static Path androidExtra(List<Aar> aars) throws Exception {
        // Gathers every android: name used in the copied AAR res and the project res, both as
        // declared names (name="android:x") and as XML attributes (android:x=), e.g.
        // android:layout_width= yields layout_width.
        Set<String> used = new TreeSet<>();
        Pattern p1 = Pattern.compile("name=\"android:([A-Za-z0-9_]+)\"");
        Pattern p2 = Pattern.compile("android:([A-Za-z0-9_]+)=");
        List<Path> roots = new ArrayList<>();
        roots.add(work.resolve("res"));
        if (Files.isDirectory(Paths.get(a.get("res")))) roots.add(Paths.get(a.get("res")));
        for (Path r : roots) for (Path f : files(r)) {
            if (!f.toString().endsWith(".xml")) continue;
            String s = Files.readString(f, StandardCharsets.UTF_8);
            Matcher m = p1.matcher(s);
            while (m.find()) used.add(m.group(1));
            m = p2.matcher(s);
            while (m.find()) used.add(m.group(1));
        }
        Set<String> known = new HashSet<>();
        // Names already in framework-res come from parsing aapt's dump for android:attr spec
        // lines; stderr is merged in and read to the end before waitFor.
        Process pr = new ProcessBuilder("aapt", "dump", "resources", a.get("frameworkRes")).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
            String l;
            while ((l = r.readLine()) != null) { Matcher m = spec.matcher(l); if (m.find()) known.add(m.group(1)); }
        }
        pr.waitFor();
        Map<String, Integer> ids = new TreeMap<>();
        // Loads android.R$attr from the androidAll jar with no parent loader and without
        // initialising it, and reads each unknown name's static int as its id; names that are not
        // fields are ignored.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(a.get("androidAll")).toUri().toURL()}, null)) {
            Class<?> c = Class.forName("android.R$attr", false, cl);
            for (String u : used) {
                if (known.contains(u)) continue;
                try { ids.put(u, c.getField(u).getInt(null)); } catch (NoSuchFieldException e) { /* not a framework attr */ }
            }
        }
        // A null result tells aapt() to add no second -I include.
        if (ids.isEmpty()) return null;
        Path dir = work.resolve("android-extra");
        if (Files.exists(dir)) deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        StringBuilder attrs = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        for (var e : ids.entrySet()) {
            // Declares each attr with every format so any value form an AAR gives it is accepted,
            // while public.xml pins the id taken from android.R$attr.
            attrs.append("  <attr name=\"").append(e.getKey()).append("\" format=\"reference|color|dimension|float|integer|string|boolean|enum|flags|fraction\"/>\n");
            // toHexString drops leading zeros, e.g. 16844037 becomes 0x1010505.
            pub.append("  <public type=\"attr\" name=\"").append(e.getKey()).append("\" id=\"0x").append(Integer.toHexString(e.getValue())).append("\"/>\n");
        }
        Files.writeString(dir.resolve("res/values/attrs.xml"), attrs.append("</resources>\n"));
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n"));
        // Packages the attrs with their pinned ids into android-extra.apk, which aapt() includes
        // after framework-res.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(),
                "-F", dir.resolve("android-extra.apk").toString()));
        System.out.println("[AndroidPrep] android attrs newer than framework-res: " + ids.keySet());
        return dir.resolve("android-extra.apk");
    }

    /**
     * Runs aapt package once over the app manifest, the project res and each sanitized AAR res. It
     * writes R.java sources into gen, the resource table into resources.ap_, and R.txt into work.
     * Project res comes first among the -S directories, so it takes precedence over AAR resources;
     * --auto-add-overlay lets the later directories add resources the earlier ones lack.
     */
    static void aapt(List<Aar> aars, Path extra) throws Exception {
        Path gen = work.resolve("gen");
        if (Files.exists(gen)) deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "--max-res-version", "29", "-M", a.get("manifest"), "-J", gen.toString(), "-F", work.resolve("resources.ap_").toString(),
                "--output-text-symbols", work.toString(), "-I", a.get("frameworkRes")));
        if (extra != null) { cmd.add("-I"); cmd.add(extra.toString()); }
        // Passed through as given; libraryR splits the same setting on ':' to know which packages
        // aapt already covers.
        if (!a.getOrDefault("extraPackages", "").isEmpty()) { cmd.add("--extra-packages"); cmd.add(a.get("extraPackages")); }
        if (Files.isDirectory(Paths.get(a.get("res")))) { cmd.add("-S"); cmd.add(a.get("res")); }
        for (Aar x : aars) {
            Path r = work.resolve("res").resolve(x.name);
            if (Files.isDirectory(r)) { cmd.add("-S"); cmd.add(r.toString()); }
        }
        if (Files.isDirectory(Paths.get(a.get("assets")))) { cmd.add("-A"); cmd.add(a.get("assets")); }
        run(cmd);
    }

    /**
     * Writes R classes for AAR packages that aapt did not. Each line of an AAR's R.txt, like "int
     * id toolbar 0x7f0a0001", splits into type, class, name and value, and the declaration takes
     * its type and value from aapt's merged R.txt for the same class and name. Library code thus
     * sees the ids that resources.ap_ actually holds. AARs without a package or R.txt, or whose
     * package is the app or an extra package, are skipped.
     */
    static void libraryR(List<Aar> aars) throws IOException {
        Map<String, String> merged = new HashMap<>();
        for (String l : Files.readAllLines(work.resolve("R.txt"))) {
            String[] f = l.split(" ", 4);
            // The split limit of 4 keeps an int[] value like { 0x1, 0x2 } whole as the fourth
            // field; shorter lines are ignored.
            if (f.length == 4) merged.put(f[1] + " " + f[2], f[0] + " " + f[3]);
        }
        Set<String> aaptPackages = new HashSet<>();
        aaptPackages.add(a.get("appPackage"));
        for (String p : a.getOrDefault("extraPackages", "").split(":")) if (!p.isEmpty()) aaptPackages.add(p);
        Map<String, Map<String, TreeMap<String, String>>> byPkg = new TreeMap<>();
        List<String> missing = new ArrayList<>();
        for (Aar x : aars) {
            Path rtxt = x.dir.resolve("R.txt");
            if (x.pkg == null || aaptPackages.contains(x.pkg) || !Files.exists(rtxt)) continue;
            var types = byPkg.computeIfAbsent(x.pkg, k -> new TreeMap<>());
            for (String l : Files.readAllLines(rtxt)) {
                String[] f = l.split(" ", 4);
                if (f.length < 4) continue;
                String key = f[1] + " " + f[2];
                String v = merged.get(key);
                String decl;
                // A symbol missing from the merged table is still declared, as 0 or an empty
                // array, so library code compiles; it is recorded in missing-symbols.txt.
                if (v == null) {
                    missing.add(x.pkg + " " + key);
                    decl = f[0].equals("int[]") ? "int[] " + f[2] + " = {}" : "int " + f[2] + " = 0";
                } else {
                    String[] tv = v.split(" ", 2);
                    decl = tv[0].equals("int[]") ? "int[] " + f[2] + " = " + tv[1] : "int " + f[2] + " = " + tv[1];
                }
                // The TreeMaps sort classes and fields so the generated source is the same on each
                // run; a repeated class and name keeps the last line's declaration.
                types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], decl);
            }
        }
        Path gen = work.resolve("gen");
        for (var e : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String d : t.getValue().values()) sb.append("    public static ").append(d).append(";\n");
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }
        // Written even when the list is empty, replacing the previous run's list.
        Files.write(work.resolve("missing-symbols.txt"), missing);
    }

    /**
     * Compiles every .java under gen, both aapt's and libraryR's output, into the main classes
     * tree at Java 8 level, and fails the run on any compile error; the printed count is the
     * number of source files.
     */
    static void compileR() throws IOException {
        List<File> srcs;
        try (Stream<Path> s = Files.walk(work.resolve("gen"))) {
            srcs = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = jc.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            List<String> opts = List.of("-d", classes.toString(), "-nowarn", "-source", "8", "-target", "8", "-Xlint:-options", "-proc:none");
            boolean ok = jc.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(srcs)).call();
            if (!ok) throw new IllegalStateException("R classes do not compile");
        }
        System.out.println("[AndroidPrep] R classes: " + srcs.size() + " packages");
    }

    /**
     * Writes the properties Robolectric reads from the test class path: the absolute paths of the
     * resource apk and manifest, and the app package as its custom package.
     */
    static void testConfig() throws IOException {
        Path f = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "android_resource_apk=" + work.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_merged_manifest=" + Paths.get(a.get("manifest")).toAbsolutePath() + "\n"
                + "android_custom_package=" + a.get("appPackage") + "\n");
    }

    // ---------------------------------------------------------------- helpers
    static void run(List<String> cmd) throws Exception {
        // Merges stderr into stdout and reads it fully before waitFor; the output is printed only
        // when the exit code is non-zero.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        int rc = p.waitFor();
        if (rc != 0) {
            System.out.println(out);
            throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed with " + rc);
        }
    }

    /**
     * Returns regular files in sorted order, so copies and collected names come out in the same
     * order on each run.
     */
    static List<Path> files(Path root) throws IOException {
        try (Stream<Path> s = Files.walk(root)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    /**
     * Deletes each file, then each directory after its contents; symbolic links are not followed,
     * so the linked source trees lose only their links.
     */
    static void deleteTree(Path p) throws IOException {
        Files.walkFileTree(p, new SimpleFileVisitor<>() {
            public FileVisitResult visitFile(Path f, BasicFileAttributes at) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
            public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException { Files.delete(d); return FileVisitResult.CONTINUE; }
        });
    }
}
