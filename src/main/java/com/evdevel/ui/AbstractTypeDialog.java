/*
 * Base for a dialog in which the user enters text into a free-form area. OK passes that text to
 * the subclass's ImportType and then hides the dialog, while Cancel only hides it. Both
 * constructors accept either a dialog or a frame as owner and build the same layout.
 */
package com.evdevel.ui;

import com.evdevel.util.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public abstract class AbstractTypeDialog extends EscapeDialog {

    private JTextArea mTextArea;
    private JButton mTypeOK;
    private JButton mTypeCancel;
    private Window mParent;
    private String mDescriptionLabel;

    public AbstractTypeDialog(JDialog parent, String title, String descriptionLabel, boolean modal)
    {
        super(parent, title, modal);
        mParent = parent;
        mDescriptionLabel = descriptionLabel;
        BuildPanel();
    }


    public AbstractTypeDialog(JFrame parent, String title, String descriptionLabel, boolean modal)
    {
        super(parent, title, modal);
        mParent = parent;
        mDescriptionLabel = descriptionLabel;
        BuildPanel();
    }

    /**
     * Places the description label at the top, the text area in a scroll pane in the centre, and
     * the OK and Cancel buttons at the bottom. mParent must already be set because
     * setLocationRelativeTo centres on it.
     */
    private void BuildPanel()
    {
        JPanel cp = (JPanel) getContentPane();
        cp.setLayout(new BorderLayout(3, 3));
        cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mTypeCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
        mTypeOK = new JButton(AbstractUserInterface.OK_TEXT);
        mTextArea = new JTextArea();

        mTypeCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setVisible(false);
            }
          }
        );
        mTypeOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // ImportType runs before the hide. If it throws, the next line is skipped and the
                // dialog stays open.
                ImportType(mTextArea.getText());
                setVisible(false);
            }
          }
        );

        JPanel buttons = new JPanel();
        buttons.add(mTypeOK);
        buttons.add(mTypeCancel);

        cp.add(buttons, BorderLayout.SOUTH);
        cp.add(new JLabel(mDescriptionLabel), BorderLayout.NORTH);
        cp.add(new CustomScrollPane(mTextArea), BorderLayout.CENTER);

        setSize(400,300);
        setLocationRelativeTo(mParent);
    }
    
    /**
     * Receives the text area's whole content as typed, which may be an empty string.
     */
    abstract public void ImportType(String text);

}
