package com.evdevel.linkmanager.ui.util;

import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.util.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A class that provide methods for facilitating input.
 */
public class InputEditors
{
	/**
	 * Values for the type argument of showInputDialog; any other value makes BuildDialog throw
	 * IllegalArgumentException.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PASSWORD = 1;
	public static final int TYPE_MULTILINE_TEXT = 2;
	
	/**
	 * Creates a modal input dialog.
	 * Displays a text area, password field or a text field depending on the type argument.
	 * Return the input (or null if no valid input). 
	 * 
	 * @param parentWindow the parent window (a JDialog or a JFrame)
	 * @param title the title of the dialog
	 * @param message description of the action to be taken
	 * @param initial shown in the text field
	 * @param type see the types that begin with TYPE_
	 * 
	 * @return the input (or null if no valid input)
	 */
	public static String showInputDialog(Window parentWindow, String title, String message, String initial, int type)
	{
		// The dialog is modal and shows itself from its constructor, so construction blocks until
		// the user closes it, and the value read below is final.
		InputDialog inputDialog = null;
		
		// The string returned by InputDialog.GetInputValue()
		// will be null if there is no valid input
		if (parentWindow instanceof JDialog)
			inputDialog = new InputDialog((JDialog)parentWindow, title, message, initial, type);
		else
			inputDialog = new InputDialog((JFrame)parentWindow, title, message, initial, type);
		
		// Only Ok sets a non-null value, so Cancel or any other way of closing yields null. OK on
		// an empty field yields "", not null.
		return inputDialog.GetInputValue(); 
	}
	
	//============================= INNER CLASSES =============================
	
	private static class InputDialog extends EscapeDialog
	{
		private Window mWindow;
	    
	    private JLabel mMessageLabel;
	    private JTextComponent mTextComponent;
	    private JButton mOkButton;
	    private JButton mCancelButton;
	    
	    private String mSelectedValue = null;
	    
	    
		public InputDialog(JFrame parent, String title, String message, String initalValue, int type)
		{
			super(parent, title, true);
			mWindow = parent;
			BuildDialog(message, initalValue, type);
		}
		
		public InputDialog(JDialog parent, String title, String message, String initalValue, int type)
		{
			super(parent, title, true);
			mWindow = parent;
			BuildDialog(message, initalValue, type);
		}
		
		public void BuildDialog(String message, String initial, int type)
		{
			setResizable(false);
			
	        mMessageLabel = new JLabel(message);
	        
	        // prepare the text component
	        boolean isMultiline = false;       
	        
	        switch (type) 
	        {
		        case TYPE_TEXT:
	        		mTextComponent = new JTextField();
	        		break;
	        	
	        	case TYPE_PASSWORD:
	        		mTextComponent = new JPasswordField();
	        		break;
	        		
	        	case TYPE_MULTILINE_TEXT:
	        		mTextComponent = new JTextArea();
	        		isMultiline = true;
	        		break;
	        }
	        
	        // Reached only for an unknown type, before anything is shown.
	        if (mTextComponent == null)
	        	throw new IllegalArgumentException("Invalid type " + type);
	        
	        // put together the inner panel
	        JPanel innerPanel = new JPanel(new BorderLayout()); 
	        innerPanel.add(mMessageLabel, BorderLayout.NORTH);
	                
	        if (isMultiline)
	        {
	        	innerPanel.add(new JScrollPane(mTextComponent), BorderLayout.CENTER);
	        	// The multiline dialog keeps a fixed 300x300 size and is never packed.
	        	setSize(300,300);
	        }
	        else
	        {
	        	innerPanel.add(mTextComponent, BorderLayout.CENTER);
	        }
	        
	        
	        // prepare the buttons and put together the button panel
	        JPanel buttonsPanel = new JPanel(new FlowLayout());
	        mOkButton = new JButton(UserInterface.OK_TEXT);
	        mCancelButton = new JButton(UserInterface.CANCEL_TEXT);
	        mOkButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Ok();
				}
			});
	        mCancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Cancel();
				}
			});
	        buttonsPanel.add(mOkButton);
	        buttonsPanel.add(mCancelButton);
	        innerPanel.add(buttonsPanel, BorderLayout.SOUTH);
	        
	        innerPanel.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));
	     
	        if (initial != null)
	        {
	        	// Multiline text starts at the top. Single-line text is fully selected so that
	        	// typing replaces it.
	        	mTextComponent.setText(initial);
	        	if (isMultiline)
	        		mTextComponent.setCaretPosition(0);
	        	else
	        		mTextComponent.selectAll();
	        }
	        
	        // put together the content for the dialog
	        getContentPane().setLayout(new BorderLayout());
	        getContentPane().add(innerPanel, BorderLayout.CENTER);
	        
	        if (!isMultiline)
	        {
	        	// Enter in a single-line field confirms like the OK button. A JTextArea fires no
	        	// action events, so multiline input is confirmed only by the button.
	        	if (mTextComponent instanceof JTextField)
	        	{
			        ((JTextField)mTextComponent).addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							Ok();
						}
					});	        
	        	}
	        	else if (mTextComponent instanceof JPasswordField)
	        	{
			        ((JPasswordField)mTextComponent).addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							Ok();
						}
					});	        
	        	}

	        	// pack sets the natural height, then the width is forced to 300.
	        	pack();
	        	setSize(300, getHeight());
	        }
	        
	        setLocationRelativeTo(mWindow);
        	// Must stay last: for a modal dialog this call blocks until Ok or Cancel hides it, so
        	// all layout and listeners must be in place first.
        	setVisible(true);
		}
		
		private void Ok()
		{
			mSelectedValue = mTextComponent.getText();
			setVisible(false);
		}
		
		private void Cancel()
		{
			mSelectedValue = null;
			setVisible(false);
		}
		
		public String GetInputValue()
		{
			return mSelectedValue;
		}
	}
}
