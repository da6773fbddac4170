/*
 * Concatenates the JavaScript class files under a base folder into one output file, placing each
 * file after the files it names as dependencies. main collects the .js files, then getDeps scans
 * each one for prefixed class names in extend, model, requires, controllers and Ext.Loader.require
 * lines and records them as edges in the shared allDeps map. writeDep then walks those edges depth
 * first and copies each file once. allDeps must be filled before any writeDep call, and
 * lineSeparator must be set before writing starts.
 */
package com.company.product.tools.javascript;

import com.company.product.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JavascriptCompactor {

    private final static String TARGET_EXT = ".js";
    private final static int BUFFER_SIZE = 8192;


    /**
     * INIT waits for an attribute line; EXT_COMA carries a partial extend/model name, and REQ_COMA
     * a requires list with no "]" seen yet.
     */
    private enum STATE {INIT, EXT_COMA, REQ_COMA}

    /**
     * Keyed by path relative to the base folder, e.g. "view/Main.js", with one node per path so a
     * written flag set through one edge is seen through all; insertion order drives the outer
     * write loop.
     */
    private static Map<String, Dependency> allDeps;
    private static String lineSeparator;

    /**
     * Graph node: deps are the nodes this file needs, and written marks a file already copied so
     * later visits skip it.
     */
    private static class Dependency {

        private String path;
        private final List<Dependency> deps = new ArrayList<>(5);
        private boolean written = false;

        public Dependency() {
        }

        public boolean isWritten() {
            return written;
        }

        public void setWritten(boolean written) {
            this.written = written;
        }

        public Dependency setPath(String path) {
            this.path = path;
            return this;
        }

        public String getPath() {
            return path;
        }

        public List<Dependency> getDeps() {
            return deps;
        }

        @Override
        public String toString() {
            return "Dependency{" +
                    "path='" + path + '\'' +
                    ", deps size=" + deps.size() +
                    ", written=" + written +
                    '}';
        }
    }



    private final static boolean DEBUG = true;



    public static void main(String[] args) throws IOException {
        System.out.println("######### Javascript compactor #########");

        // Arguments in order: base folder, bracketed skip list such as "[lib,test]", class-name
        // prefix, output file name relative to the base. Backslashes become slashes so the base
        // matches the slash form built in getDeps.
        String path = args[0].replace("\\", "/");
        path = addSlashes(path);

        String skipDirs = args[1].replace("\\", "/");

        String pkgName = args[2];
        String targetFile = args[3];

        Set<String> dirsToSkip = new HashSet<>(5);
        // Input without a leading bracket skips nothing; otherwise the brackets are cut off, and
        // each comma-separated entry is joined to the base and made absolute to match the absolute
        // folders seen by the filter.
        if (skipDirs.startsWith("[")) {
            String[] dirs = skipDirs.substring(1, skipDirs.length() - 1).split(",");
            for (String dir : dirs) {
                // "[]" splits into one empty entry, which would name the base folder itself
                if (!dir.isEmpty()) {
                    dirsToSkip.add(new File(path + dir).getAbsolutePath());
                }
            }
        }

        System.out.println("Starting file collection.");
        File target = new File(path + targetFile);
        URL pathUrl = new File(path).toURI().toURL();

        // Keeps a name ending in .js unless its folder's absolute path equals a skip entry
        // exactly.
        List<FileUtils.ResultingFile> files = FileUtils.listFiles(pathUrl, (dir, name) -> {
            if (dirsToSkip.contains(dir.getAbsolutePath())) {
                System.out.println("Skipping file " + name + " in dir: " + dir.getAbsolutePath());
            }
            return !dirsToSkip.contains(dir.getAbsolutePath()) && name.endsWith(TARGET_EXT);
        }, true);

        allDeps = new LinkedHashMap<>(100);

        for (FileUtils.ResultingFile filePath : files) {
            File file = new File(filePath.getAbsPath());

            // The output file lies under the base folder and passes the filter, so it is left out
            // rather than parsed as a source.
            if (file.getAbsolutePath().equals(target.getAbsolutePath())) {
                continue;
            }

            getDeps(file, path, pkgName);
        }

        target.delete();

        lineSeparator = System.getProperty("line.separator");

        try (BufferedWriter wr = Files.newBufferedWriter(target.toPath())) {
            // writeDep emits a file's dependencies before the file, so this check skips files
            // already emitted through another file's edges.
            for (Dependency dep : allDeps.values()) {
                if (dep.isWritten()) {
                    continue;
                }

                System.out.println("About to write deps for " + dep.getPath());
                try {
                    writeDep(dep, path, wr);
                } catch (IOException exception) {
                    System.out.println("Exception while writing dep: " + dep);
                    throw exception;
                }
            }
        } catch (IOException e) {
            // The catch runs after try-with-resources has closed the writer, so the partial output
            // is removed before rethrowing.
            target.delete();
            throw e;
        }

        System.out.println("######### Done #########");
    }

    /**
     * Writes unwritten dependencies first, then this file under a "// File:" header and two line
     * separators. A referenced path with no file under basePath makes the reader throw, which
     * reaches main and deletes the output.
     */
    private static void writeDep(Dependency dep, String basePath, BufferedWriter wr) throws IOException {
        for (Dependency subDep : dep.getDeps()) {
            System.out.println(dep.getPath() + " <== " + subDep.getPath());
            if (!subDep.isWritten()) {
                try {
                    writeDep(subDep, basePath, wr);
                } catch (IOException exception) {
                    System.out.println("Exception while writing child dep: " + subDep + " of the dep: " + dep);
                    throw exception;
                }
            }
        }

        try (BufferedReader rd = Files.newBufferedReader(Paths.get(basePath + dep.getPath()))) {
            char[] cbuf = new char[BUFFER_SIZE];
            int read = 0;
            wr.write("// File: " + dep.getPath() + lineSeparator);
            while ((read = rd.read(cbuf, 0, BUFFER_SIZE)) != -1) {
                wr.write(cbuf, 0, read);
            }
            wr.write(lineSeparator + lineSeparator);
            // Set only after the full copy, so a failed copy leaves the node unwritten.
            dep.setWritten(true);
            System.out.println(">>" + dep.getPath() + " was written.");
        }
    }

    /**
     * Registers one file and a node for each class it references; with prefix "App", the name
     * "App.view.Main" becomes the path "view/Main.js".
     */
    private static void getDeps(File file, String basePath, String pkgName) throws IOException {
        try (BufferedReader rd = Files.newBufferedReader(file.toPath())) {
            String line;
            String extendOrModelAttr = "";
            String requiresAttr = "";
            STATE state = STATE.INIT;

            Set<String> deps = new HashSet<>(5);

            // Reassigning the parameter affects only this call, so the dot is added once per file;
            // start + pkgNameLen then points just past "App.".
            pkgName = pkgName + ".";
            int pkgNameLen = pkgName.length();

            String filePath = file.getPath().replace("\\", "/");
            // The key is the text after basePath, e.g. base "/src/" and "/src/view/Main.js" give
            // "view/Main.js", the form class names are turned into below; a file already
            // referenced by another keeps its node.
            String relPath = filePath.substring(filePath.indexOf(basePath) + basePath.length());
            relPath = relPath.replace("\\", "/");

            Dependency thisDep;
            if (!allDeps.containsKey(relPath)) {
                allDeps.put(relPath, thisDep = new Dependency().setPath(relPath));
            } else {
                thisDep = allDeps.get(relPath);
            }

            // Line-based state machine; EXT_COMA / REQ_COMA mean a class name continues on the next line
            while ((line = rd.readLine()) != null) {
                // With all whitespace removed, spacing around colons, quotes and commas does not
                // affect the matches below.
                line = line.replaceAll("\\s", "");
                if (STATE.INIT.equals(state)) {
                    if (line.contains("extend:") || line.contains("model:")) {
                        extendOrModelAttr = "";

                        int start = line.indexOf(pkgName);
                        if (start == -1) {
                            state = STATE.INIT;
                            continue;
                        }

                        // The last quote closes the name: "extend:\"App.view.Main\"," yields
                        // "view.Main", then "view/Main.js". With no quote, the text after the
                        // prefix is kept and EXT_COMA completes it from the next line.
                        int end = line.lastIndexOf("\"");
                        if (end == -1) {
                            end = line.length();
                            state = STATE.EXT_COMA;
                            extendOrModelAttr = line.substring(start + pkgNameLen, end);
                            continue;
                        }

                        state = STATE.INIT;
                        extendOrModelAttr = line.substring(start + pkgNameLen, end);
                        extendOrModelAttr = extendOrModelAttr.replace(".", "/");
                        deps.add(extendOrModelAttr + TARGET_EXT);

                    } else if (line.contains("requires:") || line.contains("controllers:") || line.startsWith("Ext.Loader.require(")) {
                        int start = 0;
                        int end = 0;
                        int closingBracketIndex = line.indexOf("]");

                        requiresAttr = "";

                        // Takes each prefixed name in turn, searching from the previous closing
                        // quote: "requires:[\"App.a.B\",\"App.c.D\"]," adds "a/B.js" and "c/D.js".
                        // Without "]" the list stays open for REQ_COMA, and a name cut off by the
                        // line end is kept in requiresAttr.
                        while (true) {
                            start = line.indexOf(pkgName, end);
                            if (start == -1) {
                                if (closingBracketIndex == -1) {
                                    requiresAttr = null;
                                    state = STATE.REQ_COMA;
                                    break;
                                } else {
                                    state = STATE.INIT;
                                    break;
                                }
                            }

                            end = line.indexOf("\"", start);
                            if (end == -1) {
                                if (closingBracketIndex != -1) {
                                    state = STATE.INIT;
                                    break;
                                }
                                end = line.length();
                                state = STATE.REQ_COMA;
                                requiresAttr = line.substring(start + pkgNameLen, end);
                                break;
                            }

                            requiresAttr = line.substring(start + pkgNameLen, end);
                            requiresAttr = requiresAttr.replace(".", "/");
                            deps.add(requiresAttr + TARGET_EXT);
                        }
                    }
                } else if (STATE.EXT_COMA.equals(state)) {
                    // Completes the carried name up to this line's last quote; a line with no
                    // quote drops it and returns to INIT.
                    int end = line.lastIndexOf("\"");
                    if (end == -1) {
                        state = STATE.INIT;
                        continue;
                    }
                    state = STATE.INIT;
                    extendOrModelAttr = extendOrModelAttr + line.substring(0, end);
                    extendOrModelAttr = extendOrModelAttr.replace(".", "/");
                    deps.add(extendOrModelAttr + TARGET_EXT);
                } else if (STATE.REQ_COMA.equals(state)) {
                    int start = 0;
                    int end = 0;
                    int closingBracketIndex = line.indexOf("]");

                    // When the previous line left a name open (requiresAttr not null), a quote after
                    // position 0 closes it, and end makes the loop search past it. A quote at 0
                    // opens a new name instead.
                    if (requiresAttr != null && line.indexOf("\"") > 0) {
                        end = line.indexOf("\"");
                        requiresAttr = requiresAttr + line.substring(0, end);
                        requiresAttr = requiresAttr.replace(".", "/");
                        deps.add(requiresAttr + TARGET_EXT);
                    }

                    while (true) {
                        start = line.indexOf(pkgName, end);
                        if (start == -1) {
                            if (closingBracketIndex == -1) {
                                requiresAttr = null;
                                state = STATE.REQ_COMA;
                                break;
                            } else {
                                state = STATE.INIT;
                                break;
                            }
                        }

                        end = line.indexOf("\"", start);
                        if (end == -1) {
                            if (closingBracketIndex != -1) {
                                state = STATE.INIT;
                                break;
                            }
                            end = line.length();
                            state = STATE.REQ_COMA;
                            requiresAttr = line.substring(start + pkgNameLen, end);
                            break;
                        }

                        requiresAttr = line.substring(start + pkgNameLen, end);
                        requiresAttr = requiresAttr.replace(".", "/");
                        deps.add(requiresAttr + TARGET_EXT);
                    }
                }
            }

            if (thisDep.getPath() == null) {
                throw new IOException("Ext.define was NOT found, cannot process " + file.getAbsolutePath());
            }

            if (!allDeps.containsKey(thisDep.getPath())){
                allDeps.put(thisDep.getPath(), thisDep);
            }

            // deps is a set, so repeated mentions in one file give one edge; a path no file has
            // registered yet gets a new node that later files reuse.
            for (String dep : deps) {
                Dependency realDep;
                if (!allDeps.containsKey(dep)) {
                    realDep = new Dependency().setPath(dep);
                    allDeps.put(dep, realDep);
                } else {
                    realDep = allDeps.get(dep);
                }
                thisDep.getDeps().add(realDep);
            }
        }
    }

    /**
     * Adds "/" unless either separator already ends the path, e.g. "C:/web" becomes "C:/web/", so
     * path + name lands inside the folder.
     */
    private static String addSlashes(String path) {
        return path + (!path.endsWith("/") && !path.endsWith("\\") ? "/" : "");
    }
}
