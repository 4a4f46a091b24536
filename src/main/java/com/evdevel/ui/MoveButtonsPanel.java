package com.evdevel.ui;

import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel with buttons for moving the selected elements of a list up, down,
 * to the top or to the bottom. The moves themselves are done by the subclass.
 */
public abstract class MoveButtonsPanel
{
	/** Container for the components in this panel */
	private JPanel panel;
	/** Button for moving the selected element(s) up */
	private JButton upButton;
	/** Button for moving the selected element(s) at the top */
	private JButton topButton;
	/** Button for moving the selected element(s) down */
	private JButton bottomButton;
	/** Button for moving the selected element(s) at the bottom */
	private JButton downButton;

	/**
	 * Constructs a new instance
	 */
	public MoveButtonsPanel()
	{
		// The buttons are built and the button fields assigned here, so setButtonsEnabled may be
		// called any time after construction.
		panel = new JPanel(new BorderLayout());
		Component component = createComponent();
		panel.add(component, BorderLayout.CENTER);
	}

	/**
	 * Gets the panel that represents this component
	 * 
	 * @return - a {@link Component} this represents
	 */
	public Component getPanel()
	{
		return panel;
	}

	/**
	 * Implemented by the client using this to move the selected elements in
	 * the current list one position up
	 */
	protected abstract void moveUp();

	/**
	 * Implemented by the client using this to move the selected elements in
	 * the current list at the top of the list
	 */
	protected abstract void moveToTop();

	/**
	 * Implemented by the client using this to move the selected elements in
	 * the current list one position down
	 */
	protected abstract void moveDown();

	/**
	 * Implemented by the client using this to move the selected elements in
	 * the current list at the bottom of the list
	 */
	protected abstract void moveToBottom();

	/**
	 * Create the visual components for this panel
	 */
	private Component createComponent()
	{

		// The images are looked up through the class loader that loaded this class, so they must
		// be reachable from it; a missing file gives a null URL.
		URL downUrl = MoveButtonsPanel.class.getClassLoader().getResource(
		"com/evdevel/ui/images/downarrow.png");
		final ImageIcon iconDown = new ImageIcon(downUrl);

		URL upUrl = MoveButtonsPanel.class.getClassLoader().getResource(
		"com/evdevel/ui/images/uparrow.png");
		final ImageIcon iconUp = new ImageIcon(upUrl);

		upButton = new JButton(iconUp);

		URL toTopUrl = MoveButtonsPanel.class.getClassLoader().getResource(
		"com/evdevel/ui/images/movetoparrow.png");
		ImageIcon iconTop = new ImageIcon(toTopUrl);
		topButton = new JButton(iconTop);

		URL toDownUrl = MoveButtonsPanel.class.getClassLoader().getResource(
		"com/evdevel/ui/images/movebottomarrow.png");
		ImageIcon iconDown2 = new ImageIcon(toDownUrl);
		bottomButton = new JButton(iconDown2);

		upButton.setIconTextGap(0);

		topButton.addActionListener(new MoveToTopListener());
		bottomButton.addActionListener(new MoveToBottomListener());
		JPanel panel = new JPanel(new GridLayout(1, 3, 8, 0));

		downButton = new JButton(iconDown);
		downButton.setIconTextGap(0);

		JPanel buttonsPanel1 = new JPanel(new GridLayout(1, 2, 2, 0));
		JPanel buttonsPanel2 = new JPanel(new GridLayout(1, 2, 2, 0));
		buttonsPanel1.add(upButton);
		buttonsPanel1.add(downButton);
		buttonsPanel2.add(topButton);
		buttonsPanel2.add(bottomButton);
		panel.add(buttonsPanel1);
		panel.add(buttonsPanel2);

		upButton.addActionListener(new MoveUpListener());
		downButton.addActionListener(new MoveDownListener());

		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		// On Windows every button is pinned to 24x22 pixels; minimum, maximum and preferred sizes
		// are all set because FlowLayout sizes children by their preferred size.
		if (SystemInfo.isWindows())
		{
			upButton.setMinimumSize(new Dimension(24, 22));
			upButton.setMaximumSize(new Dimension(24, 22));
			upButton.setPreferredSize(new Dimension(24, 22));
			upButton.setSize(new Dimension(24, 22));

			downButton.setMinimumSize(new Dimension(24, 22));
			downButton.setMaximumSize(new Dimension(24, 22));
			downButton.setPreferredSize(new Dimension(24, 22));
			downButton.setSize(new Dimension(24, 22));

			topButton.setMinimumSize(new Dimension(24, 22));
			topButton.setMaximumSize(new Dimension(24, 22));
			topButton.setPreferredSize(new Dimension(24, 22));
			topButton.setSize(new Dimension(24, 22));

			bottomButton.setMinimumSize(new Dimension(24, 22));
			bottomButton.setMaximumSize(new Dimension(24, 22));
			bottomButton.setPreferredSize(new Dimension(24, 22));
			bottomButton.setSize(new Dimension(24, 22));
		}
		// A Swing component has only one parent, so adding the buttons here takes them out of the
		// grid panels above; the visible order is up, top, down, bottom.
		JPanel b = new JPanel(new FlowLayout());
		b.add(upButton);
		b.add(topButton);
		b.add(downButton);
		b.add(bottomButton);

		JPanel panel1 = new JPanel(new BorderLayout());
		// WEST keeps the button row at the left at its preferred width instead of stretching it
		// across the panel.
		panel1.add(b, BorderLayout.WEST);

		return panel1;
	}

	/**
	 * The listeners only forward to the abstract moves; they run on the event dispatch thread when
	 * a button is clicked.
	 */
	private class MoveUpListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			moveUp();

		}
	}

	private class MoveDownListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			moveDown();
		}
	}

	private class MoveToTopListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			moveToTop();
		}
	}

	private class MoveToBottomListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			moveToBottom();
		}
	}

	/**
	 * Allow disabling or re-enabling of the move buttons
	 */
	public void setButtonsEnabled(boolean bEnabled)
	{
		// Requires a constructed instance, since the button fields are assigned only in
		// createComponent.
		bottomButton.setEnabled(bEnabled);
		downButton.setEnabled(bEnabled);
		topButton.setEnabled(bEnabled);
		upButton.setEnabled(bEnabled);
	}
}
