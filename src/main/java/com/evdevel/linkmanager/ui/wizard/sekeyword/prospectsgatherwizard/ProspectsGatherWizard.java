/*
 * Builds and validates the wizard page where the user picks a keyword-capable search engine,
 * enters query text, sets a result depth or chooses to get all results, and fills engine-specific
 * parameters. GetPanel builds the page lazily. It calls Initiate to create the widgets and restore
 * stored values, lays them out, then calls rebuildParameters for the selected engine. Every later
 * engine change rebuilds the parameter widgets, whose listeners write SEParameter and
 * SELangCountryParam objects into searchState's settings map, keyed by parameter index.
 * IsReadyToFinish checks the inputs, stores them, and copies depth, engine and query text into
 * searchState. The extended flag picks a separate set of storage keys and a different default
 * depth.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword.prospectsgatherwizard;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchInLangCountry;
import com.evdevel.linkmanager.searchengine.ISearchKeyword;
import com.evdevel.linkmanager.searchengine.SELangCountryParam;
import com.evdevel.linkmanager.searchengine.SEParameter;
import com.evdevel.linkmanager.ui.wizard.sekeyword.ProspectsWizard;
import com.evdevel.linkmanager.ui.wizard.sekeyword.ProspectsWizardTable;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.imagine.component.calendar.CalendarComponent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * 
 * Wizard page that configures the search engine query used to gather prospects.
 */
public class ProspectsGatherWizard implements WizardPage2
{
	/**
	 * Optional table; when this page is extended and the table has been set, every IsReadyToFinish
	 * call activates it.
	 */
	private ProspectsWizardTable wizardTable;
	
	/**
	 * Holds the language/country panel for engines that support it; emptied and refilled by
	 * rebuildParameters.
	 */
	private JPanel optionsPanel  ;
	/**
	 * Titled container for the parameter panels; it is hidden when the selected engine reports no
	 * parameters.
	 */
	private JPanel advancedPanel  ;
	/**
	 * When the engine has more than three parameters, even indices go to the primary panel and odd
	 * ones to the secondary panel. Otherwise all of them go to the primary panel and the secondary
	 * panel is not created.
	 */
	private JPanel primaryParamsPanel  ;
    private JPanel secondaryParamsPanel;
    
	/**
	 * Stays null until the first GetPanel call; rebuildParameters revalidates it, so it must exist
	 * before any rebuild.
	 */
	private JPanel mainPanel; 
	private JCheckBox getAllCheckBox;
	private JTextArea queryArea; 
	private JComboBox engineCombo; //engines combo   
	private AbstractAction generateAction;	
	private JTextField depthField; // depth   
    
	/**
	 * Shared wizard state: it receives the final depth, engine and query, and owns the settings
	 * map that all parameter listeners write into.
	 */
	private ProspectsWizard searchState;
	
	/**
	 * Selects the _EXT storage keys and makes the default depth 10 instead of the -2 "nothing
	 * stored" sentinel.
	 */
	private boolean extended;
	
    /**
     * Storage keys used when extended is false; each has an _EXT twin below for the extended page.
     */
    private static final String QUERY_KEY 			  = "ProspectsGatherWizardQuery";
    private static final String SEARCH_DEPTH_KEY      = "ProspectsGatherWizardSearchDepth";		
    private static final String SE_INDEX_KEY          = "ProspectsGatherWizardSEIndex";		
    private static final String GO_ALL_THE_WAY_KEY    = "ProspectsGatherWizardGoAllTheWay";		    

    private static final String QUERY_EXT_KEY 			  = "ProspectsGatherWizardQueryExt";
    private static final String SEARCH_DEPTH_EXT_KEY      = "ProspectsGatherWizardSearchDepthExt";		
    private static final String SE_INDEX_EXT_KEY          = "ProspectsGatherWizardSEIndexExt";		
    private static final String GO_ALL_THE_WAY_EXT_KEY    = "ProspectsGatherWizardGoAllTheWayExt";
    
    /**
     * Created on the first GetContextHelp call and reused afterwards.
     */
    private ContextHelpSet contextHelp;
   
    /**
     * Only records its arguments; widgets are created on the first GetPanel call, and
     * IsReadyToFinish reads them, so the panel must be built before validation.
     */
    public ProspectsGatherWizard( ProspectsWizard searchState, boolean extended)
    {
        this.searchState = searchState;
        this.extended = extended;  
    }
    
	public Icon GetIcon() 
	{    
        return null;
    }	
	
	public void setWizardTable(ProspectsWizardTable wizardTable) {
		this.wizardTable = wizardTable;
	}
	
