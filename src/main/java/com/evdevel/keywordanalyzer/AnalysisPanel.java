/*
 * Builds two matching panels that show one named property for two items side by side, so that a
 * pair of values can be compared and changes marked. A ValueComparisonPanel creates both sides in
 * its constructor. It then takes the two values through setValues, which tints both sides when
 * highlighting is on and the values differ, and it can show per-side detail text. A mouse press on
 * one side scrolls the other side's parent container to show its counterpart, which keeps the two
 * views in step. ExtendedLabel is the label type used throughout, drawn one point larger in the
 * Dialog font.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class AnalysisPanel {
	public static class ExtendedLabel extends JLabel {
		public ExtendedLabel() {
			super();
			setupFont();
		}

		/**
		 * Keeps the inherited style and adds one point, so a 12-point default label becomes Dialog
		 * at 13 points.
		 */
		private void setupFont() {
			Font comboFont = this.getFont();
			this.setFont(new Font("Dialog", comboFont.getStyle(), comboFont.getSize() + 1));
		}

		public ExtendedLabel(String s) {
			super(s);
			setupFont();
		}
	}

	public static class ValueComparisonPanel {
		private boolean highlighted = false;
		private boolean inline = false;
		private JPanel firstPanel, secondPanel;
		private ExtendedLabel detailLabel1, detailLabel2;
		private JPanel parentPanel1, parentPanel2;
		private ExtendedLabel valueLabel1, valueLabel2;
		private JPanel valuePanel1, valuePanel2;

		/**
		 * In inline mode the detail labels carry the property caption, so hiding them here would
		 * remove the caption. setVisible is called only when the state actually changes.
		 */
		public void setLabelsVisible(boolean value) {
			if (inline)
				return;
			if (detailLabel1.isVisible() != value)
				detailLabel1.setVisible(value);
			if (detailLabel2.isVisible() != value)
				detailLabel2.setVisible(value);
		}

		/**
		 * Each non-null info array must have at least two entries: entry 0 is shown bold in its
		 * colour, and entry 1 goes on the next line. A null array clears that side's text.
		 */
		public void setLabelTexts(String info1[], Color color1, String info2[], Color color2) {
			//initialize label content
			if (info1 != null) {
				detailLabel1.setText("<html><b><font color=#" + WebUtils.GetHexStringFromColor(color1) + ">" + info1[0] + "</font></b>" + "<br>" + info1[1] + "</html>");
			} else
				detailLabel1.setText(""); // initialize label text

			if (info2 != null) {
				detailLabel2.setText("<html><b><font color=#" + WebUtils.GetHexStringFromColor(color2) + ">" + info2[0] + "</font></b>" + "<br>" + info2[1] + "</html>");
			} else
				detailLabel2.setText(""); // initialize label text
		}

		private String value1, value2;

		/**
		 * The tint is computed only if setHighlighted(true) was called before this method;
		 * otherwise both sides are reset to white.
		 */
		public void setValues(String value1, String value2) {
			if (highlighted) {
				// The colours come from the raw arguments, not from the formatted text. So "a,b"
				// against "a, b" is tinted as changed, although both sides display "a, b".
				Color color[] = computeColors(value1, value2);
				valuePanel1.setBackground(color[0]);
				valuePanel2.setBackground(color[1]);
				valueLabel1.setBackground(color[0]);
				valueLabel2.setBackground(color[1]);
			} else {
				valuePanel1.setBackground(Color.WHITE);
				valuePanel2.setBackground(Color.WHITE);
				valueLabel1.setBackground(Color.WHITE);
				valueLabel2.setBackground(Color.WHITE);
			}

			// A null or empty value becomes the localized "empty" text. Otherwise the spacing
			// around each comma is made uniform, so "x ,y" becomes "x, y".
			String text1 = (value1 == null || value1.length() == 0) ? Message.Arg(AbstractApplication.ds(), "empty") : value1.replaceAll("\\s*,\\s*", ", ");
			String text2 = (value2 == null || value2.length() == 0) ? Message.Arg(AbstractApplication.ds(), "empty") : value2.replaceAll("\\s*,\\s*", ", ");

			// The stored values are these display texts, so the getters return the formatted value
			// or the "empty" text rather than the caller's input.
			this.value1 = text1;
			this.value2 = text2;
			valueLabel1.setText("<html>" + WebUtils.HtmlEncodeSpecialCharacters(text1) + "</html>");
			valueLabel2.setText("<html>" + WebUtils.HtmlEncodeSpecialCharacters(text2) + "</html>");
		}

		public String getFirstValue() {
			return value1;
		}

		public String getSecondValue() {
			return value2;
		}

		public String getValue(boolean firstValue) {
			return firstValue ? value1 : value2;
		}

		/**
		 * Both sides always get the same colour. A null first value gives white even when the
		 * second value is not null.
		 */
		private Color[] computeColors(String value1, String value2) {
			Color colors[] = new Color[2];
			if (value1 == null) {
				colors[0] = colors[1] = Color.WHITE;
			} else if (!value1.equals(value2)) {
				colors[0] = colors[1] = KeywordAnalyzerReport.changedColor;
			} else {
				colors[0] = colors[1] = Color.WHITE;
			}
			return colors;
		}

		/**
		 * The name is a message key whose localized text becomes either the bold "name: " caption
		 * on the left (inline) or a titled border, with the detail label at the bottom. Each panel
		 * is the scroll target for presses on the opposite side.
		 */
		public ValueComparisonPanel(String name, boolean inline, JPanel panel1, JPanel panel2) {
			this.inline = inline;
			this.parentPanel1 = panel1;
			this.parentPanel2 = panel2;

			detailLabel1 = new ExtendedLabel();
			detailLabel2 = new ExtendedLabel();
			valueLabel1 = new ExtendedLabel();
			valueLabel2 = new ExtendedLabel();

			firstPanel = new JPanel(new BorderLayout());
			firstPanel.setBackground(Color.WHITE);

			secondPanel = new JPanel(new BorderLayout());
			secondPanel.setBackground(Color.WHITE);

			valuePanel1 = new JPanel(new BorderLayout());
			valuePanel2 = new JPanel(new BorderLayout());
			valuePanel1.setBackground(Color.WHITE);
			valuePanel2.setBackground(Color.WHITE);

			valuePanel1.add(valueLabel1, BorderLayout.CENTER);
			valuePanel2.add(valueLabel2, BorderLayout.CENTER);

			if (!inline) {
				applyTitledBorder(firstPanel, BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.ds(), name)));
				applyTitledBorder(secondPanel, BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.ds(), name)));

				firstPanel.add(detailLabel1, BorderLayout.SOUTH);
				firstPanel.add(valuePanel1, BorderLayout.CENTER);
				secondPanel.add(detailLabel2, BorderLayout.SOUTH);
				secondPanel.add(valuePanel2, BorderLayout.CENTER);
			} else {
				detailLabel1.setText("<html><b>" + WebUtils.HtmlEncodeSpecialCharacters(Message.Arg(AbstractApplication.ds(), name)) + ":&nbsp;</b></html>");
				firstPanel.add(detailLabel1, BorderLayout.WEST);
				firstPanel.add(valuePanel1, BorderLayout.CENTER);
				
				detailLabel2.setText("<html><b>" + WebUtils.HtmlEncodeSpecialCharacters(Message.Arg(AbstractApplication.ds(), name)) + ":&nbsp;</b></html>");
				secondPanel.add(detailLabel2, BorderLayout.WEST);
				secondPanel.add(valuePanel2, BorderLayout.CENTER);
			}

			addScrollListeners();
		}

		/**
		 * Every component on a side gets the listener, so a press anywhere on it scrolls the other
		 * parent. getBounds is in the parent's coordinates, so the scroll lands correctly when
		 * each side panel sits directly inside its parent panel.
		 */
		private void addScrollListeners() {
			final MouseListener ml1 = new MouseListener() {
				public void mouseClicked(MouseEvent e) {
				}

				public void mousePressed(MouseEvent e) {
					parentPanel2.scrollRectToVisible(secondPanel.getBounds());
				}

				public void mouseReleased(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
				}
			};

			final MouseListener ml2 = new MouseListener() {
				public void mouseClicked(MouseEvent e) {
				}

				public void mousePressed(MouseEvent e) {
					parentPanel1.scrollRectToVisible(firstPanel.getBounds());
				}

				public void mouseReleased(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
				}
			};

			firstPanel.addMouseListener(ml1);
			valueLabel1.addMouseListener(ml1);
			valuePanel1.addMouseListener(ml1);
			detailLabel1.addMouseListener(ml1);

			secondPanel.addMouseListener(ml2);
			valueLabel2.addMouseListener(ml2);
			valuePanel2.addMouseListener(ml2);
			detailLabel2.addMouseListener(ml2);
		}


		/**
		 * Keeps the border's font family, makes it bold and one point larger, then installs the
		 * border.
		 */
		public void applyTitledBorder(JPanel panel, TitledBorder border) {
			Font f = border.getTitleFont();
			f = new Font(f.getName(), Font.BOLD, f.getSize() + 1);
			border.setTitleFont(f);
			panel.setBorder(border);
		}

		/**
		 * Affects only later setValues calls; colours already shown stay until the values are set
		 * again.
		 */
		public void setHighlighted(boolean value) {
			this.highlighted = value;
		}

		public JPanel getFirstPanel() {
			return firstPanel;
		}

		public JPanel getSecondPanel() {
			return secondPanel;
		}
	}
}
