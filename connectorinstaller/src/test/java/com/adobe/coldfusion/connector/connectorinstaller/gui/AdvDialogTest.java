/*
 * Opens AdvDialog on the Swing event thread on a real display, fills its text fields by position
 * and presses buttons by label. It then checks the values stored in WebServerInfo and in
 * config.properties. Each test points user.dir at its temp dir, so config.properties is written
 * there, and restores it afterwards. The dialog is shown and buttons are clicked through
 * invokeLater, so the test thread polls with await to see the effects.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dialog on a real display (Xvfb in CI); skipped where there is none.
 */
class AdvDialogTest {
    @TempDir
    Path dir;
    String userDir;
    Path config;

    @BeforeEach
    void inTempDir() {
        // On a headless JVM the test is skipped before user.dir is touched.
        assumeFalse(GraphicsEnvironment.isHeadless());
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        config = dir.resolve("config.properties");
    }

    @AfterEach
    void back() {
        // userDir stays null when the assumption skipped the test, and then there is nothing to
        // restore.
        if (userDir != null) {
            System.setProperty("user.dir", userDir);
        }
    }

    /**
     * Polls every 50 ms up to 200 times, about ten seconds, then asserts once more, so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first in component order, so indexes such as fields.get(0) follow the dialog's layout
     * order.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    private static List<JTextField> fields(AdvDialog d) {
        return find(d.getContentPane(), JTextField.class, new ArrayList<JTextField>());
    }

    private static AdvDialog open(WebServerInfo ws) throws Exception {
        AdvDialog[] d = new AdvDialog[1];
        // The dialog is built on the event thread, and the array carries it out of the lambda.
        SwingUtilities.invokeAndWait(() -> d[0] = new AdvDialog(null, ws, new JFileChooser()));
        // setVisible is queued rather than waited on, so the test thread keeps going and waits for
        // isShowing.
        SwingUtilities.invokeLater(() -> d[0].setVisible(true));
        await(d[0]::isShowing);
        return d[0];
    }

    private static void press(AdvDialog d, String label) throws Exception {
        for (AbstractButton b : find(d.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>())) {
            // Every button with this label is clicked, queued, and the method returns before the
            // click takes effect.
            if (b.getText().equals(label)) {
                SwingUtilities.invokeLater(b::doClick);
            }
        }
    }

    private static void closeWarning() throws Exception {
        // Waits for a showing JDialog titled "Warning", then disposes it on the event thread.
        await(() -> warning() != null);
        SwingUtilities.invokeAndWait(() -> warning().dispose());
    }

    private static JDialog warning() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && "Warning".equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private WebServerInfo ws(String webServer) {
        WebServerInfo ws = new WebServerInfo();
        ws.setWebServer(webServer);
        return ws;
    }

    @Test
    void nginxBadValuesKeepTheDialogOpenAndGoodOnesAreStored() throws Exception {
        WebServerInfo ws = ws("Nginx");
        AdvDialog d = open(ws);
        List<JTextField> fields = fields(d);
        // For Nginx, the first field is the binary path, empty at first, and the second is the
        // reuse count, starting at 10.
        assertEquals(List.of("", "10"), List.of(fields.get(0).getText(), fields.get(1).getText()));

        // A non-numeric reuse count and then a missing binary each raise a warning. The dialog
        // stays open and no file is written.
        fields.get(1).setText("many");
        press(d, "OK");
        closeWarning();
        fields.get(1).setText("25");
        fields.get(0).setText(dir.resolve("missing").toString());
        press(d, "OK");
        closeWarning();
        assertTrue(d.isShowing());
        assertFalse(Files.exists(config));

        // Any existing file passes as the binary path.
        Path nginx = Files.createFile(dir.resolve("nginx"));
        fields.get(0).setText(nginx.toString());
        // The first checkbox sets verbose.
        find(d.getContentPane(), JCheckBox.class, new ArrayList<JCheckBox>()).get(0).setSelected(true);
        press(d, "OK");
        await(() -> !d.isShowing());
        assertEquals(25, ws.getReuseCount());
        assertEquals(nginx.toString(), ws.getNginxBinPath());
        assertTrue(ws.isVerboseEnable());
        // OK also writes the IIS pool values, with iis.connectionpool.high at 200, though no IIS
        // field was touched.
        assertTrue(Files.readString(config).contains("iis.connectionpool.high=200"));

        AdvDialog again = open(ws);
        fields(again).get(1).setText("7");
        // Cancel leaves the stored reuse count at 25.
        press(again, "Cancel");
        await(() -> !again.isShowing());
        assertEquals(25, ws.getReuseCount());
    }

    @Test
    void iisLevelsAreStoredInConfigProperties() throws Exception {
        WebServerInfo ws = ws("IIS");
        AdvDialog d = open(ws);
        List<JTextField> fields = fields(d);
        // The nine fields hold pool size, reuse and timeout for the high, medium and low levels,
        // in that order.
        assertEquals(9, fields.size());
        for (int i = 0; i < 9; i++) {
            fields.get(i).setText(Integer.toString(i + 1));
        }
        List<JCheckBox> boxes = find(d.getContentPane(), JCheckBox.class, new ArrayList<JCheckBox>());
        // The second box turns buffering off and the third turns skipping custom errors on.
        boxes.get(1).setSelected(false);
        boxes.get(2).setSelected(true);
        press(d, "OK");
        await(() -> !d.isShowing());

        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9), List.of(ws.getHighConnectionPoolSize(), ws.getHighReuseConnections(),
                ws.getHighConnectionTimeout(), ws.getMediumConnectionPoolSize(), ws.getMediumReuseConnections(),
                ws.getMediumConnectionTimeout(), ws.getLowConnectionPoolSize(), ws.getLowReuseConnections(),
                ws.getLowConnectionTimeout()));
        // The single reuse count and timeout take the low level's values, 8 and 9.
        assertEquals(8, ws.getReuseCount());
        assertEquals(9, ws.getConnectionTimeout());
        assertFalse(ws.isBufferEnable());
        assertTrue(ws.isSkipCustomErrors());
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(config.toFile())) {
            stored.load(in);
        }
        assertEquals("1", stored.getProperty("iis.connectionpool.high"));
        // Field 6 is the medium timeout, so its property holds "6".
        assertEquals("6", stored.getProperty("iis.connectionpooltimeout.medium"));
        assertEquals("8", stored.getProperty("iis.maxreuse.low"));
        // One property is stored per field, nine in all.
        assertEquals(9, stored.size());
    }
}
