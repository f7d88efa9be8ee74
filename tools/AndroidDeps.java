// Build helper that Maven runs in generate-sources (java tools/AndroidDeps.java ...): Maven puts no
// AAR on a class path, so this resolves the closure of the given AndroidX roots the way Gradle
// does (each group:artifact once, the highest version requested or constrained), has Maven fetch
// it, unpacks every classes.jar into target/classes and links the AAR resources with Debian's
// aapt2 into target/android/app.ap_ and R classes.
// Arguments: local repository, target folder, roots (g:a[:v][:bom], white-space separated),
// the project's class path (what it holds already is skipped).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class AndroidDeps {
    /**
     * Set first in main; file, fetch and the POM lookups all read them.
     */
    static Path repo, target;
    /**
     * The picked version for each group:artifact. request only ever raises it, and its sorted
     * string form tells main whether a pass changed anything.
     */
    static final Map<String, String> chosen = new TreeMap<>();
    /**
     * Parsed POMs keyed by group:artifact:version. Only files that were found are cached, so a POM
     * fetched later is read on the next lookup.
     */
    static final Map<String, Element> poms = new HashMap<>();
    /**
     * POMs (as g:a:v:pom) that the last pass needed but the local repository lacked; they are
     * fetched before the next pass.
     */
    static final Set<String> missing = new TreeSet<>();
    /**
     * The highest managed version for each group:artifact, taken from BOM roots and from every
     * visited POM's dependencyManagement.
     */
    static final Map<String, String> constraints = new HashMap<>();

    public static void main(String[] args) throws Exception {
        repo = Paths.get(args[0]);
        target = Paths.get(args[1]);
        // Each root is g:a, g:a:v or g:a:v:bom. A bare g:a gets its version only from a constraint
        // or from another artifact's dependency on it.
        List<String> roots = List.of(args[2].trim().split("\\s+"));
        Set<String> have = new HashSet<>();
        // Jars on the class path under the repository name artifacts the project has already.
        // Those are skipped by group:artifact, whatever their version, and other entries are
        // ignored.
        for (String entry : (args.length > 3 ? args[3] : "").split(File.pathSeparator)) {
            Path p = Paths.get(entry);
            if (entry.endsWith(".jar") && p.startsWith(repo)) {
                Path rel = repo.relativize(p);
                int n = rel.getNameCount();
                // The repository layout is group folders/artifact/version/file. For
                // repo/x/y/z/v/z-v.jar, n is 5: the first two names give group x.y and name 2
                // gives artifact z, so the key is x.y:z.
                have.add(rel.subpath(0, n - 3).toString().replace(File.separatorChar, '.') + ":" + rel.getName(n - 3));
            }
        }
        Path stamp = target.resolve("android/stamp");
        // The stamp records only the roots and the class path artifacts. A change to either, or a
        // missing stamp or classes/androidx folder, is what makes the work run again.
        String key = String.join(" ", roots) + "|" + new TreeSet<>(have);
        if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.isDirectory(target.resolve("classes/androidx"))) {
            System.out.println("AndroidDeps: up to date");
            return;
        }

        Map<String, String> rootVersions = new LinkedHashMap<>();
        for (String root : roots) {
            String[] p = root.split(":");
            // A BOM root only adds constraints: it is fetched if needed but never walked or
            // unpacked. All BOMs are read before the walk, so their place among the roots does not
            // matter.
            if (p.length == 4 && p[3].equals("bom")) {
                Element bom = pom(p[0], p[1], p[2]);
                if (bom == null) { fetch(List.of(p[0] + ":" + p[1] + ":" + p[2] + ":pom")); bom = pom(p[0], p[1], p[2]); }
                constrain(bom, p[2]);
            } else {
                rootVersions.put(p[0] + ":" + p[1], p.length > 2 ? p[2] : null);
            }
        }
        // Walk until no POM is missing and no version rises.
        Map<String, String> files;
        // Each pass walks the graph anew from the roots and keeps the versions picked so far.
        // Since versions only rise, a raised version can bring in a different POM with other
        // dependencies, and that calls for another pass.
        while (true) {
            String before = chosen.toString();
            missing.clear();
            files = new TreeMap<>();
            Set<String> seen = new HashSet<>();
            Deque<String> queue = new ArrayDeque<>();
            rootVersions.forEach((ga, v) -> { if (v != null) request(ga, v); queue.add(ga); });
            while (!queue.isEmpty()) {
                String ga = queue.poll();
                // Each group:artifact is read once per pass, at the version chosen when it is
                // dequeued; a raise later in the same pass is caught by the check at the end. The
                // org.jetbrains.kotlin group (not kotlinx) and whatever the class path holds are
                // left out.
                if (!seen.add(ga) || ga.startsWith("org.jetbrains.kotlin:") || have.contains(ga)) continue;
                if (constraints.containsKey(ga)) request(ga, constraints.get(ga));
                String v = chosen.get(ga);
                // No root, dependency or constraint gave this artifact a version, so it is
                // reported and dropped; the run goes on.
                if (v == null) { System.out.println("AndroidDeps: no version for " + ga); continue; }
                String[] g = ga.split(":");
                Element pom = pom(g[0], g[1], v);
                // Its dependencies stay unknown until the POM is fetched and the next pass reads
                // it.
                if (pom == null) { missing.add(ga + ":" + v + ":pom"); continue; }
                constrain(pom, v);
                boolean kmpRoot = false;
                for (String[] d : deps(pom, v)) {
                    // A Kotlin multiplatform module that depends on its own -android or -jvm
                    // variant ships no code itself: for g:a depending on g:a-android, only the
                    // variant's file is taken.
                    if (d[0].equals(g[0]) && (d[1].equals(g[1] + "-android") || d[1].equals(g[1] + "-jvm"))) kmpRoot = true;
                    // A dependency whose version cannot be resolved is still queued, so it can get
                    // one from a constraint or from another request.
                    if (d[2] != null) request(d[0] + ":" + d[1], d[2]);
                    queue.add(d[0] + ":" + d[1]);
                }
                String packaging = text(pom, "packaging", "jar");
                // pom packaging (BOMs, parents, umbrella modules) yields no file. Missing
                // packaging means jar, and anything other than aar is fetched as a jar.
                if (!kmpRoot && !packaging.equals("pom")) files.put(ga + ":" + v, packaging.equals("aar") ? "aar" : "jar");
            }
            // The walk ends only when a pass needed no new POM and raised no version; files then
            // holds that last pass's list.
            if (missing.isEmpty() && before.equals(chosen.toString())) break;
            if (!missing.isEmpty()) fetch(missing);
        }
        List<String> need = new ArrayList<>();
        files.forEach((gav, type) -> { if (!Files.exists(file(gav, type))) need.add(gav + ":" + type); });
        if (!need.isEmpty()) fetch(need);

        Path classes = target.resolve("classes"), android = target.resolve("android");
        Files.createDirectories(classes);
        Files.createDirectories(android.resolve("gen"));
        // Every AAR's compiled resources are added below with -R. --non-final-ids makes the R
        // fields non-final, and --extra-packages asks for an R class for each library package.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "--auto-add-overlay", "--non-final-ids",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--manifest", "src/main/AndroidManifest.xml", "-o", android.resolve("app.ap_").toString(),
                "--java", android.resolve("gen").toString()));
        Set<String> packages = new TreeSet<>();
        for (Map.Entry<String, String> e : files.entrySet()) {
            Path f = file(e.getKey(), e.getValue());
            if (e.getValue().equals("jar")) { unpack(new ZipInputStream(Files.newInputStream(f)), classes); continue; }
            // Each AAR gets its own folder, named g_a_v, so equal resource paths from two AARs do
            // not overwrite each other.
            Path res = android.resolve("res").resolve(e.getKey().replace(':', '_'));
            boolean hasRes = false, hasR = false;
            String pkg = null;
            try (ZipFile aar = new ZipFile(f.toFile())) {
                for (ZipEntry z : Collections.list(aar.entries())) {
                    String n = z.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpack(new ZipInputStream(aar.getInputStream(z)), classes);
                    } else if (n.startsWith("res/") && !z.isDirectory()) {
                        hasRes = true;
                        // The entry name keeps its res/ prefix, so files land in <folder>/res, the
                        // folder that aapt2 compile is given.
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] body = aar.getInputStream(z).readAllBytes();
                        // API 31's android:lStar is not in Debian's framework-res: a local attr keeps
                        // the R field names.
                        if (n.endsWith(".xml")) body = new String(body, "UTF-8").replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>").getBytes("UTF-8");
                        Files.write(out, body);
                    } else if (n.equals("R.txt")) {
                        // An empty R.txt means no R class is asked for this package; an unknown
                        // size (-1) counts as non-empty.
                        hasR = z.getSize() != 0;
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(aar.getInputStream(z).readAllBytes(), "UTF-8");
                        // The package attribute of the AAR's manifest names its R class; an AAR
                        // whose manifest has none gets no R class.
                        java.util.regex.Matcher pm = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (pm.find()) pkg = pm.group(1);
                    }
                }
            }
            if (hasR && pkg != null) packages.add(pkg);
            if (hasRes) {
                Path zip = android.resolve(e.getKey().replace(':', '_') + ".zip");
                // Each AAR's resources compile into their own flat zip. link takes them in the
                // sorted order of files, and a later one overrides a conflicting resource of an
                // earlier one.
                run(List.of("aapt2", "compile", "--dir", res.resolve("res").toString(), "-o", zip.toString()));
                link.add("-R");
                link.add(zip.toString());
            }
        }
        packages.remove("com.synetia.app");
        link.add("--extra-packages");
        link.add(String.join(":", packages));
        run(link);
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        // aapt2 writes R.java sources under gen, and they are compiled straight into
        // target/classes beside the unpacked library classes.
        try (var walk = Files.walk(android.resolve("gen"))) { walk.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString())); }
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) throw new IllegalStateException("javac of R failed");
        // The stamp is written last, so a run that fails anywhere leaves no matching stamp, and
        // the next run does all the work again.
        Files.writeString(stamp, key);
        System.out.println("AndroidDeps: " + files.size() + " artifacts, R for " + packages.size() + " packages");
    }

    /**
     * Keeps the higher of the current and the requested version, so a choice never goes down. For
     * 1.2 then 1.10, compare sees 10 > 2 and keeps 1.10.
     */
    static void request(String ga, String v) {
        String old = chosen.get(ga);
        if (old == null || compare(v, old) > 0) chosen.put(ga, v);
    }

    // dependencyManagement entries raise the version of what is in the graph (BOMs, Gradle constraints).
    static void constrain(Element pom, String v) {
        for (Element dm : children(pom, "dependencyManagement"))
            for (Element ds : children(dm, "dependencies"))
                for (Element d : children(ds, "dependency")) {
                    String ga = text(d, "groupId", "") + ":" + text(d, "artifactId", "");
                    String dv = clean(prop(pom, text(d, "version", null), v));
                    if (dv == null) continue;
                    constraints.merge(ga, dv, (a, b) -> compare(a, b) > 0 ? a : b);
                    if (chosen.containsKey(ga)) request(ga, dv);
                }
    }

    /**
     * Lists [group, artifact, version or null] for direct dependencies of compile or runtime
     * scope, with compile assumed when none is given. Test, provided and optional ones are left
     * out.
     */
    static List<String[]> deps(Element pom, String v) {
        List<String[]> out = new ArrayList<>();
        for (Element ds : children(pom, "dependencies"))
            for (Element d : children(ds, "dependency")) {
                String scope = text(d, "scope", "compile");
                if (!(scope.equals("compile") || scope.equals("runtime")) || text(d, "optional", "false").equals("true")) continue;
                String ga = text(d, "groupId", "") + ":" + text(d, "artifactId", "");
                String dv = clean(prop(pom, text(d, "version", null), v));
                // A dependency without its own version takes the managed one from this POM or its
                // parents.
                if (dv == null) dv = managed(pom, ga, v);
                out.add(new String[]{text(d, "groupId", ""), text(d, "artifactId", ""), dv});
            }
        return out;
    }

    /**
     * Searches from the POM itself up its parent chain, and the nearest POM with a matching entry
     * wins; the result is null when none has one.
     */
    static String managed(Element pom, String ga, String v) {
        for (Element e = pom; e != null; e = parent(e)) {
            for (Element dm : children(e, "dependencyManagement"))
                for (Element ds : children(dm, "dependencies"))
                    for (Element d : children(ds, "dependency"))
                        if ((text(d, "groupId", "") + ":" + text(d, "artifactId", "")).equals(ga)) return clean(prop(e, text(d, "version", null), v));
        }
        return null;
    }

    /**
     * Only the first parent element counts. A parent missing from the repository is noted for
     * fetching before the next pass and ends the chain here.
     */
    static Element parent(Element pom) {
        for (Element p : children(pom, "parent")) {
            Element e = pom(text(p, "groupId", ""), text(p, "artifactId", ""), text(p, "version", ""));
            if (e == null) missing.add(text(p, "groupId", "") + ":" + text(p, "artifactId", "") + ":" + text(p, "version", "") + ":pom");
            return e;
        }
        return null;
    }

    /**
     * Fills ${project.version}, ${version} and ${pom.version} with v, then properties from the POM
     * up through its parents, nearest first. A value still holding ${ afterwards gives null. For
     * ${a.version} with <a.version>2.0</a.version> in a parent, the result is 2.0.
     */
    static String prop(Element pom, String value, String v) {
        if (value == null || !value.contains("${")) return value;
        value = value.replace("${project.version}", v).replace("${version}", v).replace("${pom.version}", v);
        for (Element e = pom; e != null && value.contains("${"); e = parent(e))
            for (Element props : children(e, "properties"))
                for (Node n = props.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element p) value = value.replace("${" + p.getTagName() + "}", p.getTextContent().trim());
        return value.contains("${") ? null : value;
    }

    // Gradle writes strict versions as [1.2.3]; a range takes its lower bound.
    static String clean(String v) {
        if (v == null) return null;
        v = v.replaceAll("[\\[\\]()]", "");
        return v.contains(",") ? v.substring(0, v.indexOf(',')) : v;
    }

    /**
     * Compares part by part after splitting on dots and dashes: numbers by value, a number above
     * text, and text by string order. When one version runs out of parts, an extra numeric part
     * makes the longer one higher and an extra text part makes it lower. For 1.0 against
     * 1.0-alpha01, alpha01 is past the end of 1.0, so the result is 1 and 1.0 ranks higher.
     */
    static int compare(String a, String b) {
        String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            if (i >= x.length) return y[i].matches("\\d+") ? -1 : 1;
            if (i >= y.length) return x[i].matches("\\d+") ? 1 : -1;
            boolean nx = x[i].matches("\\d+"), ny = y[i].matches("\\d+");
            int c = nx && ny ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : nx ? 1 : ny ? -1 : x[i].compareTo(y[i]);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Maven layout: x.y:z:1.0 with ext aar gives repo/x/y/z/1.0/z-1.0.aar. Only the first three
     * parts of gav are read.
     */
    static Path file(String gav, String ext) {
        String[] p = gav.split(":");
        return repo.resolve(p[0].replace('.', '/')).resolve(p[1]).resolve(p[2]).resolve(p[1] + "-" + p[2] + "." + ext);
    }

    /**
     * A missing file gives null and is not cached, so the lookup can succeed after a fetch. A file
     * that fails to parse throws, naming its path.
     */
    static Element pom(String g, String a, String v) {
        String gav = g + ":" + a + ":" + v;
        if (poms.containsKey(gav)) return poms.get(gav);
        Path f = file(gav, "pom");
        if (!Files.exists(f)) return null;
        try {
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getDocumentElement();
            poms.put(gav, e);
            return e;
        } catch (Exception ex) {
            throw new RuntimeException(f.toString(), ex);
        }
    }

    /**
     * Direct children only, so dependencies nested under build or profiles are not read as the
     * POM's own.
     */
    static List<Element> children(Element e, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element c && c.getTagName().equals(tag)) out.add(c);
        return out;
    }

    static String text(Element e, String tag, String dflt) {
        List<Element> c = children(e, tag);
        return c.isEmpty() ? dflt : c.get(0).getTextContent().trim();
    }

    // A throw-away POM that lists each artifact with *:* exclusions, resolved by Maven.
    static void fetch(Collection<String> gavts) throws Exception {
        StringBuilder sb = new StringBuilder("<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId>"
                + "<artifactId>fetch</artifactId><version>1</version><dependencies>");
        for (String s : gavts) {
            String[] p = s.split(":");
            sb.append("<dependency><groupId>").append(p[0]).append("</groupId><artifactId>").append(p[1])
              .append("</artifactId><version>").append(p[2]).append("</version><type>").append(p[3])
              .append("</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>");
        }
        Path f = target.resolve("android/fetch/pom.xml");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.append("</dependencies></project>").toString());
        System.out.println("AndroidDeps: fetching " + gavts.size());
        run(List.of("mvn", "-q", "-B", "-f", f.toString(), "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"));
    }

    static void unpack(ZipInputStream in, Path dir) throws IOException {
        for (ZipEntry z; (z = in.getNextEntry()) != null; ) {
            String n = z.getName();
            // && binds before ||: directories and module-info.class are skipped, and so are
            // META-INF entries, except .kotlin_module files and META-INF/services.
            if (z.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/") && !n.endsWith(".kotlin_module") && !n.startsWith("META-INF/services/")) continue;
            Path out = dir.resolve(n).normalize();
            // An entry whose normalized path leaves dir is skipped.
            if (!out.startsWith(dir)) continue;
            Files.createDirectories(out.getParent());
            // A later archive overwrites a file at the same path from an earlier one. Copying from
            // the ZipInputStream reads only the current entry.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit throws, quoting at most the first 200 characters of the command;
        // inheritIO has already put the child's output in the build log.
        if (p.waitFor() != 0) { String line = String.join(" ", cmd); throw new IllegalStateException("failed: " + line.substring(0, Math.min(200, line.length()))); }
    }
}
