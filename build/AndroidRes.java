/*
 * Android resource step for a Maven build without the Android SDK (run by exec-maven-plugin
 * at generate-sources; plain Java 17, no dependencies):
 *
 *   java build/AndroidRes.java <basedir> <main AARs> <main+test AARs> <android-all jar> <minSdk> <targetSdk>
 *
 * (AAR lists: path lists as set by dependency:build-classpath; the step is skipped when no input changed)
 * 1. unpacks every AAR: classes.jar and libs/*.jar into target/classes (test-scope AARs: target/
 *    test-classes), so kotlinc, javac and surefire all see them; res/, assets/, AndroidManifest.xml
 *    and R.txt into target/android/aar/
 * 2. merges the manifests (naive merge: library <application> children and top-level elements
 *    the app lacks, ${applicationId} replaced, uses-sdk set) into target/android/AndroidManifest.xml
 * 3. pins the ids of the app's committed R.java: writes values/public.xml into a copy of src/main/res
 * 4. runs aapt v1 (Debian package aapt) against framework-res.apk (API 29) with the app res first
 *    and every library res as overlay; library attributes that API 29 lacks (android:lStar...) are
 *    cut from the unpacked copies, as aapt names them, and put back into the library R classes
 *    with their real ids, read from the android-all jar
 * 5. checks that the resource table gives the committed R.java ids, and writes one R.java per
 *    library package (the symbols of that library's R.txt, ids from the merged table) into
 *    target/generated-sources/android-r
 * 6. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Builds a packaged resource table, a merged manifest and R classes from a module's app resources
 * and its AAR dependencies, so that JVM compilers and Robolectric tests can run without the
 * Android SDK. main runs a fixed sequence over the shared static Path fields: the fingerprint
 * check, AAR unpacking, a DOM-based manifest merge, id pinning from the committed R.java, repeated
 * aapt runs, then the id check and library R generation from RTxt tables. Between aapt runs,
 * cutNewerAttrs edits the unpacked library copies until aapt accepts them. The static paths are
 * assigned at the top of main, and the helpers that read them work only after that. Every file
 * written lands under target/, and src/main is only read.
 */
public class AndroidRes {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static final String FRAMEWORK_APK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * Shared output locations, set once by main and read by fingerprint (base), cutNewerAttrs
     * (work) and writeLibraryR (genR).
     */
    static Path base, target, work, classes, genR;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        List<Path> mainAars = paths(args[1]), allAars = paths(args[2]);
        Path androidAll = Paths.get(args[3]);
        String minSdk = args[4], targetSdk = args[5];
        target = base.resolve("target");
        work = target.resolve("android");
        classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        genR = target.resolve("generated-sources/android-r");
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");

        // up to date? (inputs: arguments, AAR files, app res/assets/manifest/R.java, this file)
        Path stamp = target.resolve("android-inputs.sha256");
        // The fingerprint covers the raw arguments, so a changed minSdk or a changed AAR list also
        // forces a rebuild.
        String fp = fingerprint(args, allAars);
        // The stamp alone is not enough: a clean of the test config or of the generated R sources
        // must also trigger a rebuild.
        if (Files.exists(stamp) && Files.readString(stamp).equals(fp) && Files.exists(cfg) && Files.isDirectory(genR)) {
            System.out.println("[android-res] up to date");
            return;
        }
        // A stamp that exists but no longer matches means earlier classes may come from AARs that
        // are now gone. On a first run (no stamp) nothing is deleted, so compiled project classes
        // are left alone.
        if (Files.exists(stamp)) { // inputs changed: drop classes unpacked from the previous AAR set
            deleteTree(classes);
            deleteTree(testClasses);
        }
        ensureAapt();
        // work and genR are rebuilt from scratch, so library R classes of removed AARs do not
        // survive.
        deleteTree(work);
        deleteTree(genR);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // 1. unpack AARs (classes of test-scope AARs go to test-classes)
        List<Path> libs = new ArrayList<>();
        // Keyed by the repository path, for example <repo>/g1/g2/art/ver/art-ver.aar gives the key
        // g2.art-ver. The TreeMap makes the unpack order, and so the order of the -S overlays,
        // alphabetical and repeatable.
        Map<String, Path> byName = new TreeMap<>();
        for (Path aar : allAars) // name: <last group segment>.<artifactId>-<version>
            byName.put(aar.getParent().getParent().getParent().getFileName() + "." + aar.getFileName().toString().replaceAll("\\.aar$", ""), aar);
        for (Map.Entry<String, Path> e : byName.entrySet()) {
            Path d = work.resolve("aar").resolve(e.getKey());
            // Both lists hold absolute paths from paths(), so contains compares like with like.
            // AARs only on the test classpath get their jars in test-classes.
            unpackAar(e.getValue(), d, mainAars.contains(e.getValue()) ? classes : testClasses);
            // Must run before aapt, which rejects the <id/> shorthand.
            aapt2Syntax(d.resolve("res"));
            libs.add(d);
        }

