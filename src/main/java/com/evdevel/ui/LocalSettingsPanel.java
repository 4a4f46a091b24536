/*
 * Lets a report template either follow the global CSS settings or keep its own choice of a local
 * style file or a web style address, plus an embedded flag. applyLocalCss copies the template's
 * values into the controls, and applyWebCss copies the controls back into the template. The
 * use-global checkbox switches the choice controls off while turning the global settings button
 * on.
 */
package com.evdevel.ui;

import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A panel for choosing local/global css settings.
 */

public class LocalSettingsPanel extends CssSourceChooser {

  private AbstractReportTemplate reportTemplate;
  private JCheckBox useGlobalCheckBox;
  private JButton globalSettingsButton;

  public LocalSettingsPanel(AbstractReportTemplate rt, JDialog dialog) {
    super(dialog);
    this.reportTemplate = rt;
    // buildSourcePanel is overridden here, so the main panel is the wrapper with the use-global
    // row above the inherited source controls.
    mainPanel = (JPanel)buildSourcePanel();
  }

  @Override
  public void applyLocalCss() {
    useGlobalCheckBox.setSelected(reportTemplate.useGlobalStyle());

    boolean localStyleSelected = reportTemplate.isLocalCssStyle();

    if (localStyleSelected) {
      localRadio.setSelected(true);
    } else {
      webRadio.setSelected(true);
    }

    String localStyle = reportTemplate.getLocalCssStyle();
    CssStyleItem localItem = new CssStyleItem(localStyle);
    styleCombo.setSelectedItem(localItem);

    String webStyle = reportTemplate.getWebCssStyle();
    urlField.setText(webStyle);

    boolean embedded = reportTemplate.isCssStyleEmbedded();
    embeddedCheck.setSelected(embedded);

    // Only the fields of the chosen source start enabled. updateControlsEnabled then disables both
    // radios when the template uses the global style.
    if (localStyleSelected) {
      setLocalFieldsEnabled(true);
      setUrlFieldsEnabled(false);
    } else {
      setLocalFieldsEnabled(false);
      setUrlFieldsEnabled(true);
    }

    updateControlsEnabled(!useGlobalCheckBox.isSelected()); // enabled (!global is selected)
  }

  @Override
  public void applyWebCss() {
    reportTemplate.setUseGlobalStyle(useGlobalCheckBox.isSelected());
    reportTemplate.setLocalStyleSelected(localRadio.isSelected());

    // A style file path replaces the template's local style and clears its style file list. With
    // no selection or no path, both stay as they were.
    CssStyleItem item = (CssStyleItem)styleCombo.getSelectedItem();
    if (item != null) {
      String path = item.getPath();
      if (path != null) {
        reportTemplate.setLocalCssStyle(path);
        String[] empty = null;
        reportTemplate.setCssStyleFiles(empty);
      }
    }

    reportTemplate.setWebCssStyle(urlField.getText());

    boolean embedded = embeddedCheck.isSelected();
    reportTemplate.setCssStyleEmbedded(embedded);

  }

  @Override
  protected Component buildSourcePanel() {
    JPanel wrapper = new JPanel(new BorderLayout());

    JPanel topPanel = (JPanel)createTopPanel();                // use global checkbox + button (go to settings)
    wrapper.add(topPanel, BorderLayout.NORTH);

    JPanel center = (JPanel)super.buildSourcePanel();  // subpanel
    wrapper.add(center, BorderLayout.CENTER);

    return wrapper;
  }

  /**
   * Reloads the style model into the combo, then reselects the template's local style if it has
   * one, because the new model replaces the old selection.
   */
  private void refreshDirectory() {
    loadStyleModel();    // refresh combo
    styleCombo.setModel(styleModel);

    String localStyle = reportTemplate.getLocalCssStyle();
    if (localStyle != null) {
      styleCombo.setSelectedItem(new CssStyleItem(localStyle));
    }
  }

  private Component createTopPanel() {
    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));

    useGlobalCheckBox = new JCheckBox(Message.Arg(messages, "use.global"));
    useGlobalCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean selected = useGlobalCheckBox.isSelected();
        updateControlsEnabled(!selected);
        // Leaving global mode refreshes the style list before the local controls are used.
        if (!selected) {
          refreshDirectory();
        }
      }
    });
    topPanel.add(useGlobalCheckBox, BorderLayout.WEST);

    globalSettingsButton = new JButton(Message.Arg(messages, "global.settings"));
    topPanel.add(globalSettingsButton, BorderLayout.EAST);
    globalSettingsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CssStyleSettingsPanel panel = new CssStyleSettingsPanel(dialog);
        panel.showDialog();
        // Runs only after the dialog is confirmed: the style list is reloaded first, then the
        // dialog panel's applyWebCss runs.
        if (panel.isConfirmed()) {
          refreshDirectory();
          panel.applyWebCss();
        }
      }
    });
    
    return topPanel;
  }

  /**
   * Both radios follow enabled, and so do the fields of whichever source is selected; with neither
   * radio selected, no fields change. The global settings button takes the opposite state. For
   * example, enabled false with local selected disables the local fields and enables the button.
   */
  private void updateControlsEnabled(boolean enabled) {
    localRadio.setEnabled(enabled);
    webRadio.setEnabled(enabled);

    if (!localRadio.isEnabled() && localRadio.isSelected()) {
      setLocalFieldsEnabled(false);
    }
    else if (localRadio.isEnabled() && localRadio.isSelected()) {
      setLocalFieldsEnabled(true);
    }
    else if (!webRadio.isEnabled() && webRadio.isSelected()) {
      setUrlFieldsEnabled(false);
    }
    else if (webRadio.isEnabled() && webRadio.isSelected()) {
      setUrlFieldsEnabled(true);
    }
    globalSettingsButton.setEnabled(!enabled);
  }
}
