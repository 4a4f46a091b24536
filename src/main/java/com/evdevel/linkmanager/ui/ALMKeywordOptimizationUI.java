/*
 * Builds the keyword optimization window. Its overview panel fetches top result URLs for a keyword
 * from the "Google" search engine and lets the user choose web, country or language search. The
 * overview keeps the chosen mode in mLastSearchType, mLastCountry and mLastLanguage. It loads them
 * from application storage when its selection panel is first built and saves them when the options
 * dialog is confirmed. GetSESelectionPanel must run first, because it creates the engine reference
 * and the shared SELangCountryParam that GetTopURLs and OpenInBrowser fill from the saved mode
 * before building a query URL. The options dialog edits the mode fields as the user clicks and
 * puts back their earlier values unless OK is pressed.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.keywordanalyzer.WebsiteAnalysisWindow;
import com.evdevel.keywordanalyzer.overview.AbstractKeywordOptimizationOverview;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchInLangCountry;
import com.evdevel.linkmanager.searchengine.ISearchKeyword;
import com.evdevel.linkmanager.searchengine.SELangCountryParam;
import com.evdevel.linkmanager.searchengine.SEParameter;
import com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard.CountryComparator;
import com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard.LanguageComparator;
import com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard.CntrRenderer;
import com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard.LangRenderer;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ALMKeywordOptimizationUI extends WebsiteAnalysisWindow
{

	public ALMKeywordOptimizationUI(ArrayList keywords,
            ArrayList urls, AbstractProject project, String path,
            boolean fromExportedProject)
    {
        // Passes the values of AbstractApplication.GetMozRankAccessID and GetMozRankSecretKey on
        // to the base window, with the other arguments unchanged.
        super(keywords, urls, project, path, fromExportedProject, AbstractApplication.GetMozRankAccessID(), AbstractApplication.GetMozRankSecretKey());		
	}

	@Override
	protected AbstractKeywordOptimizationOverview createOverviewPanel(Window parent) 
	{
		// The anonymous overview reads urls and keywords from the enclosing window and receives
		// this window as its owner; all of its search state lives in the fields below.
		AbstractKeywordOptimizationOverview abstractOverview = new AbstractKeywordOptimizationOverview(urls , keywords , parent ,this)
		{
			private ISearchEngine mGoogleSE;
    		private JButton mOverviewSESelectButton;
    		private JButton mOverviewOpenInBrowserButton;
    		private JPanel mPanel = null;
    		private JTextField mOverviewSE;
    		
    		private JRadioButton mWebSearch;
    		
    		private JRadioButton mCountrySearch;
    		private JComboBox	 mCountryDrop;
    		
    		private JRadioButton mLanguage;
    		private JComboBox    mLanguageDrop;
    		// Shared query settings, created once in GetSESelectionPanel and rewritten from the
    		// mLast* fields before each query or browser open.
    		private SELangCountryParam mSearchParameter;
    		
    		// Current mode, compared against kWebSearchType, kCountrySearchType and
    		// kLanguageSearchType; mLastCountry and mLastLanguage are only read for the matching
    		// mode.
    		private int   mLastSearchType;
            private String mLastCountry;
            private String mLastLanguage;
            
            // Storage keys under which the three mode fields are saved and read back.
            private final static String kLastSESearchType = "WebsiteAnalysis.Overview.LastSE.searchtype.ALM";
    		private final static String kLastSECountry = "WebsiteAnalysis.Overview.LastSE.country.ALM";
    		private final static String kLastSELanguage = "WebsiteAnalysis.Overview.LastSE.language.ALM";
    		
    		private final static int kWebSearchType = 1;
            private final static int kCountrySearchType = 2;
            private final static int kLanguageSearchType = 3;
    		
    		//Queries Google and collects the top result URLs for the keyword
    		@Override
    		public ArrayList GetTopURLs(String keyword)
    		{
    			// Returns the URLs parsed from the result page, an empty list if the page yields
    			// none, or null after any failure, which is reported through ShowURLsError.
    			ArrayList links = new ArrayList();
    			InputStream docStream = null;
    			
    			try
    			{
    			    // Copies the saved mode into mSearchParameter; a stored type outside 1 to 3
    			    // matches no case and leaves the parameter as the last call set it.
    			    // GetSESelectionPanel must have run first, otherwise mSearchParameter is null
    			    // and the resulting exception ends in the catch below.
    			    switch(mLastSearchType)
    			    {
    			        case kWebSearchType:
    			            mSearchParameter.SetWebSearch();
                            break;
    			            
    			        case kCountrySearchType:
					        mSearchParameter.SetSearchInCoutry(true);
			        		mSearchParameter.SetSearchCountry(mLastCountry);
			        		mSearchParameter.SetSearchInLanguage(false);
			        		break;
			        		
    			        case kLanguageSearchType:
    			            mSearchParameter.SetSearchInLanguage(true);
    			            mSearchParameter.SetSearchLang(mLastLanguage);
    			            mSearchParameter.SetSearchInCoutry(false); 
    			            break;
    			    }
    			    
    			    // Key -1 carries the language or country setting, and keys 0 up to
    			    // GetMaxParameterIndex minus one carry the engine's own parameters; with a
    			    // maximum of 3 the map holds keys -1, 0, 1 and 2.
    			    HashMap langCountryParam = new HashMap();
    			    langCountryParam.put(-1 ,mSearchParameter);
    			    // the engine's own parameters at their first values, as the gather wizard starts them
    			    for(int i = 0 ; i < ((ISearchKeyword)mGoogleSE).GetMaxParameterIndex() ; i++)
    			        langCountryParam.put(i , new SEParameter(0 , ""));
    			    
    				URL queryURL = ((ISearchKeyword)mGoogleSE).GetQuery(keyword, "", langCountryParam , 0);
					docStream = HttpUtils.openStream(queryURL, 30000,Application.GetDefaultProxySettings());
					//Read the page in a StringBuffer buffer.
		            BufferedReader buffReader = new BufferedReader( new InputStreamReader(docStream));
		            
		            String line;
		            StringBuffer buff = new StringBuffer();
		            
		            // readLine strips line endings, so the page reaches GetURLsFromPage as one
		            // string with its lines joined directly; a line ending in "<a" followed by one
		            // starting with "href" becomes "<ahref".
		            while((line = buffReader.readLine())!=null)
		            	buff.append(line);
					
					// GetURLsFromPage adds the URLs it finds into links and fills a separate set
					// that is created fresh for each call.
					HashSet linksBarredURLs = new HashSet();
					mGoogleSE.GetURLsFromPage(buff.toString(), links, linksBarredURLs, mGoogleSE.GetName());
				}
				catch(Exception exception)
				{
					// Any failure, including a network error or an unset engine, is shown to the
					// user and becomes a null return instead of a partial list.
					ShowURLsError(exception); 
					return null;
				}
				finally
				{
					// Closes the stream on every path; an error while closing is ignored, so it
					// cannot replace the result or the exception already handled.
					if(docStream != null)
						try{docStream.close();}catch(IOException ex){}
				}
				return links;
    		}
    		
    		// Writes the three mode fields to application storage; it is called from the OK
    		// button, so a cancelled dialog leaves the stored values unchanged.
    		public void SaveLocalPrefs()
    		{
    			AbstractApplication.GetApplicationStorage().SetInt(kLastSESearchType , mLastSearchType);
    			AbstractApplication.GetApplicationStorage().SetString(kLastSECountry , mLastCountry);
    			AbstractApplication.GetApplicationStorage().SetString(kLastSELanguage , mLastLanguage);
    		}
    		
    		 // Defaults to web search with an empty country and language when nothing has been
    		 // stored yet.
    		 private void LoadLocalPrefs()
             {
                 mLastSearchType = AbstractApplication.GetApplicationStorage().GetInt(kLastSESearchType , kWebSearchType);
                 mLastCountry    = AbstractApplication.GetApplicationStorage().GetString(kLastSECountry , "");
                 mLastLanguage   = AbstractApplication.GetApplicationStorage().GetString(kLastSELanguage , "");
             }

    		 @Override
    		 public JPanel GetSESelectionPanel()
    			{
    				// Built only once; later calls return the same panel, so the prefs are loaded
    				// and the engine is looked up a single time.
    				if(mPanel == null)
    				{
    	                LoadLocalPrefs();
    	                
    	                mSearchParameter = new SELangCountryParam();
    	                
    					mOverviewSESelectButton = new JButton(GetChooseString());
    					mOverviewSESelectButton.setFocusable(false);
    					mOverviewSESelectButton.addActionListener(new ActionListener(){
    						public void actionPerformed(ActionEvent e) {
    							ShowConfigPanel(mOverviewSE);
    						}});
    					
    					mOverviewOpenInBrowserButton = new JButton(Message.Arg(AbstractApplication.GetMessageBundle(),"open.in.browser")); 
    					mOverviewOpenInBrowserButton.setFocusable(false);
    					mOverviewOpenInBrowserButton.addActionListener(new ActionListener(){
    						public void actionPerformed(ActionEvent e) {
    							OpenInBrowser();
    						}});
    					
    					// mGoogleSE and mOverviewSE must exist before SetGoogleDisplayName, which
    					// writes to the text field and asks the engine for country or language
    					// names.
    					mGoogleSE = Application.GetSearchEngineManager().GetSearchEngine("Google");
    					mOverviewSE = new JTextField();
    					SetGoogleDisplayName();
    					
    					mOverviewSE.setEditable(false);
    					
    					// One row: the label, the read-only engine field that takes the spare
    					// width through weightx 1.0, then the open and choose buttons at their
    					// natural width.
    					mPanel = new JPanel(new GridBagLayout());
    			        GridBagConstraints gbc = new GridBagConstraints();
    			        gbc.gridx = 0;
    			        gbc.gridy = 0;
    			        gbc.anchor = GridBagConstraints.WEST;
    	                gbc.fill = GridBagConstraints.HORIZONTAL;
    	                gbc.weightx = 0;
    	                gbc.insets = new Insets(0,2,0,2);
    			        
    	                mPanel.add(new JLabel(Message.Arg(AbstractApplication.GetMessageBundle(),"wa.se")) , gbc);
    	                gbc.gridx++;
    	                gbc.weightx = 1.0;
    	                mPanel.add(mOverviewSE, gbc);
    	                gbc.weightx = 0;
    	                gbc.gridx++;
    	                mPanel.add(mOverviewOpenInBrowserButton , gbc);
    	                gbc.gridx++;
    	                mPanel.add(mOverviewSESelectButton , gbc);
    				}
    				
    				return mPanel;
    			}
    		 
    		 private void SetGoogleDisplayName()
    		 {
    		    String msg = null;
    		    // In language mode this builds "Google (" plus the lang.search text, a colon, and
    		    // the engine's display string for mLastLanguage, then ")"; country mode does the
    		    // same with the country lookup.
    		    if(mLastSearchType == kLanguageSearchType)
    		    {
    		        msg = " ("+ Message.Arg(AbstractApplication.GetMessageBundle(),"lang.search") + ": " + ((ISearchInLangCountry)mGoogleSE).GetDisplayLanguageString(mLastLanguage) + ")";   
    		    }
    		    else if(mLastSearchType == kCountrySearchType)
    		    {
    		        msg = " (" + Message.Arg(AbstractApplication.GetMessageBundle(),"cntr.search") + ": " + ((ISearchInLangCountry)mGoogleSE).GetDisplayCountryString(mLastCountry) + ")";    
    		    }
    		    else if(mLastSearchType == kWebSearchType)
    		    {
    		        msg = " (" + Message.Arg(AbstractApplication.GetMessageBundle(),"web.search")+ ")";
    		    }
    		    
    		    mOverviewSE.setText("Google" + msg);
    		 }
    		 
    		 private void ShowConfigPanel(JTextField seText)
    			{
    				// Modal dialog with no owner frame: setVisible(true) below blocks until OK,
    				// Cancel or escape hides it.
    				final EscapeDialog mainDialog = new EscapeDialog((JFrame)null, Message.Arg(AbstractApplication.GetMessageBundle(),"choose.option") , true);
    				JPanel mainContext = (JPanel)mainDialog.getContentPane();
    				JPanel config = GetSearchInLangCntrPanel();
    				// The controls change mLast* as soon as the user clicks, so the values are
    				// copied here to restore unless OK is pressed.
    				final int lastSearchType = mLastSearchType;
    				// One-element array, so the OK listener can record acceptance in a variable
    				// that the blocked code reads afterwards.
    				final boolean[] accepted = new boolean[1];
                    final String lastCountry = mLastCountry;
                    final String lastLanguage = mLastLanguage;
                    
    				JButton okButton = new JButton(AbstractUserInterface.OK_TEXT);
    				JButton cancelButton = new JButton(AbstractUserInterface.CANCEL_TEXT);
    				mainContext.setLayout(new BorderLayout());
    				
    				mainContext.add(new CustomScrollPane(config), BorderLayout.CENTER);
    				
    				JPanel buttonsPanel = new JPanel(new FlowLayout());
    				buttonsPanel.add(okButton);
    				buttonsPanel.add(cancelButton);
    				mainContext.add(buttonsPanel, BorderLayout.SOUTH);
    				mainContext.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    				
    				//Restore the settings from before the dialog was opened
    				cancelButton.addActionListener(new ActionListener(){
    					public void actionPerformed(ActionEvent e) {
                            mLastSearchType = lastSearchType;
                            mLastCountry = lastCountry;
                            mLastLanguage = lastLanguage;
                            
    						mainDialog.setVisible(false);
    					}});
    				
    				okButton.addActionListener(new ActionListener(){
    					public void actionPerformed(ActionEvent e) {
    					    // Saves before updating the label; mLast* already hold the user's
    					    // choice because the controls wrote them as they changed.
    					    accepted[0] = true;
    					    SaveLocalPrefs();
    						mainDialog.setVisible(false);
    						SetGoogleDisplayName();
    					}});
    				
    				mainDialog.setSize(400, 300);
    				mainDialog.setLocationRelativeTo(null);
    				mainDialog.setVisible(true);
    				// Closing by escape or by the window's close box triggers neither button, so
    				// the earlier values are restored here as well; after Cancel this repeats the
    				// same assignments.
    				if(!accepted[0])
    				{
    				    mLastSearchType = lastSearchType;
    				    mLastCountry = lastCountry;
    				    mLastLanguage = lastLanguage;
    				}
    				// Disposed after the check, since the dialog and its controls are rebuilt on
    				// every call.
    				mainDialog.dispose();
    			}
    			
    			private JPanel GetSearchInLangCntrPanel()
    			{
    				// Each call creates fresh radio buttons and combo boxes and replaces the
    				// fields, so only the latest dialog's controls are referenced.
    				final SELangCountryParam searchParam = new SELangCountryParam();
    				
    				ArrayList languageList = ((ISearchInLangCountry)mGoogleSE).GetLanguages();
    				ArrayList countryList = ((ISearchInLangCountry)mGoogleSE).GetCountries();
    				
    				ButtonGroup buttonGroup = new ButtonGroup();
    				
    				mWebSearch = new JRadioButton(Message.Arg(Application.GetMessageBundle(),"web.search"));
    				// The initial selection is set before any listener is attached, so opening the
    				// dialog changes none of the mLast* fields.
    				if(mLastSearchType == kWebSearchType)
    				    mWebSearch.setSelected(true);
    				
    				mWebSearch.addActionListener(new ActionListener(){
    					public void actionPerformed(ActionEvent e) {
    						searchParam.SetWebSearch();
    						mLastSearchType = kWebSearchType;
    				}});
    				
    				buttonGroup.add(mWebSearch);
    				
    				// Sorted with CountryComparator, which is given the engine, before the combo
    				// is filled, so selectedIndex refers to the sorted order.
    				Collections.sort(countryList , new CountryComparator((ISearchInLangCountry)mGoogleSE));
    				
    				String cntrLabel = Message.Arg(Application.GetMessageBundle(),"cntr.search");
    				
    				mCountrySearch = new JRadioButton(cntrLabel);
    				if(mLastSearchType == kCountrySearchType)
                         mCountrySearch.setSelected(true);
    				
    				mCountryDrop = new JCombo();
    				mCountryDrop.setRenderer(new CntrRenderer((ISearchInLangCountry)mGoogleSE));
    				// Stays 0 unless country mode is active and the saved country is in the list;
    				// if that country sits fourth after sorting, index 3 is selected. With no
    				// match the first country is shown.
    				int selectedIndex = 0;
    				for(int i = 0 ; i < countryList.size() ; i++)
    				{
    					String cName = (String)countryList.get(i);
    					mCountryDrop.addItem(cName);
    					if(mCountrySearch.isSelected() && mLastCountry.equals(cName))
        					selectedIndex = i;
    				}
    				
    				// The combo is enabled only while its radio button is selected; the radio
    				// listener below toggles this.
    				mCountryDrop.setEnabled(mCountrySearch.isSelected());
    				mCountryDrop.setSelectedIndex(selectedIndex);
    				
    				// Each new selection becomes mLastCountry at once, while the dialog is still
    				// open; ShowConfigPanel undoes this unless OK is pressed.
    				mCountryDrop.addItemListener(new ItemListener(){
    					public void itemStateChanged(ItemEvent event) {
    						String country = (String)mCountryDrop.getSelectedItem();
    						searchParam.SetSearchCountry(country);
    						mLastCountry = country;
    				}});
    				
    				mCountrySearch.addItemListener(new ItemListener(){
    					public void itemStateChanged(ItemEvent event) {
    						JRadioButton radioButton = (JRadioButton)event.getSource();
    						// Deselecting only disables the combo; the radio button that gained
    						// the selection sets mLastSearchType itself.
    						if (radioButton.isSelected() == false)
    						{
    							mCountryDrop.setEnabled(false);
    							searchParam.SetSearchInCoutry(false);
    							searchParam.SetSearchCountry(null);
    						}
    						else
    						{
    							// Selecting country mode takes the combo's current item as the
    							// country, because the user may never touch the combo afterwards.
    							mCountryDrop.setEnabled(true);
    							searchParam.SetSearchInCoutry(true);
    							String c = (String)mCountryDrop.getSelectedItem();
    							searchParam.SetSearchCountry(c);
    							mLastCountry = c;
    							mLastSearchType = kCountrySearchType;
    						}
    					}});
    				
    				buttonGroup.add(mCountrySearch);
    				Collections.sort(languageList , new LanguageComparator((ISearchInLangCountry)mGoogleSE));
    				
    				mLanguage = new JRadioButton(Message.Arg(Application.GetMessageBundle(),"lang.search"));
    				if(mLastSearchType == kLanguageSearchType)
                         mLanguage.setSelected(true);
    				
    				mLanguageDrop = new JCombo();
    				mLanguageDrop.setRenderer(new LangRenderer((ISearchInLangCountry)mGoogleSE));
    				// Same matching rule as for countries, applied to the sorted language list.
    				selectedIndex = 0;
    				for(int i = 0 ; i < languageList.size() ; i++)
    				{
    					String cName = (String)languageList.get(i);
    					mLanguageDrop.addItem(cName);
    					if(mLanguage.isSelected() && mLastLanguage.equals(cName))
                            selectedIndex = i;
    				}
    				
    				mLanguageDrop.setEnabled(mLanguage.isSelected());
    				mLanguageDrop.setSelectedIndex(selectedIndex);
    				
    				mLanguageDrop.addItemListener(new ItemListener(){
    					public void itemStateChanged(ItemEvent event) {
    						String language = (String)mLanguageDrop.getSelectedItem();
    						searchParam.SetSearchLang(language);
    						mLastLanguage = language;
    				}});
    				
    				// Mirrors the country radio listener for language mode, writing mLastLanguage
    				// and kLanguageSearchType when selected.
    				mLanguage.addItemListener(new ItemListener(){
    					public void itemStateChanged(ItemEvent event) {
    						JRadioButton radioButton = (JRadioButton)event.getSource();
    						if (radioButton.isSelected() == false)
    						{
    							mLanguageDrop.setEnabled(false);
    							searchParam.SetSearchInLanguage(false);
    							searchParam.SetSearchLang(null);
    						}
    						else
    						{
    							mLanguageDrop.setEnabled(true);
    							searchParam.SetSearchInLanguage(true);
    							String c = (String)mLanguageDrop.getSelectedItem();
    							searchParam.SetSearchLang(c);
    							mLastLanguage = c;
    							mLastSearchType = kLanguageSearchType;
    						}
    					}});
    				
    				buttonGroup.add(mLanguage);
    				
    				JPanel panel = new JPanel(new GridBagLayout());
    				
    				GridBagConstraints grid = new GridBagConstraints();
    				grid.insets = new Insets(3, 3 ,3, 3);
    				
    				// Rows: web search alone, then country and language, each with its combo in
    				// the second column.
    				grid.gridy = 0;
    				grid.gridx = 0;
    				grid.anchor = GridBagConstraints.WEST;
    				panel.add(mWebSearch,grid);
    				
    				grid.gridx=0;
    				grid.gridy++;
    				panel.add(mCountrySearch,grid);
    				
    				grid.gridx++;
    				panel.add(mCountryDrop,grid);
    				
    				grid.gridx = 0;
    				grid.gridy++;
    				panel.add(mLanguage,grid);
    				
    				grid.gridx++;
    				panel.add(mLanguageDrop,grid);
    				
    				return panel;
    			}
    			
    			private void OpenInBrowser()				
    			{
    			    // Same mode-to-parameter mapping as GetTopURLs, so the browser shows the query
    			    // that GetTopURLs would fetch for the current keyword.
    			    switch(mLastSearchType)
                    {
                        case kWebSearchType:
                            mSearchParameter.SetWebSearch();
                            break;
                            
                        case kCountrySearchType:
                            mSearchParameter.SetSearchInCoutry(true);
                            mSearchParameter.SetSearchCountry(mLastCountry);
                            mSearchParameter.SetSearchInLanguage(false);
                            break;
                            
                        case kLanguageSearchType:
                            mSearchParameter.SetSearchInLanguage(true);
                            mSearchParameter.SetSearchLang(mLastLanguage);
                            mSearchParameter.SetSearchInCoutry(false); 
                            break;
                    }
    			    
    			    URL url = null;
					HashMap langCountryParam = new HashMap();
					langCountryParam.put(-1 ,mSearchParameter);
					for(int i = 0 ; i < ((ISearchKeyword)mGoogleSE).GetMaxParameterIndex() ; i++)
						langCountryParam.put(i , new SEParameter(0 , ""));
					
					// Any failure while building the URL leaves url null; then no browser is
					// opened and nothing is reported.
					try {
						url = ((ISearchKeyword)mGoogleSE).GetQuery(GetCurrentKeyword(), "", langCountryParam , 0);
					} catch (Exception e1) {}
					
    				// The URL text passes through WebUtils.EncodeURL before it is handed to the
    				// browser opener.
    				if(url != null)
    					AbstractApplication.GetBrowserOpener().openUrl(WebUtils.EncodeURL(url.toExternalForm()));
    			}
		};
		
		return abstractOverview;
	}

	@Override
	protected void copyImage(String chartsPath , String imgDestPath)
	{
		// Delegates the copy to ReportRenderer.copyResourceFile, passing the paths through with a
		// false flag.
		ReportRenderer.copyResourceFile(chartsPath , imgDestPath , false);
	}
}
