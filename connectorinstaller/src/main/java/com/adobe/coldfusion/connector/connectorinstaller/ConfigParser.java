package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * 
 * This is a custom parser which parses the instance's server.xml node.
 * 
 *         The objective is to parse fields which require editing and make
 *         minimal changes to the DOM.
 *         
 *         TODO: A lot of the error handling has been kept at a minimum. Scope to improve is there
 * 
 */
public class ConfigParser {
    
    private File xmlFile = null;                    // The full server.xml path

    private TreeNode treeNode = null;               // Root of the DOM
    
    /**
     * Constructor
     * 
     * @param path
     *            path of server.xml
     */
    public ConfigParser(String path) {
        xmlFile = new File(path);
    }

    /**
     * 
     * @return TreeNode which is the server.xml root
     */
    private TreeNode getTreeNode() {
        // The tree is parsed once on first use and cached, so every getter, setInstanceSecretKey
        // and store() work on the same in-memory tree. If parsing fails it throws, the field stays
        // null and the next call tries again.
        if (treeNode == null) {
            treeNode = getRootNode(xmlFile);
        }
        return treeNode;
    }

    /**
     * 
     * @param fname
     *            full path of server.xml
     * @return root of the DOM
     */
    private TreeNode getRootNode(File fname) {
        // When parsing throws, the exception is printed and rethrown with the file's name.
        TreeNode treeNode = null;
        ParserUtils utils = new ParserUtils();
        URI uri = fname.toURI();
        InputSource is = new InputSource(uri.toString());
        try {
            treeNode = utils.parseXMLDocument(uri.toString(), is);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(RB.getString(this, "ConnectorInstaller.LoadFileErr", fname), e);
        }
        return treeNode;

    }

    /**
     * Iterates through the cluster nodes and returns a map of all the clusters
     * on the instance along with their servers list (servers belonging to the
     * cluster).
     * 
     * @return A map with key as cluster name and value as a list of servers
     *         belonging to the cluster
     */
    public Map<String, Map<String, Object>> doClusterList() {
        // Each cluster must have a name child. "stickysession" is put only when that element
        // exists, while "serverlist" is always present and may be empty. A later cluster with the
        // same name replaces an earlier one.
        Map<String, Map<String, Object>> allClusters = new HashMap<String, Map<String, Object>>();
        TreeNode treeNode = getTreeNode();
        Iterator<TreeNode> nodes = treeNode.findChildren("cluster");
        while (nodes.hasNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            ArrayList<String> serverList = new ArrayList<String>();
            TreeNode node = nodes.next();
            String name = node.findChild("name").getBody();
            TreeNode sticky = node.findChild("stickysession");
            if (sticky != null) {
                String stickysession = sticky.getBody();
                map.put("stickysession", stickysession);
            }
            Iterator<TreeNode> servers = node.findChildren("server");
            while (servers.hasNext()) {
                serverList.add(servers.next().getBody());
            }
            map.put("serverlist", serverList);
            allClusters.put(name, map);
        }
        return allClusters;
    }

    /**
     * Iterates through the servers nodes and returns a map of all the servers
     * on the instance along with their settings.
     * 
     * @return A map with key as server name and value as another map which has
     *         the server's settings, e.g. the directory under the key
     *         "directory" for local servers or host, jvmroute and port for
     *         remote ones.
     */
    public Map<String, Map<String, Object>> doServerList() {
        Map<String, Map<String, Object>> allServers = new HashMap<String, Map<String, Object>>();
        TreeNode treeNode = getTreeNode();
        Iterator<TreeNode> nodes = treeNode.findChildren("server");
        while (nodes.hasNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            TreeNode node = nodes.next();
            // Defaults to "false" when the attribute is absent.
            String remote = "false";
            
            // This is to handle backward compatibility
            // If the attribute is null, we assume it's not remote
            
            if (node.findAttribute("remote") != null) {
                remote = node.findAttribute("remote");
            }
            
            map.put("remote", remote);
            String name = node.findChild("name").getBody();
            
            // "secretKey" is always in the map, as an empty string when the element is missing.
            // "lbfactor" and "ajpSharedSecret" are put only when present.
            String secret = "";
            TreeNode secretKeyNode = node.findChild("secretKey");
            if (secretKeyNode != null) {
                secret = secretKeyNode.getBody();
            }
            map.put("secretKey", secret);
            
            TreeNode lb = node.findChild("lbfactor");
            if(lb != null){
            	String lbfactor = lb.getBody();
            	map.put("lbfactor", lbfactor);
            }
            
            TreeNode ajp = node.findChild("ajpSharedSecret");
            if (ajp != null) {
            	String ajpSecretKey = ajp.getBody();
            	map.put("ajpSharedSecret", ajpSecretKey);
            }

            // Boolean.parseBoolean is true only for "true" in any case. Any other value, such as
            // "yes", is treated as local and needs a directory child.
            if (!Boolean.parseBoolean(remote)) {
                String path = node.findChild("directory").getBody();
                map.put("directory", path);
            } else {
                String host = node.findChild("host").getBody();
                String jvmroute = node.findChild("jvmroute").getBody();
                String port = node.findChild("port").getBody();
                map.put("host", host);
                map.put("jvmroute", jvmroute);
                map.put("port", port);
            }
            // A later server with the same name replaces an earlier one.
            allServers.put(name, map);
        }
        return allServers;
    }
    
