/*
 * Renders language keys in a list or combo box as readable names: the default renderer applies the
 * selection colors and border, then the text is replaced by the display string mSE returns for the
 * key.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard;

import com.evdevel.linkmanager.searchengine.ISearchInLangCountry;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class LangRenderer extends DefaultListCellRenderer
{
	ISearchInLangCountry mSE;
	
	public LangRenderer(ISearchInLangCountry theSE){
		super();
		mSE = theSE;
	}

	public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
		Component cell = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
		String text_k = (String)value;
		setText(mSE.GetDisplayLanguageString(text_k));
		return cell;
	}
}
