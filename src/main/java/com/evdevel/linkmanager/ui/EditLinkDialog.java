/*
 * Shows a modal editor for one link's text, description and priority, filled from a
 * LinkCategoryItem when it opens. The constructor builds the widgets, fills them, then shows the
 * dialog. The Clear button empties the text fields, and the copy button fills them from the
 * referrer's page title and meta description. OK copies the field values back into the same item
 * and asks the project's storage to update it on a background task. Cancel only hides the dialog,
 * so the item keeps its old values.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategoryItem;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The <code>EditLinkDialog</code> class represents the dialog which can be used
 * to edit information of a link.
 *
 */
public class EditLinkDialog extends EscapeDialog
{
    /**
     * The item being edited, read when the fields are filled and written back by DoOk.
     */
    private LinkCategoryItem mLinkCategoryItem;

    private Project mProject;

	/**
	 * The source page for the copy-from-meta button; may be null, which makes that button do
	 * nothing.
	 */
	private Referrer mReferrer;
	
	private JLabel mLinkTextLabel;
	
    private JTextField mLinkText;

    private JTextArea mDescription;

    private JLabel mPriorityLabel;

    private JSpinner mPriority;

    private JButton mOk;

    private JButton mCancel;
    
    private JButton mClear;
    
    private JButton mCopyFromMeta;

    /**
     * Creates a new instance of <code>EditLinkDialog</code>.
     * @param parent allows keeping tracks of the parent frame.
     * @param record the link which will be edited.
     */
    public EditLinkDialog(JFrame parent, LinkCategoryItem record, Project project, Referrer referrer)
    {
        super(parent, Message.Arg(Application.GetResourceBundle(), "linkitem.edit.details"), true);
        mProject = project;
        mReferrer = referrer;
        mLinkCategoryItem = record;
        // BuildPanel must run first because SetLinkItem writes into the fields it creates.
        BuildPanel();
        SetLinkItem(mLinkCategoryItem);
        // The dialog is narrower on Windows, 300 by 300 pixels against 400 by 300 elsewhere.
        if (SystemInfo.isWindows())
            setSize(300, 300);
        else
            setSize(400, 300);
        setLocationRelativeTo(parent);
        // The constructor itself shows the dialog, so callers only need to construct it.
        setVisible(true);
    }

