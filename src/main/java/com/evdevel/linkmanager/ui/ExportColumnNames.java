/*
 * Lets the user choose which linked columns to export and what name each one gets. Each
 * LinkTextOption gets a ColumnRow holding a check box and a text field, and the rows are laid out
 * in a grid. OK writes every row back into its option, while Cancel only hides the dialog and
 * leaves the options unchanged. A row's components exist only after build(), which SelectorPanel
 * calls for every row in the constructor, before any button can be pressed.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ExportColumnNames extends EscapeDialog {
	private LinkTextOption[] mLinkedColumns;
	private ColumnRow[] mSelectableColumns;

	public ExportColumnNames(LinkTextOption[] linkedColumns) {
		super(AbstractUserInterface.GetFrame(),
				Message.Arg(AbstractApplication.getResourceBundle(),
						"export.columns.name"), true);
		mLinkedColumns = linkedColumns;
		// One row per option, in the same order, so row i always edits mLinkedColumns[i].
		mSelectableColumns = new ColumnRow[mLinkedColumns.length];
		for (int i = 0; i < mLinkedColumns.length; ++i) {
			mSelectableColumns[i] = new ColumnRow(mLinkedColumns[i]);
		}

		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(new SelectorPanel(mSelectableColumns), BorderLayout.CENTER);
		contentPane.add(GetButtonsPanel(), BorderLayout.SOUTH);

		pack();
		final int border = 20;
		// Adds 20 pixels to both the packed width and the packed height.
		setSize(getWidth() + border, getHeight() + border);
		setLocationRelativeTo(AbstractUserInterface.GetFrame());

	}


	public void ShowDialog() {
		setVisible(true);
	}

	public JPanel GetButtonsPanel() {
		final JButton buttonOk = new JButton(AbstractUserInterface.OK_TEXT);
		final JButton buttonCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Every row is applied, including unchanged ones, before the dialog hides.
				for (int i = 0; i < mSelectableColumns.length; ++i) {
					mSelectableColumns[i].applyToOption();
				}
				setVisible(false);
			}
		});
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				setVisible(false);
			}
		});
		JPanel panel = new JPanel(new FlowLayout());
		panel.add(buttonOk);
		panel.add(buttonCancel);
		return panel;
	}

	/**
	 * Lays out one grid line per row: check box, a " -> " label, then the name field, all anchored
	 * left.
	 */
	class SelectorPanel extends JPanel {
		private ColumnRow[] mColumns;

		SelectorPanel(ColumnRow[] columns) {
			mColumns = columns;
			BuildPanel();
		}

		public void BuildPanel() {
			setLayout(new GridBagLayout());
			String delimiter = " -> ";
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridy = 0;

			for (int i = 0; i < mColumns.length; i++) {
				ColumnRow row = mColumns[i];
				row.build();
				gbc.gridx = 0;
				add(row.getCheckBox(), gbc);
				gbc.gridx = 1;
				add(new JLabel(delimiter), gbc);
				gbc.gridx = 2;
				add(row.getTextField(), gbc);
				gbc.gridy++;
			}
		}
	}



	class ColumnRow {
		private LinkTextOption option;
		private JCheckBox checkBox;
		private JTextField textField;

		ColumnRow(LinkTextOption option) {
			this.option = option;
		}


		/**
		 * Creates the components from the option's current state; a null URL shows as an empty
		 * field. The field is editable only while the box is checked.
		 */
		public void build() {
			checkBox = new JCheckBox(option.getTitle());
			textField = new JTextField(15);
			checkBox.setSelected(option.isEnabled());
			textField.setText(option.getUrl() != null ? option.getUrl() : "");
			textField.setEnabled(checkBox.isSelected());
			checkBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					textField.setEnabled(checkBox.isSelected());
				}
			});
		}

		public JComponent getCheckBox() {
			return checkBox;
		}

		public JComponent getTextField() {
			return textField;
		}

		/**
		 * An empty name disables the option even if its box is checked: checked with "" ends as
		 * enabled false with URL "". The text is stored whatever the check box state.
		 */
		public void applyToOption() {
			option.setEnabled(checkBox.isSelected());
			String text = textField.getText();
			if (text.length()==0) {
				option.setEnabled(false);
			}
			option.setUrl(text);
		}
	}
}
