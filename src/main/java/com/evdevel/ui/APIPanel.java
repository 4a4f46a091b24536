/*
 * Builds a settings panel for three web search services (Google Ajax, Yahoo and Bing), each with a
 * checkbox, a link label that opens a page through the application's browser opener, and a row
 * holding a key combo plus add and remove buttons. The constructor lays out six grid rows and
 * wires each checkbox to EnableApis, which enables or disables that service's label, combo and
 * buttons to match the checkbox. Callers load stored keys with the Add...Keys methods, turn
 * services on with the SetUse... methods, read keys back with the Get...Keys methods, and call
 * Validate before accepting the settings. Google entries are GoogleAjaxKey objects entered through
 * a two-field dialog, while Yahoo and Bing combos are editable and pass typed text to an
 * ApiKeyAddListener.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.util.LimitedSizeComboRenderer;
import com.evdevel.util.ApiKeyAddListener;
import com.evdevel.util.ApiKeyRemoveListener;
import com.evdevel.util.ComboEdit;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

/**
 * The isProfessional flag is fixed at construction and decides whether more than one key per
 * service is accepted: AddGoogleAjax checks it directly, and the Yahoo and Bing builders pass its
 * negation to their ApiKeyAddListener.
 */
public class APIPanel extends JPanel
{

  /**
   * Pairs a domain with an API key; its text form is domain, a tab, then key, which the
   * one-argument constructor parses back, so "a.org\tk1" becomes domain "a.org" and key "k1".
   */
  public static class GoogleAjaxKey
  {

    /**
     * Rejects null text, text with no tab, and text where either side is empty after trimming; for
     * example " a.org \t k1 " gives "a.org" and "k1", while "a.org\t  " throws because the key
     * trims to nothing.
     */
    public GoogleAjaxKey(String keyText)
        throws Exception
    {
      if(keyText == null)
        throw new Exception("The google ajax key cannot be null");
      // Only the first tab splits the text, so any later tab stays inside the key part.
      int tab = keyText.indexOf("\t");
      if(tab < 0)
        throw new Exception((new StringBuilder()).append("The google ajax key ").append(keyText).append(" is invalid").toString());
      domain = keyText.substring(0, tab).trim();
      apiKey = keyText.substring(tab + 1).trim();
      if(domain.length() == 0 || apiKey.length() == 0)
        throw new Exception((new StringBuilder()).append("The google ajax key ").append(keyText).append(" is invalid").toString());
      else
        return;
    }

    /**
     * Stores both values as given with no checks; AddGoogleAjax only calls it with trimmed,
     * non-empty strings.
     */
    public GoogleAjaxKey(String domainName, String key)
    {
      domain = domainName;
      apiKey = key;
    }

    public String getDomain()
    {
      return domain;
    }

    public String getApiKey()
    {
      return apiKey;
    }

    public String toString()
    {
      return (new StringBuilder()).append(domain).append("\t").append(apiKey).toString();
    }

    /**
     * Two keys match only when both domain and key are equal; AddGoogleAjax relies on this through
     * the list's contains check to refuse duplicates.
     */
    public boolean equals(Object obj)
    {
      if(!(obj instanceof GoogleAjaxKey))
      {
        return false;
      } else
      {
        GoogleAjaxKey googleajaxkey = (GoogleAjaxKey)obj;
        return domain.equals(googleajaxkey.domain) && apiKey.equals(googleajaxkey.apiKey);
      }
    }

    private String domain;
    private String apiKey;
  }

