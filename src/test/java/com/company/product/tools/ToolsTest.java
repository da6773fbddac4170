/*
 * Runs the main method of each command-line tool and checks what it writes to files or to standard
 * output. Input files are written to the fixed paths the tools read, some relative to the working
 * folder and some absolute on a drive. Output is captured by temporarily swapping System.out.
 * CveListResolver instead runs in a child JVM that talks to a separately started server process.
 */
package com.company.product.tools;

import com.company.product.tools.cve.CveListResolver;
import com.company.product.tools.h2.H2DatabaseDumpHealer;
import com.company.product.tools.javadoc.JavadocToJsonConverter;
import com.company.product.tools.javascript.JavascriptCompactor;
import com.company.product.tools.timezone.CheckTimezoneDefinition;
import com.company.product.tools.timezone.CheckTimezoneFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs each tool's main in the working folder with its input files at the tool's own relative paths.
 */
class ToolsTest {

    /**
     * Captures everything main prints. The original stream is restored in finally even if main
     * throws, and in that case the exception propagates and no output is returned.
     */
    private static String run(Executable main) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so println output reaches the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            main.execute();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Parent directories are created first, so each tool finds its input under its expected
     * folder. Lines are written with the platform line separator.
     */
    private static void write(String path, String... lines) throws Exception {
        Files.createDirectories(Paths.get(path).getParent());
        Files.write(Paths.get(path), List.of(lines));
    }

    /**
     * The JVM reads jdk.net.hosts.file once, at its first name lookup, so the tool runs in its own JVM
     * with the README's settings; the stand-in runs as the README starts it (port 443, so as root).
     */
    @Test
    void cveListResolverSortsScoresFromTheStandIn() throws Exception {
        // The child processes use the same Java installation as the test.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The repository root is taken as two levels above the working folder, made canonical so
        // the paths built from it are absolute.
        File root = new File("../..").getCanonicalFile();
        // Standard error is merged into standard output, so one reader sees all of the process's
        // output.
        Process standIn = new ProcessBuilder(java, "stubs/nvd/NvdStandIn.java").directory(root).redirectErrorStream(true).start();
        try {
            BufferedReader standInOut = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
            String line;
            // Startup lines are echoed until one contains "listening". If the process ends first,
            // readLine returns null and the loop stops.
            while ((line = standInOut.readLine()) != null && !line.contains("listening")) {
                System.out.println(line);
            }
            // A null line means the stream ended before any line announced listening.
            assertNotNull(line, "the stand-in did not start");
            // The five ids are written deliberately out of their expected output order.
            write("E:/Acme Vault - Trial Vulnerabilities.txt", "CVE-2099-0003", "CVE-2099-9999", "CVE-2099-0002", "CVE-2099-0001", "CVE-2099-0005");
            Path result = Paths.get("E:/Acme Vault - Trial Vulnerabilities.txt-result.txt");
            // An old result file is removed so it cannot satisfy the assertions.
            Files.deleteIfExists(result);
            // The hosts file and trust store are passed as system properties of the child JVM,
            // which runs the tool from the test's own class path.
            Process tool = new ProcessBuilder(java, "-Djdk.net.hosts.file=" + root + "/stubs/nvd/hosts",
                    "-Djavax.net.ssl.trustStore=" + root + "/target/nvd/truststore.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
                    "-cp", System.getProperty("java.class.path"), CveListResolver.class.getName()).inheritIO().start();
            // waitFor returns false if the tool is still running after 60 seconds.
            assertTrue(tool.waitFor(60, TimeUnit.SECONDS));
            List<String> rows = Files.readAllLines(result);
            // Rows come out by score, highest first: 9.8, 6.1, then the two 0.0 rows in their
            // input order, with N/A last. The 9999 id, which has no description, shows "?".
            assertEquals(5, rows.size());
            assertEquals("     CVE-2099-0001 | 9.8 CRITICAL | Made-up heap overflow in the Example image parser lets a remote attacker"
                    + " run code. | https://nvd.nist.gov/vuln/detail/CVE-2099-0001", rows.get(0));
            assertTrue(rows.get(1).startsWith("     CVE-2099-0002 |   6.1 MEDIUM | Made-up cross-site scripting"), rows.get(1));
            assertTrue(rows.get(2).startsWith("     CVE-2099-0003 |          0.0 | Made-up report"), rows.get(2));
            assertTrue(rows.get(3).startsWith("     CVE-2099-9999 |          0.0 | ? | "), rows.get(3));
            assertTrue(rows.get(4).startsWith("     CVE-2099-0005 |          N/A | Made-up report whose"), rows.get(4));
        } finally {
            // The server process is stopped even when an assertion fails.
            standIn.destroy();
        }
    }

