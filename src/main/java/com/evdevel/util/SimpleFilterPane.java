package com.evdevel.util;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A filter box: a label and a text field. Typing calls FilterData, which subclasses implement;
 * with mFilterOnEnter set only the Enter key does. SetFilterText restores a text without
 * filtering.
 */
public class SimpleFilterPane extends JPanel
{
	/** The icon of the buttons that show a search box (and of the help's search tab). */
	public static final javax.swing.ImageIcon kSearchNormal = com.evdevel.ui.util.IconSet.load("search.png");

	protected final ResourceBundle mResources;
	protected final JTextField mFilterText = new JTextField(15);
	protected JLabel mLabel;
	protected boolean mFilterOnEnter = false;
	private boolean mSettingText;
	/** Filters once typing pauses; KeyPressed of a subclass starts or restarts it. */
	protected DelayTimer keyPressed;
	private JButton mClearButton;

	/** A one-shot timer that filters; getActiveCount is 1 while it waits. */
	protected class DelayTimer extends javax.swing.Timer
	{
		public DelayTimer()
		{
			super(500, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					SetClearButton();
					FilterData();
				}
			});
			setRepeats(false);
		}

		public int getActiveCount()
		{
			return isRunning() ? 1 : 0;
		}
	}

	public SimpleFilterPane(ResourceBundle resources)
	{
		this(true, resources);
	}

	/** With initialize unset the subclass calls InitializeComponents itself. */
	public SimpleFilterPane(boolean initialize, ResourceBundle resources)
	{
		super(new FlowLayout(FlowLayout.LEFT, 3, 0));
		mResources = resources;
		if (initialize)
			InitializeComponents();
	}

	/** Lays the label and the field out and starts listening to them. */
	public void InitializeComponents()
	{
		mLabel = new JLabel(Message.Arg(mResources, "filter") + ":");
		add(mLabel);
		AddFilterComponents();
		add(mFilterText);
		mFilterText.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				TextChanged();
			}

			public void removeUpdate(DocumentEvent e)
			{
				TextChanged();
			}

			public void changedUpdate(DocumentEvent e)
			{
				TextChanged();
			}
		});
		mFilterText.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (mFilterOnEnter)
					FilterData();
			}
		});
		mFilterText.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				KeyPressed(e);
			}
		});
	}

	/** A key pressed in the field; a subclass that filters on a pause in typing handles it. */
	protected void KeyPressed(KeyEvent e)
	{
	}

	/** Starts the timer that filters after a pause in typing. */
	protected void startListener()
	{
		keyPressed = new DelayTimer();
		keyPressed.start();
	}

	/** Shows a button that clears the filter while a filter text is set. */
	public void SetClearButton()
	{
		if (mClearButton == null)
		{
			mClearButton = new JButton("x");
			mClearButton.setFocusable(false);
			mClearButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
			mClearButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					mFilterText.setText("");
					FilterData();
					SetClearButton();
				}
			});
			add(mClearButton);
		}
		mClearButton.setVisible(GetFilterText().length() > 0);
		revalidate();
	}

	/** Moves the keyboard focus away from the filter field. */
	public void LooseFocus()
	{
		mFilterText.transferFocus();
	}

	/** Subclasses put their criteria between the label and the field. */
	protected void AddFilterComponents()
	{
	}

	private void TextChanged()
	{
		if (!mSettingText && !mFilterOnEnter)
			FilterData();
	}

	/** Called when the filter changes. */
	public void FilterData()
	{
	}

	public String GetFilterText()
	{
		return mFilterText.getText();
	}

	public void SetFilterText(String text)
	{
		mSettingText = true;
		try
		{
			mFilterText.setText(text == null ? "" : text);
		}
		finally
		{
			mSettingText = false;
		}
	}

	/** Spaces the label off from what stands left of the pane. */
	public void SetLabelBorder()
	{
		if (mLabel != null)
			mLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
	}

	public void SetEnable(boolean enabled)
	{
		mFilterText.setEnabled(enabled);
		if (mLabel != null)
			mLabel.setEnabled(enabled);
	}
}
