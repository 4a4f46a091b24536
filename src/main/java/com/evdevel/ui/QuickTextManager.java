/*
 * Builds a new popup on each call from the e-mail templates in the application storage, with one
 * item per template labelled by its display name. With no templates (null or empty) the popup
 * holds a single disabled "-" item, so it never opens empty.
 */
package com.evdevel.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.emailtemplates.ContactPlaceholders;
import com.evdevel.project.AbstractProject;

/**
 * The quick texts of the e-mail editors: the stored e-mail templates, one menu item each; the
 * chosen template's text goes in at the caret (in place of the selection).
 */
public class QuickTextManager
{
    public static JPopupMenu GetQuickTextPopup(final JTextComponent target, AbstractProject project, Frame owner)
    {
        JPopupMenu popup = new JPopupMenu();
        Vector templates = AbstractApplication.GetApplicationStorage().getEmailTemplates();
        if (templates == null || templates.isEmpty())
        {
            JMenuItem none = new JMenuItem("-");
            none.setEnabled(false);
            popup.add(none);
            return popup;
        }
        for (Object o : templates)
        {
            // Every stored template must be a ContactPlaceholders; any other element throws
            // ClassCastException while the menu is built.
            final ContactPlaceholders template = (ContactPlaceholders) o;
            JMenuItem item = new JMenuItem(template.getDisplayName());
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The value is read when the item is clicked, not when the menu is built; a
                    // null value inserts nothing but still removes the selection.
                    String text = template.getValue();
                    target.replaceSelection(text == null ? "" : text);
                    // Gives focus back so that typing continues at the caret.
                    target.requestFocusInWindow();
                }
            });
            popup.add(item);
        }
        return popup;
    }
}