    @Test
    void h2DumpHealerWritesEachRowOnce() throws Throwable {
        String create = "CREATE TABLE O_12(C0 INT, C1 VARCHAR);";
        String one = "INSERT INTO O_12 VALUES(1, 'one');";
        String two = "INSERT INTO O_12 VALUES(2, 'two');";
        String other = "INSERT INTO O_13 VALUES(1, 'one');";
        // Of seven input lines, three repeat earlier ones. The O_13 insert differs only by table
        // name, so it counts as a distinct line.
        write(H2DatabaseDumpHealer.H2_DUMP_INPUT_PATH, create, one, two, one, other, two, one);
        String out = run(() -> H2DatabaseDumpHealer.main(new String[0]));
        assertEquals(List.of(create, one, two, other), Files.readAllLines(Paths.get(H2DatabaseDumpHealer.H2_DUMP_OUTPUT_PATH)));
        // The duplicate count reported equals the number of lines dropped: 7 input lines minus 4
        // kept.
        assertTrue(out.contains("Duplicate line count: 3"), out);
    }

    @Test
    void javadocConverterPrintsInterfacesOnly() throws Throwable {
        // The path mixes backslashes and forward slashes as written.
        String folder = "core-subprojects\\product-api\\src\\main\\java/api/";
        write(folder + "Reader.java", "package api;", "/**", " * Reads the items.", " */", "public interface Reader {", "}");
        write(folder + "Impl.java", "package api;", "/** Implements it. */", "public class Impl implements Reader {", "}");
        write(folder + "package-info.java", "/** The API. */", "package api;");
        String out = run(() -> JavadocToJsonConverter.main(new String[0]));
        // The interface's name is printed followed by its Javadoc verbatim, while the class that
        // implements it is left out entirely.
        assertTrue(out.contains("Reader\n/**\n * Reads the items.\n */"), out);
        assertFalse(out.contains("Impl"), out);
    }

    @Test
    void javascriptCompactorWritesDependenciesFirst() throws Throwable {
        // The application lists Main as a controller. Main extends Base and requires User and
        // Util, and Base also requires User.
        write("js/app.js", "Ext.application({", "    controllers: [\"App.view.Main\"]", "});");
        write("js/view/Main.js", "Ext.define(\"App.view.Main\", {", "    extend: \"App.view.Base\",", "    requires: [",
                "        \"App.model.User\",", "        \"App.lib.Util\"", "    ], alias: \"widget.main\"", "});");
        write("js/view/Base.js", "Ext.define(\"App.view.Base\", {", "    extend: \"Ext.panel.Panel\",", "    requires: [\"App.model.User\"]", "});");
        write("js/model/User.js", "Ext.define(\"App.model.User\", {});");
        write("js/lib/Util.js", "Ext.define(\"App.lib.Util\", {});");
        run(() -> JavascriptCompactor.main(new String[] {"js", "[lib]", "App", "all.js"}));
        String all = Files.readString(Paths.get("js/all.js"));
        int user = all.indexOf("// File: model/User.js");
        int base = all.indexOf("// File: view/Base.js");
        int util = all.indexOf("// File: lib/Util.js");
        int main = all.indexOf("// File: view/Main.js");
        // The assertion encodes a dependency order: User before Base, Base and Util before Main,
        // and Main before app.js.
        assertTrue(user >= 0 && user < base && util >= 0 && base < main && util < main && main < all.indexOf("// File: app.js"), all);
        // Splitting on the marker gives one more piece than there are markers. Five files means
        // User, though required twice, is written once.
        assertEquals(5, all.split("// File: ").length - 1, all);
    }

    @Test
    void checkTimezoneFileReportsDifferences() throws Throwable {
        // Berlin's current name is reused so that only its raw offset differs from the current
        // definition.
        CheckTimezoneDefinition berlin = CheckTimezoneFile.collectCurrentDefinitions().stream()
                .filter(tz -> tz.getValue().equals("Europe/Berlin")).findFirst().orElseThrow();
        // Mars/Olympus is not a known zone id. Kolkata keeps its 5.5 offset under a changed name,
        // and Berlin keeps its name but gets a 2.0 offset.
        write("e:/timezones.json", "[{\"value\": \"Mars/Olympus\", \"name\": \"(UTC+00:00, Mars/Olympus) Mars\", \"rawOffset\": \"0.0000\"},",
                "{\"value\": \"Asia/Kolkata\", \"name\": \"(UTC+05:30, Asia/Kolkata) Old name\", \"rawOffset\": \"5.5000\"},",
                "{\"value\": \"Europe/Berlin\", \"name\": \"" + berlin.getName() + "\", \"rawOffset\": \"2.0000\"}]");
        String out = run(() -> CheckTimezoneFile.main(new String[0]));
        assertTrue(out.contains("Cannot find: Mars/Olympus\n"), out);
        // A name difference alone must not also be reported as an offset difference, and the
        // reverse is checked for Berlin.
        assertTrue(out.contains("Different name: Asia/Kolkata\n") && !out.contains("Different raw offset: Asia/Kolkata"), out);
        assertTrue(out.contains("Different raw offset: Europe/Berlin\n") && !out.contains("Different name: Europe/Berlin"), out);
    }
}
