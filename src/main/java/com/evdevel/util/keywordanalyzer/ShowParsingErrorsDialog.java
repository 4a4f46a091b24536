/*
 * Modal dialog that lists parsing errors: a caller builds it with a parent dialog and a resource
 * bundle, fills the list with DisplayErrorList, then calls ShowDialog. The close button disposes
 * it. Each list entry is drawn by ErrorListRenderer, which shows a ParsingError's message and
 * icon.
 */
package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ShowParsingErrorsDialog extends JDialog
{	
	/**
	 * Shared by all instances and null until the first construction, so the first call to super
	 * gets a null title; setTitle later applies the string loaded from the bundle.
	 */
	public static String	kErrorsTitle = null;
	public static String	kErrorsScrollPaneTitle = null;

	private static final int kErrorsDialogWidth									= 500;
	private static final int kErrorsDialogHeight								= 300;

	private JList				mErrorsList;

	private ResourceBundle	mStrBundle;
	
	static class ErrorListRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component c = super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
			// Every list element must be a ParsingError, or this cast throws ClassCastException.
			ParsingError error = (ParsingError) value;
			setText(error.getMessage());
			setIcon(error.getIcon());
			return c;
		}
	}
	
	public ShowParsingErrorsDialog(JDialog parent, ResourceBundle strBundle)
	{		
		// Passing true makes the dialog modal, so ShowDialog blocks the caller until the dialog is
		// closed.
		super(parent, kErrorsTitle, true);

		mStrBundle = strBundle;
		
		kErrorsTitle = Message.Arg(mStrBundle, "errors.show.title");
		kErrorsScrollPaneTitle = Message.Arg(mStrBundle, "errors.parsing.urls");
		setTitle(kErrorsTitle);

		mErrorsList = new JList();
		
		mErrorsList.setCellRenderer(new ErrorListRenderer());

		JPanel errorsPanel = new JPanel(new BorderLayout());		
		JScrollPane scrollPane = new JScrollPane(mErrorsList);
		errorsPanel.setBorder(BorderFactory.createTitledBorder(kErrorsScrollPaneTitle));
		errorsPanel.add(scrollPane, BorderLayout.CENTER);
		
		JButton closeButton = new JButton(Message.Arg(mStrBundle, "button.close"));
		closeButton.addActionListener(new ActionListener()
				{ public void actionPerformed( ActionEvent actionEvent ) { CloseDialog(); } } );
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(closeButton);
		
		JPanel mainPanel = (JPanel)getContentPane();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		mainPanel.add(errorsPanel, BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		// The size is set before centring because setLocationRelativeTo places the dialog using
		// its current size.
		setSize(kErrorsDialogWidth, kErrorsDialogHeight);
		setLocationRelativeTo(parent);
	}	
	
	public void ShowDialog()	{	setVisible(true);	}
	public void CloseDialog(){	dispose();	}
	
	/**
	 * The vector should hold only ParsingError objects, since the renderer casts each element.
	 */
	public void DisplayErrorList(Vector errors)	{ mErrorsList.setListData(errors);	}
}