  /**
   * One instance is reused for every list cell, so each call resets the border, text and colours
   * rather than keeping state from the previous cell.
   */
  class GoogleAjaxKeyRenderer extends JTextField
      implements ListCellRenderer
  {

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 0));
      if(value == null)
      {
        setText("");
      } else
      {
        GoogleAjaxKey googleajaxkey = (GoogleAjaxKey)value;
        // Shows "domain - key" rather than the tab-separated toString form, e.g. "a.org - k1".
        setText((new StringBuilder()).append(googleajaxkey.domain).append(" - ").append(googleajaxkey.apiKey).toString());
      }
      // Both branches set all three colours because a reused component would otherwise keep the
      // selection colours of the last selected cell.
      if(isSelected)
      {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
        setSelectedTextColor(list.getSelectionForeground());
      } else
      {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
        setSelectedTextColor(list.getForeground());
      }
      return this;
    }

    public GoogleAjaxKeyRenderer()
    {
      // Thirty columns sets the preferred width of each rendered entry.
      super(30);
      setOpaque(true);
    }
  }


  /**
   * Builds the Google key row: a combo that stretches across the row, then fixed-size add and
   * remove buttons. Unlike the Yahoo and Bing rows, this combo is not made editable, so entries
   * arrive only through AddGoogleAjax or AddGoogleAjaxKeys.
   */
  private JPanel GetGoogleAjaxAPIPanel()
  {
    JPanel jpanel = new JPanel(new GridBagLayout());
    GridBagConstraints gridbagconstraints = new GridBagConstraints();
    mGoogleAjaxApiKey = new JCombo();
    mGoogleAjaxApiKey.setBorder(BorderFactory.createLineBorder(Color.black));
    mGoogleAjaxApiKey.setRenderer(new GoogleAjaxKeyRenderer());
    gridbagconstraints.gridy = 0;
    gridbagconstraints.gridx = 0;
    // The HORIZONTAL fill stretches the combo with the row.
    gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
    gridbagconstraints.weightx = 1.0D;
    jpanel.add(mGoogleAjaxApiKey, gridbagconstraints);
    // Clicking add opens the entry dialog through AddGoogleAjax.
    mAddGoogleAjaxApi = new JButton(AbstractUserInterface.addApiIcon);
    mAddGoogleAjaxApi.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent actionevent)
      {
        AddGoogleAjax();
      }

    });
    mAddGoogleAjaxApi.setToolTipText(kAddTip);
    mAddGoogleAjaxApi.setIconTextGap(0);
    mAddGoogleAjaxApi.setMargin(new Insets(1, 1, 1, 1));
    mAddGoogleAjaxApi.addActionListener(mGoogleAjaxComboListener);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.fill = GridBagConstraints.NONE;
    gridbagconstraints.weightx = 0.0D;
    // The constraints object is reused, so these two-pixel side insets also apply to the remove
    // button added after it.
    gridbagconstraints.insets = new Insets(0, 2, 0, 2);
    jpanel.add(mAddGoogleAjaxApi, gridbagconstraints);
    mRemoveGoogleAjaxApi = new JButton(AbstractUserInterface.removeApiIcon);
    mRemoveGoogleAjaxApi.addActionListener(new ActionListener() {

      // Removes whichever entry is selected; with an empty combo the selection is null and nothing
      // happens.
      public void actionPerformed(ActionEvent actionevent)
      {
        Object selected = mGoogleAjaxApiKey.getSelectedItem();
        if(selected != null)
          mGoogleAjaxApiKey.removeItem(selected);
      }

    });
    mRemoveGoogleAjaxApi.setToolTipText(kRemoveTip);
    mRemoveGoogleAjaxApi.setIconTextGap(0);
    mRemoveGoogleAjaxApi.setMargin(new Insets(1, 1, 1, 1));
    gridbagconstraints.gridx = 2;
    gridbagconstraints.fill = GridBagConstraints.NONE;
    gridbagconstraints.weightx = 0.0D;
    jpanel.add(mRemoveGoogleAjaxApi, gridbagconstraints);
    return jpanel;
  }

  /**
   * Builds the Yahoo key row; the editor's action listener and the add button share one
   * ApiKeyAddListener, so pressing Enter in the combo and clicking add go through the same
   * handler.
   */
  private JPanel GetYahooAPIPanel()
  {
    JPanel jpanel;
    GridBagConstraints gridbagconstraints;
    jpanel = new JPanel(new GridBagLayout());
    gridbagconstraints = new GridBagConstraints();
    mYahooApiKey = new JComboBox();
    mYahooApiKey.setRenderer(new LimitedSizeComboRenderer(40));
    // The editor is fetched, made to carry the add listener, then set back on the now editable
    // combo.
    ComboBoxEditor comboboxeditor = mYahooApiKey.getEditor();
    mYahooApiKey.setEditable(true);
    // Reads mIsProfessional, so the constructor must assign that flag before this builder runs, as
    // it does.
    mYahooComboListener = new ApiKeyAddListener(mYahooApiKey, !mIsProfessional);
    comboboxeditor.addActionListener(mYahooComboListener);
    mYahooApiKey.setEditor(comboboxeditor);
    gridbagconstraints.gridy = 0;
    gridbagconstraints.gridx = 0;
    gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
    gridbagconstraints.weightx = 1.0D;
    jpanel.add(mYahooApiKey, gridbagconstraints);
    mAddYahooApi = new JButton(AbstractUserInterface.addApiIcon);
    mAddYahooApi.setToolTipText(kAddTip);
    mAddYahooApi.setIconTextGap(0);
    mAddYahooApi.setMargin(new Insets(1, 1, 1, 1));
    mAddYahooApi.addActionListener(mYahooComboListener);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.fill = GridBagConstraints.NONE;
    gridbagconstraints.weightx = 0.0D;
    gridbagconstraints.insets = new Insets(0, 2, 0, 2);
    jpanel.add(mAddYahooApi, gridbagconstraints);
    mRemoveYahooApi = new JButton(AbstractUserInterface.removeApiIcon);
    mRemoveYahooApi.setToolTipText(kRemoveTip);
    mRemoveYahooApi.setIconTextGap(0);
    mRemoveYahooApi.setMargin(new Insets(1, 1, 1, 1));
    // The remove button works on the same combo through its own ApiKeyRemoveListener.
    mRemoveYahooApi.addActionListener(new ApiKeyRemoveListener(mYahooApiKey));
    gridbagconstraints.gridx = 2;
    gridbagconstraints.fill = GridBagConstraints.NONE;
    gridbagconstraints.weightx = 0.0D;
    jpanel.add(mRemoveYahooApi, gridbagconstraints);
    return jpanel;
  }

  /**
   * Mirrors the Yahoo builder for Bing, with the same ordering need on mIsProfessional and the
   * same shared add listener.
   */
  private JPanel GetBingAPIPanel()
  {
    JPanel jpanel;
    GridBagConstraints gridbagconstraints;
    jpanel = new JPanel(new GridBagLayout());
    gridbagconstraints = new GridBagConstraints();
    mBingApiKey = new JComboBox();
    mBingApiKey.setRenderer(new LimitedSizeComboRenderer(40));
    ComboBoxEditor comboboxeditor = mBingApiKey.getEditor();
    mBingApiKey.setEditable(true);
    mBingComboListener = new ApiKeyAddListener(mBingApiKey, !mIsProfessional);
    comboboxeditor.addActionListener(mBingComboListener);
    mBingApiKey.setEditor(comboboxeditor);
    gridbagconstraints.gridy = 0;
    gridbagconstraints.gridx = 0;
    gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
    gridbagconstraints.weightx = 1.0D;
    jpanel.add(mBingApiKey, gridbagconstraints);
    mAddBingApi = new JButton(AbstractUserInterface.addApiIcon);
    mAddBingApi.setToolTipText(kAddTip);
    mAddBingApi.setIconTextGap(0);
    mAddBingApi.setMargin(new Insets(1, 1, 1, 1));
    mAddBingApi.addActionListener(mBingComboListener);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.fill = GridBagConstraints.NONE;
    gridbagconstraints.weightx = 0.0D;
    gridbagconstraints.insets = new Insets(0, 2, 0, 2);
    jpanel.add(mAddBingApi, gridbagconstraints);
    mRemoveBingApi = new JButton(AbstractUserInterface.removeApiIcon);
    mRemoveBingApi.setToolTipText(kRemoveTip);
    mRemoveBingApi.setIconTextGap(0);
    mRemoveBingApi.setMargin(new Insets(1, 1, 1, 1));
    mRemoveBingApi.addActionListener(new ApiKeyRemoveListener(mBingApiKey));
    gridbagconstraints.gridx = 2;
    gridbagconstraints.fill = GridBagConstraints.NONE;
    gridbagconstraints.weightx = 0.0D;
    jpanel.add(mRemoveBingApi, gridbagconstraints);
    return jpanel;
  }

  /**
   * Collects a domain and key in a modal dialog and adds them as one GoogleAjaxKey, selecting it.
   */
  private void AddGoogleAjax()
  {
    // Without the professional flag only one Google key is allowed. The check runs before the
    // entry dialog opens.
    if(mGoogleAjaxApiKey.getItemCount() > 0 && !mIsProfessional)
    {
      JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.GetStringBundle(), "multiple.api.not.available"), Message.Arg(AbstractApplication.GetStringBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    JLabel labels[] = {
      new JLabel((new StringBuilder()).append(Message.Arg(mStrBundle, "google.ajax.domain")).append(":").toString()), new JLabel((new StringBuilder()).append(Message.Arg(mStrBundle, "google.ajax.api")).append(":").toString())
    };
    // Both fields are forty columns wide; index 0 holds the domain and index 1 the key, matching
    // the labels array.
    JTextField fields[] = {
      new JTextField(40), new JTextField(40)
    };
    JPanel jpanel = new JPanel(new GridBagLayout());
    GridBagConstraints gridbagconstraints = new GridBagConstraints();
    gridbagconstraints.gridx = 0;
    gridbagconstraints.gridy = 0;
    gridbagconstraints.insets = new Insets(2, 2, 2, 2);
    gridbagconstraints.anchor = GridBagConstraints.EAST;
    jpanel.add(labels[0], gridbagconstraints);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.anchor = GridBagConstraints.WEST;
    jpanel.add(fields[0], gridbagconstraints);
    gridbagconstraints.gridx = 0;
    gridbagconstraints.gridy = 1;
    gridbagconstraints.anchor = GridBagConstraints.EAST;
    jpanel.add(labels[1], gridbagconstraints);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.gridy = 1;
    gridbagconstraints.anchor = GridBagConstraints.WEST;
    jpanel.add(fields[1], gridbagconstraints);
    // The dialog blocks until closed and has no cancel result, so the fields are read however it
    // was dismissed.
    JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), jpanel);
    String domainName = fields[0].getText().trim();
    String apiKey = fields[1].getText().trim();
    // If either trimmed field is empty, nothing is added and no message is shown.
    if(domainName.length() > 0 && apiKey.length() > 0)
    {
      GoogleAjaxKey googleajaxkey = new GoogleAjaxKey(domainName, apiKey);
      // For example, with "a.org"/"k1" already listed, entering " a.org " and "k1" trims to an
      // equal key, shows the error and adds nothing.
      if(ComboEdit.GetComboContent(mGoogleAjaxApiKey).contains(googleajaxkey))
      {
        JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(mStrBundle, "google.ajax.key.already"), Message.Arg(mStrBundle, "warning"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      mGoogleAjaxApiKey.addItem(googleajaxkey);
      mGoogleAjaxApiKey.setSelectedItem(googleajaxkey);
    }
  }

  /**
   * Builds the panel; after construction no EnableApis call has run, so the widgets stay enabled
   * until a checkbox is clicked or a caller calls EnableApis.
   */
  public APIPanel(boolean isProfessional)
  {
    super(new GridBagLayout());
    // The bundle and flag are stored before any row is built because the builders and
    // AddGoogleAjax read them.
    mStrBundle = AbstractApplication.GetStringBundle();
    mIsProfessional = isProfessional;
    GridBagConstraints gridbagconstraints = new GridBagConstraints();
    JLabel googleLink = new JLabel((new StringBuilder()).append(" ").append(Message.Arg(mStrBundle, "google.api.goto")).append(" ").toString());
    googleLink.setForeground(Color.blue.darker());
    // The label acts as a link: its mouse listener passes the URL to the application's browser
    // opener.
    googleLink.addMouseListener(new LinkLabelListener(googleLink, AbstractApplication.GetBrowserOpener(), "http://code.google.com/apis/ajaxsearch/"));
    mUseGoogleAjaxApi = new JCheckBox(Message.Arg(mStrBundle, "use.google.ajax.api"));
    gridbagconstraints.gridx = 0;
    gridbagconstraints.gridy = 0;
    // Rows follow this pattern: checkbox and link, then label and key panel, once for each
    // service. That gives rows 0 to 5, with gridy++ moving down a row.
    gridbagconstraints.anchor = GridBagConstraints.WEST;
    gridbagconstraints.gridwidth = 1;
    gridbagconstraints.insets = new Insets(0, 0, 0, 0);
    gridbagconstraints.weightx = 0.0D;
    gridbagconstraints.fill = GridBagConstraints.NONE;
    add(mUseGoogleAjaxApi, gridbagconstraints);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.anchor = GridBagConstraints.EAST;
    add(googleLink, gridbagconstraints);
    gridbagconstraints.fill = GridBagConstraints.NONE;
    gridbagconstraints.anchor = GridBagConstraints.WEST;
    gridbagconstraints.gridx = 0;
    gridbagconstraints.gridy++;
    gridbagconstraints.gridwidth = 1;
    gridbagconstraints.weightx = 0.0D;
    gridbagconstraints.insets = new Insets(0, 4, 2, 0);
    mGoogleAjaxApiKeyLbl = new JLabel(Message.Arg(mStrBundle, "google.ajax.api"));
    add(mGoogleAjaxApiKeyLbl, gridbagconstraints);
    gridbagconstraints.gridx = 1;
    // A weight of 2 on the second column gives the key rows the extra horizontal space when the
    // panel widens.
    gridbagconstraints.weightx = 2D;
    gridbagconstraints.insets = new Insets(0, 5, 2, 0);
    gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
    // Creating the Google row here also assigns the Google combo and button fields that EnableApis
    // later uses.
    add(GetGoogleAjaxAPIPanel(), gridbagconstraints);
    JLabel yahooLink = new JLabel((new StringBuilder()).append(" ").append(Message.Arg(mStrBundle, "yahoo.api.goto")).append(" ").toString());
    yahooLink.setForeground(Color.blue.darker());
    yahooLink.addMouseListener(new LinkLabelListener(yahooLink, AbstractApplication.GetBrowserOpener(), "http://developer.yahoo.com/search/web/"));
    mUseYahooApi = new JCheckBox(Message.Arg(mStrBundle, "use.yahoo.api"));
    mYahooApiKeyLbl = new JLabel(Message.Arg(mStrBundle, "yahoo.api.key"));
    gridbagconstraints.gridx = 0;
    gridbagconstraints.gridy++;
    gridbagconstraints.anchor = GridBagConstraints.WEST;
    gridbagconstraints.gridwidth = 1;
    gridbagconstraints.insets = new Insets(0, 0, 0, 0);
    gridbagconstraints.weightx = 0.0D;
    gridbagconstraints.fill = GridBagConstraints.NONE;
    add(mUseYahooApi, gridbagconstraints);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.anchor = GridBagConstraints.EAST;
    add(yahooLink, gridbagconstraints);
    gridbagconstraints.fill = GridBagConstraints.NONE;
    gridbagconstraints.anchor = GridBagConstraints.WEST;
    gridbagconstraints.gridx = 0;
    gridbagconstraints.gridy++;
    gridbagconstraints.gridwidth = 1;
    gridbagconstraints.weightx = 0.0D;
    gridbagconstraints.insets = new Insets(0, 4, 2, 0);
    add(mYahooApiKeyLbl, gridbagconstraints);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.weightx = 2D;
    gridbagconstraints.insets = new Insets(0, 5, 2, 0);
    gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
    add(GetYahooAPIPanel(), gridbagconstraints);
    JLabel bingLink = new JLabel((new StringBuilder()).append(" ").append(Message.Arg(mStrBundle, "bing.api.goto")).append(" ").toString());
    bingLink.setForeground(Color.blue.darker());
    bingLink.addMouseListener(new LinkLabelListener(bingLink, AbstractApplication.GetBrowserOpener(), "http://www.bing.com/developers"));
    mUseBingApi = new JCheckBox(Message.Arg(mStrBundle, "use.bing.api"));
    mBingApiKeyLbl = new JLabel(Message.Arg(mStrBundle, "bing.api.key"));
    gridbagconstraints.gridx = 0;
    gridbagconstraints.gridy++;
    gridbagconstraints.anchor = GridBagConstraints.WEST;
    gridbagconstraints.gridwidth = 1;
    gridbagconstraints.insets = new Insets(0, 0, 0, 0);
    gridbagconstraints.weightx = 0.0D;
    gridbagconstraints.fill = GridBagConstraints.NONE;
    add(mUseBingApi, gridbagconstraints);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.anchor = GridBagConstraints.EAST;
    add(bingLink, gridbagconstraints);
    gridbagconstraints.fill = GridBagConstraints.NONE;
    gridbagconstraints.anchor = GridBagConstraints.WEST;
    gridbagconstraints.gridx = 0;
    gridbagconstraints.gridy++;
    gridbagconstraints.gridwidth = 1;
    gridbagconstraints.weightx = 0.0D;
    gridbagconstraints.insets = new Insets(0, 4, 2, 0);
    add(mBingApiKeyLbl, gridbagconstraints);
    gridbagconstraints.gridx = 1;
    gridbagconstraints.weightx = 2D;
    gridbagconstraints.insets = new Insets(0, 5, 2, 0);
    gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
    add(GetBingAPIPanel(), gridbagconstraints);
    // Checkbox listeners are attached only after all three groups exist, since EnableApis touches
    // every group's widgets each time any checkbox fires.
    mUseGoogleAjaxApi.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent actionevent)
      {
        EnableApis();
      }

    });
    mUseYahooApi.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent actionevent)
      {
        EnableApis();
      }

    });
    mUseBingApi.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent actionevent)
      {
        EnableApis();
      }

    });
  }

  /**
   * Sets each service's label, combo, add button and remove button to match that service's
   * checkbox, handling all three services on every call.
   */
  public void EnableApis()
  {
    boolean enabled = mUseGoogleAjaxApi.isSelected();
    mGoogleAjaxApiKeyLbl.setEnabled(enabled);
    mGoogleAjaxApiKey.setEnabled(enabled);
    mAddGoogleAjaxApi.setEnabled(enabled);
    mRemoveGoogleAjaxApi.setEnabled(enabled);
    enabled = mUseYahooApi.isSelected();
    mYahooApiKeyLbl.setEnabled(enabled);
    mYahooApiKey.setEnabled(enabled);
    mAddYahooApi.setEnabled(enabled);
    mRemoveYahooApi.setEnabled(enabled);
    enabled = mUseBingApi.isSelected();
    mBingApiKeyLbl.setEnabled(enabled);
    mBingApiKey.setEnabled(enabled);
    mAddBingApi.setEnabled(enabled);
    mRemoveBingApi.setEnabled(enabled);
  }

  /**
   * setSelected fires no action event, so callers must run EnableApis afterwards for the key
   * widgets to follow the new state.
   */
  public void SetUseGoogleAjaxApi(boolean selected)
  {
    mUseGoogleAjaxApi.setSelected(selected);
  }

  /**
   * Clears the combo first, so the given list replaces rather than extends the current keys.
   */
  public void AddGoogleAjaxKeys(ArrayList arraylist)
  {
    mGoogleAjaxApiKey.removeAllItems();
    ComboEdit.AddItemsToCombo(arraylist, mGoogleAjaxApiKey);
  }

  /**
   * Touches only the combo and label; the add and remove buttons keep their current state.
   */
  public void SetEnableGoogleAjaxApi(boolean enabled)
  {
    mGoogleAjaxApiKey.setEnabled(enabled);
    mGoogleAjaxApiKeyLbl.setEnabled(enabled);
  }

  public boolean IsGoogleAjaxAPISelected()
  {
    return mUseGoogleAjaxApi.isSelected();
  }

  /**
   * Returns the combo's current entries as collected by ComboEdit; this is also the list
   * AddGoogleAjax checks for duplicates.
   */
  public ArrayList GetGoogleAjaxKeys()
  {
    return ComboEdit.GetComboContent(mGoogleAjaxApiKey);
  }

  public void SetUseYahooApi(boolean selected)
  {
    mUseYahooApi.setSelected(selected);
  }

  /**
   * Clears the Yahoo combo first, so the list replaces the current keys.
   */
  public void AddYahooKeys(ArrayList arraylist)
  {
    mYahooApiKey.removeAllItems();
    ComboEdit.AddItemsToCombo(arraylist, mYahooApiKey);
  }

  /**
   * As with Google, the add and remove buttons are left as they are.
   */
  public void SetEnableYahooApi(boolean enabled)
  {
    mYahooApiKey.setEnabled(enabled);
    mYahooApiKeyLbl.setEnabled(enabled);
  }

  public boolean IsYahooAPISelected()
  {
    return mUseYahooApi.isSelected();
  }

  public ArrayList GetYahooKeys()
  {
    return ComboEdit.GetComboContent(mYahooApiKey);
  }

  public void SetUseBingApi(boolean selected)
  {
    mUseBingApi.setSelected(selected);
  }

  /**
   * Clears the Bing combo first, so the list replaces the current keys.
   */
  public void AddBingKeys(ArrayList arraylist)
  {
    mBingApiKey.removeAllItems();
    ComboEdit.AddItemsToCombo(arraylist, mBingApiKey);
  }

  /**
   * As with Google, the add and remove buttons are left as they are.
   */
  public void SetEnableBingApi(boolean enabled)
  {
    mBingApiKey.setEnabled(enabled);
    mBingApiKeyLbl.setEnabled(enabled);
  }

  public boolean IsBingAPISelected()
  {
    return mUseBingApi.isSelected();
  }

  public ArrayList GetBingKeys()
  {
    return ComboEdit.GetComboContent(mBingApiKey);
  }

  /**
   * Returns true only when every checked service has at least one key; otherwise it shows one
   * warning and returns false.
   */
  public boolean Validate()
  {
    // Each add listener that is set is run with a null event first, so whatever its add handling
    // does happens before the item counts are read.
    if(mGoogleAjaxComboListener != null)
      mGoogleAjaxComboListener.actionPerformed(null);
    if(mYahooComboListener != null)
      mYahooComboListener.actionPerformed(null);
    if(mBingComboListener != null)
      mBingComboListener.actionPerformed(null);
    // Checks run in the order Google, Yahoo, Bing and stop at the first failure, so at most one
    // warning appears per call.
    if(mUseGoogleAjaxApi.isSelected() && mGoogleAjaxApiKey.getItemCount() == 0)
    {
      JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(mStrBundle, "google.ajax.api.warn"), Message.Arg(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE);
      return false;
    }
    if(mUseYahooApi.isSelected() && mYahooApiKey.getItemCount() == 0)
    {
      JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(mStrBundle, "yahoo.api.warn"), Message.Arg(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE);
      return false;
    }
    if(mUseBingApi.isSelected() && mBingApiKey.getItemCount() == 0)
    {
      JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(mStrBundle, "bing.api.warn"), Message.Arg(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE);
      return false;
    } else
    {
      return true;
    }
  }

  private JCheckBox mUseYahooApi;
  private JLabel mYahooApiKeyLbl;
  private JComboBox mYahooApiKey;
  private JButton mAddYahooApi;
  private JButton mRemoveYahooApi;
  /**
   * Shared by the Yahoo editor and add button, and also run by Validate.
   */
  private ActionListener mYahooComboListener;
  private JCheckBox mUseBingApi;
  private JLabel mBingApiKeyLbl;
  private JComboBox mBingApiKey;
  private JButton mAddBingApi;
  private JButton mRemoveBingApi;
  /**
   * Shared by the Bing editor and add button, and also run by Validate.
   */
  private ActionListener mBingComboListener;
  private JButton mAddGoogleAjaxApi;
  private JButton mRemoveGoogleAjaxApi;
  /**
   * Validate runs this listener only when it is not null.
   */
  private ActionListener mGoogleAjaxComboListener;
  private JCheckBox mUseGoogleAjaxApi;
  private JLabel mGoogleAjaxApiKeyLbl;
  /**
   * Holds GoogleAjaxKey objects, which the panel's renderer casts each entry to.
   */
  private JComboBox mGoogleAjaxApiKey;
  private ResourceBundle mStrBundle;
  /**
   * Both tooltips are read from the application bundle once, when the class is first loaded, and
   * shared by every panel's add and remove buttons.
   */
  private static final String kAddTip;
  private static final String kRemoveTip;
  /**
   * When false, only one key per service is accepted.
   */
  private boolean mIsProfessional;

  /**
   * Runs at class load, so the application's string bundle must already be available before any
   * APIPanel is used.
   */
  static 
  {
    kAddTip = Message.Arg(AbstractApplication.GetStringBundle(), "button.add");
    kRemoveTip = Message.Arg(AbstractApplication.GetStringBundle(), "button.remove");
  }
}
