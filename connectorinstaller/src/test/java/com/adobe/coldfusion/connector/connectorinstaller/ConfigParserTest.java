/*
 * Tests ConfigParser on small XML files written to a JUnit temporary folder. The files are an
 * instances file with local and remote servers and clusters, Tomcat-style server.xml variants, and
 * web.xml servlet mappings. Each case writes a file, builds a parser on its path and checks the
 * maps or strings it returns, including a round trip through store and a fresh parser.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigParserTest {
    @TempDir
    Path dir;

    /**
     * Files.write replaces an existing file of the same name, and the content is encoded in the
     * default charset.
     */
    private ConfigParser parser(String name, String xml) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, xml.getBytes());
        return new ConfigParser(file.toString());
    }

    /**
     * local1 has an empty secretKey, local2 has none and remote1 has one, covering the empty,
     * absent and set cases; s&amp;s checks that entities are decoded.
     */
    private static final String INSTANCES = "<?xml version=\"1.0\"?>\n<servers>\n"
            + "  <server><name>local1</name><directory>/srv/local1</directory><secretKey></secretKey></server>\n"
            + "  <server remote=\"true\"><name>remote1</name><host>app2</host><jvmroute>r1</jvmroute><port>8019</port>"
            + "<lbfactor>2</lbfactor><secretKey>abc</secretKey><ajpSharedSecret>s&amp;s</ajpSharedSecret></server>\n"
            + "  <server><name>local2</name><directory>/srv/local2</directory></server>\n"
            + "  <cluster><name>c1</name><stickysession>true</stickysession><server>local1</server><server>remote1</server></cluster>\n"
            + "  <cluster><name>c2</name></cluster>\n"
            + "</servers>\n";

    @Test
    void readsServersAndClusters() throws Exception {
        ConfigParser cp = parser("instances.xml", INSTANCES);
        Map<String, Map<String, Object>> servers = cp.doServerList();
        // A local server gets remote "false" without a remote attribute in the XML, keeps its
        // empty secretKey as "", and has no name entry among its values.
        assertEquals(Map.of("remote", "false", "directory", "/srv/local1", "secretKey", ""), servers.get("local1"));
        assertEquals(Map.of("remote", "true", "host", "app2", "jvmroute", "r1", "port", "8019", "lbfactor", "2",
                "secretKey", "abc", "ajpSharedSecret", "s&s"), servers.get("remote1"));
        // c2 lists no servers but still gets an empty serverlist, and it has no stickysession key.
        Map<String, Map<String, Object>> clusters = cp.doClusterList();
        assertEquals(Map.of("stickysession", "true", "serverlist", List.of("local1", "remote1")), clusters.get("c1"));
        assertEquals(Map.of("serverlist", List.of()), clusters.get("c2"));
    }

    @Test
    void secretKeyIsFilledOnlyWhenEmptyAndStored() throws Exception {
        ConfigParser cp = parser("instances.xml", INSTANCES);
        // Only local1, with an empty key, and local2, with no key element, take the new key;
        // remote1 keeps abc.
        cp.setInstanceSecretKey("local1", "new1");
        cp.setInstanceSecretKey("remote1", "ignored");
        cp.setInstanceSecretKey("local2", "new2");
        cp.store();

        // A fresh parser rereads the file, so these checks cover what store wrote rather than the
        // tree in memory.
        ConfigParser reread = new ConfigParser(dir.resolve("instances.xml").toString());
        assertEquals("new1", reread.getInstanceSecretKey("local1"));
        assertEquals("abc", reread.getInstanceSecretKey("remote1"));
        assertEquals("new2", reread.getInstanceSecretKey("local2"));
        assertNull(reread.getInstanceSecretKey("nobody"));
        // The stored file must escape & again and keep the cluster members in their order.
        assertEquals("s&s", reread.doServerList().get("remote1").get("ajpSharedSecret"));
        assertEquals(List.of("local1", "remote1"), reread.doClusterList().get("c1").get("serverlist"));

        // Putting a folder where the file was makes the write fail, and store must report that as
        // a ConnectorInstallerException.
        Files.delete(dir.resolve("instances.xml"));
        Files.createDirectory(dir.resolve("instances.xml"));
        assertThrows(ConnectorInstallerException.class, cp::store);
    }

    /**
     * Three connectors: HTTP on 8500, one on 8443 with no protocol, and AJP/1.3 on 8018 with the
     * given attributes; the Engine carries jvmRoute.
     */
    private String serverXml(String ajpAttributes) {
        return "<Server><Service name=\"s\">\n<Connector port=\"8500\" protocol=\"HTTP/1.1\"/>\n<Connector port=\"8443\"/>\n"
                + "<Connector port=\"8018\" protocol=\"AJP/1.3\" " + ajpAttributes + "/>\n"
                + "<Engine name=\"e\" jvmRoute=\"cfusion\"/>\n</Service></Server>\n";
    }

    @Test
    void readsAjpConnectorOfServerXml() throws Exception {
        ConfigParser cp = parser("server.xml", serverXml("secret=\"one\" requiredSecret=\"two\""));
        // The port comes from the AJP/1.3 connector, not from the first connector or the one
        // without a protocol.
        assertEquals("8018", cp.getConnectorPort());
        assertEquals("one", cp.getConnectorSecret());
        assertEquals("cfusion", cp.getjvmRoute());
        // A blank secret falls back to requiredSecret.
        assertEquals("two", parser("s2.xml", serverXml("secret=\" \" requiredSecret=\"two\"")).getConnectorSecret());
        // With no secret and an empty requiredSecret, there is no secret.
        assertNull(parser("s3.xml", serverXml("requiredSecret=\"\"")).getConnectorSecret());
        // secretRequired="false" gives null even when secret is set.
        assertNull(parser("s4.xml", serverXml("secret=\"one\" secretRequired=\"false\"")).getConnectorSecret());
        // An Engine without jvmRoute, and with no connectors, gives null.
        assertNull(parser("s5.xml", "<Server><Service><Engine name=\"e\"/></Service></Server>").getjvmRoute());
    }

    @Test
    void readsConnectorHeartbeatPathOfWebXml() throws Exception {
        // The DOCTYPE points at an unreachable local port, so this parse works only because
        // ParserUtils doesn't fetch the external DTD.
        String webXml = "<!DOCTYPE web-app PUBLIC \"-//x//DTD Web Application 2.3//EN\" \"http://localhost:1/web-app_2_3.dtd\">\n"
                + "<web-app><servlet-mapping><servlet-name>Other</servlet-name><url-pattern>/x/*</url-pattern></servlet-mapping>\n"
                + "<servlet-mapping><servlet-name>Connector</servlet-name><url-pattern>/heartbeat/*</url-pattern></servlet-mapping></web-app>";
        assertEquals("/heartbeat", parser("web.xml", webXml).getConnectorHeartbeatPath());
        // With the servlet named in lower case and an extension-style pattern, no path is found.
        assertNull(parser("web2.xml", "<web-app><servlet-mapping><servlet-name>connector</servlet-name>"
                + "<url-pattern>*.hb</url-pattern></servlet-mapping></web-app>").getConnectorHeartbeatPath());
    }
}
