// Build helper, run by exec-maven-plugin at generate-sources: unpacks each AAR's classes into
// target/classes, rewrites a copy of its res that Debian's aapt v1 can read, and links the app's res
// with them into target/app.apk, writing the libraries' R sources to target/generated-sources/r.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarLink {
    static final Pattern QUALIFIER_V = Pattern.compile("-v(\\d+)$");
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * Expects the project base directory as args[0] and the build target directory as args[1];
     * target/aars must already exist as a directory, since listFiles returns null otherwise.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path classes = target.resolve("classes"), libRes = target.resolve("aar-res");
        Files.createDirectories(classes);
        // --auto-add-overlay lets the library -S directories appended below add resources that the
        // app's own res lacks; -m makes aapt place R sources in package subdirectories under -J.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--no-version-vectors", "-m", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("app.apk").toString(), "-S", base.resolve("src/main/res").toString()));
        // Holds unique manifest packages in AAR order; the first becomes --custom-package and the
        // rest --extra-packages, so at least one AAR must qualify or get(0) throws.
        List<String> packages = new ArrayList<>();
        File[] aars = target.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order of the -S arguments and of the packages, whatever order the
        // filesystem lists files in.
        Arrays.sort(aars);
        for (File aar : aars) {
            Path res = libRes.resolve(aar.getName().replace(".aar", "")).resolve("res");
            // XML is buffered rather than written at once, because macros defined in any file of
            // this AAR must be known before any file is rewritten; TreeMap keeps the writes in
            // path order.
            Map<String, String> xml = new TreeMap<>();
            String pkg = null;
            boolean symbols = false;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // Classes from every jar land in one tree, so a later jar's class of the same
                    // name replaces an earlier one.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    } else if (name.equals("R.txt")) {
                        // A size of 0, or -1 when the zip does not record it, counts as no
                        // symbols.
                        symbols = e.getSize() > 0;
                    } else if (name.startsWith("res/") && !tooNew(name.split("/")[1])) {
                        if (name.endsWith(".xml")) xml.put(name.substring(4), read(zip.getInputStream(e)));
                        else copy(zip.getInputStream(e), res.resolve(name.substring(4)));
                    }
                }
            }
            // An AAR with no usable res adds no -S and no package.
            if (xml.isEmpty() && !Files.exists(res)) continue;
            // Macros are gathered per AAR, so one library's macros never rewrite another's files.
            Map<String, String> macros = new HashMap<>();
            for (String text : xml.values()) {
                Matcher m = MACRO.matcher(text);
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
            for (Map.Entry<String, String> f : xml.entrySet()) {
                String text = rewrite(f.getKey(), f.getValue(), macros);
                Path out = res.resolve(f.getKey());
                Files.createDirectories(out.getParent());
                Files.writeString(out, text);
            }
            command.add("-S");
            command.add(res.toString());
            // The package is added only when the AAR ships a non-empty R.txt and its manifest
            // names a package.
            if (symbols && pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // With a single package, --extra-packages receives an empty string.
        command.addAll(List.of("-J", rDir.toString(), "--custom-package", packages.get(0),
                "--extra-packages", String.join(":", packages.subList(1, packages.size()))));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A nonzero aapt exit aborts the build with an exception.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    // Folders qualified above API 29 need attributes that framework-res (API 29) lacks.
    static boolean tooNew(String folder) {
        // The $ anchor reads only a trailing qualifier: values-v31 gives 31 and is too new,
        // drawable-v21 passes, and a folder without -v passes.
        Matcher m = QUALIFIER_V.matcher(folder);
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    // The library res, rewritten in the forms that aapt v1 reads.
    static String rewrite(String name, String text, Map<String, String> macros) {
        // Macro definitions are stripped first, so only references are left for the loop below.
        text = MACRO.matcher(text).replaceAll("");
        for (Map.Entry<String, String> m : macros.entrySet()) {
            // Only references ending in element text or at an attribute's closing quote are
            // replaced, e.g. >@macro/m< becomes >@string/x< when m holds @string/x.
            text = text.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
                    .replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"");
        }
        if (name.startsWith("values")) {
            // Bare <id/> becomes an id item, android: attrs lose their format, dimens ending in %
            // become fraction items, and the android:lStar reference becomes a local float attr
            // named android_lStar.
            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                            "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                    .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        } else if (name.startsWith("layout")) {
            // @+id creates an id when no other file declares it, instead of failing the lookup.
            text = text.replace("\"@id/", "\"@+id/");
        }
        return text;
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // copyOpen reads only up to the end of the current entry and leaves the stream open,
            // so getNextEntry can advance; entries that are not class files are skipped.
            if (!e.isDirectory() && e.getName().endsWith(".class")) copyOpen(jar, classes.resolve(e.getName()));
        }
    }

    static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Closes the stream after copying, unlike copyOpen, which callers use on a ZipInputStream that
     * has more entries to read.
     */
    static void copy(InputStream in, Path out) throws IOException {
        try (in) {
            copyOpen(in, out);
        }
    }

    static void copyOpen(InputStream in, Path out) throws IOException {
        Files.createDirectories(out.getParent());
        // REPLACE_EXISTING lets reruns and duplicate class names overwrite earlier files instead
        // of failing.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
    }
}