	/**
	 * Returns false if the depth is missing, non-numeric or below 1 while get-all is unchecked, or
	 * if the query is blank. For example "0" or "abc" fail, while "25" gives a limit of 25. With
	 * get-all checked the limit becomes -1. Settings are stored and pushed to searchState only
	 * when every check passes, but the table activation at the top happens either way.
	 */
	public boolean IsReadyToFinish() 
	{
		if(extended  && wizardTable != null){
			wizardTable.SetActive(true);
		}
		
		boolean importReadyToFinish = true;		
     	int depth = -1;
        // With get-all checked the depth text is ignored entirely, even if it is not a number.
        if(getAllCheckBox.isSelected()) 
        {
        	depth = -1;
        }
        else
        {
	        try 
	        {
	            depth = Integer.parseInt(depthField.getText());
	        } catch(Exception e) 
	        {
	            importReadyToFinish = false;
	        }
        }	

        // A failed parse leaves depth at -1, so this check also fails; that is harmless because
        // the flag is already false.
        if(depth < 1 && !getAllCheckBox.isSelected())
        	importReadyToFinish = false;
         	
        if(queryArea.getText().trim().length()==0) 
        {        	
        	importReadyToFinish = false;
        }
        
        // Storage and searchState are only touched on success, so a rejected attempt leaves the
        // previously stored values intact.
        if (importReadyToFinish)
        {
	        saveSettings();
			searchState.setProspectLimit(depth);
			searchState.setSearchKeyword((ISearchKeyword)engineCombo.getSelectedItem());
			searchState.setExclusions(queryArea.getText().trim());
        }
        
        return importReadyToFinish;
    }	
	
	/**
	 * The same message is returned for every failed check, including a bad depth, not only for a
	 * blank query.
	 */
	public Object GetNotReadyMssage() 
	{
		return Message.Arg(Application.GetResources(),"no.query.given"); 
	}
	
	public int GetNotReadyDialogType() 
	{
	    return JOptionPane.ERROR_MESSAGE;
	}
	
	public String GetNotReadyMessageTitle()
    {
        return Message.Arg(Application.GetResources(),"warning");
    }	
	
	public boolean Finish() 
	{		  
		return true;
	}
	
