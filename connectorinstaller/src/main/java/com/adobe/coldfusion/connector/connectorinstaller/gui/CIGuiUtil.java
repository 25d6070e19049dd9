/*
 * Static helpers that give the installer's dialogs a common border style, background colour and
 * warning popup.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.util.RB;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Look and messages shared by the installer's dialogs.
 */
public class CIGuiUtil {
    private static final Color JRUN_COLOR = new Color(0xE6, 0xEC, 0xF2);
    /**
     * Looked up once when the class loads, so a missing bundle key makes the first use of
     * CIGuiUtil fail rather than a later warning.
     */
    private static final String WARNING_TITLE = RB.getString(CIGuiUtil.class, "Gui.WarningTitle");

    public static void setTitledBorder(JComponent component, String title) {
        component.setBorder(BorderFactory.createTitledBorder(title));
    }

    public static Color getJRunColor() {
        return JRUN_COLOR;
    }

    public static void showWarningMessage(Component parent, String message) {
        // The dialog is modal, so the call returns only after the user closes it.
        JOptionPane.showMessageDialog(parent, message, WARNING_TITLE, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Shows only getMessage(), not the exception type or stack trace.
     */
    public static void showWarningMessage(Component parent, Exception e) {
        showWarningMessage(parent, e.getMessage());
    }
}
