/*
 * Exercises the IIS helpers against the files under stubs/iis. Those files are copied once to
 * target/iis, and their placeholders are filled with the connector dir and that folder's absolute
 * path. installStubs runs once for the class. The tests then read the site list, query site status
 * and edit a fresh copy of applicationHost.config. target/iis outlives a test run, so later runs
 * reuse the first copy.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IIS helpers on the stand-ins of stubs/iis, copied to target/iis (first on the tests' PATH)
 * with the sample paths filled in.
 */
class IISTest {
    static final Path IIS = Paths.get("target/iis").toAbsolutePath();
    static final String CONNECTOR = CIUtil.getJRunDir() + "/1";

    @BeforeAll
    static void installStubs() throws Exception {
        // The copy happens only when the folder is absent. The replacement below still runs every
        // time, but once the placeholders are gone it changes nothing.
        if (!Files.exists(IIS)) {
            ConnectorInstallerTest.copyTree(Paths.get("../stubs/iis"), IIS);
        }
        for (String sample : new String[] {"registry.txt", "sites/Default Web Site.txt", "applicationHost.config"}) {
            Path file = IIS.resolve(sample);
            Files.writeString(file, Files.readString(file).replace("@JRUN_DIR@", CIUtil.getJRunDir()).replace("@IIS_ROOT@", IIS.toString()));
        }
    }

    @Test
    void readsOneWebSitePerLine(@TempDir Path dir) throws Exception {
        String tmp = System.getProperty("java.io.tmpdir");
        // readIISSites reads its IISSites file from java.io.tmpdir. The property is pointed at the
        // empty temp dir and restored in finally, so other tests see the usual value.
        System.setProperty("java.io.tmpdir", dir.toString());
        try {
            // With no IISSites file present, the result is an empty list rather than an error.
            assertTrue(IIS7WebSitesBuilder.readIISSites().isEmpty());
            Files.copy(IIS.resolve("IISSites"), dir.resolve("IISSites"));
            List<String> sites = new ArrayList<String>();
            for (Object o : IIS7WebSitesBuilder.readIISSites()) {
                WebSite site = (WebSite) o;
                sites.add(site.id + "|" + site.name + "|" + site.port);
            }
            assertEquals(List.of("1|Default Web Site|http/*:80:", "2|Shop|http/*:8081:", "3|Blog|http/*:8082:"), sites);
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }

    @Test
    void siteStatusComesFromTheSiteFilters() {
        // isSiteConfigured follows the last getSiteStatus call: true after a CONFIGURED site,
        // false after Blog. The order of these calls therefore matters.
        assertEquals(IISWebSiteStatus.CONFIGURED, IIS7WebSitesBuilder.getSiteStatus("Default Web Site"));
        assertTrue(IIS7WebSitesBuilder.isSiteConfigured());
        assertEquals(IISWebSiteStatus.CONFIGURED_OTHER, IIS7WebSitesBuilder.getSiteStatus("Shop"));
        assertEquals(IISWebSiteStatus.UNCONFIGURED, IIS7WebSitesBuilder.getSiteStatus("Blog"));
        assertFalse(IIS7WebSitesBuilder.isSiteConfigured());
        // A site with no sample file is UNCONFIGURED.
        assertEquals(IISWebSiteStatus.UNCONFIGURED, IIS7WebSitesBuilder.getSiteStatus("Nowhere"));
    }

    private Path applicationHost() throws Exception {
        // Outside Windows the backslashes are part of one file name, not folders. REPLACE_EXISTING
        // resets the file to the sample before each edit.
        Path conf = IIS.resolve("inetsrv\\config\\applicationHost.config");
        Files.copy(IIS.resolve("applicationHost.config"), conf, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return conf;
    }

    @Test
    void connectorLinesAreTakenOutOfApplicationHostConfig() throws Exception {
        Path conf = applicationHost();
        String original = Files.readString(conf);

        IISConfEditor keepSection = new IISConfEditor(CONNECTOR);
        // Level 1 drops the lines carrying image= for the connector but keeps its
        // isapiCgiRestriction entry. writeIISFile saves the unedited text as .bak.
        assertTrue(keepSection.readIISFile(1));
        keepSection.writeIISFile();
        String kept = Files.readString(conf);
        assertTrue(kept.contains("<add path=\"" + CONNECTOR + "/isapi_redirect.dll\" allowed=\"true\""), kept);
        assertFalse(kept.contains("image=\"" + CONNECTOR));
        assertEquals(original, Files.readString(Paths.get(conf + ".bak")));

        applicationHost();
        IISConfEditor editor = new IISConfEditor(CONNECTOR);
        // Level 0 removes every connector line, exactly two in the sample, and leaves the other
        // entries and the closing tag.
        assertTrue(editor.readIISFile(0));
        editor.writeIISFile();
        String written = Files.readString(conf);
        assertFalse(written.contains(CONNECTOR), written);
        assertTrue(written.contains("asp.dll") && written.contains("</isapiCgiRestriction>"));
        assertEquals(original.lines().count() - 2, written.lines().count());
    }
}