    /**
     * Creates the widgets and restores stored values; buildMainPanel calls it before doing any
     * layout. No listener is attached to the engine combo yet, so the selection made in
     * loadSettings does not trigger a parameter rebuild.
     */
    public void Initiate()  
    {
        optionsPanel = new JPanel(new GridBagLayout());
        generateAction = new GenerateNewSEPanelAction();
        
        //create engine combo
        engineCombo = new JCombo();
        engineCombo.setFocusable(false);
        engineCombo.setRenderer(new ComboRenderer());
        
        // Engine names are copied and sorted so the combo order is alphabetical; the stored engine
        // index relies on this order staying the same.
        Collection c = Application.GetSearchEngineManager().GetSearchEngineNames();
		ArrayList searchEngineNames = new ArrayList(c);
		Iterator iter;
		
		ArrayList searchEngines = new ArrayList();
		
        //sort collection
        Collections.sort(searchEngineNames);
        
        for(  String SEName :  (ArrayList<String>) searchEngineNames ) 
        {
            ISearchEngine engine = Application.GetSearchEngineManager().GetSearchEngine(SEName);
            
            // Only engines implementing ISearchKeyword are offered, because the rest of the page
            // casts the selection to that interface.
            if(!(engine instanceof ISearchKeyword)) 
                continue;
            
            searchEngines.add(engine);                
        }
        
        //			... add them to the engines combo        		
		for ( iter = searchEngines.iterator();iter.hasNext();)
        {
			engineCombo.addItem(iter.next());
        }            
            
        //query area
        queryArea = new JTextArea(3,10);
        
        //get all the way checkbox!
        getAllCheckBox = new JCheckBox(Message.Arg(Application.GetResources(), "pref.tab.performance.getall"));
        // Unchecking get-all re-enables the depth field; the field is never cleared, so a typed
        // depth survives toggling.
        getAllCheckBox.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                depthField.setEnabled(!getAllCheckBox.isSelected());
            }
        });
        
        depthField = new JTextField(5);
        
        //options panel
        optionsPanel = new JPanel(new GridBagLayout());
        
        advancedPanel = new JPanel(new GridLayout(1,2));
        advancedPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
				Application.GetResources(), "adv.search")));
        
        // Must run after the combo, query area, checkbox and depth field exist, since it writes
        // into all of them.
        loadSettings();
    }
    
    /**
     * Builds the whole page on the first call only; later calls return the same panel.
     */
    public JPanel GetPanel()
    {
    	if(mainPanel == null)
    		buildMainPanel();
    	return mainPanel;
    }
    
    public String GetTabTitle() 
    {
        return Message.Arg(Application.GetResources(),"gather.query.se.title");
    }    
    
    public String GetDescription() 
    {
        return Message.Arg(Application.GetResources(),"gather.query.se.title");
    }
    
    /**
     * Chooses between two help topics depending on the wizard's competition mode.
     */
    public String GetHelpID() 
    {   
    	String helpID = "";    	
    	if (searchState.isCompetitionMode())
    			helpID = "lp-options";
    	else
    			helpID = "potential-options" ;
        return helpID;
    }
    
    private ISearchKeyword getSelectedKeyword()
    {
        return (ISearchKeyword)engineCombo.getSelectedItem();
    }
    
     /**
      * Lays components out in a single GridBag row (vertical false) or column (vertical true).
      * Vertical layouts get 3 px top and bottom gaps, horizontal ones 3 px side margins. For
      * example, three components laid out horizontally sit at gridx 0, 1 and 2 on gridy 0.
      * uniformFill gives only the last component weightx 1, so it takes any spare width. glue adds
      * a filler row, but only in vertical mode.
      */
     public static JPanel createComponentPanel(JComponent[] comps, boolean vertical, boolean uniformFill, boolean glue)
    {
    	int i;
    	JPanel result = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        
        int gap = vertical ? 3 : 0;
        int margin = vertical ? 0 : 3;
        gbc.insets = new Insets(gap, margin, gap, margin);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
	    
		for ( i = 0; i < comps.length; i++)
        {
            if (i == comps.length - 1 && uniformFill)
                gbc.weightx = 1.0;
            
			result.add(comps[i], gbc);
            if (vertical)
                gbc.gridy++;
            else
                gbc.gridx++;
        }
        
        if (glue && vertical)
        {
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            result.add(Box.createGlue(), gbc);
        }
        
        return result;
    }
    
    /**
     * Builds a radio group: "web search" is always present, and country and language choices
     * appear only when the engine returns non-null lists. For example, with both lists present
     * compNo is 3. The param object goes into the settings map before any user action, so it is
     * there even if the user never touches the radios.
     */
    private JPanel createLangCountryPanel(final ISearchInLangCountry se)
    {
    	int compNo;
	    SELangCountryParam param = new SELangCountryParam();
	    // the language/country setting is stored under index -1
	    searchState.getSettingsMap().put(new Integer(-1) , param);
	    
		ArrayList langs = se.GetLanguages();
		ArrayList cntries = se.GetCountries();
		
		ButtonGroup grp = new ButtonGroup();
		JRadioButton rb;
		JRadioButton webSearchRb;
		
		// One slot for the web-search row, plus one for each optional list; the array must match
		// the number of rows filled below.
		compNo = 1;
		if ( cntries != null )
			compNo++;
		
		if ( langs != null )
			compNo++; 
		
		JComponent[] panels = new JComponent[compNo];
		int i = 0;
		
		webSearchRb = new JRadioButton(Message.Arg( Application.GetResources(), "web.search"));
		webSearchRb.addActionListener(new ActionListener ()
		{
			public void actionPerformed ( final ActionEvent e)
			{
				// Only an explicit click reaches this listener; the programmatic setSelected at
				// the end of this method fires item events, not action events.
				param.SetWebSearch();
			} 
		});

		
		panels[i] = createComponentPanel( new JComponent[]{webSearchRb}, false, false, false);
		i++;
		grp.add(webSearchRb);
		
		if ( cntries != null )
		{
				// Both lists are sorted in place with comparators that receive the engine, so the
				// engine's own lists are reordered.
				Collections.sort( cntries , new CountryComparator(se));
				
				final JRadioButton rb2 = new JRadioButton(Message.Arg(
																	Application.GetResources(), "cntr.search"));
		        
				final JComboBox countryCombo = new JCombo();
		        countryCombo.setRenderer(new CntrRenderer(se));
				
				for ( int j =0 ; j < cntries.size(); j++)
					countryCombo.addItem((String)cntries.get(j));
				
				// Stays disabled until its radio button is selected, and the radio listener is the
				// only thing that enables it again.
				countryCombo.setEnabled(false);
				countryCombo.addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent e) 
					{
						String item = (String)countryCombo.getSelectedItem();
						param.SetSearchCountry(item);
					}
				});
				
				// Radios in one ButtonGroup deselect each other, so choosing another option fires
				// this listener with the deselect branch, which clears the country from param.
				rb2.addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent e) 
					{
						
						JRadioButton source = (JRadioButton)e.getSource();
						if (!source.isSelected())
						{
							countryCombo.setEnabled(false);
							param.SetSearchInCoutry(false);
							param.SetSearchCountry(null);
						}
						else
						{
							countryCombo.setEnabled(true);
							param.SetSearchInCoutry(true);
							// The combo's current selection is written at once, so choosing the
							// radio without touching the combo still records a country.
							String item = (String)countryCombo.getSelectedItem();
							param.SetSearchCountry(item);
						}
					}
				});
				
				grp.add(rb2);
		        panels[i] = createComponentPanel( new JComponent[] {rb2, countryCombo}, false, false, false);
				i++;
		}
		
		if ( langs != null )
		{
		
			Collections.sort( langs, new LanguageComparator(se));
			
			rb = new JRadioButton(Message.Arg(
				Application.GetResources(), "lang.search"));
			
			final JComboBox langCombo = new JCombo();
			langCombo.setRenderer(new LangRenderer(se));
			for ( int j = 0 ; j < langs.size(); j++)
				langCombo.addItem((String)langs.get(j));
			
			langCombo.setEnabled(false);
			langCombo.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e) 
				{
					String item = (String)langCombo.getSelectedItem();
					param.SetSearchLang(item);
				}
			});
			
			rb.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e) 
				{
					JRadioButton source = (JRadioButton)e.getSource();
					if (!source.isSelected())
					{
						langCombo.setEnabled(false);
						param.SetSearchInLanguage(false);
						param.SetSearchLang(null);
					}
					else
					{
						langCombo.setEnabled(true);
						param.SetSearchInLanguage(true);
						String item = (String)langCombo.getSelectedItem();
						param.SetSearchLang(item);
					}
				}
			});
			
				
			grp.add(rb);
			panels[i] = createComponentPanel( new JComponent[] {rb, langCombo}, false, false, false);
			i++;
		}
		// Web search starts selected, and each time the panel is rebuilt the country and language
		// choices start off.
		webSearchRb.setSelected(true);
		
		
    	JPanel panel = createComponentPanel(panels, true, false, true);
        
		panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
				Application.GetResources(), "lang")));
		
		return panel;
    }
    
    /**
     * Rebuilds the page for the selected engine. It clears the settings map first so values from
     * the previous engine cannot leak; the language/country entry at -1 is re-added by
     * createLangCountryPanel. For each index from 0 to GetMaxParameterIndex()-1, the type codes
     * decide the widgets and their columns. For example, types {0,2,3} give a label in column 0, a
     * text field in column 1 and a date button in column 2.
     */
    private void rebuildParameters()
    {
        // Initiate creates optionsPanel, so calling this earlier is a usage error rather than a
        // reason to build lazily.
        if(optionsPanel == null)
            throw new RuntimeException("Cannot rebuild a null panel");
        
        searchState.getSettingsMap().clear();
        optionsPanel.removeAll();
        advancedPanel.removeAll();
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0 ;
        gbc.gridx = 0;
        gbc.gridy = 0;

        ISearchKeyword kw = getSelectedKeyword();

        if(kw instanceof ISearchInLangCountry)
        {
        	JPanel panel = createLangCountryPanel((ISearchInLangCountry)kw);
        	
	        optionsPanel.add(panel, gbc);
	        gbc.gridy ++;
        }
 
        ISearchEngine engine = (ISearchEngine)kw;
        // Maps an Integer parameter index to a list of Integer values for combo-type parameters;
        // other indices may have no entry.
        HashMap params = kw.GetQueryParameters(engine.GetName());
        boolean isEmpty = true ;
        boolean oneColumn;
        
        // With five parameters, for example, indices 0, 2 and 4 go left and 1 and 3 go right, and
        // each side advances its own gridy.
        oneColumn = kw.GetMaxParameterIndex() > 3 ? true : false  ;  
        
        primaryParamsPanel  = new JPanel(new GridBagLayout());
        
        GridBagConstraints gbc2 = new GridBagConstraints();
        GridBagConstraints gbc3 = null;
        
        if ( oneColumn )
        {
            secondaryParamsPanel = new JPanel(new GridBagLayout());
        	gbc3 = new GridBagConstraints();
        }
        
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.weightx = 0.0;
        gbc2.anchor = GridBagConstraints.EAST;
        gbc2.insets = new Insets(0, 3, 3, 0);
        
        if ( gbc3 != null )
        {
        	gbc3.gridx = 0;
        	gbc3.gridy = 0;
        	gbc3.weightx = 0.0;
        	gbc3.anchor = GridBagConstraints.EAST;
        	gbc3.insets = new Insets(0, 3, 3, 0);
        }

        // types[k] places the widget in column k of its row, so a parameter's widgets line up in
        // the order the engine lists its type codes.
        for( int i = 0; i < kw.GetMaxParameterIndex(); i++ )     
        {
        	JTextField descr = null;
			ArrayList values = (ArrayList) params.get(new Integer(i));
			int[] types    = kw.GetParameterType(i);
			
			final int index = i;
			boolean leftColumn = true; 
			
			if ( i % 2 != 0 && gbc3 != null )
				leftColumn = false;
            
            for(int k=0; k<types.length; k++ )
            {
                // 0: label, 1: combo box, 2: text box, 3: select date button
                switch(types[k])
                {
	                case 0:
	                    JLabel label = new JLabel(kw.GetParameterDescription(engine.GetName(), i));
						if ( leftColumn )
						{
				         gbc2.gridx = k;
				         configureConstraints(gbc2, false);
						 primaryParamsPanel.add(label, gbc2);
						}
						else
						{
							gbc3.gridx = k;
					        configureConstraints(gbc3, false);
							secondaryParamsPanel.add(label, gbc3);
						}
	                    break;
	                    
	                case 1:
	                    final JComboBox box = new JCombo();
	                    // A combo-type parameter without a value list gets no widget and no
	                    // listener, so nothing is stored for it.
	                    if(values == null)
	                        break;
	                    
	                    box.addActionListener(new ActionListener(){
	                        public void actionPerformed(ActionEvent e)
	                        {
	                            JComboBox source = (JComboBox)e.getSource();
	                            // The map entry for this index is created on first use and shared
	                            // with any text field of the same parameter. The stored value is
	                            // the combo position, not the Integer value from the list.
	                            Integer iIndex = new Integer(index);
	                            SEParameter setting = (SEParameter) searchState.getSettingsMap().get(iIndex);
	                            if(setting == null)
	                            {
	                                setting = new SEParameter(0,
                                                              "");
	                                searchState.getSettingsMap().put(iIndex, setting);
	                            }
	                            setting.SetSelectedIndex(source.getSelectedIndex());
	                        }
	                    });
	                    
						for( int h =0 ; h < values.size(); h++)
						{
							Integer value = (Integer)values.get(h);
							box.addItem(kw.GetValueDescription(engine.GetName(), i, value));
						}
						
						if ( leftColumn )
						{
					        gbc2.gridx = k;
					        configureConstraints(gbc2, false);
				   			primaryParamsPanel.add(box, gbc2);
						} 
						else
						{
				            gbc3.gridx = k;
					        configureConstraints(gbc3, false);
				   			secondaryParamsPanel.add(box, gbc3);
						}
	                    break;
	                    
	                case 2:
			            descr = new JTextField(10);
			             descr.addKeyListener(new KeyAdapter()
			            {
			                // The trimmed text is stored on every key release, so the map always
			                // follows what is typed; setText alone fires no key event.
			                public void keyReleased(KeyEvent e)
			                {
			                    JTextField source = (JTextField)e.getSource();
			                    Integer iIndex = new Integer(index);
			                    SEParameter setting = (SEParameter) searchState.getSettingsMap().get(iIndex);
			                    if(setting == null) 
			                    {
			                        setting = new SEParameter(0, "");
			                        searchState.getSettingsMap().put(iIndex, setting);
			                    }
			                    setting.SetParamText(source.getText().trim());
			                }
			            });
						
						if ( leftColumn )
						{
						      gbc2.gridx = k;
						      configureConstraints(gbc2, true);
				    		  primaryParamsPanel.add(descr, gbc2);
						}
						else
						{
						    gbc3.gridx = k;
					        configureConstraints(gbc3, true);
				    		secondaryParamsPanel.add(descr, gbc3);
						}
	                    break;
	                    
					case 3:
			            JButton button = new JButton(Message.Arg(AbstractApplication.GetResources(),	"button.select"));
			            // descr refers to the text field built earlier in the same parameter; if
			            // none came before, it is null and the button does nothing.
			            button.addActionListener(new SelectDateAction(descr));
			  
			            if ( leftColumn )
						{
						    gbc2.gridx = k;
						    configureConstraints(gbc2, false);
							primaryParamsPanel.add(button, gbc2);
						}
						else
						{
						    gbc3.gridx = k;
					        configureConstraints(gbc3, false);
							secondaryParamsPanel.add(button, gbc3);
						}
		
					    break;
                }
            }

            // Adding a component that is already in advancedPanel moves it to the end instead of
            // duplicating it, so each panel appears once, primary first.
            advancedPanel.add(primaryParamsPanel);

            if ( gbc3 != null )
				advancedPanel.add(secondaryParamsPanel);
			
			// Set on every pass, so the advanced panel is hidden only when the engine reports zero
			// parameters.
			isEmpty = false ;
			if ( leftColumn )
			   gbc2.gridy++;		
			else
			   gbc3.gridy++;	
        }
        
	    advancedPanel.setVisible(!isEmpty);

        // The panels change after they may already be on screen, so revalidation is needed for the
        // new widgets to be laid out.
        optionsPanel.revalidate();
        advancedPanel.revalidate();
        
        mainPanel.revalidate();
    }
    
    /**
     * Column 0 anchors EAST, so labels sit right-aligned against their fields; later columns
     * anchor WEST. Horizontal fill is used only where fill is true, which is the case for text
     * fields.
     */
    private void configureConstraints ( final GridBagConstraints gbc, final boolean fill )
    {
    	if ( gbc.gridx > 0 )
		{
    		if ( fill ) 
    		{
    			gbc.fill = GridBagConstraints.HORIZONTAL;
    		}
    		else
				gbc.fill = GridBagConstraints.NONE;
    		gbc.anchor = GridBagConstraints.WEST;
		}
    	else 
    	{
    		if ( fill )
    			gbc.fill = GridBagConstraints.HORIZONTAL;
    		else
    			gbc.fill = GridBagConstraints.NONE;
    		gbc.anchor = GridBagConstraints.EAST;
    	}
    }
    
    /**
     * The order matters. Initiate restores the saved engine before the combo listener is attached,
     * mainPanel is assigned before rebuildParameters revalidates it, and the final rebuild fills
     * the parameters for the restored engine. Layout: the engine row with the preview button sits
     * at the top; below it, the search and advanced panels sit above the language/country options.
     */
    private void buildMainPanel()
    {
    	Initiate();
		engineCombo.addActionListener(generateAction);
    	
    	mainPanel = new JPanel(new BorderLayout())   ;
		
    	//new panel to add the label, combo and ... button in FlowLayout
    	JPanel helpPanel = new JPanel(new FlowLayout());
    	helpPanel.add(new JLabel(Message.Arg( Application.GetResources(), "cr.se") + ":"));
    	helpPanel.add(engineCombo);
    	helpPanel.add(new JButton(new PreviewAction()));
        
    	JPanel helpPanel2 = new JPanel(new BorderLayout());
    	helpPanel2.add(helpPanel, BorderLayout.WEST);		
    	
        mainPanel.add(helpPanel2, BorderLayout.NORTH);
    	
    	helpPanel2 = new JPanel(new BorderLayout());
		helpPanel = new JPanel(new BorderLayout());
		
		helpPanel.add(helpPanel2, BorderLayout.NORTH);
		
        mainPanel.add(helpPanel, BorderLayout.CENTER);
        
		JPanel searchPanelLayout = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.fill = GridBagConstraints.BOTH;
	    gbc.anchor = GridBagConstraints.WEST;
		
	    gbc.weighty = 1.0;
	    
        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
	    searchPanelLayout.add(buildSearchPanel(), gbc);
	    
	    gbc.gridy++;
		searchPanelLayout.add(advancedPanel, gbc);
		
	    helpPanel2.add(searchPanelLayout, BorderLayout.NORTH);
        helpPanel2.add(optionsPanel, BorderLayout.CENTER);
		
	    // populate the layout
        rebuildParameters();
		
        // create border
	    mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
    }
    	
    /**
     * Stacks the query panel, which takes all extra height through weighty 1, above the depth row,
     * which has weighty 0 and keeps its natural height.
     */
    private JPanel buildSearchPanel() 
    {
        JPanel panel = new JPanel(new GridBagLayout());		
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
        gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(3, 0, 3, 0);

		//add query panel
        panel.add(buildQueryPanel(), gbc);
 
        //add the depth panel       
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy++;
        gbc.weighty = 0.0;
        panel.add(buildDepthPanel(), gbc);

        
        //set its title
        panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.GetResources(), "search")));    
        
        return panel;		
    }
    
    private JPanel buildQueryPanel() 
    {       
        JPanel queryPanel = new JPanel(new BorderLayout(3, 3));
        
        queryPanel.add(new JLabel(Message.Arg(Application.GetResources(), "search.for") + ":"), BorderLayout.NORTH);
        queryPanel.add(new JScrollPane(queryArea), BorderLayout.CENTER);
        
        return queryPanel;
    }
    
    private JPanel buildDepthPanel() 
    {       
        JPanel limitPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 3, 0, 3);
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        limitPanel.add(new JLabel(Message.Arg(Application.GetResources(), "search.depth") + ":"), gbc);
        
        gbc.gridx++;
        limitPanel.add(depthField, gbc);
        
        gbc.gridx++;
        // The checkbox takes the spare width, so the label and depth field stay compact on the
        // left.
        gbc.weightx = 1.0; 
        limitPanel.add(getAllCheckBox, gbc);
        
        return limitPanel;
    }
    
    /**
     * Each value goes to the normal or _EXT key according to extended. The engine is saved by
     * combo position, so restoring it depends on the sorted engine list being the same next time.
     */
    private void saveSettings()
    {
        Application.GetApplicationStorage().setString(extended? QUERY_EXT_KEY:QUERY_KEY, queryArea.getText().trim());
        Application.GetApplicationStorage().setString(extended? SEARCH_DEPTH_EXT_KEY:SEARCH_DEPTH_KEY, depthField.getText().trim());
        Application.GetApplicationStorage().setInt(extended? SE_INDEX_EXT_KEY:SE_INDEX_KEY, engineCombo.getSelectedIndex());
        Application.GetApplicationStorage().setBoolean(extended? GO_ALL_THE_WAY_EXT_KEY:GO_ALL_THE_WAY_KEY, getAllCheckBox.isSelected());
    }
    
    /**
     * In normal mode a missing depth returns the sentinel -2, which falls back to the global
     * performance preference; a negative preference means get all. In extended mode a missing
     * depth defaults to 10, so on first use the field shows "10" with get-all unchecked.
     */
    private void loadSettings()
    {
        queryArea.setText(Application.GetApplicationStorage().getString(extended? QUERY_EXT_KEY:QUERY_KEY, ""));
        
        int depth = Application.GetApplicationStorage().getInt(extended? SEARCH_DEPTH_EXT_KEY:SEARCH_DEPTH_KEY, extended?10:-2);
        if(depth == -2) 
        {
            int d = PerformancePrefs.getSearchDepth();
            if(d < 0) 
            {
        		getAllCheckBox.setSelected(true);
                depthField.setEnabled(false);
            } else 
            {
            	getAllCheckBox.setSelected(false);
            	depthField.setText(Integer.toString(d));
            }
        } else 
        {
        	getAllCheckBox.setSelected(Application.GetApplicationStorage().getBoolean(extended? GO_ALL_THE_WAY_EXT_KEY:GO_ALL_THE_WAY_KEY, false));
            if(!getAllCheckBox.isSelected()) 
            {
                depthField.setText(Integer.toString(depth));
            }
            depthField.setEnabled(!getAllCheckBox.isSelected());
        }
        
        int seIndex = Application.GetApplicationStorage().getInt(extended? SE_INDEX_EXT_KEY:SE_INDEX_KEY, -1);
        // A missing index (-1) or one past the current engine count falls back to the first engine
        // whose name matches a fixed name, ignoring case; if none matches, the first engine is
        // used.
        if(seIndex == -1 || seIndex >= engineCombo.getItemCount()) 
        {
            seIndex = 0;
            
            for(int i=0; i<engineCombo.getItemCount(); i++) 
            {
                if(((ISearchEngine)engineCombo.getItemAt(i)).GetName().equalsIgnoreCase("Yahoo")) 
                {
                    seIndex = i;
                    break;
                }
            }
        }
        
        engineCombo.setSelectedIndex(seIndex);         
    }  
    
    public boolean IsActive()
    {
        return true;
    }
    
    public void SetActive(boolean active)
    {
    	// do nothing
    }
       
	/**
	 * Modal date picker with no parent frame. Dates go in and out as Julian day numbers; -1 means
	 * no date chosen.
	 */
	private class CalendarDialog extends EscapeDialog
	{
		private boolean mOkPressed = false;
		private CalendarComponent mCalendarPanel;
		private int mDate = -1;
		
		public CalendarDialog( String initialDate )
		{
			super(	(JFrame)null,
					Message.Arg(AbstractApplication.GetResources(), "backup.select"),
					true);

			int jDate = -1;
			// Text is read as a Julian day number. Empty or non-numeric text opens the calendar at
			// today's date.
			if ( initialDate.trim().length() > 0 )
			{
				try
				{
					jDate = Integer.parseInt(initialDate.trim());
				}
				catch ( NumberFormatException ex )
				{
					jDate = -1;
				}
			}
			
			Date gregorianDate = null;
			if ( jDate != -1 )
			{
				JulianDay julianDate = new JulianDay(jDate);
				gregorianDate = julianDate.GetGregorianDate();
			}
			else
			{
				// Today's date is passed through JulianDay so it reaches the calendar in the same
				// form as a parsed day number.
				JulianDay julianDate = new JulianDay(new Date());
				gregorianDate = julianDate.GetGregorianDate();
			}
				
			mCalendarPanel = new CalendarComponent();
			mCalendarPanel.setLocale(AbstractApplication.GetLocale());
			mCalendarPanel.setDate(gregorianDate);
			mCalendarPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5,5,5,5),
				BorderFactory.createLineBorder( new JSeparator().getForeground() )));
			
			JPanel contentPane = (JPanel)getContentPane();
			contentPane.setLayout(new BorderLayout());
		
			contentPane.add( mCalendarPanel, BorderLayout.CENTER);
			
			JPanel buttonPanel = new JPanel(new FlowLayout());
			JButton okButton = new JButton(AbstractUserInterface.OK_TEXT);
			JButton cancelButton = new JButton(AbstractUserInterface.CANCEL_TEXT);
			
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			
			// mOkPressed is the only record of how the dialog closed; Show reads it after
			// setVisible returns.
			okButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e)
			{
				mOkPressed = true;
				CalendarDialog.this.setVisible(false);
				}
			});
			
			cancelButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e)
			{
				mOkPressed = false;
				CalendarDialog.this.setVisible(false);
			}
			});
			
			contentPane.add(buttonPanel, BorderLayout.SOUTH);
			pack();
			
			setLocationRelativeTo(AbstractUserInterface.GetFrame());
		}
		/**
		 * setVisible(true) blocks until OK or Cancel hides this modal dialog. Only OK turns the
		 * calendar date into a Julian day; any other close gives -1.
		 */
		public void Show()
		{
			setVisible(true);
			Date time = mCalendarPanel.getDate();
			
			if ( mOkPressed == true )
			{
				JulianDay julianDate = new JulianDay(time);
				mDate = julianDate.GetJulianDay();
			}
			else
				mDate = -1;
		}
		
		public int GetSelectedDate()
		{
			return mDate;
		}
	}
	
	/**
	 * Opens the calendar for a date parameter and writes the chosen Julian day back into the given
	 * label or text field. It does nothing when no component was given or the dialog is cancelled.
	 */
	class SelectDateAction extends AbstractAction
	{
		JComponent mComponent;
		
		public SelectDateAction ( JComponent component )
		{
			mComponent = component;
		}
		
		public void actionPerformed( ActionEvent e)
		{
			if ( mComponent == null )
				return ;
			
			String initialDate = null;
			
			if ( mComponent instanceof JLabel )
				initialDate = ((JLabel)mComponent).getText();
			else
				if ( mComponent instanceof JTextField )
					initialDate = ((JTextField)mComponent).getText();
			
			// Empty or non-numeric field text opens the calendar at today's date, as handled in
			// CalendarDialog.
			CalendarDialog calendarDialog = new CalendarDialog(initialDate);
			calendarDialog.Show();
			
			int date = calendarDialog.GetSelectedDate();
			
			if ( date == -1 )
				return ;
			
			if ( mComponent instanceof JLabel )
				((JLabel)mComponent).setText(Integer.toString(date));
			else
				if ( mComponent instanceof JTextField )
				{
					((JTextField)mComponent).setText(Integer.toString(date));
									
					// notify the text field's listener so the new date is stored
					((JTextField)mComponent).getKeyListeners()[0].keyReleased(
						new KeyEvent(mComponent, 0, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, '\u001b'));
				}
		}
}

 	/**
 	 * Opens the selected engine's query URL for the current query in a browser, using the
 	 * parameters currently in the settings map.
 	 */
 	class PreviewAction extends AbstractAction
	{
		public PreviewAction ()
		{
			// "Name" is the Action.NAME key, so this string becomes the button label.
			putValue("Name", Message.Arg(Application.GetResources(), "button.preview" ) + "...");
		}
		public void actionPerformed(ActionEvent e)
		{
    		//check if query not empty
            if(queryArea.getText().trim().length()==0) 
            {                           
                JOptionPane.showMessageDialog(null, 
                        GetNotReadyMssage(),
                        GetNotReadyMessageTitle(), 
                        GetNotReadyDialogType());
                
                return;
            }            
            
    		ISearchKeyword keyword = (ISearchKeyword)engineCombo.getSelectedItem();
    		ISearchEngine engine = (ISearchEngine)keyword;
            try 
            {
                URL url = null;
                String keywords = queryArea.getText().trim();

                // only the first line of the query is previewed
                if(queryArea.getText().trim().indexOf('\n') != -1)
                {
                    String[] arr = keywords.split("\n");
                    
                    if(arr != null && arr.length > 0)
                        keywords = arr[0];
                    else
                        keywords = "";
                }                    

                // The settings map is passed as it stands, so the preview reflects whatever the
                // parameter widgets have stored so far.
                url = keyword.GetQuery(keywords, engine.GetName(), searchState.getSettingsMap(), 0);
                
	            Application.GetBrowserOpener().openUrlMaybeShortcut(url.toString(), true);
                
            } 
            catch(MalformedURLException ex) 
            {
            }			
		}
		
	}
	 
	/**
	 * Attached to the engine combo in buildMainPanel, so every engine selection rebuilds the
	 * parameter widgets.
	 */
	private class GenerateNewSEPanelAction extends AbstractAction
    {	
        public void actionPerformed(ActionEvent e)
        {
            rebuildParameters();
        }
    }	
    
    /**
     * Created on the first call and then returned unchanged; the help entry does not depend on
     * competition mode, unlike GetHelpID.
     */
    public ContextHelpSet GetContextHelp()  
    {
        if (contextHelp != null)
            return contextHelp;
        
        contextHelp = new ContextHelpSet();
        contextHelp.add(ContextHelpFactory.create("gather-potential-se-bl", null));
        return contextHelp;
    }    

}
