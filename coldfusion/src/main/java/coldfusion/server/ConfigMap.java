/*
 * A HashMap of settings that has its listening service stored after each put or putAll, through
 * configMapChanged.
 */
package coldfusion.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a service. A change made through put or putAll is reported to the listener,
 * which is not part of what is stored.
 */
public class ConfigMap extends HashMap<String, Object> {
    private transient ServiceBase listener;

    public void setConfigMapListener(ServiceBase listener) {
        this.listener = listener;
    }

    @Override
    public Object put(String key, Object value) {
        // Stored after the value is in, and a failed store is thrown from here as
        // ServiceRuntimeException. Only put and putAll report a change, not remove or clear.
        Object old = super.put(key, value);
        changed();
        return old;
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        super.putAll(m);
        changed();
    }

    private void changed() {
        if (listener != null) {
            listener.configMapChanged();
        }
    }
}
