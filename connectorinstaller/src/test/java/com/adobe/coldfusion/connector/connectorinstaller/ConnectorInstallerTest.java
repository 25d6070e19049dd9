/*
 * Runs the installer's main class in a child JVM against a fresh temporary copy of the sample
 * nginx and appserver trees, then checks the files written under wsconfig, the edits to
 * nginx.conf, the exit codes and the console output. copySamples rebuilds the tree before every
 * test and sets lib, wsconfig and nginxConf. run launches the process and stores its merged output
 * in the output field, which the following assertions read. The tests chain several runs, so each
 * step depends on what the previous run left on disk.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer's start as its users do, with its classes in a copy of the sample instance's
 * runtime/lib and the stand-in nginx.
 */
class ConnectorInstallerTest {
    @TempDir
    Path dir;
    Path lib;
    Path wsconfig;
    Path nginxConf;
    String output;

    /**
     * Files.walk visits a directory before its entries, so createDirectories always runs for a
     * folder before any file in it is copied. Files.copy is given no options, so the target must
     * not already hold that file.
     */
    static void copyTree(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            // The cast lets for-each consume the stream, and the try-with-resources closes it
            // afterwards.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }

    @BeforeEach
    void copySamples() throws Exception {
        copyTree(Paths.get("../stubs/nginx"), dir.resolve("nginx"));
        copyTree(Paths.get("../stubs/appserver"), dir.resolve("appserver"));
        lib = dir.resolve("appserver/cfusion/runtime/lib");
        // The compiled classes go inside the copied runtime/lib, so the child JVM loads the
        // installer from within that instance.
        copyTree(Paths.get("target/classes"), lib.resolve("classes"));
        Path instances = lib.resolve("instances.xml");
        // The placeholder is replaced with this test's absolute appserver path, so instances.xml
        // points at the copy.
        Files.writeString(instances, Files.readString(instances).replace("@APPSERVER_ROOT@", dir.resolve("appserver").toString()));
        wsconfig = lib.resolve("wsconfig");
        nginxConf = dir.resolve("nginx/conf/nginx.conf");
    }

    /**
     * The command uses the JVM that runs the tests, the copied classes plus stubs/ajp-module on
     * the classpath, and fixed "-ws Nginx -dir <conf>" options, with args appended after them.
     */
    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                lib.resolve("classes") + File.pathSeparator + Paths.get("../stubs/ajp-module").toAbsolutePath(),
                ConnectorInstaller.class.getName(), "-ws", "Nginx", "-dir", dir.resolve("nginx/conf").toString()));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so error messages also land in output. The single stream
        // is read to its end before waitFor, which keeps the child from stalling on a full pipe.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    private String read(String file) throws Exception {
        return Files.readString(wsconfig.resolve(file));
    }

    @Test
    void configureRefreshAndRemove() throws Exception {
        String original = Files.readString(nginxConf);
        // With no extra options, the run configures slot 1, starts nginx and writes the include
        // files.
        assertEquals(0, run(), output);
        assertTrue(output.contains("Started Nginx"), output);
        assertTrue(Files.exists(dir.resolve("nginx/logs/nginx.pid")));
        assertEquals("upstream cfusion {\n\tserver localhost:8018;\n\tkeepalive 10;\n}\n", read("1/ajp_upstream.conf"));
        assertTrue(read("1/ajp_location_properties.conf").startsWith("ajp_pass cfusion;\n"));
        assertTrue(read("1/ajp_location.conf").contains("location ~ \\.cfm$ {\n\tinclude " + wsconfig.resolve("1/ajp_location_properties.conf")));
        assertEquals("load_module " + wsconfig.resolve("1/ngx_http_ajp_module.so") + ";\n", read("1/ajp_load_module.conf"));
        assertEquals("index index.cfm;\n", read("1/ajp_index.conf"));
        assertTrue(Files.exists(wsconfig.resolve("1/ngx_http_ajp_module.so")));
        assertTrue(read("1/README.txt").contains(dir.resolve("nginx/conf").toString()));
        assertTrue(read("wsconfig.properties").contains("1.server=Nginx"));
        String configured = Files.readString(nginxConf);
        for (String name : new String[] {"ajp_load_module", "ajp_upstream", "ajp_location", "ajp_index"}) {
            assertTrue(configured.contains("include " + wsconfig.resolve("1/" + name + ".conf") + ";"), configured);
        }
        // The untouched nginx.conf is kept as nginx.conf.bak.
        assertEquals(original, Files.readString(dir.resolve("nginx/conf/nginx.conf.bak")));

        // A second plain run is refused with exit code 1.
        assertEquals(1, run());
        assertTrue(output.contains("already configured"), output);

        String location = read("1/ajp_location.conf");
        // The refresh rewrites only the upstream, now a cluster with both servers and ajp_lb. It
        // leaves the location file and nginx.conf as they were and reuses slot 1 instead of
        // creating slot 2.
        assertEquals(0, run("-refresh", "-cluster", "cluster1", "-norestart"), output);
        assertEquals("upstream cluster1 {\n\tajp_lb;\n\tserver localhost:8018;\n\tserver localhost:8019;\n\tkeepalive 10;\n}\n",
                read("1/ajp_upstream.conf"));
        assertEquals(location, read("1/ajp_location.conf"));
        assertEquals(configured, Files.readString(nginxConf));
        assertFalse(Files.exists(wsconfig.resolve("2")));

        // Removal restores nginx.conf byte for byte, moves slot 1 to 1.bak, drops the registry
        // entry and stops nginx.
        assertEquals(0, run("-remove"), output);
        assertEquals(original, Files.readString(nginxConf));
        assertFalse(Files.exists(wsconfig.resolve("1")));
        assertTrue(Files.exists(wsconfig.resolve("1.bak/ajp_upstream.conf")));
        assertFalse(read("wsconfig.properties").contains("Nginx"));
        assertTrue(output.contains("Stopped Nginx"), output);

        // Removing again finds nothing to remove and exits with 1.
        assertEquals(1, run("-remove"));
        assertTrue(output.contains("not configured"), output);
    }

    @Test
    void oldOrModuleLessNginxAndBadOptionsAreRefused() throws Exception {
        // The script's text carries the version and build options that the installer reports on.
        Path script = dir.resolve("nginx/sbin/nginx.sh");
        String versions = Files.readString(script);
        // A version older than the one in the sample is refused.
        Files.writeString(script, versions.replace("nginx/1.25.3", "nginx/1.9.10"));
        assertEquals(1, run());
        assertTrue(output.contains("1.9.10 is not supported"), output);
        // Each edit starts from the saved text, so the version is back to 1.25.3 here. Without the
        // dynamic module option, that version is refused as well.
        Files.writeString(script, versions.replace("--add-dynamic-module=../ngx_ajp_module", "--prefix=/usr"));
        assertEquals(1, run());
        assertTrue(output.contains("1.25.3 is not supported"), output);
        // A refused run creates no wsconfig at all.
        assertFalse(Files.exists(wsconfig));

        assertEquals(1, run("-bin", dir.resolve("nginx/sbin/missing").toString()));
        assertTrue(output.contains("nginx binary could not be found"), output);
        // An option that lacks its value is reported as incomplete.
        assertEquals(1, run("-cluster"));
        assertTrue(output.contains("Unknown or incomplete option: -cluster"), output);
    }
}
