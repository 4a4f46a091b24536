package com.evdevel.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A dialog that the Escape key closes. Subclasses may put another action in mAction and call
 * SetEscape again, or take the key away with CancelEscape.
 */
public class EscapeDialog extends JDialog
{
	private static final String kEscapeKey = "EscapeDialog.escape";

	protected Action mAction;

	/** Hides the dialog. */
	public class EscapeAction extends AbstractAction
	{
		public EscapeAction()
		{
		}

		public void actionPerformed(ActionEvent evt)
		{
			setVisible(false);
		}
	}

	public EscapeDialog(Frame owner)
	{
		this(owner, false);
	}

	public EscapeDialog(Frame owner, boolean modal)
	{
		this(owner, null, modal);
	}

	public EscapeDialog(Frame owner, String title)
	{
		this(owner, title, false);
	}

	public EscapeDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
		init();
	}

	public EscapeDialog(Dialog owner)
	{
		this(owner, false);
	}

	public EscapeDialog(Dialog owner, boolean modal)
	{
		this(owner, null, modal);
	}

	public EscapeDialog(Dialog owner, String title, boolean modal)
	{
		super(owner, title, modal);
		init();
	}

	public EscapeDialog(Dialog owner, String title, boolean modal, boolean resizable)
	{
		this(owner, title, modal);
		setResizable(resizable);
	}

	private void init()
	{
		mAction = new EscapeAction();
		SetEscape();
	}

	/** Binds the Escape key to mAction. */
	public void SetEscape()
	{
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), kEscapeKey);
		getRootPane().getActionMap().put(kEscapeKey, mAction);
	}

	/** Takes the Escape key away from the dialog. */
	public void CancelEscape()
	{
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke("ESCAPE"));
		getRootPane().getActionMap().remove(kEscapeKey);
	}
}
