/*
 * Shows a modal dialog for editing advanced connector settings held in a WebServerInfo, with
 * controls that depend on whether the server type is IIS, Apache or Nginx. The constructor builds
 * the advanced panel first, and that step creates the server-specific fields and stores them in
 * instance fields; then it adds the OK/Cancel row and wires the listeners. On OK, the handler
 * copies the check boxes, the binary path and the numeric fields into the WebServerInfo, then
 * writes the IIS load-level settings to a config.properties file, and it closes the dialog only if
 * every step succeeds. The JFileChooser comes from the caller and is reconfigured each time a
 * browse button is used.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.ConnectorInstallerException;
import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Most of the component fields below stay null unless the matching server type's panel built them,
 * so later code tests them for null or branches on the server type before touching them.
 */
public class AdvDialog
    extends JDialog
{
  private static final String DIALOG_TITLE = RB.getString(AdvDialog.class, "Adv.DialogTitle");
  private static final String ADVANCED_PANEL_TITLE = RB.getString(AdvDialog.class, "Adv.AdvancedPanelTitle");
  /**
   * These two keys, and the choose-button keys further down, are looked up with AddConfigDialog as
   * the owning class rather than this one.
   */
  private static final String FILE_DIALOG_TITLE = RB.getString(AddConfigDialog.class, "Adv.FileDialogTitle");
  private static final String FILE_DIALOG_BUTTON = RB.getString(AddConfigDialog.class, "Adv.FileDialogButton");

  private static final String ENABLEBUFFER_LABEL = RB.getString(AdvDialog.class, "Adv.enableBufferLabel");
  private static final String SKIP_CUSTOM_ERROR_LABEL = RB.getString(AdvDialog.class, "Adv.skipCustomErrorLabel");
  private static final String VERBOSE_LABEL = RB.getString(AdvDialog.class, "Adv.VerboseLabel");
  private static final String REUSE_LABEL = RB.getString(AdvDialog.class, "Adv.ReUseLabel");
  private static final String CONNECTION_TIMEOUT_LABEL = RB.getString(AdvDialog.class, "Adv.ConnectionTimeout");
  private static final String CONNECTION_POOL_SIZE_LABEL = RB.getString(AdvDialog.class, "Adv.ConnectionPoolSize");
  private static final String CONNECTION_PANEL_TITLE = RB.getString(AdvDialog.class, "Adv.ConnectionPanelTitle");
  private static final String APACHE_PANEL_TITLE = RB.getString(AdvDialog.class, "Adv.ApachePanelTitle");
  private static final String NGINX_PANEL_TITLE = RB.getString(AdvDialog.class, "Adv.NginxPanelTitle");
  private static final String REUSE_CONNECTION_PROMPT = RB.getString(AdvDialog.class, "Adv.ReUseConnectionPrompt");
  private static final String CONNECTION_TIMEOUT_PROMPT = RB.getString(AdvDialog.class, "Adv.ConnectionTimeoutPrompt");
  private static final String CONNECTION_POOL_SIZE_PROMPT = RB.getString(AdvDialog.class, "Adv.ConnectionPoolSizePrompt");
  private static final String APACHE_BIN_FILE_LABEL = RB.getString(AdvDialog.class, "Adv.ApacheBinFileLabel");
  private static final String APACHE_BIN_FILE_PROMPT = RB.getString(AdvDialog.class, "Adv.ApacheBinFilePrompt");
  private static final String APACHE_SCRIPT_FILE_LABEL = RB.getString(AdvDialog.class, "Adv.ApacheScriptFileLabel");
  private static final String APACHE_SCRIPT_FILE_PROMPT = RB.getString(AdvDialog.class, "Adv.ApacheScriptFilePrompt");
  /**
   * The Apache and Nginx browse buttons use the same key, so they get the same text.
   */
  private static final String APACHE_CHOOSE_FILE_BUTTON = RB.getString(AddConfigDialog.class, "Add.ChooseDirButton");
  private static final String NGINX_BIN_FILE_LABEL = RB.getString(AdvDialog.class, "Adv.NginxBinFileLabel");
  private static final String NGINX_BIN_FILE_PROMPT = RB.getString(AdvDialog.class, "Adv.NginxBinFilePrompt");
  private static final String NGINX_CHOOSE_FILE_BUTTON = RB.getString(AddConfigDialog.class, "Add.ChooseDirButton");
  private static final String OK_BUTTON = RB.getString(AdvDialog.class, "Adv.OkButton");
  private static final String CANCEL_BUTTON = RB.getString(AdvDialog.class, "Adv.CancelButton");
  /**
   * Created only by getApachePropertiesPanel, so these are null for IIS and Nginx; setBinPath and
   * addUIListeners use that null test to pick the server branch.
   */
  private JTextField apacheBinPathFld;
  private JButton apacheBinChooseFileButton;
  /**
   * Also null for Apache when the file separator is not '/', because the script row is built only
   * in that case.
   */
  private JTextField apacheScriptPathFld;
  private JButton apacheScriptChooseFileButton;
  /**
   * Created only by getNginxPropertiesPanel; setBinPath reaches this field only when
   * apacheBinPathFld is null.
   */
  private JTextField nginxBinPathFld;
  private JButton nginxBinChooseFileButton;
  /**
   * The only option control built for every server type.
   */
  private JCheckBox verboseCheckBox;
  /**
   * Built only for IIS; the OK handler reads these two only in its IIS branch, where they are
   * known to exist.
   */
  private JCheckBox enableBufferCheckBox;
  private JCheckBox skipCustomErrorCheckBox;
  /**
   * Shared fields: for Apache only the timeout field exists, for Nginx only the reuse field, and
   * for IIS all three end up as aliases of the Low level's fields, because the Low panel is built
   * last.
   */
  private JTextField reUseConnectionTextFld;
  private JTextField connectionTimeoutTextFld;
  private JTextField connectionPoolSizeTextFld;

  /**
   * The per-level fields are built only for IIS, by getWebsiteLoadPanel, one trio per load level.
   */
  private JTextField highReUseConnectionTextFld;
  private JTextField highConnectionTimeoutTextFld;
  private JTextField highConnectionPoolSizeTextFld;

  private JTextField mediumReUseConnectionTextFld;
  private JTextField mediumConnectionTimeoutTextFld;
  private JTextField mediumConnectionPoolSizeTextFld;

  private JTextField lowReUseConnectionTextFld;
  private JTextField lowConnectionTimeoutTextFld;
  private JTextField lowConnectionPoolSizeTextFld;

  /**
   * Created when the object is initialised, so both buttons exist before the constructor's
   * getButtonPanel and addUIListeners run and before okButton becomes the root pane's default
   * button (the one Enter triggers).
   */
  private JButton okButton = new JButton(OK_BUTTON);
  private JButton cancelButton = new JButton(CANCEL_BUTTON);

  /**
   * The caller's object is used directly: its getters seed the fields and the OK handler calls its
   * setters, so accepted changes are visible to the caller after the dialog closes.
   */
  private WebServerInfo wsInfo;

  private JFileChooser chooser;

  /**
   * Passing true makes the dialog modal, so showing it blocks input to the owner until it is
   * disposed.
   */
  public AdvDialog(Dialog owner, WebServerInfo wsInfo, JFileChooser chooser)
  {
     super(owner, true);
     this.setTitle(DIALOG_TITLE);
     this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
     this.wsInfo = wsInfo;

     Container contentPane = this.getContentPane();
     GridBagLayout rootGrid = new GridBagLayout();
     contentPane.setLayout(rootGrid);

     GridBagConstraints rootCons = new GridBagConstraints();
     rootCons.fill = GridBagConstraints.BOTH;
     rootCons.ipady = 10;
     rootCons.ipadx = 0;
     rootCons.gridy = 0;

     // The advanced panel goes in row 0 and the button panel in row 1, through the gridy increment
     // below.
     JPanel advPanel = getAdvancedPropertiesPanel();
     rootCons.anchor = GridBagConstraints.EAST;
     rootGrid.setConstraints(advPanel, rootCons);
     contentPane.add(advPanel);

     // The same constraints object is reused, which works because GridBagLayout.setConstraints
     // stores a copy of the constraints rather than the object itself.
     rootCons.fill = GridBagConstraints.BOTH;
     rootCons.ipady = 10;
     rootCons.ipadx = 0;

     JPanel buttonPanel = getButtonPanel();
     rootCons.gridy++;
     rootCons.anchor = GridBagConstraints.EAST;
     rootGrid.setConstraints(buttonPanel, rootCons);
     contentPane.add(buttonPanel);

     // Stored after the panels are built; the browse handlers read this field only when clicked,
     // so the order is harmless.
     this.chooser = chooser;

     // Must run after getAdvancedPropertiesPanel, because it attaches the Apache and Nginx
     // handlers only to components that already exist; called any earlier, the browse buttons
     // would get no listeners.
     addUIListeners();
     this.getRootPane().setDefaultButton(okButton);
     // Sizes the dialog to its components' preferred sizes, so the size differs between the three
     // server layouts.
     this.pack();
  }

  /**
   * Stacks the verbose box, the server-specific rows and the connection panel in one column, one
   * grid row each, reusing a single constraints object whose values carry over between adds.
   */
  private JPanel getAdvancedPropertiesPanel()
  {
    JPanel advPanel = new JPanel();
    CIGuiUtil.setTitledBorder(advPanel, ADVANCED_PANEL_TITLE);
    advPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    this.verboseCheckBox = new JCheckBox(VERBOSE_LABEL, this.wsInfo.isVerboseEnable());
    verboseCheckBox.setBackground(CIGuiUtil.getJRunColor());
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 3;
    gbc.weightx = 100;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 20, 0, 10);
    advPanel.add(verboseCheckBox, gbc);

    // Exact, case-sensitive comparison; getWebServer must not return null, and any other value
    // gets only the verbose box and an empty connection panel.
    if (wsInfo.getWebServer().equals("IIS"))
    {

      this.enableBufferCheckBox = new JCheckBox(ENABLEBUFFER_LABEL, this.wsInfo.isBufferEnable());
      enableBufferCheckBox.setBackground(CIGuiUtil.getJRunColor());
      // For IIS the rows come out as verbose 1, buffer 2, skip-errors 3 and connection panel 4;
      // for Apache or Nginx as verbose 1, server panel 2 and connection panel 3.
      gbc.gridy++;
      advPanel.add(enableBufferCheckBox, gbc);

      this.skipCustomErrorCheckBox = new JCheckBox(SKIP_CUSTOM_ERROR_LABEL, this.wsInfo.isSkipCustomErrors());
      skipCustomErrorCheckBox.setBackground(CIGuiUtil.getJRunColor());
      gbc.gridy++;
      advPanel.add(skipCustomErrorCheckBox, gbc);
    }
    else if (wsInfo.getWebServer().equals("Apache"))
    {
      JPanel apachePanel = getApachePropertiesPanel();

      gbc.gridy++;
      // From here on the anchor stays EAST for the remaining adds, including the connection panel.
      gbc.anchor = GridBagConstraints.EAST;
      advPanel.add(apachePanel, gbc);
    }
    else if (wsInfo.getWebServer().equals("Nginx"))
    {
      JPanel nginxPanel = getNginxPropertiesPanel();

      gbc.gridy++;
      gbc.anchor = GridBagConstraints.EAST;
      advPanel.add(nginxPanel, gbc);
    }

    JPanel connectionPanel = getConnectionPropertiesPanel();
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.EAST;
    advPanel.add(connectionPanel, gbc);

    return advPanel;
  }

  /**
   * Builds the connection section: three load-level panels for IIS, a single timeout row for
   * Apache, and a single reuse-count row for Nginx.
   */
  private JPanel getConnectionPropertiesPanel()
  {
    JPanel connectionPanel = new JPanel();
    CIGuiUtil.setTitledBorder(connectionPanel, CONNECTION_PANEL_TITLE);
    connectionPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy = 1;

    // gridy starts at 1 and is incremented before each add, so the IIS load panels land in rows 2,
    // 3 and 4; building Low last is what leaves the shared fields pointing at the Low fields.
    if (wsInfo.getWebServer().equals("IIS"))
    {

      JPanel highloadpanel = getWebsiteLoadPanel("High");
      gbc.gridx = 1;
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.EAST;
      connectionPanel.add(highloadpanel, gbc);

      JPanel mediumloadpanel = getWebsiteLoadPanel("Medium");
      gbc.gridx = 1;
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.EAST;
      connectionPanel.add(mediumloadpanel, gbc);

      JPanel lowloadpanel = getWebsiteLoadPanel("Low");
      gbc.gridx = 1;
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.EAST;
      connectionPanel.add(lowloadpanel, gbc);
    }
    else if (wsInfo.getWebServer().equals("Apache"))
    {
      // One row: the label in column 1 anchored right and the text field in column 2 anchored
      // left.
      gbc.gridx = 1;
      JLabel connectionTimeoutLbl = new JLabel(CONNECTION_TIMEOUT_LABEL);
      connectionTimeoutLbl.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
      connectionTimeoutLbl.setText(CONNECTION_TIMEOUT_LABEL);
      this.connectionTimeoutTextFld = new JTextField(25);
      // The stored value is turned into text by concatenation with an empty string, so a timeout
      // of 30 shows as "30".
      this.connectionTimeoutTextFld.setText(wsInfo.getConnectionTimeout() + "");
      this.connectionTimeoutTextFld.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
      this.connectionTimeoutTextFld.setSize(20, 20);
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(0, 10, 10, 10);
      connectionPanel.add(connectionTimeoutLbl, gbc);
      gbc.gridx = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 10, 0);
      connectionPanel.add(this.connectionTimeoutTextFld, gbc);
    }
    else if (wsInfo.getWebServer().equals("Nginx"))
    {
      // The same label-and-field layout as the Apache branch, but for the reuse count, which is
      // the only connection value Nginx shows.
      gbc.gridx = 1;
      JLabel reUseConnectionLbl = new JLabel(REUSE_LABEL);
      reUseConnectionLbl.setToolTipText(REUSE_CONNECTION_PROMPT);
      this.reUseConnectionTextFld = new JTextField(25);
      this.reUseConnectionTextFld.setText(wsInfo.getReuseCount() + "");
      this.reUseConnectionTextFld.setToolTipText(REUSE_CONNECTION_PROMPT);
      this.reUseConnectionTextFld.setSize(20, 20);
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(0, 10, 10, 10);
      connectionPanel.add(reUseConnectionLbl, gbc);
      gbc.gridx = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 10, 0);
      gbc.fill = GridBagConstraints.NONE;
      connectionPanel.add(this.reUseConnectionTextFld, gbc);
    }

    return connectionPanel;
  }

  // Builds the fields for one IIS load level; the shared fields point at the last level built.
  private JPanel getWebsiteLoadPanel(String type)
  {
    // Only the three literals "High", "Medium" and "Low" are passed in; each case builds its own
    // pool, reuse and timeout fields, seeds them from that level's getters, and points the
    // matching shared field at each one.
    switch (type)
    {
      case "High":
        highConnectionPoolSizeTextFld = new JTextField(25);
        highConnectionPoolSizeTextFld.setText(wsInfo.getHighConnectionPoolSize() + "");
        highConnectionPoolSizeTextFld.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
        highConnectionPoolSizeTextFld.setSize(20, 20);
        connectionPoolSizeTextFld = highConnectionPoolSizeTextFld;
        highReUseConnectionTextFld = new JTextField(25);
        highReUseConnectionTextFld.setText(wsInfo.getHighReuseConnections() + "");
        highReUseConnectionTextFld.setToolTipText(REUSE_CONNECTION_PROMPT);
        highReUseConnectionTextFld.setSize(20, 20);
        reUseConnectionTextFld = highReUseConnectionTextFld;
        highConnectionTimeoutTextFld = new JTextField(25);
        highConnectionTimeoutTextFld.setText(wsInfo.getHighConnectionTimeout() + "");
        highConnectionTimeoutTextFld.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
        highConnectionTimeoutTextFld.setSize(20, 20);
        connectionTimeoutTextFld = highConnectionTimeoutTextFld;
        break;
      case "Medium":
        mediumConnectionPoolSizeTextFld = new JTextField(25);
        mediumConnectionPoolSizeTextFld.setText(wsInfo.getMediumConnectionPoolSize() + "");
        mediumConnectionPoolSizeTextFld.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
        mediumConnectionPoolSizeTextFld.setSize(20, 20);
        connectionPoolSizeTextFld = mediumConnectionPoolSizeTextFld;
        mediumReUseConnectionTextFld = new JTextField(25);
        mediumReUseConnectionTextFld.setText(wsInfo.getMediumReuseConnections() + "");
        mediumReUseConnectionTextFld.setToolTipText(REUSE_CONNECTION_PROMPT);
        mediumReUseConnectionTextFld.setSize(20, 20);
        reUseConnectionTextFld = mediumReUseConnectionTextFld;
        mediumConnectionTimeoutTextFld = new JTextField(25);
        mediumConnectionTimeoutTextFld.setText(wsInfo.getMediumConnectionTimeout() + "");
        mediumConnectionTimeoutTextFld.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
        mediumConnectionTimeoutTextFld.setSize(20, 20);
        connectionTimeoutTextFld = mediumConnectionTimeoutTextFld;
        break;
      case "Low":
        lowConnectionPoolSizeTextFld = new JTextField(25);
        lowConnectionPoolSizeTextFld.setText(wsInfo.getLowConnectionPoolSize() + "");
        lowConnectionPoolSizeTextFld.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
        lowConnectionPoolSizeTextFld.setSize(20, 20);
        connectionPoolSizeTextFld = lowConnectionPoolSizeTextFld;
        lowReUseConnectionTextFld = new JTextField(25);
        lowReUseConnectionTextFld.setText(wsInfo.getLowReuseConnections() + "");
        lowReUseConnectionTextFld.setToolTipText(REUSE_CONNECTION_PROMPT);
        lowReUseConnectionTextFld.setSize(20, 20);
        reUseConnectionTextFld = lowReUseConnectionTextFld;
        lowConnectionTimeoutTextFld = new JTextField(25);
        lowConnectionTimeoutTextFld.setText(wsInfo.getLowConnectionTimeout() + "");
        lowConnectionTimeoutTextFld.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
        lowConnectionTimeoutTextFld.setSize(20, 20);
        connectionTimeoutTextFld = lowConnectionTimeoutTextFld;
        break;
    }

    JPanel loadPanel = new JPanel();
    // The border title is the literal text plus the level, for example "Website Load Medium".
    CIGuiUtil.setTitledBorder(loadPanel, "Website Load " + type);
    loadPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 1;
    // Three label-and-field rows follow: pool size in row 1, reuse count in row 2 and timeout in
    // row 3.
    JLabel connectionPoolSizeLbl = new JLabel(CONNECTION_POOL_SIZE_LABEL);
    connectionPoolSizeLbl.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
    connectionPoolSizeLbl.setText(CONNECTION_POOL_SIZE_LABEL);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    loadPanel.add(connectionPoolSizeLbl, gbc);
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 10, 0);
    // Adds the shared field, which at this point refers to the field the switch just created for
    // this level.
    loadPanel.add(connectionPoolSizeTextFld, gbc);
    gbc.gridy++;

    gbc.gridx = 1;
    JLabel reUseConnectionLbl = new JLabel(REUSE_LABEL);
    reUseConnectionLbl.setToolTipText(REUSE_CONNECTION_PROMPT);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    loadPanel.add(reUseConnectionLbl, gbc);
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 10, 0);
    loadPanel.add(reUseConnectionTextFld, gbc);
    gbc.gridx = 1;
    gbc.gridy++;

    JLabel connectionTimeoutLbl = new JLabel(CONNECTION_TIMEOUT_LABEL);
    connectionTimeoutLbl.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
    connectionTimeoutLbl.setText(CONNECTION_TIMEOUT_LABEL);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    loadPanel.add(connectionTimeoutLbl, gbc);
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 10, 0);
    loadPanel.add(connectionTimeoutTextFld, gbc);
    return loadPanel;
  }

  /**
   * JPanel's default flow layout places OK and Cancel side by side in that order.
   */
  private JPanel getButtonPanel()
  {
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    return buttonPanel;
  }

  private void addUIListeners()
  {
     // Does the same as DISPOSE_ON_CLOSE: closing the window discards edits without calling any
     // setter.
     addWindowListener(new WindowAdapter()
     {
       public void windowClosing(WindowEvent we)
       {
         close();
       }
     });

     okButton.addActionListener(new ActionListener()
     {
       public void actionPerformed(ActionEvent ae)
       {
         // The verbose flag is stored before the path check, so it stays set even when a later
         // check keeps the dialog open.
         wsInfo.setVerboseLogging(verboseCheckBox.isSelected());
         // A rejected binary path has already shown a warning, so returning here leaves the dialog
         // open with the user's input intact.
         if (!setBinPath()) return;

         // A value left null means its field is not shown for this server type, and the matching
         // setter below is skipped.
         String timeout = null;
         String reuseCount = null;
         String poolSize = null;

         String highTimeout = null;
         String highReuseCount = null;
         String highPoolSize = null;

         String mediumTimeout = null;
         String mediumReuseCount = null;
         String mediumPoolSize = null;

         String lowTimeout = null;
         String lowReuseCount = null;
         String lowPoolSize = null;
         // For IIS the shared fields alias the Low fields, so timeout and lowTimeout, poolSize and
         // lowPoolSize, and reuseCount and lowReuseCount read the same text.
         if (wsInfo.getWebServer().equals("IIS"))
         {
           wsInfo.setEnableBuffer(enableBufferCheckBox.isSelected());
           wsInfo.setSkipCustomErrors(skipCustomErrorCheckBox.isSelected());
           timeout = connectionTimeoutTextFld.getText();
           poolSize = connectionPoolSizeTextFld.getText();
           reuseCount = reUseConnectionTextFld.getText();
           highTimeout = highConnectionTimeoutTextFld.getText();
           highPoolSize = highConnectionPoolSizeTextFld.getText();
           highReuseCount = highReUseConnectionTextFld.getText();
           mediumTimeout = mediumConnectionTimeoutTextFld.getText();
           mediumPoolSize = mediumConnectionPoolSizeTextFld.getText();
           mediumReuseCount = mediumReUseConnectionTextFld.getText();
           lowTimeout = lowConnectionTimeoutTextFld.getText();
           lowPoolSize = lowConnectionPoolSizeTextFld.getText();
           lowReuseCount = lowReUseConnectionTextFld.getText();

         }
         else if (wsInfo.getWebServer().equals("Apache"))
         {
           // Apache contributes only the timeout; the Nginx branch only the reuse count.
           timeout = connectionTimeoutTextFld.getText();
         }
         else if (wsInfo.getWebServer().equals("Nginx"))
         {
           reuseCount = reUseConnectionTextFld.getText();
         }

         try
         {
           // Integer.parseInt does no trimming, so "", " 30" and "30s" all throw, as do values
           // outside the int range. The setters run in order, so one bad value leaves earlier ones
           // already stored: with highTimeout "abc" on IIS, reuse, timeout, pool size and high
           // reuse are set before the exception.
           if (reuseCount != null) wsInfo.setReuseCount(Integer.parseInt(reuseCount));
           if (timeout != null) wsInfo.setConnectionTimeout(Integer.parseInt(timeout));
           if (poolSize != null) wsInfo.setConnectionPoolSize(Integer.parseInt(poolSize));

           if (highReuseCount != null) wsInfo.setHighReuseConnections(Integer.parseInt(highReuseCount));
           if (highTimeout != null) wsInfo.setHighConnectionTimeout(Integer.parseInt(highTimeout));
           if (highPoolSize != null) wsInfo.setHighConnectionPoolSize(Integer.parseInt(highPoolSize));

           if (mediumReuseCount != null) wsInfo.setMediumReuseConnections(Integer.parseInt(mediumReuseCount));
           if (mediumTimeout != null) wsInfo.setMediumConnectionTimeout(Integer.parseInt(mediumTimeout));
           if (mediumPoolSize != null) wsInfo.setMediumConnectionPoolSize(Integer.parseInt(mediumPoolSize));

           if (lowReuseCount != null) wsInfo.setLowReuseConnections(Integer.parseInt(lowReuseCount));
           if (lowTimeout != null) wsInfo.setLowConnectionTimeout(Integer.parseInt(lowTimeout));
           if (lowPoolSize != null) wsInfo.setLowConnectionPoolSize(Integer.parseInt(lowPoolSize));
         }
         catch (NumberFormatException e)
         {
           // Returning keeps the dialog open so the user can correct the field.
           CIGuiUtil.showWarningMessage(AdvDialog.this, "Invalid Input, Please enter a valid number");
           return;
         }

         // Built from wsInfo's per-level getters whatever the server type, so for Apache or Nginx
         // the file receives the level values wsInfo already held before the dialog opened.
         OrderedProperties properties = new OrderedProperties();

         properties.setProperty("iis.connectionpool.high", wsInfo.getHighConnectionPoolSize() + "");
         properties.setProperty("iis.maxreuse.high", wsInfo.getHighReuseConnections() + "");
         properties.setProperty("iis.connectionpooltimeout.high", wsInfo.getHighConnectionTimeout() + "");

         properties.setProperty("iis.connectionpool.low", wsInfo.getLowConnectionPoolSize() + "");
         properties.setProperty("iis.maxreuse.low", wsInfo.getLowReuseConnections() + "");
         properties.setProperty("iis.connectionpooltimeout.low", wsInfo.getLowConnectionTimeout() + "");

         properties.setProperty("iis.connectionpool.medium", wsInfo.getMediumConnectionPoolSize() + "");
         properties.setProperty("iis.maxreuse.medium", wsInfo.getMediumReuseConnections() + "");
         properties.setProperty("iis.connectionpooltimeout.medium", wsInfo.getMediumConnectionTimeout() + "");

         // Declared outside the try so the finally block can close it whether the write succeeds
         // or fails.
         FileOutputStream outputStream = null;

         try
         {
           // user.dir is the JVM's working directory when the installer started.
           String userdir = System.getProperty("user.dir");
           File file = new File(userdir);

           // When started from the bin directory, the config lives in the sibling lib directory
           if (userdir.endsWith("bin"))
           {
             // For example, a working directory of /opt/cf/bin gives
             // /opt/cf/lib/config.properties, while /opt/cf gives /opt/cf/config.properties.
             userdir = file.getParent() + File.separator + "lib" + File.separator + "config.properties";
           }
           else
           {
             userdir = userdir + File.separator + "config.properties";
           }

           // Creates the file or overwrites an existing one; if the target directory does not
           // exist the constructor throws, and the catch above reports it.
           outputStream = new FileOutputStream(userdir);
           properties.store(outputStream, null);
         }
         catch (Exception e)
         {
           System.err.println("Error occured: " + e.getMessage());
           // The dialog stays open, as on invalid input, so the user sees the settings were not saved.
           CIGuiUtil.showWarningMessage(AdvDialog.this, "Error occured: " + e.getMessage());
           return;
         }
         finally
         {
           // A failure while closing is only printed; it does not stop the dialog from closing
           // afterwards.
           try
           {
             if (outputStream != null)
             {
               outputStream.close();
             }
           }
           catch (IOException e)
           {
             e.printStackTrace();
           }
         }
         // Reached only after the file write succeeds.
         close();
       }
     });

     // Cancel writes nothing, but any setter already applied during an earlier, failed OK press
     // stays applied.
     cancelButton.addActionListener(new ActionListener()
     {
       public void actionPerformed(ActionEvent ae)
       {
         close();
       }
     });

     // Pressing Enter in the Apache path field moves focus to the script field when it exists,
     // otherwise to OK.
     if (apacheBinPathFld != null)
     {
       apacheBinPathFld.addActionListener(new ActionListener()
       {
         public void actionPerformed(ActionEvent ae)
         {
           if (apacheScriptPathFld != null)
           {
             apacheScriptPathFld.requestFocus();
           }
           else
           {
             okButton.requestFocus();
           }
         }
       });
     }
     if (apacheScriptChooseFileButton != null)
     {
       apacheScriptChooseFileButton.addActionListener(new ActionListener()
       {
         public void actionPerformed(ActionEvent ae)
         {
           // The chooser is passed in by the caller, so the mode and title set here stay on it
           // after this dialog closes.
           AdvDialog.this.chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
           AdvDialog.this.chooser.setDialogTitle(AdvDialog.FILE_DIALOG_TITLE);
           AdvDialog.this.chooser.setForeground(CIGuiUtil.getJRunColor());
           // Only an approved selection replaces the field text; cancelling the chooser leaves the
           // typed path unchanged.
           int returnVal = AdvDialog.this.chooser.showDialog(AdvDialog.this, AdvDialog.FILE_DIALOG_BUTTON);
           if (returnVal == JFileChooser.APPROVE_OPTION)
           {
             AdvDialog.this.apacheScriptPathFld.setText(AdvDialog.this.chooser.getSelectedFile().getAbsolutePath());
           }
         }
       });
     }
     // Same chooser setup as the script button, but the chosen path fills the Apache binary field.
     if (apacheBinChooseFileButton != null)
     {
       apacheBinChooseFileButton.addActionListener(new ActionListener()
       {
         public void actionPerformed(ActionEvent ae)
         {
           AdvDialog.this.chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
           AdvDialog.this.chooser.setDialogTitle(AdvDialog.FILE_DIALOG_TITLE);
           AdvDialog.this.chooser.setForeground(CIGuiUtil.getJRunColor());
           int returnVal = AdvDialog.this.chooser.showDialog(AdvDialog.this, AdvDialog.FILE_DIALOG_BUTTON);
           if (returnVal == JFileChooser.APPROVE_OPTION)
           {
             AdvDialog.this.apacheBinPathFld.setText(AdvDialog.this.chooser.getSelectedFile().getAbsolutePath());
           }
         }
       });
     }

     // Same chooser setup again, filling the Nginx binary field; it exists only when the Nginx
     // panel was built.
     if (nginxBinChooseFileButton != null)
     {
       nginxBinChooseFileButton.addActionListener(new ActionListener()
       {
         public void actionPerformed(ActionEvent ae)
         {
           AdvDialog.this.chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
           AdvDialog.this.chooser.setDialogTitle(AdvDialog.FILE_DIALOG_TITLE);
           AdvDialog.this.chooser.setForeground(CIGuiUtil.getJRunColor());
           int returnVal = AdvDialog.this.chooser.showDialog(AdvDialog.this, AdvDialog.FILE_DIALOG_BUTTON);
           if (returnVal == JFileChooser.APPROVE_OPTION)
           {
             AdvDialog.this.nginxBinPathFld.setText(AdvDialog.this.chooser.getSelectedFile().getAbsolutePath());
           }
         }
       });
     }
  }

  /**
   * Shared by Cancel, the window-close handler and a successful OK.
   */
  private void close()
  {
    dispose();
  }

  /**
   * Builds row 1 with the binary path label, field and browse button in columns 1 to 3, and on '/'
   * systems a matching script row 2; both fields are seeded from wsInfo.
   */
  private JPanel getApachePropertiesPanel()
  {
    JPanel apachePanel = new JPanel();
    CIGuiUtil.setTitledBorder(apachePanel, APACHE_PANEL_TITLE);
    apachePanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 1;
    gbc.gridy = 1;

    JLabel apacheBinDirLbl = new JLabel(APACHE_BIN_FILE_LABEL);
    apacheBinDirLbl.setToolTipText(APACHE_BIN_FILE_PROMPT);
    this.apacheBinPathFld = new JTextField(25);
    this.apacheBinPathFld.setText(this.wsInfo.getApacheBinPath());
    this.apacheBinPathFld.setToolTipText(APACHE_BIN_FILE_PROMPT);
    this.apacheBinChooseFileButton = new JButton(APACHE_CHOOSE_FILE_BUTTON);
    this.apacheBinChooseFileButton.setToolTipText(APACHE_BIN_FILE_PROMPT);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    apachePanel.add(apacheBinDirLbl, gbc);
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 10, 0);
    apachePanel.add(this.apacheBinPathFld, gbc);
    this.apacheBinChooseFileButton.setMargin(new Insets(0, 0, 0, 0));
    gbc.gridx = 3;
    gbc.weightx = 0.0D;
    gbc.insets = new Insets(0, 5, 10, 10);
    apachePanel.add(this.apacheBinChooseFileButton, gbc);
    // The control script field is only offered on Unix-like systems
    if (File.separatorChar == '/')
    {
      gbc.gridx = 1;
      gbc.gridy += 1;
      JLabel apacheScriptDirLbl = new JLabel(APACHE_SCRIPT_FILE_LABEL);
      apacheScriptDirLbl.setToolTipText(APACHE_SCRIPT_FILE_PROMPT);
      this.apacheScriptPathFld = new JTextField(25);
      this.apacheScriptPathFld.setText(this.wsInfo.getApacheScriptPath());
      this.apacheScriptPathFld.setToolTipText(APACHE_SCRIPT_FILE_PROMPT);
      this.apacheScriptChooseFileButton = new JButton(APACHE_CHOOSE_FILE_BUTTON);
      this.apacheScriptChooseFileButton.setToolTipText(APACHE_SCRIPT_FILE_PROMPT);
      gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(0, 10, 10, 10);
      apachePanel.add(apacheScriptDirLbl, gbc);
      gbc.gridx = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 0, 10, 0);
      apachePanel.add(this.apacheScriptPathFld, gbc);
      this.apacheScriptChooseFileButton.setMargin(new Insets(0, 0, 0, 0));
      gbc.gridx = 3;
      gbc.weightx = 0.0D;
      gbc.insets = new Insets(0, 5, 10, 10);
      apachePanel.add(this.apacheScriptChooseFileButton, gbc);
    }
    return apachePanel;
  }

  /**
   * Returns true when no path field exists, as for IIS, or when the setter accepts the text.
   * Apache is checked first, and only one of the two fields is ever non-null because each server
   * type builds only its own panel. On a ConnectorInstallerException it focuses the field, shows
   * the exception as a warning and returns false.
   */
  private boolean setBinPath()
  {
     if (this.apacheBinPathFld != null)
     {
       try
       {
         this.wsInfo.setApacheBinPath(this.apacheBinPathFld.getText());
       }
       catch (ConnectorInstallerException e)
       {
         this.apacheBinPathFld.requestFocus();
         CIGuiUtil.showWarningMessage(this, e);
         return false;
       }
     }
     else if (this.nginxBinPathFld != null)
     {
       try
       {
         this.wsInfo.setNginxBinPath(this.nginxBinPathFld.getText());
       }
       catch (ConnectorInstallerException e)
       {
         this.nginxBinPathFld.requestFocus();
         CIGuiUtil.showWarningMessage(this, e);
         return false;
       }
     }
     return true;
  }

  /**
   * Builds a single row with the Nginx binary path label, field and browse button in columns 1 to
   * 3, with the field seeded from wsInfo.
   */
  private JPanel getNginxPropertiesPanel()
  {
    JPanel nginxPanel = new JPanel();
    CIGuiUtil.setTitledBorder(nginxPanel, NGINX_PANEL_TITLE);
    nginxPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx = 1;
    gbc.gridy = 1;

    JLabel nginxBinDirLbl = new JLabel(NGINX_BIN_FILE_LABEL);
    nginxBinDirLbl.setToolTipText(NGINX_BIN_FILE_PROMPT);
    this.nginxBinPathFld = new JTextField(25);
    this.nginxBinPathFld.setText(this.wsInfo.getNginxBinPath());
    this.nginxBinPathFld.setToolTipText(NGINX_BIN_FILE_PROMPT);
    this.nginxBinChooseFileButton = new JButton(NGINX_CHOOSE_FILE_BUTTON);
    this.nginxBinChooseFileButton.setToolTipText(NGINX_BIN_FILE_PROMPT);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.insets = new Insets(0, 10, 10, 10);
    nginxPanel.add(nginxBinDirLbl, gbc);
    gbc.gridx = 2;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 10, 0);
    nginxPanel.add(this.nginxBinPathFld, gbc);
    this.nginxBinChooseFileButton.setMargin(new Insets(0, 0, 0, 0));
    gbc.gridx = 3;
    gbc.weightx = 0.0D;
    gbc.insets = new Insets(0, 5, 10, 10);
    nginxPanel.add(this.nginxBinChooseFileButton, gbc);
    return nginxPanel;
  }
}
