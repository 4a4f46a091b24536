package com.evdevel.ui.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A JPanel that shows up to two lines of a message.
 *
 */
public class DisplayMessagePanel extends JPanel
{
	private JLabel mMessage1;
	private JLabel mMessage2;
    
    /**
     * Creates a JPanel to hold a message.
     * @param message1 first line of the message to be shown as a JLabel, or null.
     * @param message2 second line of the message to be shown as a JLabel, or null.
     */
    public DisplayMessagePanel(String message1, String message2)
    {
        setLayout (new GridBagLayout());
        GridBagConstraints gridConstraints = new GridBagConstraints();
        // Starts at -1 so the first label added lands in row 0; if message1 is null, message2
        // takes row 0.
        gridConstraints.gridy = -1;
        
        if (message1 != null)
        {
        	gridConstraints.gridy++;
        	gridConstraints.gridx = 0;
            mMessage1 = new JLabel(message1);
            add(mMessage1, gridConstraints);
        }
        
        if (message2 != null)
        {
        	// The same constraints object is reused, so gridx is 0 here only when message1 was
        	// added.
        	gridConstraints.gridy++;
            mMessage2 = new JLabel(message2);
            add(mMessage2, gridConstraints);
        }
    }
}