    /**
     * Returns the port of the first Connector under Service whose protocol contains "AJP"
     * (case-sensitive), e.g. "AJP/1.3". Returns null when there is none.
     */
    public String getConnectorPort() {
        TreeNode treeNode = getTreeNode();
        Iterator<TreeNode> connectorNodes = treeNode.findChild("Service").findChildren("Connector");
        
        while (connectorNodes.hasNext()) {
            TreeNode node = connectorNodes.next();
            String protocol = node.findAttribute("protocol");
            if (protocol != null && protocol.contains("AJP")) {
                return node.findAttribute("port");
            }
        }
        return null;
    }
    
    
    /**
     * 
     * @return secret string if attribute found
     *         null if attribute not found
     */
    public String getConnectorSecret() {
        // Only the first AJP connector is examined. "secret" wins, and "requiredSecret" is read
        // only when "secret" is missing or blank. A blank requiredSecret gives null.
        // secretRequired="false" gives null even when a secret is set.
        TreeNode treeNode = getTreeNode();
        Iterator<TreeNode> connectorNodes = treeNode.findChild("Service").findChildren("Connector");
        while (connectorNodes.hasNext()) {
            TreeNode node = connectorNodes.next();
            String protocol = node.findAttribute("protocol");
            if (protocol != null && protocol.contains("AJP")) {
                String secret = node.findAttribute("secret");
                if (secret == null || secret.trim().isEmpty()) {
                    secret = node.findAttribute("requiredSecret");
                    if (secret != null && secret.trim().isEmpty()) {
                        return null;
                    }
                }
                String secretRequired = node.findAttribute("secretRequired");
                if(secretRequired != null && secretRequired.trim().equalsIgnoreCase("false")){
                	return null;
                }
                return secret;
            }
        }
        return null;
    }
    
    
    /**
     * Only the first Engine under Service is read. Returns null when it has no jvmRoute.
     */
    public String getjvmRoute() {
        TreeNode treeNode = getTreeNode();
        Iterator<TreeNode> engineNodes = treeNode.findChild("Service").findChildren("Engine");
        
        if (engineNodes.hasNext()) {
            TreeNode node = engineNodes.next();
            return node.findAttribute("jvmRoute");
        }
        return null;
    }
    
    
    public String getConnectorHeartbeatPath() {
        TreeNode treeNode = getTreeNode();
        Iterator<TreeNode> servletMappings = treeNode.findChildren("servlet-mapping");
        while (servletMappings != null && servletMappings.hasNext()) {
            TreeNode node = servletMappings.next();
            if (node.findChild("servlet-name") != null) {
                String mapping = node.findChild("servlet-name").getBody();
                if (mapping.equalsIgnoreCase("Connector") && node.findChild("url-pattern") != null) {
                    String path = node.findChild("url-pattern").getBody();
                    if (path != null && path.startsWith("/")) {
                        if (path.endsWith("/*") || path.endsWith("/")) {
                            return path.substring(0, path.lastIndexOf("/"));
                        } else {
                            return path;
                        }
                     } else {
                        return null;
                     }
                }
            }
        }

        return null;
    }
    
    /**
     * A matching server without a secretKey does not end the search. A later server with the same
     * name can still supply one.
     */
    public String getInstanceSecretKey(String instanceName) {
        TreeNode treeNode = getTreeNode();
        TreeNode tempNode = null;
        Iterator<TreeNode> nodes = treeNode.findChildren("server");
        while (nodes.hasNext()) {
            TreeNode node = nodes.next();
            String name = node.findChild("name").getBody();
            if (name.equals(instanceName)) {
                if((tempNode = node.findChild("secretKey")) != null){
                    return tempNode.getBody();
                } 
            }
        }
        return null;
    }
    
    /**
     * Changes only the in-memory tree, and store() writes them out. An existing non-empty key is
     * never overwritten. The key is filled only when its body is null or empty, and every server
     * with that name is handled.
     */
    public void setInstanceSecretKey(String instanceName, String secret) {
    	TreeNode treeNode = getTreeNode();
    	TreeNode tempNode = null;
    	Iterator<TreeNode> nodes = treeNode.findChildren("server");
    	while (nodes.hasNext()) {
        	TreeNode node = nodes.next();
        	String name = node.findChild("name").getBody();
        	if (name.equals(instanceName)) {
        		if ((tempNode = node.findChild("secretKey")) == null) {
        			TreeNode secretNode = new TreeNode("secretKey", node);
        			secretNode.setBody(secret);
        			// Skips the fill check for a node created just above.
        			continue;
    			}
        		if((tempNode = node.findChild("secretKey")) != null){
        			if(tempNode.getBody() == null || tempNode.getBody().equals("")) {
        				tempNode.setBody(secret);
        			}
        		} 
        	}
        }
    }
    
    /**
     * Stores the updated XML into the server.xml. This is a final call which
     * will update all the changes done to the server.xml file onto the disk.
     */
    public synchronized void store() throws ConnectorInstallerException {
        try (FileWriter writer = new FileWriter(xmlFile)) {
            // Writes the tree already loaded by an earlier getter or setter, with blank lines
            // removed.
            String xmlToStore = treeNode.toString();
            xmlToStore = mergeMultiLines(xmlToStore, "");
            writer.write(xmlToStore);
        } catch (IOException e) {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.WriteFileErr", xmlFile));
        }
    }


    /**
     * Removes blank lines from multiline string
     */
    public static String mergeMultiLines(String multiLineText,
            String replaceWith) {
        // (?m) lets ^ and $ match at each line. A whitespace-only line and the line breaks after
        // it are replaced, e.g. "a\n\n  \nb" becomes "a\nb".
        return multiLineText.replaceAll("(?m)^\\s*$[\n\r]{1,}", replaceWith);
    }
}
