package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Implements a dialog to display some text and allows the user to accept
 * or reject it.
 *
 */
public class DisclaimerDialog extends EscapeDialog
{

    /* attributes */
    private String mResourcesString;
    /**
     * Key under which acceptance is stored as true in the application preferences.
     */
    private String mPrefsKey;
    private JButton mAccept;
    private JButton mCancel;
    private JEditorPane mDisplayText;
    /**
     * Read after the modal dialog closes; stays false unless Accept was pressed.
     */
    private boolean mAcceptPressed = false;
    
    /* methods */

    /**
     * Creates a new dialog and displays the text.
     *
     * @param resourcesString The resource key of the text displayed as a disclaimer.
     * @param prefsKey The preferences key for saving the acceptance.
     */
    public DisclaimerDialog(String resourcesString, String prefsKey)
    {
        // The dialog is modal (true), so setVisible(true) in DisplayDisclaimer blocks until a
        // button hides it.
        super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResources(), "disclaimer.title"), true);

        mResourcesString = resourcesString;
        mPrefsKey = prefsKey;
    }

    /**
     * Builds the dialog.
     */
    private void BuildDialog()
    {
        mAccept = new JButton(Message.Arg(AbstractApplication.getResources(), "button.accept"));
        mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);

        mAccept.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    mAcceptPressed = true;
                    // Acceptance is persisted; Cancel writes nothing, so an earlier acceptance is
                    // never cleared here.
                    AbstractApplication.getPreferences().putBoolean(mPrefsKey, true);
                    setVisible(false);
                }
            });

        mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    mAcceptPressed = false;
                    setVisible(false);
                }
            });

        // The resource text is inserted inside HTML, so any markup it contains is rendered.
        String itxt =
            "<html>" + "<body>" + Message.Arg(AbstractApplication.getResources(), mResourcesString) + "</body>" +
            "</html>";
        mDisplayText = new JEditorPane("text/html", itxt);
        mDisplayText.setEditable(false);

        JPanel ic = (JPanel)getContentPane();
        ic.setLayout(new BorderLayout(0, 5));

        JPanel tp = new JPanel(new BorderLayout());
        tp.add(new JScrollPane(mDisplayText), BorderLayout.CENTER);
        tp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.getResources(), "disclaimer.title"))));

        JPanel bp = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        bp.add(mAccept);
        bp.add(mCancel);

        ic.add(tp, BorderLayout.CENTER);
        ic.add(bp, BorderLayout.SOUTH);
    }

    /**
     * Displays the dialog.
     *
     * @param dim The preffered dimension for the dialog.
     * @return A boolean with the return status.
     */
    public boolean DisplayDisclaimer(Dimension dim)
    {
        // Builds and adds the components each time the dialog is displayed.
        BuildDialog();

        if (dim == null)
        {
            // A null dimension falls back to 410 by 300.
            dim = new Dimension(410, 300);
        }

        setSize(dim);
        setLocationRelativeTo(AbstractUserInterface.GetFrame());
        setVisible(true);

        // Valid only after setVisible(true) returns, once the modal dialog has closed.
        return mAcceptPressed;
    }
}
