/*
 * Filter button that picks one of six rank-change time ranges from a popup of check-box menu
 * items. A pick from the menu goes through Select, which records mSelectedIndex, checks only that
 * item, copies its label to the button and tooltip, and then calls FilterData. SetSelectedIndex
 * does the same but skips the filtering. The static Matches tests one referrer against a range
 * using day numbers.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.util.IRankChange;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Filter button for rank changes. The abstract method below is called when the user picks a range.
 */
public abstract class RankChangeFilter extends JPanel
{
	private int mSelectedIndex = 0;
	/**
	 * Indexed by the range constants below, from kAnytime 0 to kMoreThanOneYearAgo 5. The labels
	 * come from the messages "referrer.rank.change.0" to "referrer.rank.change.5".
	 */
	private JCheckBoxMenuItem[] mItems = new JCheckBoxMenuItem[6];
	private JButton mButton;

	public static final int kAnytime = 0;
	public static final int kLastMonth = 1;
	public static final int kLastThreeMonths = 2;
	public static final int kLastSixMonths = 3;
	public static final int kLastYear = 4;
	public static final int kMoreThanOneYearAgo = 5;

	private static final String kButtonBase = UserInterface.getMessage("referrer.rank.change");


	public RankChangeFilter() {
		super(new FlowLayout(FlowLayout.LEFT));

		for (int i = 0; i < mItems.length; i++) {
			// Final copy of the loop index so the anonymous listener can use it.
			final int fi = i;
			mItems[i] = new JCheckBoxMenuItem(UserInterface.getMessage("referrer.rank.change." + i));
			mItems[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					Select(fi, true);
				}
			});
		}

		mButton = new JButton();
		mButton.setFocusable(false);
		mButton.setText(mItems[mSelectedIndex].getText());
		mButton.setToolTipText(kButtonBase + " " + mItems[mSelectedIndex].getText());

		mItems[mSelectedIndex].setSelected(true);

		mButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Each click builds a fresh popup that re-adds the same item objects, so their
				// check marks carry over. The popup opens just below the button.
				JPopupMenu popup = new JPopupMenu();
				for (int i = 0; i < mItems.length; i++) {
					popup.add(mItems[i]);
				}

				popup.show(mButton, 0, mButton.getHeight());

			}
		});

		ImageIcon icon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/filter.png"));
		mButton.setIcon(icon);
		mButton.setMargin(new Insets(2, 3, 2, 2));
		add(mButton);

	}// constructor



	/**
	 * The index must be 0 to 5, or reading mItems throws. FilterData is not called here, so
	 * restoring a saved choice does not trigger filtering.
	 */
	public void SetSelectedIndex(int index) {
		Select(index, false);
	}



	private void Select(int index, boolean filter) {
		mSelectedIndex = index;

		// The items are not in a button group, so this loop is what keeps exactly one of them
		// checked.
		for (int i = 0; i < mItems.length; i++) {
			if (i == mSelectedIndex) {
				mItems[i].setSelected(true);
			} else {
				mItems[i].setSelected(false);
			}
		}

		mButton.setToolTipText(kButtonBase + " " + mItems[mSelectedIndex].getText());
		mButton.setText(mItems[mSelectedIndex].getText());

		if (filter) {
			FilterData();
		}
	}



	public int GetSelectedIndex() {
		return mSelectedIndex;
	}



	public abstract void FilterData();



	/**
	 * Example, with both days in the same units: today 1000 and a previous rank on day 920 give a
	 * gap of 80, which matches kLastThreeMonths, kLastSixMonths and kLastYear but not kLastMonth
	 * or kMoreThanOneYearAgo. Bounds are inclusive, so a gap of 30 still matches kLastMonth. A
	 * previous day of -1 matches only kAnytime, and an unknown range matches nothing.
	 */
	public static boolean Matches(IRankChange referrer, int todayDAY, int range) {

		if (range == kAnytime) {
			return true;
		}

		if (referrer.GetDateOfPreviousRank() == -1) {
			return false;
		}

		switch (range) {
		case kLastMonth:
			return (todayDAY - referrer.GetDateOfPreviousRank()) <= 30;
		case kLastThreeMonths:
			return (todayDAY - referrer.GetDateOfPreviousRank()) <= 90;
		case kLastSixMonths:
			return (todayDAY - referrer.GetDateOfPreviousRank()) <= 182;
		case kLastYear:
			return (todayDAY - referrer.GetDateOfPreviousRank()) <= 365;
		case kMoreThanOneYearAgo:
			return (todayDAY - referrer.GetDateOfPreviousRank()) > 365;
		default:
			return false;
		}

	}// Matches

}// class RankChangeFilter
