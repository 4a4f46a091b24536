/*
 * Builds a left-aligned panel holding a prompt label, a combo of encoding names and, optionally, a
 * check box for adding a byte order mark. The list puts the JVM's file.encoding first, followed by
 * the names from Charsets, and is built once per instance and cached. An item listener keeps the
 * check box enabled only while a UTF-8 spelling is selected, and isBomChecked applies the same
 * test, so a stale tick is never reported. A renderer shows the first entry with a descriptive
 * label in italics and maps UnicodeH to a readable name. Callers place getComponent() and use the
 * delegating combo methods.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Charsets;
import com.evdevel.util.Message;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * File encoding combo
 */
public class EncodingComboBox {

	/**
	 * Loaded once when the class initializes and shared by all instances.
	 */
	private static final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

	/**
	 * Cache filled by getEncodings on first call, which happens while the model is built.
	 */
	protected String[] encodings;

	public static final int DEFAULT_INDEX = 0;

	private static final String systemEncodingLabel = com.evdevel.util.Message
			.Arg(
				bundle, //$NON-NLS-1$
				"use.system.encoding"); //$NON-NLS-1$
	/**
	 * The JVM default encoding; it sits at DEFAULT_INDEX because getEncodings puts it first.
	 */
	protected static final String systemEncoding = System
			.getProperty("file.encoding"); //$NON-NLS-1$

	public static final String UNICODE_H_ENCODING = "UnicodeH"; // $NON-NLS-1$

	private JPanel panel;

	private JLabel label;

	private JComboBox encodingCombo;

	private JCheckBox bomCheckBox;

	protected EncodingComboModel model;

	protected EncodingComboRenderer renderer;

	// --------------------------------------------------------

	public EncodingComboBox() {
		this(null, true);
	}