        // 2. manifest merge
        Path appManifest = base.resolve("src/main/AndroidManifest.xml");
        Document manifest = parse(appManifest);
        // The package is read before merging, because the library manifests' own package
        // attributes never reach the root element.
        String pkg = manifest.getDocumentElement().getAttribute("package");
        for (Path l : libs) mergeManifest(manifest, l.resolve("AndroidManifest.xml"));
        setUsesSdk(manifest, minSdk, targetSdk);
        Path mergedManifest = work.resolve("AndroidManifest.xml");
        // Runs after the merge so that placeholders in imported library elements are replaced too.
        replaceAppId(manifest.getDocumentElement(), pkg);
        write(manifest, mergedManifest);

        // 3. app res copy + public.xml from the committed R.java
        Path appRes = work.resolve("res-app");
        copyTree(base.resolve("src/main/res"), appRes);
        Path committedR = base.resolve("src/main/java/" + pkg.replace('.', '/') + "/R.java");
        // null means no committed R.java: no ids are pinned, and aapt's own R.java is published
        // instead.
        Map<String, Map<String, Integer>> committed = Files.exists(committedR) ? parseRJava(committedR) : null;
        if (committed != null) writePublicXml(committed, appRes);

        // assets: app + libraries into one dir
        Path assets = work.resolve("assets");
        if (Files.isDirectory(base.resolve("src/main/assets"))) copyTree(base.resolve("src/main/assets"), assets);
        // Copied after the app assets, so a library asset with the same relative path replaces the
        // app's file. Between libraries, the later one in key order wins.
        for (Path l : libs) if (Files.isDirectory(l.resolve("assets"))) copyTree(l.resolve("assets"), assets);

