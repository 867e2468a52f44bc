/*
 * Finds which source files compile against the test class path the Maven build prepared. Each
 * round compiles the included Kotlin files, dropping failing ones and retrying until the rest
 * compile, then runs javac on all included Java files against the Kotlin output, collecting errors
 * per file. Count mode runs one round and prints errors per file, writing full messages to
 * errors.txt. Grow mode removes every file with errors and repeats until a round removes nothing,
 * then writes all removed files as the exclusion list.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.tools.*;

/**
 * Compiles every source file (src/main/java, stubs/ and src/test/java, the left-out ones too, in one run on the test
 * class path) and counts the errors per file.
 * Run after `mvn generate-sources` (which writes the class path lists and R classes):
 *   java buildsrc/Grow.java count [path-prefix...]   errors per file (all, or only under the prefixes); full messages in <build>/android/errors.txt
 *   java buildsrc/Grow.java grow                     leaves out each file that does not compile, and what then fails, until the rest compiles;
 *                                                    writes buildsrc/excluded-files.txt
 * -Dbuild=<dir> selects the build directory (default target); -Dout=<file> writes the grown list elsewhere (then build
 * with `mvn test -DexcludedList=<file>`).
 */
public class Grow {
    /**
     * Paths resolve against the working directory, so the tool must run from the project root.
     */
    static Path base = Paths.get("").toAbsolutePath();
    static Path build = base.resolve(System.getProperty("build", "target"));
    /**
     * Every file under these roots is compiled, including ones already on the exclusion list, so
     * each grow run starts from the full set.
     */
    static String[] roots = {"src/main/java", "stubs", "src/test/java"};
    /**
     * Selects the compiler jars in the local Maven repository; if this version is not installed,
     * kotlinCompilerClasspath falls back to the highest installed one.
     */
    static String kotlinVersion = System.getProperty("kotlin", "2.2.21");

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "count";
        List<String> all = new ArrayList<>();
        for (String r : roots) {
            Path p = base.resolve(r);
            if (!Files.isDirectory(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                s.filter(Files::isRegularFile).map(f -> base.relativize(f).toString())
                        .filter(f -> f.endsWith(".java") || f.endsWith(".kt")).sorted().forEach(all::add);
            }
        }
        Map<String, List<String>> errors = new TreeMap<>();
        Set<String> included = new TreeSet<>(all);
        int round = 0;
        while (true) {
            round++;
            Set<String> before = new TreeSet<>(included);
            compile(included, errors, mode.equals("grow"));
            if (!mode.equals("grow")) break;
            // A file that fails is dropped, and files that failed only through it fail in the next
            // round. For example, if A.java fails and B.java uses A, round 1 drops A, round 2
            // drops B, round 3 drops nothing and stops.
            included.removeAll(errors.keySet());
            System.out.println("[grow] round " + round + ": " + (before.size() - included.size()) + " more left out, " + included.size() + " compile");
            if (included.equals(before)) break;
            // Cleared so the next round's map holds only that round's errors.
            errors.clear();
        }
        if (mode.equals("grow")) {
            List<String> out = new ArrayList<>(List.of("# First-commit files left out of the build (read by both compilers through buildsrc/AndroidPrep.java).",
                    "# Written by `java buildsrc/Grow.java grow`: each file that does not compile yet, and each that needs one of them."));
            // Kept in the sorted order of all, after the two header lines that the printed count
            // subtracts.
            for (String f : all) if (!included.contains(f)) out.add(f);
            Path target = base.resolve(System.getProperty("out", "buildsrc/excluded-files.txt"));
            Files.write(target, out);
            System.out.println("[grow] " + (out.size() - 2) + " files left out, written to " + target);
            return;
        }
        // Arguments after the mode are path prefixes; with none, every file with errors is
        // reported.
        List<String> prefixes = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        StringBuilder full = new StringBuilder();
        int total = 0, files = 0;
        for (var e : errors.entrySet()) {
            if (!prefixes.isEmpty() && prefixes.stream().noneMatch(e.getKey()::startsWith)) continue;
            System.out.printf("%5d %s%n", e.getValue().size(), e.getKey());
            total += e.getValue().size();
            files++;
            for (String m : e.getValue()) full.append(m).append('\n');
        }
        Files.writeString(build.resolve("android/errors.txt"), full.toString());
        System.out.println("[count] " + total + " errors in " + files + " files; messages in " + build.resolve("android/errors.txt"));
    }

