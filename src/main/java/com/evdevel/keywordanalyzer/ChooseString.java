/*
 * A modal dialog that lists strings, with an optional text filter, and on OK copies the chosen
 * entry's text into a given text field. The list model reads from mFilteredStrings, which starts
 * as a copy of every input string and is rebuilt by FilterData whenever the filter pane asks for
 * it. The OK button is enabled only while an entry is selected. A double-click or Enter on the
 * list presses it, and OK or Cancel closes the dialog.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractRefreshableListModel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.FilterPane;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Simple modal dialog which allows us to choose a string from a list.
 * Upon OK, associated JTextField is filled.
 */
public class ChooseString extends EscapeDialog {
	private JTextField  mTextField;
	private JButton     mOk; 
	private JButton     mCancel;
	private JList       mList;
	private ArrayList mStrings;
	private ArrayList   mFilteredStrings = new ArrayList();
	
	private FilterComponent mFilterComponent = null;
	
	public ChooseString(ArrayList strings, JTextField textField,  
			            Component relativePositionComponent,
			            boolean withFilter) {
		super((JFrame) null, Message.Arg(AbstractApplication.ds(), "wa.choose"), true);     
		mStrings   = strings;
		mTextField = textField;
        
		// The filter must exist before BuildUI runs, because BuildUI adds it to the layout only if
		// it is non-null. The dialog is shown last, after all of its parts are in place.
		if (withFilter)
			BuildFilter();
		
        BuildUI();
        setSize(400, 400);
        setLocationRelativeTo(relativePositionComponent);
        setVisible(true);
	}
	
	/**
	 * Rebuilds the visible list from the full input by calling toString on each item. After the
	 * refresh, the first match is selected and OK is enabled; with no matches, OK is disabled.
	 */
	protected void FilterData() {
		if (mFilterComponent == null)
			return;
		
		mFilteredStrings.clear();
		for (Iterator iter = mStrings.iterator(); iter.hasNext();) {
			Object item = iter.next();
			if (mFilterComponent.PassesFilter(item.toString()))
				mFilteredStrings.add(item);
		}
		
		AbstractRefreshableListModel listModel = 
			(AbstractRefreshableListModel) mList.getModel();
		listModel.RefreshData();
		
		if (mList.getModel().getSize() > 0) {
			mOk.setEnabled(true);
			mList.setSelectedIndex(0);			
		} else
			mOk.setEnabled(false);
	}
	
	private void BuildFilter() {
		if (mFilterComponent == null)
			mFilterComponent = new FilterComponent();
	}
	
	class FilterComponent extends FilterPane {
		/**
		 * The order of these criteria fixes the index that PassesFilter hands to FilterMatcher: 0
		 * contains, 1 exact match, 2 begins with, 3 regex.
		 */
		final String filterCriterias[] = {
			Message.Arg(AbstractApplication.ds(), "filter.contains"),
			Message.Arg(AbstractApplication.ds(), "exact.match"),
			Message.Arg(AbstractApplication.ds(), "filter.beginswith"),
			Message.Arg(AbstractApplication.ds(), "filter.regex")};

		public FilterComponent() {
			super(AbstractApplication.ds(), true);

			AddCriteria(filterCriterias[0], null);
			AddCriteria(filterCriterias[1], null);
			AddCriteria(filterCriterias[2], null);
			AddCriteria(filterCriterias[3], null);
			SetSelectedIndex(0);
		}

		public void FilterData() {
			ChooseString.this.FilterData();
		}

		public boolean PassesFilter(String dataValue) {
			return FilterMatcher.matches(GetSelectedIndex(), GetFilterText(), dataValue);
		}
	}
	
	private void BuildUI() {
		mOk           = new JButton(AbstractUserInterface.OK_TEXT);
		mOk.setEnabled(false);
		
		mCancel       = new JButton(AbstractUserInterface.CANCEL_TEXT);
		
		// Before any filtering, every input string is shown; OK stays disabled until an entry is
		// selected.
		mFilteredStrings.addAll(mStrings);
		mList         = new JList();
		mList.setModel(new AbstractRefreshableListModel() {
			public int getSize() {
				return mFilteredStrings.size();
			}

			public Object getElementAt(int index) {
				return mFilteredStrings.get(index);
			}
			
		});
        mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
               
        // layout a content pane
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout());
        if (mFilterComponent != null)
        	contentPane.add(mFilterComponent, BorderLayout.NORTH);
        contentPane.add(new CustomScrollPane(mList), BorderLayout.CENTER);
       
        JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(mOk);
        buttonsPanel.add(mCancel);
        contentPane.add(buttonsPanel, BorderLayout.SOUTH);
        
        contentPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        AddListeners();
	}
	
	private void AddListeners() {
        mList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent listSelectionEvent) {
				mOk.setEnabled(mList.getSelectedValue() != null);
			}
        });
        
        mList.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent ev) {
        		//double-clicking an entry is a suitable substitute for the OK button 
        		if (ev.getClickCount() == 2 && ev.getButton() == MouseEvent.BUTTON1)
        			mOk.doClick();
        	}
        });
        
        mList.addKeyListener(new KeyAdapter() {
        	public void keyPressed(KeyEvent ev) {
        		//the Enter key too is a suitable substitute for the OK button
        		if (ev.getKeyCode() == KeyEvent.VK_ENTER) 
        			mOk.doClick();
        	}
        });
        
        mCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
			    ChooseString.this.dispose();	
			}
        });
        
        mOk.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent actionEvent) {
				// OK is enabled only while a value is selected, so the selection is non-null here.
				String selValue = mList.getSelectedValue().toString();
				mTextField.setText(selValue);
				ChooseString.this.dispose();
			}        	
        });
	}
}
