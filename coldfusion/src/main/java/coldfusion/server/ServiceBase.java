/*
 * Subclasses implement load and store and can build them on deserialize and serialize. A ConfigMap
 * whose listener is the service calls configMapChanged, so every change is written out through
 * store.
 */
package coldfusion.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the services: their settings live in an XML file written with java.beans.XMLEncoder.
 */
public abstract class ServiceBase {
    private File watchFile;

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void start() throws ServiceException {
    }

    public abstract void load() throws ServiceException;

    public abstract void store() throws ServiceException;

    /**
     * The settings file of this service.
     */
    public void setWatchFile(File f) {
        watchFile = f;
    }

    /**
     * Called by the service's ConfigMap after it changed: the service is stored.
     */
    void configMapChanged() {
        try {
            store();
        } catch (ServiceException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    protected void serialize(Object o, File f) throws ServiceException {
        // Closing the encoder at the end of the try flushes the XML to the file. A file that
        // cannot be opened becomes ServiceException.
        try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)))) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    protected Object deserialize(File f) throws ServiceException {
        try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(f)))) {
            return in.readObject();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }
}