    /**
     * Main and test class directories, then the jar list that the Maven build wrote as one line
     * joined by the path separator.
     */
    static String classpath() throws IOException {
        String jars = Files.readString(build.resolve("android/jars-test.txt")).trim();
        return build.resolve("classes") + File.pathSeparator + build.resolve("test-classes") + File.pathSeparator + jars;
    }

    /** Kotlin first (dropping failing .kt files until the rest compiles), then javac on all included .java files. */
    static void compile(Set<String> included, Map<String, List<String>> errors, boolean quietKotlin) throws Exception {
        List<String> kt = included.stream().filter(f -> f.endsWith(".kt")).collect(Collectors.toList());
        List<String> java = included.stream().filter(f -> f.endsWith(".java")).collect(Collectors.toList());
        Path ktOut = build.resolve("grow/kotlin");
        deleteTree(ktOut);
        Files.createDirectories(ktOut);
        // Each kotlinc run also gets all included .java files as sources. Kotlin files with errors
        // are recorded and dropped and the output is rebuilt from empty, until a run reports no
        // Kotlin errors or no .kt file is left.
        while (!kt.isEmpty()) {
            Map<String, List<String>> ke = kotlinc(kt, java, ktOut);
            if (ke.isEmpty()) break;
            errors.putAll(ke);
            kt.removeAll(ke.keySet());
            deleteTree(ktOut);
            Files.createDirectories(ktOut);
        }
        Path javaOut = build.resolve("grow/java");
        deleteTree(javaOut);
        Files.createDirectories(javaOut);
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> dc = new DiagnosticCollector<>();
        try (StandardJavaFileManager fm = jc.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // -XDshould-stop.ifError=FLOW lets javac keep analysing after errors, so one run
            // reports them across all files, and -Xmaxerrs lifts the report cap; the compiler's
            // own text output is discarded in a StringWriter.
            List<String> opts = List.of("-d", javaOut.toString(), "-cp", ktOut + File.pathSeparator + classpath(), "-source", "8", "-target", "8",
                    "-proc:none", "-nowarn", "-Xlint:none", "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW", "-encoding", "UTF-8");
            List<File> files = java.stream().map(f -> base.resolve(f).toFile()).collect(Collectors.toList());
            jc.getTask(new StringWriter(), fm, dc, opts, null, fm.getJavaFileObjectsFromFiles(files)).call();
        }
        for (Diagnostic<? extends JavaFileObject> d : dc.getDiagnostics()) {
            // Only errors tied to a source file count; each is stored under the file's path
            // relative to the project root as a one-line message with its line number.
            if (d.getKind() != Diagnostic.Kind.ERROR || d.getSource() == null) continue;
            String f = base.relativize(Paths.get(d.getSource().toUri())).toString();
            errors.computeIfAbsent(f, k -> new ArrayList<>()).add(f + ":" + d.getLineNumber() + ": " + d.getMessage(null).replace('\n', ' '));
        }
    }

