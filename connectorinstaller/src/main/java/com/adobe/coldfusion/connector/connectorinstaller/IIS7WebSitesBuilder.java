/*
 * Reads IIS site data from files in the Java temp directory: readIISSites turns each line of
 * IISSites into a WebSite, getSiteStatus runs an appcmd helper and then scans ISSite for the
 * isapi_redirect.dll filter, and isSiteConfigured scans the same ISSite file for "jakarta".
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IIS7WebSitesBuilder {
	
	/**
	 * Returns an untyped list of WebSite objects; a missing or unreadable file is printed and
	 * yields the sites read so far, possibly none.
	 */
	static ArrayList readIISSites() { 
		String tmpFilePath = System.getProperty("java.io.tmpdir");
		String iisFilePath = tmpFilePath+File.separator+"IISSites";
		
		File file = new File(iisFilePath);
		String name = null;
		// no and portNo are declared outside the line loop, so a line without an id: or bindings:
		// item reuses the values from an earlier line.
		String no = null;
		String portNo = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedReader reader = null;
		ArrayList webSites = new ArrayList();
		String line = null;

		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			
			reader = new BufferedReader(new InputStreamReader(bis));
			while( (line = reader.readLine()) != null ){
				
				int len = line.length();
				// A token is a double-quoted run, a single-quoted run or a run of non-space
				// characters, and must be followed by at least one whitespace character; a word at
				// the very end of the line is not matched.
				Matcher m = Pattern.compile("((\"[^\"]+?\")|('[^']+?')|([^\\s]+?))\\s++").matcher(line);
				
				// i is a character offset; a match starting at i is consumed whole, otherwise i
				// moves on by one.
				for (int i = 0; i < len; i++) {
					m.region(i, len);
					if (m.lookingAt()) {
						
						String s = m.group(1);
						if ((s.startsWith("\"") && s.endsWith("\"")) ||
							(s.startsWith("'") && s.endsWith("'"))) {
							s = s.substring(1, s.length() - 1);
						}
						
						// Only a token starting exactly at offset 5 becomes the site name, after
						// its quotes are stripped.
						if(i==5){
							name = s;
						}
						
						// Jumps past the token and its trailing whitespace; the -1 offsets the
						// loop's i++.
						i += m.group(0).length() - 1;
					}
				}
				
				// Everything after the first "(" is split on commas; with no "(" indexOf gives -1
				// and the whole line is used.
				String s = line.substring(line.indexOf("(") + 1);

				if (s != null && s.indexOf("id:") != -1) {
					String items[] = s.split(",");
					if (items!=null && items.length != 0) {
						for (int j = 0; j < items.length; j++) {
							String tmp = items[j];
							if (tmp != null && tmp.indexOf("id:") != -1) {
								// Drops the first three characters, so an item "id:2" gives "2".
								no = tmp.substring(3);

							} else if (tmp != null && tmp.indexOf("bindings:") != -1) {
								// Keeps the text after the first colon of the bindings item.
								portNo = tmp.substring(tmp.indexOf(":") + 1);
							}
						}
					} else {
						continue;
					}
				}

				// A line whose binding text is empty produces no site.
				if (!portNo.equals("")) {
					WebSite site = new WebSite(no, name, portNo);
					webSites.add(site);
				}
					 
			}
								
					 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioex) {
				// nothing that can be done
			}
		}
		return webSites;
	}
	
	/**
	 * Returns UNCONFIGURED when the helper cannot run, exits non-zero or is interrupted, or when
	 * no ISSite line names the filter.
	 */
	public static IISWebSiteStatus getSiteStatus(String siteName) {
		
		String exe = null;

		// Uses the appcmd path already set on Win32Handler if there is one, otherwise the bare
		// helper name.
		if (Win32Handler.appCmdExePath != null) {
			exe = Win32Handler.appCmdExePath;
		} else {
			exe = "ExecuteAppCmd.exe";
		}
		Runtime r = Runtime.getRuntime();
		String[] cmd = { exe, "-isConfigured", siteName };

		try {
			Process p = r.exec(cmd);
			if (p.waitFor() != 0) {
				CIUtil.logDebug("Error while instaconfiguring connector on IIS. Make sure you have administrator privileges");
				System.out.println("Error while instaconfiguring connector on IIS. Make sure you have administrator privileges");
				return IISWebSiteStatus.UNCONFIGURED;
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return IISWebSiteStatus.UNCONFIGURED;
		}

		String line = null;
		String tmpFilePath = System.getProperty("java.io.tmpdir");
		String iisFilePath = tmpFilePath + File.separator + "ISSite";

		File tmpfile = new File(iisFilePath);
		BufferedReader reader = null;
		
		try {
			String filterName = "isapi_redirect.dll";
			String rootDir = CIUtil.getJRunDir();
			
		    reader = new BufferedReader(new FileReader(tmpfile));
			while((line = reader.readLine()) != null) {
			    if (line.contains(filterName)) {
			    	try {
			    		// Splitting on double quotes puts the second quoted value at index 3; for
			    		// a line like a="x" b="C:\CF\lib\isapi_redirect.dll" that is the dll path,
			    		// and its grandparent C:\CF is compared with CIUtil.getJRunDir().
			    		String [] content = line.split("\"");
			    		String dllPath = content[3];
			    		File dllFile = new File(dllPath);
			    		File dllDir = dllFile.getParentFile();
   				        String configuredRootDir = dllDir.getParent();
   				        if (rootDir.equals(configuredRootDir)){
   				        	return IISWebSiteStatus.CONFIGURED;
   				        }
			    	} catch (NullPointerException npe) {
			    		// File Entry not found, ignore
			    	}
			    	// Reached when the grandparent differs or is missing, so the filter is taken
			    	// to belong to another install.
			    	return IISWebSiteStatus.CONFIGURED_OTHER;
			    }
			}
		} catch (Exception ex) {
			// A filter line with fewer than four quote-separated parts throws and ends up here as
			// unconfigured.
			return IISWebSiteStatus.UNCONFIGURED;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ioex) {
				// nothing that can be done
		}
	}
		return IISWebSiteStatus.UNCONFIGURED;
	}
	
	/**
	 * True as soon as any ISSite line contains "jakarta"; an unreadable file counts as not
	 * configured.
	 */
	public static boolean isSiteConfigured() {
		String line = null;
		String tmpFilePath = System.getProperty("java.io.tmpdir");
		String iisFilePath = tmpFilePath+File.separator+"ISSite";
		String virdir="jakarta";
			
		File tmpfile = new File(iisFilePath);
		BufferedReader reader = null;
		
		try {
	      reader = new BufferedReader(new FileReader(tmpfile));
		  while((line = reader.readLine()) != null) {
		    if (line.contains(virdir)) {
			      return true;
		    }
		  }
		} catch (IOException ex) {
			;//Ignore it
		} finally {
			try {
				if (reader != null) {
					reader.close();		
				}
			} catch (IOException ioex) {
				//nothing can be done
			}	
		}

		return false;
	}
	
	/**
	 * Runs the parser once and discards the list.
	 */
	public static void main(String args[]) {
		readIISSites();
	}
}