	public EncodingComboBox(String prompt, boolean includeBomCheckbox) {

		panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// prompt is a resource key, not display text; null falls back to "choose.encoding" and a
		// colon is appended.
		label = new JLabel(com.evdevel.util.Message.Arg(AbstractApplication
				.GetResourceBundle(),
				prompt == null ? "choose.encoding" : prompt) + ":");
		panel.add(label);
		panel.add(Box.createHorizontalStrut(3));

		model = new EncodingComboModel();
		encodingCombo = new JCombo(model);
		renderer = new EncodingComboRenderer();
		encodingCombo.setRenderer(renderer);
		panel.add(encodingCombo);

		if (includeBomCheckbox) {
			panel.add(Box.createHorizontalStrut(3));
			bomCheckBox = new JCheckBox(com.evdevel.util.Message.Arg(
				AbstractApplication.GetResourceBundle(),
				"add.bom")); //$NON-NLS-1$
			panel.add(bomCheckBox);

			// Enabled only while a UTF-8 entry is selected; set here for the initial entry, and the
			// item listener below keeps it current.
			bomCheckBox.setEnabled(false);
			// The first entry is the system encoding, so the box starts enabled when, for example,
			// file.encoding is "UTF-8", which lowercases to "utf-8".
			updateBomCheckBox();
		}

		// The listener is only added when the check box exists because updateBomCheckBox
		// dereferences it.
		if (bomCheckBox != null) {
			encodingCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// A change of selection fires a DESELECTED event for the old entry as well,
					// which is skipped.
					if (e.getStateChange() != ItemEvent.SELECTED)
						return;
					updateBomCheckBox();
				}
			});
		}

	}

	private void updateBomCheckBox() {
		String encoding = (String) encodingCombo.getSelectedItem();
		// Null when nothing is selected, such as with an empty model.
		if (encoding == null)
			return;

		encoding = encoding.toLowerCase();
		// Only these two spellings count after lowercasing; any other alias leaves the box
		// disabled.
		boolean enabled = (encoding.equals("utf8") || encoding.equals("utf-8")); //$NON-NLS-1$ //$NON-NLS-2$
		bomCheckBox.setEnabled(enabled);
	}

	public void addActionListener(ActionListener al) {
		encodingCombo.addActionListener(al);
	}

	public Component getComponent() {
		return panel;
	}

	// combo box methods

	public void setComboEnabled(boolean b) {
		encodingCombo.setEnabled(b);
		label.setEnabled(b);

		if (bomCheckBox == null)
			return;

		if (!b) {
			bomCheckBox.setEnabled(false);
		} else {
			// Re-enabling runs the UTF-8 test again rather than simply enabling the check box.
			updateBomCheckBox(); // since the combo was disabled, check value
		}
	}

	public boolean isComboEnabled() {

		return encodingCombo.isEnabled();
	}

	public void setSelectedItem(Object obj) {

		encodingCombo.setSelectedItem(obj);
	}

	public Object getSelectedItem() {
		return encodingCombo.getSelectedItem();
	}

	public void setSelectedIndex(int index) {
		encodingCombo.setSelectedIndex(index);
	}

	public int getSelectedIndex() {
		return encodingCombo.getSelectedIndex();
	}

	// -------------------------------------------------------

	public boolean isBomChecked() {
		// True only when the box exists, the current entry is a UTF-8 spelling and the box is
		// ticked.
		if (bomCheckBox == null)
			return false;

		String encoding = (String) encodingCombo.getSelectedItem();
		if (encoding == null)
			return false;

		encoding = encoding.toLowerCase();
		boolean enabled = (encoding.equals("utf8") || encoding.equals("utf-8")); //$NON-NLS-1$ //$NON-NLS-2$
		if (!enabled)
			return false;

		return bomCheckBox.isSelected();
	}

	public void setBomChecked(boolean checked) {
		if (bomCheckBox == null)
			return;
		// The tick is set even while the box is disabled; isBomChecked still filters by encoding.
		bomCheckBox.setSelected(checked);
	}

	// --------------------------------------------------------

	protected String[] getEncodings() {
		if (encodings != null)
			return encodings;

		String[] cs = Charsets.getEncodingNames();

		// One slot more than the charset list: with three names the array is the system encoding
		// followed by those three. If the system name also appears among them it is listed twice,
		// and the renderer shows both copies as the system entry.
		String[] encodings = new String[cs.length + 1];

		// add system encoding as first item in array
		encodings[0] = systemEncoding;
		for (int i = 1; i < encodings.length; i++)
			encodings[i] = cs[i - 1];

		this.encodings = encodings;
		return this.encodings;
	}

	// -----------------------------------------------------------

	/**
	 * Encoding combo model, using charsets returned by Charsets.getEncodingNames
	 */
	protected class EncodingComboModel extends DefaultComboBoxModel {
		public EncodingComboModel() {
			// Runs the outer instance's getEncodings during construction, which also fills the
			// cache.
			super(getEncodings());
		}
	}

	// -----------------------------------------------------------

	/**
	 * Encoding combo item renderer
	 */
	protected static class EncodingComboRenderer extends DefaultListCellRenderer {
		private Font mItalicFont;

		private Font mNormalFont;

		private String mSystemEncoding;

		private String mUnicodeHEncoding;

		/**
		 * Both fonts copy the renderer's default font at construction; only the italic one changes
		 * style.
		 */
		public EncodingComboRenderer() {
			Font f = getFont();
			mNormalFont = new Font(f.getName(), f.getStyle(), f.getSize());
			mItalicFont = new Font(f.getName(), Font.ITALIC, f.getSize());

			mSystemEncoding = systemEncodingLabel + " (" + systemEncoding + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			mUnicodeHEncoding = "Unicode Embedded"; //$NON-NLS-1$
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			JLabel c = (JLabel) super.getListCellRendererComponent(list, value,
				index, isSelected, cellHasFocus);

			String encoding = (String) value;
			// Matching the system encoding first means its entry always gets the label and
			// italics.
			if (encoding.equals(systemEncoding)) {
				c.setText(mSystemEncoding);
				c.setFont(mItalicFont);
			} else if (encoding.equals(UNICODE_H_ENCODING)) {
				c.setText(mUnicodeHEncoding);
				c.setFont(mNormalFont);
			} else {
				c.setText(encoding);
				c.setFont(mNormalFont);
			}

			return c;
		}
	}

} // EncodingComboBox