        // 4. aapt, cutting framework attributes newer than API 29 as aapt reports them
        Path gen = work.resolve("gen"), apk = work.resolve("resources.ap_");
        Map<String, Set<String>> cut = new TreeMap<>(); // file -> android attr names cut
        // Each failed run that cutNewerAttrs can act on is retried against the edited copies.
        // attempt counts from 0 and the throw comes once attempt exceeds 40, so there are at most
        // 42 aapt runs.
        for (int attempt = 0; ; attempt++) {
            // gen is emptied each attempt so that a failed run's partial R.java files are not
            // mistaken for output.
            deleteTree(gen);
            Files.createDirectories(gen);
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "--no-version-vectors", "-M", mergedManifest.toString(), "-I", FRAMEWORK_APK,
                    "-S", appRes.toString()));
            for (Path l : libs) if (Files.isDirectory(l.resolve("res"))) { cmd.add("-S"); cmd.add(l.resolve("res").toString()); }
            if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
            // -J gets the app R.java and --output-text-symbols the merged R.txt, both in gen, and
            // both are read in step 5.
            cmd.addAll(List.of("-F", apk.toString(), "-J", gen.toString(), "--output-text-symbols", gen.toString()));
            Proc r = run(cmd);
            if (r.code == 0) break;
            // Throws when the output names nothing that can be cut, for example an unknown
            // attribute in the app's own res, which is never edited.
            if (attempt > 40 || !cutNewerAttrs(r.out, cut)) {
                System.err.println(String.join(" ", cmd));
                throw new IllegalStateException("aapt failed:\n" + r.out);
            }
        }
        if (!cut.isEmpty()) System.out.println("[android-res] cut framework attrs unknown to API 29: " + cut);

        // 5. check committed ids, write library R classes
        Map<String, Map<String, Integer>> generated = parseRJava(gen.resolve(pkg.replace('.', '/') + "/R.java"));
        // checkIds throws on any mismatch, so a drifted resource table stops the build before any
        // library R is written.
        if (committed != null) checkIds(committed, generated);
        else copyTree(gen.resolve(pkg.replace('.', '/')), genR.resolve(pkg.replace('.', '/'))); // no committed R: use aapt's
        RTxt merged = RTxt.read(gen.resolve("R.txt"));
        Map<String, Integer> frameworkAttrs = frameworkAttrs(androidAll);
        Map<String, List<Path>> byPackage = new TreeMap<>();
        for (Path l : libs) {
            Path m = l.resolve("AndroidManifest.xml"), rtxt = l.resolve("R.txt");
            // Libraries without a manifest or with an empty R.txt declare no symbols of their own
            // and get no R class.
            if (!Files.exists(m) || !Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            String p = parse(m).getDocumentElement().getAttribute("package");
            // Grouping by package: several AARs sharing a package yield one R class holding the
            // union of their symbols. The app package is skipped because its R already exists.
            if (!p.isEmpty() && !p.equals(pkg)) byPackage.computeIfAbsent(p, k -> new ArrayList<>()).add(rtxt);
        }
        for (Map.Entry<String, List<Path>> e : byPackage.entrySet())
            writeLibraryR(e.getKey(), e.getValue(), merged, frameworkAttrs);

        // 6. Robolectric's build-system config
        Files.createDirectories(cfg.getParent());
        // base was made absolute, so these paths resolve from any working directory of the test
        // JVM.
        Files.writeString(cfg, "android_merged_manifest=" + mergedManifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + pkg + "\n");
        System.out.println("[android-res] " + libs.size() + " AARs, " + byPackage.size() + " library R classes, "
                + apk + " (" + Files.size(apk) + " bytes)");
        // Written last, so a run that fails midway leaves an old or missing stamp and the next
        // build repeats the whole step.
        Files.writeString(stamp, fp);
    }

    static List<Path> paths(String pathList) {
        List<Path> l = new ArrayList<>();
        // Entries not ending in .aar (plain jars on the same classpath) are dropped.
        for (String p : pathList.split(File.pathSeparator)) if (p.endsWith(".aar")) l.add(Paths.get(p).toAbsolutePath());
        return l;
    }

    /**
     * Uses size and modification time, not file contents, so a touched but unchanged file still
     * invalidates the stamp. Under src/main/java only files named R.java count.
     */
    static String fingerprint(String[] args, List<Path> aars) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        List<Path> files = new ArrayList<>(aars);
        for (String d : List.of("src/main/res", "src/main/assets", "src/main/AndroidManifest.xml", "src/main/java", "build/AndroidRes.java")) {
            Path p = base.resolve(d);
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                // Sorting keeps the hash independent of directory walk order.
                s.filter(Files::isRegularFile).filter(f -> !d.equals("src/main/java") || f.getFileName().toString().equals("R.java"))
                        .sorted().forEach(files::add);
            }
        }
        md.update(String.join("\n", args).getBytes(StandardCharsets.UTF_8));
        for (Path f : files)
            md.update((f + " " + Files.size(f) + " " + Files.getLastModifiedTime(f).toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(md.digest());
    }

    // ---------------------------------------------------------------- aapt / tools
    static void ensureAapt() throws Exception {
        // Skips installing only when both the framework APK and an aapt on PATH are present.
        if (Files.exists(Paths.get(FRAMEWORK_APK)) && run(List.of("sh", "-c", "command -v aapt")).code == 0) return;
        System.out.println("[android-res] installing Debian packages aapt android-framework-res");
        List<String> install = List.of("apt-get", "install", "-y", "-q", "aapt", "android-framework-res");
        // A failed install is retried once after refreshing the package index; a second failure
        // aborts with apt-get's output.
        if (run(install).code != 0) {
            run(List.of("apt-get", "update", "-q"));
            Proc p = run(install);
            if (p.code != 0) throw new IllegalStateException("cannot install aapt:\n" + p.out);
        }
    }

    /**
     * Groups: reported file, 1-based line, attribute name without the android: prefix. Used for
     * style items and attribute references.
     */
    static final Pattern NO_ATTR = Pattern.compile(
            "(\\S+?):(\\d+): error: No resource found that matches the given name: attr 'android:(\\w+)'");
    /**
     * Same groups as NO_ATTR, for the other message aapt v1 prints when an android: attribute on
     * an element is unknown.
     */
    static final Pattern NO_ATTR_ID = Pattern.compile(
            "(\\S+?):(\\d+): error: No resource identifier found for attribute '(\\w+)' in package 'android'");

    /**
     * Groups: styleable name and attribute name. This message carries no file, hence the search in
     * cutNewerAttrs.
     */
    static final Pattern STYLEABLE_ATTR = Pattern.compile(
            "In <declare-styleable> ([\\w.]+), unable to find attribute android:(\\w+)");

    /** Cuts the lines/attributes aapt complained about from unpacked library res; false if none matched. */
    static boolean cutNewerAttrs(String out, Map<String, Set<String>> cut) throws IOException {
        // True as soon as any file changed, which is what lets main retry aapt.
        boolean any = false;
        Matcher sm = STYLEABLE_ATTR.matcher(out);
        while (sm.find()) { // no file given: cut <attr name="android:X"/> from that styleable wherever declared
            // The non-greedy (?s) match stops at the first closing tag, so only that styleable's
            // body is rewritten.
            Pattern block = Pattern.compile("(?s)(<declare-styleable name=\"" + Pattern.quote(sm.group(1)) + "\">.*?</declare-styleable>)");
            try (Stream<Path> s = Files.walk(work.resolve("aar"))) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values"))
                        .collect(Collectors.toList())) {
                    String x = Files.readString(f);
                    Matcher b = block.matcher(x);
                    StringBuilder y = new StringBuilder();
                    // quoteReplacement keeps any $ or \ in the block text literal during
                    // appendReplacement.
                    while (b.find()) b.appendReplacement(y, Matcher.quoteReplacement(
                            b.group(1).replaceAll("\\s*<attr name=\"android:" + sm.group(2) + "\"\\s*/>", "")));
                    b.appendTail(y);
                    // Only changed files are written and recorded, so a styleable that is already
                    // cut does not count as progress.
                    if (!x.equals(y.toString())) {
                        Files.writeString(f, y);
                        cut.computeIfAbsent(work.relativize(f).toString(), k -> new TreeSet<>()).add(sm.group(2));
                        any = true;
                    }
                }
            }
        }
        for (Pattern pat : List.of(NO_ATTR, NO_ATTR_ID)) {
            Matcher m = pat.matcher(out);
            while (m.find()) {
                Path f = Paths.get(m.group(1));
                // Errors reported in the app res copy are not edited here; if nothing else
                // matches, main throws.
                if (!f.startsWith(work.resolve("aar"))) continue; // only library copies
                String name = m.group(3);
                List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                int ln = Integer.parseInt(m.group(2)) - 1;
                String before = String.join("\n", lines);
                // the element may span lines; aapt reports the line of its start tag
                for (int i = Math.max(0, ln - 1); i < Math.min(lines.size(), ln + 3); i++) {
                    String s = lines.get(i);
                    // The four patterns remove an empty attr element, a self-closing attr element,
                    // a style item, and an inline attribute, in that order.
                    String t = s.replaceAll("<attr name=\"android:" + name + "\"\\s*/>", "")
                            .replaceAll("<attr name=\"android:" + name + "\"\\s*>\\s*</attr>", "")
                            .replaceAll("<item name=\"android:" + name + "\"[^>]*>[^<]*</item>", "")
                            .replaceAll("android:" + name + "=\"[^\"]*\"", "");
                    lines.set(i, t);
                }
                // Whole-file comparison, so a report whose name appears nowhere in that range
                // returns no progress.
                if (!String.join("\n", lines).equals(before)) {
                    Files.write(f, lines, StandardCharsets.UTF_8);
                    cut.computeIfAbsent(work.relativize(f).toString(), k -> new TreeSet<>()).add(name);
                    any = true;
                }
            }
        }
        return any;
    }

    /**
     * Exit code plus combined stdout and stderr.
     */
    record Proc(int code, String out) {}

    static Proc run(List<String> cmd) throws Exception {
        // With stderr merged into stdout, reading all output before waitFor keeps a full pipe from
        // blocking the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Proc(p.waitFor(), out);
    }

    // ---------------------------------------------------------------- AARs
    static void unpackAar(Path aar, Path dir, Path classesDir) throws IOException {
        Files.createDirectories(dir);
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = z.getInputStream(e)) { expandJar(in, classesDir); }
                } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
    }

    /** aapt2-only shorthand that aapt v1 rejects: <id name="x"/> becomes <item type="id" name="x"/>. */
    static void aapt2Syntax(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String x = Files.readString(f);
                String y = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                if (!x.equals(y)) Files.writeString(f, y);
            }
        }
    }

    static void expandJar(InputStream jar, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Signature files and the jar manifest are dropped, since the classes of many jars are
            // mixed in one directory. module-info.class is dropped too, as each jar would bring
            // its own.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            Path out = dest.resolve(n).normalize();
            // An entry whose normalized path leaves dest, such as ../x.class, is not written.
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            // Copies only the current entry, because ZipInputStream reports end of stream at each
            // entry's end.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---------------------------------------------------------------- manifest
    static void mergeManifest(Document app, Path libManifest) throws Exception {
        if (!Files.exists(libManifest)) return;
        Element lib = parse(libManifest).getDocumentElement();
        Element root = app.getDocumentElement();
        Element appApplication = child(root, "application");
        for (Element e : children(lib)) {
            // Library uses-sdk elements are ignored; setUsesSdk alone sets them.
            if (e.getTagName().equals("uses-sdk")) continue;
            if (e.getTagName().equals("application")) {
                // An app manifest without <application> gets an empty one, so that library
                // components still have a parent.
                if (appApplication == null) { appApplication = app.createElement("application"); root.appendChild(appApplication); }
                for (Element c : children(e)) importIfAbsent(app, appApplication, c);
            } else importIfAbsent(app, root, e);
        }
    }

    /**
     * Merges recursively: elements match on tag and android:name. A nameless element matches only
     * another nameless element that is identical, or any other nameless <queries>, so exact
     * duplicates are never added twice.
     */
    static void importIfAbsent(Document app, Element parent, Element e) {
        String name = e.getAttributeNS(ANDROID_NS, "name");
        for (Element x : children(parent))
            if (x.getTagName().equals(e.getTagName()) && x.getAttributeNS(ANDROID_NS, "name").equals(name)
                    && (!name.isEmpty() || e.getTagName().equals("queries") || x.isEqualNode(e))) {
                // same element: the first one's attributes win, children are merged (e.g. the
                // <meta-data> initializers of androidx.startup.InitializationProvider, <queries>)
                for (Element c : children(e)) importIfAbsent(app, x, c);
                return;
            }
        // Reached only when nothing matched: a library element marked tools:node="remove" is then
        // not copied.
        if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) return;
        parent.appendChild(app.importNode(e, true));
    }

    static void setUsesSdk(Document d, String min, String target) {
        Element root = d.getDocumentElement();
        Element sdk = child(root, "uses-sdk");
        // Inserted as the first child, so <uses-sdk> precedes any existing elements.
        if (sdk == null) { sdk = d.createElement("uses-sdk"); root.insertBefore(sdk, root.getFirstChild()); }
        // Values already in the app manifest win over the Maven arguments.
        if (!sdk.hasAttributeNS(ANDROID_NS, "minSdkVersion")) sdk.setAttributeNS(ANDROID_NS, "android:minSdkVersion", min);
        if (!sdk.hasAttributeNS(ANDROID_NS, "targetSdkVersion")) sdk.setAttributeNS(ANDROID_NS, "android:targetSdkVersion", target);
    }

    /**
     * Visits every attribute of every element below e, replacing each ${applicationId} occurrence
     * in a value.
     */
    static void replaceAppId(Element e, String pkg) {
        NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++) {
            Attr a = (Attr) at.item(i);
            if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", pkg));
        }
        for (Element c : children(e)) replaceAppId(c, pkg);
    }

    // ---------------------------------------------------------------- R.java / public.xml
    static final Pattern R_CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{([^{}]*)\\}");
    static final Pattern R_FIELD = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");

    /** type -> field -> id, from an R.java (styleable skipped). */
    static Map<String, Map<String, Integer>> parseRJava(Path f) throws IOException {
        // Comments are removed first so that braces or fields inside them cannot break the match.
        // For example "private color() {}" becomes "private color();", which leaves that class
        // body free of braces.
        String src = Files.readString(f).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "")
                .replaceAll("\\(\\)\\s*\\{\\s*\\}", "();"); // private constructors: private color() {}
        Map<String, Map<String, Integer>> out = new TreeMap<>();
        Matcher c = R_CLASS.matcher(src);
        while (c.find()) {
            if (c.group(1).equals("styleable")) continue;
            Map<String, Integer> fields = out.computeIfAbsent(c.group(1), k -> new TreeMap<>());
            Matcher m = R_FIELD.matcher(c.group(2));
            while (m.find()) fields.put(m.group(1), Integer.decode(m.group(2)));
        }
        return out;
    }

    /**
     * Maps a resource name to its R field name, for example Theme.App-Dark to Theme_App_Dark.
     * Different names can map to the same field.
     */
    static String field(String resName) { return resName.replace('.', '_').replace('-', '_').replace(':', '_'); }

    /** Resource names per type found in a res dir (files, values, @+id). */
    static Map<String, Set<String>> resourceNames(Path res) throws Exception {
        Map<String, Set<String>> names = new TreeMap<>();
        Pattern plusId = Pattern.compile("@\\+id/([\\w.]+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The type is the directory name up to the first dash, so drawable-hdpi gives
                // drawable.
                String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0];
                String file = f.getFileName().toString();
                if (file.endsWith(".xml")) {
                    Matcher m = plusId.matcher(Files.readString(f));
                    while (m.find()) names.computeIfAbsent("id", k -> new TreeSet<>()).add(m.group(1));
                }
                if (!type.equals("values")) {
                    // Strips from the first dot, so ic_x.9.png gives ic_x.
                    names.computeIfAbsent(type, k -> new TreeSet<>()).add(file.replaceAll("\\..*$", ""));
                    continue;
                }
                // Only values files are parsed as XML, and every top-level element is passed on.
                for (Element e : children(parse(f).getDocumentElement())) collectValue(e, names);
            }
        }
        return names;
    }

    static void collectValue(Element e, Map<String, Set<String>> names) {
        String tag = e.getTagName(), name = e.getAttribute("name");
        String type = switch (tag) {
            // An <item> takes its type from its type attribute; an item without one has an empty
            // type and adds no name.
            case "item" -> e.getAttribute("type");
            case "string-array", "integer-array" -> "array";
            case "declare-styleable" -> "styleable";
            case "eat-comment", "skip", "public" -> "";
            default -> tag;
        };
        if (type.equals("styleable")) {
            // Only definitions (with a format or child values) count, not references to attributes
            // declared elsewhere. android: attributes belong to the framework. The styleable's own
            // name is not collected, just as parseRJava skips the styleable class.
            for (Element a : children(e)) // attrs defined inside a styleable
                if (a.getTagName().equals("attr") && !a.getAttribute("name").startsWith("android:")
                        && (a.hasAttribute("format") || a.getFirstChild() != null))
                    names.computeIfAbsent("attr", k -> new TreeSet<>()).add(a.getAttribute("name"));
            return;
        }
        if (!type.isEmpty() && !name.isEmpty()) names.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
        // Enum and flag value names are also registered as ids, so R.java id fields for them find
        // a resource.
        if (tag.equals("attr")) for (Element c : children(e)) // enum/flag values are ids
            if (c.getTagName().equals("enum") || c.getTagName().equals("flag"))
                names.computeIfAbsent("id", k -> new TreeSet<>()).add(c.getAttribute("name"));
    }

    static void writePublicXml(Map<String, Map<String, Integer>> committed, Path appRes) throws Exception {
        Map<String, Set<String>> names = resourceNames(appRes);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from R.java -->\n<resources>\n");
        List<String> orphans = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> t : committed.entrySet()) {
            // A committed type that has no resources in the app res matches nothing, so all its
            // fields become orphans.
            Set<String> candidates = names.getOrDefault(t.getKey(), Set.of());
            for (Map.Entry<String, Integer> f : t.getValue().entrySet()) {
                List<String> match = candidates.stream().filter(n -> field(n).equals(f.getKey())).collect(Collectors.toList());
                // Zero or several candidates, for example a.b and a_b both mapping to a_b, make
                // the field an orphan with no pinned id.
                if (match.size() != 1) { orphans.add(t.getKey() + "/" + f.getKey()); continue; }
                if (t.getKey().equals("id")) // aapt v1 reads public.xml before layouts create their @+id
                    sb.append(String.format("  <item type=\"id\" name=\"%s\" />%n", match.get(0)));
                // For example, type layout, name main and id 2131099648 give id="0x7f030000".
                sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", t.getKey(), match.get(0), f.getValue()));
            }
        }
        sb.append("</resources>\n");
        // The zz_ prefix suggests the file sorts last among values files; it is written only into
        // the copy under target.
        Path out = appRes.resolve("values/zz_public_from_r_java.xml");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb);
        if (!orphans.isEmpty()) System.out.println("[android-res] WARNING: R.java fields without a resource: " + orphans);
    }

    static void checkIds(Map<String, Map<String, Integer>> committed, Map<String, Map<String, Integer>> generated) {
        List<String> bad = new ArrayList<>();
        int checked = 0;
        for (Map.Entry<String, Map<String, Integer>> t : committed.entrySet())
            for (Map.Entry<String, Integer> f : t.getValue().entrySet()) {
                Integer g = generated.getOrDefault(t.getKey(), Map.of()).get(f.getKey());
                // Names missing from the table were reported as orphans by writePublicXml and are
                // not compared.
                if (g == null) continue; // orphan, already warned
                checked++;
                if (!g.equals(f.getValue()))
                    bad.add(String.format("%s.%s committed 0x%08x, table 0x%08x", t.getKey(), f.getKey(), f.getValue(), g));
            }
        // Every mismatch is collected before throwing, so one run lists them all.
        if (!bad.isEmpty()) throw new IllegalStateException("resource ids differ from R.java: " + bad);
        System.out.println("[android-res] " + checked + " ids of the committed R.java match the resource table");
    }

    // ---------------------------------------------------------------- library R classes
    static class RTxt {
        /**
         * Non-array symbols, including each styleable child's index under type styleable.
         */
        final Map<String, Map<String, Integer>> ints = new TreeMap<>();           // type -> name -> id
        final Map<String, List<Integer>> arrays = new TreeMap<>();                // styleable -> ids
        final Map<String, List<String>> children = new LinkedHashMap<>();         // styleable -> child names

        static RTxt read(Path f) throws IOException {
            RTxt r = new RTxt();
            // For example "int[] styleable Foo { 0x7f010000 }" followed by "int styleable Foo_bar
            // 0" records Foo_bar as a child of Foo.
            String current = null; // R.txt lists a styleable's children right after its int[] line
            for (String line : Files.readAllLines(f)) {
                // Limit 4 keeps the whole brace list of an int[] line in w[3]. Lines with fewer
                // words are skipped.
                String[] w = line.trim().split("\\s+", 4);
                if (w.length < 4) continue;
                if (w[0].equals("int[]")) {
                    String body = w[3].replaceAll("[{}\\s]", "");
                    List<Integer> ids = new ArrayList<>();
                    for (String v : body.split(",")) if (!v.isEmpty()) ids.add(Integer.decode(v));
                    r.arrays.put(w[2], ids);
                    r.children.put(w[2], new ArrayList<>());
                    current = w[2];
                } else if (w[1].equals("styleable")) {
                    r.ints.computeIfAbsent("styleable", k -> new TreeMap<>()).put(w[2], Integer.decode(w[3]));
                    // A styleable int line is added as a child only when it starts with the name
                    // of the most recent int[] followed by _.
                    if (current != null && w[2].startsWith(current + "_")) r.children.get(current).add(w[2]);
                } else {
                    r.ints.computeIfAbsent(w[1], k -> new TreeMap<>()).put(w[2], Integer.decode(w[3]));
                }
            }
            return r;
        }
    }

    static Map<String, Integer> frameworkAttrs(Path androidAll) throws Exception {
        Map<String, Integer> m = new HashMap<>();
        // A null parent means only bootstrap classes are shared, so android.R comes from the given
        // jar. Loading it without initialization is enough to read its constant fields.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (java.lang.reflect.Field f : Class.forName("android.R$attr", false, cl).getFields())
                m.put(f.getName(), f.getInt(null));
        }
        return m;
    }

    static void writeLibraryR(String pkg, List<Path> rtxts, RTxt merged, Map<String, Integer> fw) throws IOException {
        // Every R.txt of a package writes into this one map, so a symbol name that appears twice
        // keeps the value from the last file.
        Map<String, Map<String, String>> out = new TreeMap<>(); // type -> field -> java initializer
        for (Path p : rtxts) {
            RTxt lib = RTxt.read(p);
            for (Map.Entry<String, Map<String, Integer>> t : lib.ints.entrySet()) {
                if (t.getKey().equals("styleable")) continue;
                for (String n : t.getValue().keySet()) {
                    Integer id = merged.ints.getOrDefault(t.getKey(), Map.of()).get(n);
                    // android_X attrs missing from the table are those cut before aapt;
                    // substring(8) drops "android_". Anything still unresolved becomes 0.
                    if (id == null && t.getKey().equals("attr") && n.startsWith("android_")) id = fw.get(n.substring(8));
                    out.computeIfAbsent(t.getKey(), k -> new TreeMap<>()).put(n, String.format("0x%08x", id == null ? 0 : id));
                }
            }
            for (Map.Entry<String, List<String>> s : lib.children.entrySet()) {
                String name = s.getKey();
                List<Integer> mergedIds = merged.arrays.getOrDefault(name, List.of());
                Map<String, Integer> mergedIdx = merged.ints.getOrDefault("styleable", Map.of());
                Map<String, Integer> childIds = new LinkedHashMap<>();
                for (String c : s.getValue()) {
                    String attr = c.substring(name.length() + 1);
                    Integer id = null;
                    Integer mi = mergedIdx.get(c);
                    // The child's index in the merged R.txt selects its id from the merged array
                    // of the same styleable, when that array exists and the index is in range.
                    if (mi != null && mi < mergedIds.size() && merged.arrays.containsKey(name)) id = mergedIds.get(mi);
                    // For example Foo_android_lStar falls back to the framework id of lStar, since
                    // the cut left it out of the table.
                    if (id == null && attr.startsWith("android_")) id = fw.get(attr.substring(8)); // cut from the table
                    if (id == null) id = merged.ints.getOrDefault("attr", Map.of()).get(attr);
                    if (id == null) id = 0;
                    childIds.put(c, id);
                }
                // The TreeSet removes duplicate ids, so children sharing an id, for example
                // several unresolved 0s, share one array slot.
                List<Integer> sorted = new ArrayList<>(new TreeSet<>(childIds.values()));
                // aapt orders styleable attrs by id as unsigned ints; 0x01.. (framework) before 0x7f..
                sorted.sort(Comparator.comparingLong(i -> i & 0xffffffffL));
                Map<String, String> st = out.computeIfAbsent("styleable", k -> new TreeMap<>());
                st.put(name, "{ " + sorted.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", ")) + " }");
                // Each child's index is the position of its id in the sorted array, matching the
                // int[] written above.
                for (Map.Entry<String, Integer> c : childIds.entrySet()) st.put(c.getKey(), String.valueOf(sorted.indexOf(c.getValue())));
            }
        }
        StringBuilder sb = new StringBuilder("/* generated by build/AndroidRes.java */\npackage " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> t : out.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (Map.Entry<String, String> f : t.getValue().entrySet())
                sb.append("    public static ").append(f.getValue().startsWith("{") ? "int[] " : "int ")
                        .append(f.getKey()).append(" = ").append(f.getValue()).append(";\n");
            sb.append("  }\n");
        }
        sb.append("}\n");
        Path f = genR.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb);
    }

    // ---------------------------------------------------------------- small helpers
    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getAttributeNS lookups on android: and tools:
        // attributes.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path f) throws Exception {
        Files.createDirectories(f.getParent());
        // Whitespace text from the parsed input is removed first, so the transformer's indentation
        // is not mixed with old blank lines.
        stripBlank(d.getDocumentElement());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
    }

    static void stripBlank(Node n) {
        for (Node c = n.getFirstChild(); c != null; ) {
            // next is read before removal, because a removed node loses its sibling link.
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank()) n.removeChild(c);
            else stripBlank(c);
            c = next;
        }
    }

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        // Element nodes only; text, comments and other nodes are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    static Element child(Element e, String tag) {
        for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                // Relativize gives a string so that it can be resolved against to. Files.walk
                // lists a directory before its contents, so the parent directories exist before
                // each copy.
                Path d = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(d);
                else Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parent directory, which must be empty to
            // delete.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
