/*
 * A Swing window for editing a server's configuration in server.xml (data folder, port, log level,
 * and ALLOW/DISALLOW rules), saving it, and restarting the server service. The constructor builds
 * every widget before reading the config, because ReadConfigFile pushes the loaded values straight
 * into those widgets. Save copies the widget values into the shared ServerConfig through
 * UpdateServerConfig and records where the data folder is. It then writes server.xml and, on
 * Windows only, restarts the service on a background thread that hands its result back through
 * SwingUtilities.invokeLater. A LogFileTail is pointed at serverservice.log with the message area
 * as its sink, and that area only touches its text on the UI thread.
 */
package com.evdevel.awrserver.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awrserver.server.ServerConfig;
import com.evdevel.awrserver.server.ServerServiceException;
import com.evdevel.awrserver.server.ServerXmlConfigException;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ServerUserInterface extends JFrame {
	
    /**
     * Points at the frame itself so anonymous listeners, where this means the listener, can use
     * the frame as a dialog parent.
     */
    private JFrame          mFrame = this;

	/**
	 * Read-only field; its text changes only through the browse dialog, a loaded config, or
	 * CheckForUserDataFolder.
	 */
	private JTextField mDataFolder;
    private JButton mBrowseForDataFolder;
    private JTextField mPort;
    private JComboBox mLevel;
    private JButton mAddRule;
    private JButton mRemoveRule;
    private JButton mSave;
    private JButton mClose;
    /**
     * Class whose package selects both the system and the user Preferences nodes.
     */
    private Class mInstanceClass;
    
    /**
     * Preference key that holds the data folder on Windows, written in Save and read in the
     * constructor.
     */
    private String mDataFolderPref;
    /**
     * Folder whose server.xml is currently loaded; it builds the service log path and is named in
     * save error messages.
     */
    private String mDataFolderLocation;

    private JList mRuleList;
    private ServerConfig mServerConfiguration;
    /**
     * Backing list for the rule JList; add and remove edit it in place, and UpdateServerConfig
     * copies it into the config.
     */
    private Vector mRulesDataModel;
    private AddRuleDialog mAddRuleDialog;
    private int mDefaultServerPort;
    /**
     * Folder passed to the constructor; when it is non-null, browsing is disabled and Save does
     * not record the folder location.
     */
    private String mDataFolderStr;

    private LogMessagesDisplay mServerMessage;
    
    private JCheckBox mAutoStart;
    private int mApplicationType;
    private ServerServiceControl mServerServiceControl;
    private JTabbedPane mTabs;
    /**
     * Background thread that runs RestartService so the UI thread is not blocked while the service
     * stops and starts.
     */
    private Thread mRestartThread;
    private LogFileTail mLogFileTail;
    private Preferences mPreferences;
    
    /**
     * Auto-start checkbox value as of the last Save, compared by IsChanged to spot an unsaved
     * toggle.
     */
    private boolean mCurrentServiceStatus;


    public static final int kLicenseOk = 0;
    public static final int kLicenseInvalid = 1;
    public static final int kLicenseFailedToConnectToServer = 2;
    
    private static final ResourceBundle mStrBundle = AbstractApplication.getBundle();
    
    /**
     * The order matters: widgets first, then config loading (which fills them), then the log tail
     * and service control that depend on the resolved data folder.
     */
    public ServerUserInterface(String dataFolder, Class instanceName, int appType, String dataDirPref, String defaultDataDir, int defaultServerPort) {
    	super(Message.Arg(mStrBundle, "server.ui.title", Message.Arg(mStrBundle, "mf.title")));
    	
    	// With DO_NOTHING_ON_CLOSE set below, this listener is the only route from the title-bar
    	// close button, and it goes through DoClose so unsaved changes are caught.
    	this.addWindowListener(new WindowListener(){
    		public void windowActivated(WindowEvent e) {
    		}

    		public void windowClosed(WindowEvent e) {
    		}
    		
    		public void windowIconified(WindowEvent e) {
    		}
    		
    		public void windowDeiconified(WindowEvent e) {
    		}
    		
    		public void windowDeactivated(WindowEvent e) {
    		}
    		
    		public void windowClosing(WindowEvent e) {
    			DoClose();
    		}
    		
    		public void windowOpened(WindowEvent e) {
    		}
    	});
        
        this.mDefaultServerPort = defaultServerPort;
        this.mDataFolderStr = dataFolder;
        
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mInstanceClass = instanceName;
        this.mApplicationType = appType;
        this.mDataFolderPref = dataDirPref;
        // System-wide preferences node, shared by all users, keyed by the package of the given
        // class.
        mPreferences = Preferences.systemNodeForPackage(mInstanceClass);
        
        mAddRuleDialog = new AddRuleDialog();

        // Must run before ReadConfigFile, which writes into mDataFolder, mPort, mLevel and
        // mRuleList.
        BuildContentPanel();
        
        // read config file
        
        mDataFolderLocation = (dataFolder != null ? dataFolder : mPreferences.get(dataDirPref, defaultDataDir));
        mServerConfiguration = ReadConfigFile(mDataFolderLocation);
        // A null result means the load failed and an error dialog was already shown, so the
        // application exits with status 1.
        if(mServerConfiguration == null) {
            AbstractApplication.Exit(1);
        }
        // init tail log
        mLogFileTail = new LogFileTail( mDataFolderLocation + File.separator + "serverservice.log" , this.mServerMessage);

        this.mServerServiceControl = ServerServiceControl.create(this.mApplicationType, this.mStrBundle);

        // Centres a 600x400 window; on a 1920x1080 screen the location is ((1920-600)/2,
        // (1080-400)/2) = (660, 340).
        int width = 600, height = 400;
        setSize(width, height);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((dim.width - width) / 2, (dim.height - height) / 2);
    }
    
    /**
     * Loads or creates server.xml in path and refreshes the widgets from it; returns null after
     * showing an error if loading fails.
     */
    private ServerConfig ReadConfigFile(String path) {
    	ServerConfig cfg = ServerConfig.getInstance(path, "server.xml");
    	String localhostname = null;

        try {
        	// The host address is only used when a default file must be created; if it cannot be
        	// resolved, "localhost" is used instead.
        	localhostname = InetAddress.getLocalHost().getHostAddress();
        }
        catch(UnknownHostException  uhx) {
        	AbstractApplication.logMessage(Level.INFO, "Cannot resolve local host address, using localhost", uhx);
        }
    	
    	try {
    		// When no server.xml exists yet, a default is created with the host address, the
    		// constructor's default port and INFO level, rather than being loaded.
    		if(!cfg.exists()) {
    			cfg.createDefault((localhostname == null ? "localhost" : localhostname), mDefaultServerPort, "INFO");
    		}
    		else {
    			cfg.load();
    		}
    	}
    	catch(ServerXmlConfigException sxcex) {
    		// The widgets are not refreshed on failure, so they keep whatever they showed before.
    		this.HandleError("server.config.error", "server.config.load.error", new String[] {
                    path, sxcex.getMessage()
            });

            return(null);
    	}
    	
        RefreshSeverConfigUI(cfg);
    	return(cfg);
    }
    
    /**
     * Replaces every editable widget value with the config's values, including a fresh rule model.
     */
    private void RefreshSeverConfigUI(ServerConfig sc) {
        mDataFolder.setText(sc.getBaseDir());

        // A new Vector, so later add and remove calls edit this model and not the config's own
        // rule collection until UpdateServerConfig copies it back.
        mRulesDataModel = new Vector(sc.getRuleStrings());

        mRuleList.setListData(mRulesDataModel);
        // The numeric port is shown as text; UpdateServerConfig parses it back through
        // setPortText.
        mPort.setText(sc.getPort() + "");
        try {
            // Level.parse accepts names such as "INFO" or numbers such as "800"; a null or unknown
            // value throws, and the combo then falls back to INFO.
            Level loggingLevel = Level.parse(sc.getLogFileLevel());
		    mLevel.setSelectedItem(loggingLevel);
        }
        catch(Exception x) {
		    mLevel.setSelectedItem(Level.INFO);
        }
    }

    private void BuildContentPanel() {
		// The label key ends in "win" or "unix" depending on the OS. The checkbox starts selected
		// with mCurrentServiceStatus also true, so IsChanged sees no difference until the user
		// toggles it.
		this.mAutoStart = new JCheckBox(Message.Arg(this.mStrBundle, "server.service.auto." + (SystemInfo.isWindows() ? "win" : "unix")));
                this.mAutoStart.setSelected(true);
                this.mCurrentServiceStatus = true;
		// Only Windows shows the auto-start option; elsewhere it stays selected but hidden.
		if (!SystemInfo.isWindows()) {
			this.mAutoStart.setVisible(false);
		}
		
		this.mTabs = new JTabbedPane();
		this.mServerMessage = new LogMessagesDisplay();


        JPanel contentPane = (JPanel)getContentPane();
        JPanel mainP = new JPanel();

        mDataFolder = new JTextField();
        mDataFolder.setEditable(false);

        mBrowseForDataFolder = new JButton(Message.Arg(mStrBundle, "server.ui.browse"));
        // A data folder fixed at construction cannot be changed from the UI.
        if(mDataFolderStr != null) {
            mBrowseForDataFolder.setEnabled(false);
        }

        mPort = new JTextField(6);
        // The items are java.util.logging.Level objects, so their toString names are what
        // UpdateServerConfig stores.
        mLevel = new JCombo();
        mLevel.addItem(Level.FINEST);
        mLevel.addItem(Level.FINER);
        mLevel.addItem(Level.FINE);
        mLevel.addItem(Level.INFO);
        mLevel.addItem(Level.CONFIG);
        mLevel.addItem(Level.WARNING);
        mLevel.addItem(Level.SEVERE);
        mLevel.addItem(Level.OFF);


        mRuleList = new JList();
        mRuleList.setCellRenderer(new CellRenderer());

        mSave = new JButton(Message.Arg(mStrBundle, "server.ui.s.e"));
        mClose = new JButton(Message.Arg(mStrBundle, "server.ui.i.e"));
        mAddRule = new JButton(Message.Arg(mStrBundle, "server.ui.addrule"));
        mRemoveRule = new JButton(Message.Arg(mStrBundle, "server.ui.remrule"));


        mSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Save();
            }
        });

        mClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                DoClose();
            }
        });

        mBrowseForDataFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Keeps the old folder so it can be restored if the new folder's server.xml fails
                // to load.
                String oldDataFolder = mDataFolder.getText();
                JFileChooser c = new JFileChooser(oldDataFolder);
                c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                c.setFileHidingEnabled(true);
                
                int returnVal = c.showOpenDialog(mFrame);
                // Only cancel returns early; any other result reaches the null and isDirectory
                // check below.
                if (returnVal == JFileChooser.CANCEL_OPTION)
                    return;
                
                File f = c.getSelectedFile();
                if(f != null && f.isDirectory()) {
                	boolean isValid = true;

                	// The chosen path is validated against the current folder before anything
                	// changes.
                	if (FileUtils.isInvalidDataFolder(f.getPath(), mDataFolder.getText())) {
						isValid = false;
					}

                    if(!isValid) {
                		JOptionPane.showMessageDialog(mFrame, Message.Arg(mStrBundle, "server.ui.df.invalid"), 
                				Message.Arg(mStrBundle, "warning"),	JOptionPane.WARNING_MESSAGE);
                    	return;
                    }

                	mDataFolder.setText(f.getPath());
                	
                	// Choosing the same folder again changes nothing further.
                	if(!oldDataFolder.equals(mDataFolder.getText())) {
                		// data dir changed. Check if this dir has a config file, if so read it
                	
                		File configXml = new File(mDataFolder.getText(), "server.xml");
                		// If the new folder has no server.xml, the current settings stay loaded
                		// and only the folder text changes; Save then writes them there through
                		// setBaseDir.
                		if(configXml.exists()) {
                			// ReadConfigFile also refreshes every widget from the new file,
                			// replacing unsaved edits.
                			ServerConfig sc = ReadConfigFile(mDataFolder.getText());
                			if(sc == null) {
                				// failed to read server.xml, revert back
                				mDataFolder.setText(oldDataFolder);
                				return;
                			}
                			
                			mDataFolderLocation = mDataFolder.getText();
                			
                			// copy all from the newly read object
                            mServerConfiguration.copyFrom(sc);
                		}
                	}
                }
            }
        });

        // populate data folder panel
        JPanel dataFolderPane = new JPanel(new BorderLayout(3, 3));
        dataFolderPane.add(new JLabel(Message.Arg(mStrBundle, "server.ui.df.location")), BorderLayout.WEST);
        dataFolderPane.add(mBrowseForDataFolder, BorderLayout.EAST);
        dataFolderPane.add(mDataFolder, BorderLayout.CENTER);

        // populate port and log level pane
        JPanel portLevelPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        portLevelPane.add((new JLabel(Message.Arg(mStrBundle, "server.ui.port"))));
        portLevelPane.add(Box.createHorizontalStrut(3));
        portLevelPane.add(mPort);
        portLevelPane.add(Box.createHorizontalStrut(6));
        
        // Two 6-pixel struts give a 12-pixel gap between the port field and the log level label.
        portLevelPane.add(Box.createHorizontalStrut(6));
        portLevelPane.add(new JLabel(Message.Arg(mStrBundle, "server.ui.loglevel")));
        portLevelPane.add(Box.createHorizontalStrut(3));
        portLevelPane.add(mLevel);

        JPanel ruleHolder = new JPanel(new BorderLayout(3, 3));
        ruleHolder.add(new JScrollPane(mRuleList), BorderLayout.CENTER);

        JPanel ruleButtons = new JPanel(new GridBagLayout());

        // The buttons fill rows 0 and 1 horizontally with 3 pixels below each; the glue in row 2
        // takes weighty 1, so it absorbs the spare height and keeps the buttons at the top.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0,0,3,0);
        gbc.gridx = 0;
        gbc.gridy = 0;

        ruleButtons.add(mAddRule, gbc);
        gbc.gridy++;
        ruleButtons.add(mRemoveRule, gbc);
        gbc.gridy++;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        ruleButtons.add(Box.createGlue(), gbc);
        ruleHolder.add(ruleButtons, BorderLayout.EAST);

        mAddRule.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                AddRule();
            }
        });

        mRemoveRule.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                RemoveRule();
            }
        });
        
		JPanel northPanel = new JPanel(new BorderLayout(3, 3));
        northPanel.add(dataFolderPane, BorderLayout.NORTH);
        northPanel.add(portLevelPane, BorderLayout.SOUTH);

        // add buttons
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(mSave);
        buttons.add(mClose);

        mainP.setLayout(new BorderLayout(3, 3));
        mainP.add(northPanel, BorderLayout.NORTH);

        JPanel msgP = new JPanel(new BorderLayout());
        msgP.add(new JScrollPane(mServerMessage), BorderLayout.CENTER);
        msgP.setBorder(BorderFactory.createTitledBorder(Message.Arg(this.mStrBundle, "server.mess")));

        mainP.add(msgP, BorderLayout.CENTER);
        mServerMessage.setEditable(false);

        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPane.setLayout(new BorderLayout());

		JPanel southP = new JPanel(new BorderLayout(3,3));
			southP.add(this.mAutoStart, BorderLayout.NORTH);
        southP.add(buttons, BorderLayout.SOUTH);

        contentPane.add(southP, BorderLayout.SOUTH);
        contentPane.add(mTabs, BorderLayout.CENTER);

		// The general tab is added first, so it is index 0, which UpdateServerMessages selects to
		// show service output.
		this.mTabs.add(mainP, Message.Arg(this.mStrBundle, "server.config.gen"));
		this.mTabs.add(ruleHolder, Message.Arg(this.mStrBundle, "server.config.rules"));
    }
    
    /**
     * Colours rule rows by their prefix, green for allow and red for the rest.
     */
    static class CellRenderer extends DefaultListCellRenderer {
        
        public CellRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            Component p = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Selected rows keep the normal selection colours so they stay readable.
            if(value != null && !isSelected) {
                // Rules built by AddRuleDialog start with "ALLOW " or "DISALLOW ", so any string
                // not starting with ALLOW is drawn red.
                if(value.toString().startsWith("ALLOW")) {
                    setForeground(Color.GREEN.darker());
                }
                else {
                    setForeground(Color.RED.darker());
                }
            }

            return(p);
        }
    }

    private void AddRule() {
        mAddRuleDialog.Show();
    }

    /**
     * Modal dialog that builds one rule string from a text field and an allow/disallow choice, and
     * appends it to the rule list.
     */
    class AddRuleDialog extends EscapeDialog {
        private JRadioButton mAllow = new JRadioButton(Message.Arg(mStrBundle, "server.ui.allow"));
        private JRadioButton mDisallow = new JRadioButton(Message.Arg(mStrBundle, "server.ui.disallow"));
        private JTextField mRule;
        private JButton mOk;
        private JButton mCancel;

        public AddRuleDialog() {
            // Modal, so Show does not return until Ok or Cancel hides the dialog.
            super(ServerUserInterface.this, Message.Arg(mStrBundle, "server.ui.addrule.title"), true);

            ButtonGroup bg = new ButtonGroup();
            bg.add(mAllow);
            bg.add(mDisallow);
            // Allow is preselected; later uses keep the last choice because Show only clears the
            // text.
            mAllow.setSelected(true);

            mOk = new JButton(Message.Arg(mStrBundle, "server.ui.ok"));
            mCancel = new JButton(Message.Arg(mStrBundle, "server.ui.cancel"));

            mOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    Ok();
                }
            });

            mCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    Cancel();
                }
            });

            mRule = new JTextField();

            JPanel contentPane = (JPanel)getContentPane();
            contentPane.setLayout(new BorderLayout(3, 3));
            contentPane.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

            JPanel radioPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            radioPane.add(mAllow);
            radioPane.add(Box.createHorizontalStrut(3));
            radioPane.add(mDisallow);

            JPanel labelPane = new JPanel(new BorderLayout(3, 3));
            labelPane.add(new JLabel(Message.Arg(mStrBundle, "server.ui.addrule.desc")), BorderLayout.NORTH);
            labelPane.add(mRule, BorderLayout.CENTER);
            labelPane.add(radioPane, BorderLayout.SOUTH);

            contentPane.add(labelPane, BorderLayout.NORTH);


            JPanel buttons = new JPanel(new FlowLayout());
            buttons.add(mOk);
            buttons.add(mCancel);

            contentPane.add(buttons);

            setSize(400, 230);
            setLocationRelativeTo(ServerUserInterface.this);

        }

        /**
         * The dialog is hidden first, so an error dialog appears with the rule dialog already
         * closed. Blank or whitespace-only input adds nothing.
         */
        public void Ok() {
            setVisible(false);
            String ruleString = mRule.getText().trim();

            if(ruleString.length() > 0) {
                boolean allowed = mAllow.isSelected();


                // The text "abc" with Allow selected becomes "ALLOW abc"; with Disallow it becomes
                // "DISALLOW abc".
                ruleString = (allowed ? "ALLOW " : "DISALLOW ") + ruleString;
                try {
                    // Called only to validate the rule; if it throws, the rule is not added to the
                    // list and an error is shown.
                    mServerConfiguration.parseRule(ruleString);
                    mRulesDataModel.add(ruleString);
                    mRuleList.setListData(mRulesDataModel);
                    // Hands the same Vector back to the list and repaints it so the appended entry
                    // appears.
                    mRuleList.updateUI();
                }
                catch(ServerXmlConfigException sxcex){
                	ServerUserInterface.this.HandleError("server.config.error", "server.config.update.error", new String[] {
                			sxcex.getMessage()
                    });
                }
            }
        }

        public void Cancel() {
            setVisible(false);
        }


        /**
         * Clears the previous text before showing, since the dialog instance is reused.
         */
        public void Show() {
            mRule.setText("");
            setVisible(true);
        }
    }

    /**
     * Each selected value removes the first equal string from the model, so two selected
     * duplicates remove both copies. Nothing is selected means nothing changes.
     */
    private void RemoveRule() {
        Object[] values = mRuleList.getSelectedValues();

        for(int i = 0; i < values.length; i++) {
            mRulesDataModel.remove(values[i]);
        }

        mRuleList.setListData(mRulesDataModel);
        mRuleList.updateUI();
    }
    
    /**
     * Copies the widget values into the config; returns false after showing an error when the port
     * text is rejected.
     */
    private boolean UpdateServerConfig() {
    	try {
    		// The port is set first, so an invalid port aborts before the level or rules are
    		// touched.
    		mServerConfiguration.setPortText(mPort.getText());
    	}
    	catch (ServerXmlConfigException sxcex) {
    		HandleError("server.config.error", "server.config.update.error", new String[] {
            	sxcex.getMessage() });
            return(false);
    	}

    	// Level.toString gives the level name, for example "INFO", which Level.parse reads back in
    	// RefreshSeverConfigUI.
    	mServerConfiguration.setLogFileLevel(mLevel.getSelectedItem().toString());
    	mServerConfiguration.setRuleStrings(new Vector(mRulesDataModel));
    	
    	return(true);
    }

    /**
     * Writes the data folder path to a dot-file under /tmp with mode 644 for non-Windows installs.
     */
    private void SaveDataFolderTextFile(String value) {
		// The type is inverted: 0 becomes 1 and selects ".awrdatafolder.txt", and any other value
		// becomes 0 and selects ".almdatafolder.txt".
		int appType = (AbstractApplication.GetApplicationType() == 0 ? 1 : 0);
		String dataFolderFile = (appType != 0 ? ".awrdatafolder.txt" : ".almdatafolder.txt");
        File fileName = new File("/tmp", dataFolderFile);
        try {
			FileUtils.writeTextFile(fileName.getAbsolutePath(), value.trim());
			FileUtils.setFilePermissions(fileName, "644");
		}
		catch(IOException iox) {
			// A failure here is logged and shown, but Save still goes on to write server.xml.
			AbstractApplication.logMessage(Level.INFO, "Cannot write file content " + fileName.getAbsolutePath(), iox);
			HandleError("server.config.error", "server.config.save.error", new String[] {
				fileName.getAbsolutePath(), iox.getMessage()
			});
		}
	}

    /**
     * Validates and copies the widgets into the config, records the folder location, writes
     * server.xml, then on Windows restarts the service in the background; each failure shows an
     * error and stops.
     */
    public void Save() {
    	// refresh config object
    	if(!UpdateServerConfig()) {
    		return;
    	}
        // Recorded before saving, so IsChanged counts the current auto-start choice as saved.
        this.mCurrentServiceStatus = this.mAutoStart.isSelected();
        
        // save data folder location in prefs (windows) or file (unix)
        if(mDataFolderStr == null) {
            if(SystemInfo.isWindows()) {
                mPreferences.put(mDataFolderPref, mDataFolder.getText());
            }
            else {
            	SaveDataFolderTextFile(mDataFolder.getText());
            }
        }
        
        // The browse button is enabled only when no folder was passed in (and the UI is not
        // disabled for a restart), which is exactly when the folder may have changed.
        if(mBrowseForDataFolder.isEnabled()) {
        	// user could change the data folder via browse button, so we update it in config object
        	// before saving it for the change to be included
            mServerConfiguration.setBaseDir(mDataFolder.getText());
        }

        try {
        	mServerConfiguration.save();
        }
        catch(ServerXmlConfigException sxcex) {
            HandleError("server.config.error", "server.config.save.error", new String[] {
                mDataFolderLocation, sxcex.getMessage()
            });

            return;
        }

        // a restart is made only on windows

        if(!SystemInfo.isWindows()) {
        	JOptionPane.showMessageDialog(this, Message.Arg(this.mStrBundle, ( SystemInfo.isMac() ? "mac.restart.message" : "unix.restart.message")), 
        			Message.Arg(this.mStrBundle, "mac.restart.title"),
        			JOptionPane.INFORMATION_MESSAGE);
        	return;
        }
        
        // Controls stay disabled until the restart thread re-enables them, which blocks a second
        // Save or a close mid-restart.
        SetUIEnabled(false);
        UpdateServerMessages("", false); 	// clear the log pane

        // Runs the restart off the UI thread; any ServerServiceException is kept and reported once
        // the thread finishes.
        mRestartThread = new Thread() {
        	
        	public void run() {
                ServerServiceException rex = null;

        		try {
        			RestartService();
        		}
        		catch (ServerServiceException svcx) {
                    // we store the failure and will report it back to
                    // the user in the UI thread
                    rex = svcx;
        		}
        		finally {
        			// Copied into a final variable so the Runnable below can read it.
        			final ServerServiceException finalRex = rex;

        			// !!! UI modification should be made in the UI thread !!!
                	SwingUtilities.invokeLater(new Runnable() {
                		public void run() {
                            SetUIEnabled(true);

                            if(finalRex != null) {
                        	    HandleError("svc.ctrl.error", "svc.ctrl.restart.error", 
                                                        new String[] {finalRex.getMessage()});
                            }
                		}
                	});
        		}
        	}
        };
        mRestartThread.start();
    }
    
    /**
     * Looks up title and message keys in the bundle, fills message placeholders from out, and
     * shows a modal error dialog.
     */
    private void HandleError(String title, String message, String[] out) {
    	String titleText = Message.Arg(this.mStrBundle, title);
    	String messageText = Message.Arg(this.mStrBundle, message, out);
    	JOptionPane.showMessageDialog( mFrame, messageText, titleText, JOptionPane.ERROR_MESSAGE );
    }
    
    /**
     * Toggles every input and button together; the port field uses setEditable, so it stays
     * visible but read-only.
     */
    private void SetUIEnabled(boolean value) {
		this.mAutoStart.setEnabled(value);
    	this.mBrowseForDataFolder.setEnabled(value);
    	this.mPort.setEditable(value);
    	this.mLevel.setEnabled(value);
    	this.mSave.setEnabled(value);
    	this.mClose.setEnabled(value);
    	this.mAddRule.setEnabled(value);
    	this.mRemoveRule.setEnabled(value);
    }

    /**
     * Switches to the general tab, then either appends with the caret at the end so the view
     * follows new output, or replaces the text with the caret at 0. Callers run it on the UI
     * thread.
     */
    private void UpdateServerMessages(final String value, final boolean append) {
    	if (this.mTabs.getSelectedIndex() != 0) {
            // always force selection of the first tab
    		this.mTabs.setSelectedIndex(0);
    	}

        int position = 0;

        if(append) {
            mServerMessage.append(value);
            position = mServerMessage.getText().length();
        }
        else {
        	mServerMessage.setText(value);
        }

        mServerMessage.setCaretPosition(position);
    }

    /**
     * Runs on the restart thread. It restarts the log tail, stops the service and checks it
     * stopped (code 4), and switches the tail if the folder changed. It then applies auto-start,
     * starts the service and checks it runs (code 5).
     */
    private void RestartService() throws ServerServiceException {
        // stop tail log, if running
        if(mLogFileTail.isRunning()) {
            mLogFileTail.stop();
        }

        // always restart the service log tail
        mLogFileTail.start(mLogFileTail.getFileName());
    	
        // stop the service
        this.mServerServiceControl.stopService();
        
        // check, if it's really stopped
    	if (!this.mServerServiceControl.isStopped()) {
    		throw new ServerServiceException(Message.Arg(this.mStrBundle, "svc.ctrl.not.stopped"),
                                                         4);
    	}

        String serviceLogString = mDataFolderLocation + File.separator + "serverservice.log";
        // If the tail reads C:\a\serverservice.log and mDataFolderLocation is now C:\b, the
        // strings differ and the tail moves to C:\b\serverservice.log.
        boolean serviceDataDirChanged = !serviceLogString.equals(mLogFileTail.getFileName());
        // if the user changed the datadir, stop the previous service log and start with the new one
        if(serviceDataDirChanged) {
            mLogFileTail.stop();
            mLogFileTail.start(serviceLogString);
        }

        // update autorestart property
		this.mServerServiceControl.setAutoStart(this.mAutoStart.isSelected());

    	// start it again
        this.mServerServiceControl.startService();
    	
        // check, if it's really running
    	if (!this.mServerServiceControl.isRunning()) {
    		throw new ServerServiceException(Message.Arg(this.mStrBundle, "svc.ctrl.not.running"),
                                                         5);
    	}
    }
    
    /**
     * Counts the config's own modified flag, which relies on UpdateServerConfig having run, plus
     * an auto-start toggle since the last Save.
     */
    private boolean IsChanged() {
    	return(mServerConfiguration.isModified() || (this.mAutoStart.isSelected() != this.mCurrentServiceStatus));
    }

    /**
     * If no system-wide "ServerDataDir" is set, this offers a per-user "data" folder from user
     * preferences. Accepting it sets only the folder field, which Save later records.
     */
    private void CheckForUserDataFolder() {
        // check, if we already have a server data dir in the system prefs
            
        if(mPreferences.get("ServerDataDir", null) != null) {
            return;
        }

        Preferences prefNode = Preferences.userNodeForPackage(this.mInstanceClass);
        String value = prefNode.get("data", null);

        if(value == null) {
            return;
        }

        int result = JOptionPane.showConfirmDialog(this, 
                                                   Message.Arg(this.mStrBundle, "server.found.user.df", Message.Arg(this.mStrBundle, "mf.title"), value), 
                                                   Message.Arg(this.mStrBundle, "server.info"), 
                                                   JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

        if(result != JOptionPane.YES_OPTION) {
            return;
        }

        this.mDataFolder.setText(value);
    }

    /**
     * Each time the window is shown, it checks for a per-user data folder; hiding skips the check.
     */
    public void setVisible(boolean value) {
        super.setVisible(value);
        
        if(value) {
            CheckForUserDataFolder();
        }
    }

    /**
     * Pushes the widgets into the config first so edits count as changes, and an invalid port
     * cancels the close. Yes saves and leaves the window open, while No or no changes hides it and
     * exits with status 0.
     */
    private void DoClose() {
    	if(!UpdateServerConfig()) {
    		return;
    	}
    	
    	if(IsChanged()) {
    		int result = JOptionPane.showConfirmDialog(this, Message.Arg(mStrBundle, "server.changed"),
            Message.Arg(mStrBundle, "warning"), JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
            
            if (result == JOptionPane.YES_OPTION) {
                Save();
            }
            else {
                setVisible(false);	
                AbstractApplication.Exit(0);
            }
    	}
    	else {
            setVisible(false);	
            AbstractApplication.Exit(0);
    	}
    }
    
    /**
     * Message area that doubles as a LogSink; text arrives from other threads and is applied
     * through invokeLater.
     */
    private class LogMessagesDisplay extends JTextArea implements LogSink {
        private boolean mNeedsClear = false;

        public LogMessagesDisplay() {
        }

        /**
         * Acts only when mNeedsClear is set: it resets the flag and appends an empty string on the
         * UI thread, which keeps the text and moves the caret to the end.
         */
        public void Clear() {
            if(!mNeedsClear) {
                return;
            }

            mNeedsClear = false;
                                
            // always update the text in the UI thread
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
                	UpdateServerMessages("", true);
        		}
        	});
        }

        /**
         * value must be final for the Runnable; each call posts one append to the UI thread, so
         * chunks keep their order.
         */
        public void Print(final String value) {
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
                	UpdateServerMessages(value, true);
        		}
        	});
        }
        
        public boolean NeedsClear() {
            return(false);
        }
    }
}