    static Map<String, List<String>> kotlinc(List<String> kt, List<String> java, Path out) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("java", "-Xmx3g", "-cp", kotlinCompilerClasspath(), "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
                "-d", out.toString(), "-cp", classpath(), "-jvm-target", "1.8", "-no-stdlib", "-no-reflect", "-nowarn",
                "-Xnullability-annotations=@android.annotation:warn"));
        Path argFile = build.resolve("grow/kotlinc-sources.txt");
        Files.createDirectories(argFile.getParent());
        List<String> srcs = new ArrayList<>(kt);
        srcs.addAll(java);
        Files.write(argFile, srcs.stream().map(s -> base.resolve(s).toString()).collect(Collectors.toList()));
        cmd.add("@" + argFile);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        Map<String, List<String>> errs = new TreeMap<>();
        Matcher m = Pattern.compile("(?m)^(?:e: )?(?:file://)?([^\\s:]+\\.(?:kt|java)):(\\d+):(\\d+):? (?:error: )?(.*)$").matcher(output);
        while (m.find()) {
            String line = output.substring(m.start(), m.end());
            if (line.startsWith("w:") || line.contains(": warning:")) continue;
            // Absolute paths become relative to the project root, matching the keys javac errors
            // are stored under.
            String f = base.relativize(base.resolve(m.group(1))).toString();
            errs.computeIfAbsent(f, k -> new ArrayList<>()).add(f + ":" + m.group(2) + ": " + m.group(4));
        }
        // A failure with no parsed file errors cannot be attributed to a file, so it stops the
        // tool and shows the full output.
        if (rc != 0 && errs.isEmpty()) throw new IllegalStateException("kotlinc failed without file errors:\n" + output);
        // errors that kotlinc reports in .java files are the Java side's own: javac reports them again
        errs.keySet().removeIf(f -> f.endsWith(".java"));
        // An empty result ends compile's retry loop with every remaining .kt file kept; the Java
        // errors then come from javac.
        if (rc != 0 && errs.isEmpty()) {
            // only Java-side errors stopped kotlinc: drop the .kt files that refer to nothing wrong is not knowable; keep them
            return Map.of();
        }
        return errs;
    }

    /**
     * Builds the compiler class path from the local Maven repository (maven.repo.local, else
     * ~/.m2/repository). For each artifact it takes the requested version directory if present,
     * otherwise the highest by versionKey, and adds every jar there except -sources jars;
     * artifacts not installed are skipped.
     */
    static String kotlinCompilerClasspath() throws IOException {
        Path repo = Paths.get(System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"));
        String[][] arts = {
                {"org/jetbrains/kotlin/kotlin-compiler-embeddable", kotlinVersion},
                {"org/jetbrains/kotlin/kotlin-stdlib", kotlinVersion},
                {"org/jetbrains/kotlin/kotlin-script-runtime", kotlinVersion},
                {"org/jetbrains/kotlin/kotlin-reflect", null},
                {"org/jetbrains/kotlin/kotlin-daemon-embeddable", kotlinVersion},
                {"org/jetbrains/intellij/deps/trove4j", null},
                {"org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm", null},
                {"org/jetbrains/annotations", null}};
        List<String> cp = new ArrayList<>();
        for (String[] x : arts) {
            Path d = repo.resolve(x[0]);
            if (!Files.isDirectory(d)) continue;
            String v = x[1];
            if (v == null || !Files.isDirectory(d.resolve(v))) {
                try (Stream<Path> s = Files.list(d)) {
                    v = s.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                            .max(Comparator.comparing(Grow::versionKey)).orElse(null);
                }
            }
            if (v == null) continue;
            try (Stream<Path> s = Files.list(d.resolve(v))) {
                s.filter(p -> p.toString().endsWith(".jar") && !p.toString().endsWith("-sources.jar")).forEach(p -> cp.add(p.toString()));
            }
        }
        return String.join(File.pathSeparator, cp);
    }

    static String versionKey(String v) {
        StringBuilder sb = new StringBuilder();
        // Pads numeric parts to eight digits so string order matches numeric order, e.g. 1.10.2
        // becomes 00000001.00000010.00000002. and sorts after 1.9's 00000001.00000009.;
        // non-numeric parts stay as text.
        for (String part : v.split("[.-]")) sb.append(part.matches("\\d+") ? String.format("%08d", Integer.parseInt(part)) : part).append('.');
        return sb.toString();
    }

    /**
     * Deletes deepest paths first by reverse-sorting the walk, so each directory is empty when
     * removed; a missing path does nothing.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
