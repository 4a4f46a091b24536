/*
 * Draws each search engine in a list or combo box as one reused panel. The engine's icon sits on
 * the left and its display name in a read-only text field, colored to match the list's selection
 * state.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard;

import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class ComboRenderer extends JPanel implements ListCellRenderer
{
  private JTextField text;
  private JLabel icon;

  public ComboRenderer()
  {
    super(new BorderLayout());
    setOpaque(true);
    text = new JTextField();
    icon = new JLabel();
    text.setEditable(false);
    // The field is transparent, so the panel's own background shows through behind the text; that
    // background is set per cell from the list's selection colors.
    text.setOpaque(false);
    text.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
    add(text, BorderLayout.CENTER);
    add(icon, BorderLayout.WEST);
    if (!SystemInfo.isJava15())
      setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    else
      setBorder(BorderFactory.createEmptyBorder());
  }

  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    if (isSelected)
    {
      setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
      text.setForeground(list.getSelectionForeground());
    }
    else
    {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
      text.setForeground(list.getForeground());
    }
 	ISearchEngine searchEngine = (ISearchEngine) value;
    // The engine's name is the key for both its display name and its icon.
    String text_k = searchEngine.GetName();
    text.setText(searchEngine.GetDisplayName(text_k));
    icon.setIcon(searchEngine.GetImage(text_k));
    return this;
  }
}