    /**
     * Builds the panel.
     */
    public void BuildPanel()
    {
        JPanel mainPanel = (JPanel)getContentPane();
        mainPanel.setLayout(new BorderLayout(3, 3));

        mLinkTextLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "link.text")+":");
        mDescription = new JTextArea();
        mDescription.setLineWrap(true);
        mDescription.setWrapStyleWord(true);
        mPriorityLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "priority")+":");
        mLinkText = new JTextField();
        mPriority = new CustomSpinner();
        mClear = new JButton(Message.Arg(Application.GetResourceBundle(), "button.note.clear"));
        mClear.addActionListener(new ActionListener()
        {
            // Clears only the link text and description; the priority spinner keeps its value.
            public void actionPerformed(ActionEvent ev)
            {
            	mLinkText.setText("");
            	mDescription.setText("");
        	}
        });
        mCopyFromMeta = new JButton(Message.Arg(Application.GetResourceBundle(), 
        	"copy.from.meta"));
        mCopyFromMeta.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
            	// With no referrer there is no page info to copy, so the click is ignored.
            	if (mReferrer == null)
            		return;
            	
            	mLinkText.setText(mReferrer.GetReferrerURLInfo().GetTitle());
            	// Moves the caret back to the start so a long title or description shows from its
            	// beginning.
            	mLinkText.setCaretPosition(0);
            	mDescription.setText(
            		mReferrer.GetReferrerURLInfo().GetMetaDescr());
            	mDescription.setCaretPosition(0);
        	}
        });
        // The spinner gets a slightly wider minimum width on Mac, 35 pixels against 30.
        if (SystemInfo.isMac())
            mPriority.setMinimumSize(new Dimension(35, 22));
        else
            mPriority.setMinimumSize(new Dimension(30, 22));

        JPanel linkTextPanel = new JPanel(new BorderLayout(3, 3));
        linkTextPanel.add(mLinkTextLabel, BorderLayout.WEST);
        linkTextPanel.add(mLinkText, BorderLayout.CENTER);

        JPanel descriptionPanel = new JPanel(new BorderLayout());
        descriptionPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.GetResourceBundle(), "event.description")));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonPanel.add(mClear);
        buttonPanel.add(Box.createHorizontalStrut(3));
        buttonPanel.add(mCopyFromMeta);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        descriptionPanel.add(buttonPanel, BorderLayout.NORTH);
        descriptionPanel.add(new JScrollPane(mDescription), BorderLayout.CENTER);

        JPanel priorityPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        priorityPanel.add(mPriorityLabel);
        priorityPanel.add(Box.createHorizontalStrut(3));
        priorityPanel.add(mPriority);

        JPanel mainDetailsPanel = new JPanel(new BorderLayout(3, 3));
        mainDetailsPanel.add(linkTextPanel, BorderLayout.NORTH);
        mainDetailsPanel.add(descriptionPanel, BorderLayout.CENTER);
        mainDetailsPanel.add(priorityPanel, BorderLayout.SOUTH);

        mOk = new JButton(UserInterface.OK_TEXT);
        mCancel = new JButton(UserInterface.CANCEL_TEXT);

        mOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                DoOk();
            }
        });

        mCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                DoCancel();
            }
        });

        JPanel opPanel = new JPanel(new FlowLayout());

        opPanel.add(mOk);
        opPanel.add(mCancel);

        mainPanel.add(mainDetailsPanel, BorderLayout.CENTER);
        mainPanel.add(opPanel, BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Fills the fields right away; SetLinkItem later fills them again from the same item.
        FillText();
    }

    /**
     * Fills in the fields of the panel with the information.
     */
    private void FillText()
    {
        // Null text or description is skipped, so the field stays empty instead of taking null.
        if (mLinkCategoryItem.GetLinkText() != null)
            mLinkText.setText(mLinkCategoryItem.GetLinkText());
        if (mLinkCategoryItem.GetDescription() != null)
            mDescription.setText(mLinkCategoryItem.GetDescription());
        int priority = mLinkCategoryItem.GetPriority();
        // A negative stored priority is shown as 0, so the spinner never starts below zero.
        if (priority < 0)
        {
            priority = 0;
        }
        mPriority.setValue(priority);
    }

    /**
     * Saves the changes to the <code>LinkCategoryItem</code> object and close
     * the dialog.
     */
    private void DoOk()
    {
        // The item is updated and saved inside the background task, off the calling thread.
        new BackgroundTask()
    	{
			@Override
			public void run()
			{
		        mLinkCategoryItem.SetLinkText(mLinkText.getText());
		        mLinkCategoryItem.SetDescription(mDescription.getText());
		        // The spinner value is cast to Integer, so the spinner model must hold Integer
		        // values.
		        mLinkCategoryItem.SetPriority((Integer)mPriority.getValue());
		        
		        // Persists the item that was just changed, which is the same object the caller
		        // passed in.
		        mProject.getStorage().updateLinkCategoryItem(mLinkCategoryItem);
			}
    	}.start();

        // Hides the dialog right after starting the task, without waiting for the save to finish.
        setVisible(false);
    }

    /**
     * Closes the dialog.
     */
    private void DoCancel()
    {
        // Hides the dialog without writing anything, so the item keeps its original values.
        setVisible(false);
    }

    /**
     * Sets the <i>linkItem</i> to be edited.
     * @param linkItem the <code>LinkCategoryItem</code> to be edited.
     */
    public void SetLinkItem(LinkCategoryItem linkItem)
    {
        // Unlike FillText, this sets the text with no null check on the item's values.
        mLinkText.setText(linkItem.GetLinkText());
        mDescription.setText(linkItem.GetDescription());
        int priority = 0;
        // Only a priority above zero is kept. For example, -2 and 0 both show as 0, while 3 shows
        // as 3.
        if (linkItem.GetPriority() > 0)
            priority = linkItem.GetPriority();

        mPriority.setValue(priority);
    }
}
