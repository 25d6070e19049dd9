/*
 * Edits IIS's applicationHost.config as a list of lines held in filedata. readIISFile loads the
 * file while leaving out lines that contain connectorPath, with the isapiCgiRestriction block
 * handled separately. writeIISFile backs up the file and writes the kept lines back. readIISFile
 * must run before writeIISFile, since the write uses only what the read collected.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
    This class is responsible for reading/writing the isapiCgiRestriction section in the 
    applicationHost.config file
*/

class IISConfEditor {

    private File confFile;
    private Vector filedata;
    private String confDirPath;
    /**
     * Registry key whose InstallPath value is the IIS install directory.
     */
    private static final String confPathKey="SOFTWARE\\Microsoft\\InetStp";
    String connectorPath;

    IISConfEditor(String connectorPath) throws ConnectorInstallerException{
       String regPath=""; 
        try {
	    // The config path is the registry InstallPath plus \config\applicationHost.config. A
	    // registry IOException stops the editor with a read error.
	    confDirPath=new Win32Handler().getRegString(confPathKey,"InstallPath"); 
            regPath=new File(confDirPath) + "\\config\\applicationHost.config";
   	    confFile = new File(regPath);
	} catch (IOException io) {
	    throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.LoadFileErr", confPathKey));
	}

        // Line buffer with room for 750 lines at first, growing by 250.
        filedata = new Vector(750, 250);
	this.connectorPath= connectorPath;
    } 
    
    /**
     * True only when PropertyFileEditor yields exactly one entry; an exception stops the count at
     * what was read, so a failure before any entry gives false.
     */
    private boolean isLastIISSite() {	
       int count=0;

       try {
          PropertyFileEditor propEditor = new PropertyFileEditor();
	  while(propEditor.nextEntry()!=null) {
		count++;
          }
       } catch(Exception e) {}

       if(1==count) 
	  return true;
       return false;
    }	

    /**
     * Returns true only when a line outside the isapiCgiRestriction block contains connectorPath;
     * such lines are not kept. filedata is never cleared, so a second call appends the file again.
     */
    boolean readIISFile(int isStubExtension) throws ConnectorInstallerException {
        boolean jrunConfigured = false;
	BufferedReader reader=null;
	Object element=null;
	int count=0;
	
	try {
	    reader = new BufferedReader(new FileReader(confFile));
	    String line = null;
	    while( (line = reader.readLine()) != null ){
	       if( line.trim().startsWith("<isapiCgiRestriction")) {
	          filedata.addElement(line);
		  // With isStubExtension 1 the whole block, up to and including its closing tag, is kept
		  // unchanged.
		  if(1==isStubExtension) {
		     while((line = reader.readLine()) != null ) {
			if( line.trim().startsWith("</isapiCgiRestriction")) {
			   filedata.addElement(line);
			    break;
			} else {
			filedata.addElement(line);
			}	
	             }
		  } else {
		     while((line = reader.readLine()) != null ) {
			if( line.trim().startsWith("</isapiCgiRestriction")) {
			    filedata.addElement(line);
			    break;
			}
                        // Otherwise connector lines inside the block are dropped without setting
                        // jrunConfigured.
                        if(line.trim().indexOf(connectorPath) < 0) {
		            filedata.addElement(line);
                        }
			
			// Remember the jrun_iis6.dll entry so it can be dropped when only one site is left
			if(line.indexOf("jrun_iis6.dll") >= 0) {
			    element=line;
			}
		     }
			// Removes the last jrun_iis6.dll line seen in the block by matching the first equal
			// string in filedata; with none seen, element is null and nothing is removed.
			if(isLastIISSite()) {
			    filedata.remove(element);	
		         	element=null;
			}
		  }
	       } else {
                  if(line.trim().indexOf(connectorPath) >= 0) {
	              jrunConfigured = true;
	           } else {
		      filedata.addElement(line);
		   }
               }
	     }
	} catch (IOException io) {
	    throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.LoadFileErr", confFile));
	} finally {
	    try {
	        if (reader != null) {
		    reader.close();
		}
	    } catch (IOException ioex) {}
	}
        return jrunConfigured;
    }

    /**
     * Writes one println per collected line, using the platform line separator; without a prior
     * read the file is rewritten empty. The backup is taken before FileWriter truncates the file.
     */
    public void writeIISFile() throws ConnectorInstallerException,Exception {
	PrintWriter writer = null;
	try {
           CIUtil.backupFile(new File(confDirPath) +"\\config\\applicationHost.config");
	   writer = new PrintWriter (new BufferedWriter (new FileWriter(confFile)));
	   for (int i = 0; i < filedata.size(); i++) {
	       writer.println((String)filedata.elementAt(i));
	   }
	   writer.flush();
	   // PrintWriter swallows IOExceptions, so checkError after flush turns a failed write into
	   // the commit error.
	   if (writer.checkError()) throw new IOException();
	   CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", confFile));
	} catch (IOException io) {
	      throw new ConnectorInstallerException ( RB.getString(this, "ConnectorInstaller.CommitFileErr", confFile));
	} finally {
	   try {
	       writer.close();
	    } catch (Exception e) {}
	}
    }
}
