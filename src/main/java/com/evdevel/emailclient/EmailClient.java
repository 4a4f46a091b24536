/*
 * Mail client panel that lists mail folders in a tree, shows the selected folder's messages in a
 * sortable, filterable table, and shows the selected message in a detail pane below the table.
 * Selecting a folder leads to a reload of the messages panel. That reload reads MailStore, merges
 * sent-history rows, recomputes per-folder unread counts and refills the table on the event
 * thread. Selecting a row then shows the message and stores its read flag in application storage.
 * Retrieval runs on background threads, serialized by one shared lock, and fetches messages over
 * POP or IMAP from up to three configured accounts, skipping ids already stored. A polling thread
 * started by the constructor triggers retrievals on the project's interval, and static helpers
 * turn raw message lines into plain body text or into reply, forward, print and export text.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.EmailSendListener;
import com.evdevel.EmailsChangeListener;
import com.evdevel.data.InputData;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.contexthelp.ContextHelpTopic;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.TextPrinter;
import com.evdevel.util.WebUtils;
import com.evdevel.ui.util.IconSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Seqence:
 * * Folders
 * * many messages
 * * one message selected
 */
public final class EmailClient extends ToolPanelBase implements EmailsChangeListener, EmailSendListener {

    /**
     * Column widths are stored per column by appending the index, so column 2 uses
     * "EmailClient.ColumnWidth2". The last-folder key stores the folder's display name, not an id.
     */
    private static final String COLUMN_WIDTH_KEY = "EmailClient.ColumnWidth";
    private static final String SPLITTER_LOCATION_KEY = "EmailClient.SplitterLocation";
    private static final String SORT_CRITERIA_KEY = "EmailClient.SortCriteria";
    private static final String SORT_ORDER_KEY = "EmailClient.SortOrder";
    private static final String LAST_FOLDER_KEY = "EmailClient.LastSelectedMailFolder";
    /**
     * Passed to the detail panel when the table has no selection, so the panel always receives an
     * Email object.
     */
    private static final Email EMPTY_MESSAGE = new Email();

    private FolderTreePanel folderPanel;
    private MessagesPanel messagesPanel;
    /**
     * Holds the last DATA_CHANGED event that arrived while the panel was hidden;
     * processPendingEvent replays it and then sets it back to null.
     */
    private DataListener pendingEvent;
    private SimpleFilterPane filterPane;
    
    /**
     * Read from preferences by restoreSettings. FolderTreePanel.loadData uses it once to choose
     * the folder to select and then sets it to null.
     */
    private String lastSelectedFolder;
    
    /**
     * These topics are created in createContextHelp and attached to the side panel, toolbar, table
     * and detail panel as those are built, so they must exist before createTopPanel and getPanel
     * run.
     */
    private ContextHelpTopic sidePanelHelp;
    private ContextHelpTopic toolbarHelp;
    private ContextHelpTopic tableHelp;
    private ContextHelpTopic messagePanelHelp;
    private ContextHelpSet contextHelp;
    
    /**
     * Unread counts per folder type
     */
    private Hashtable unreadCounts = new Hashtable();

    /**
     * Unique ids of the messages already stored
     */
    private HashSet retrievedIds = new HashSet();
    /**
     * Static, so every EmailClient instance shares it and only one retrieval run proceeds at a
     * time in the whole application; a second request waits on the lock instead of running
     * alongside.
     */
    private static final Object retrieveLock = new Object();

    /**
     * Prefix of the application storage key that holds an email's read flag; the full key is this
     * prefix followed by the email id.
     */
    public static final String READ_KEY = "Email.Read";
    /**
     * True while a retrieval run is active. It is written only through
     * MessagesPanel.setRetrieving, which stores the negation of its argument, and it is read when
     * the toolbar buttons are first built.
     */
    private boolean retrieving = false;
    /**
     * Set by the stop button. retrieveFrom checks it before connecting and before each message, so
     * a stop takes effect at the next message boundary, not in the middle of a download.
     */
    private boolean stopRequested = false;
    /**
     * Application storage key that remembers the directory of the last export.
     */
    private static final String EXPORT_PATH_KEY = "Last.Email.Export.Path";

    /**
     * Order matters here. Help topics are created first because the panel factories attach them,
     * and the listener registrations route project and email changes into handleEvent and
     * EmailsChanged. The messages panel is linked to the folder panel as its dependent before any
     * load can happen. The polling thread starts last, after every field it uses has been set.
     */
    public EmailClient(final AbstractProject db, int usageCount) {
        super(db, usageCount);
        
        createContextHelp();
        getProject().addListener(this);
        AbstractApplication.AddEmailsChangedListener(this);
        folderPanel = new FolderTreePanel(this);
        messagesPanel = new MessagesPanel(this);
        folderPanel.setDependentPanel(messagesPanel);
        // When the filter pane calls FilterData, the messages panel is queued for reload, and
        // matchesFilter reads the current filter text during that reload.
        filterPane = new SimpleFilterPane(AbstractApplication.getResources()) {
            @Override
            public void FilterData() {
                refreshMessages();
            }
        };

        // Registers this panel so that emailSent runs after a send, which refreshes the message
        // list.
        AbstractApplication.SetSendEmailListener(this);
        
        // start the polling thread
        new MailPollingThread().start();
    }
    
    
    /**
     * The left and right panels are empty placeholders; the folder tree goes into the top panel
     * instead.
     */
    @Override
    protected JPanel createLeftPanel() {
        return new JPanel();
    }

    @Override
    protected JPanel createRightPanel() {
        return new JPanel();
    }

    /**
     * Builds the folder tree with the unread-count renderer under a raised header label and hides
     * the root handles. The side panel help topic is attached here, so createContextHelp must
     * already have run.
     */
    @Override
    protected JPanel createTopPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(folderPanel.createTreePanel(new TreeRenderer()), BorderLayout.CENTER);
        folderPanel.getTree().setShowsRootHandles(false);
        
        JLabel label = new JLabel(Message.Arg(AbstractApplication.getResources(), "email.folders"));
        label.setBorder(
                BorderFactory.createCompoundBorder(
                        SingleBevelBorder.CreateRaised(),
                        BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        panel.add(label, BorderLayout.NORTH);
        sidePanelHelp.attachTo(panel);
        return panel;
    }

    /**
     * The center and bottom slots both receive the panel from MessagesPanel.getPanel, which builds
     * it on the first call and returns the cached instance afterwards.
     */
    @Override
    protected JComponent createCenterComponent() {
        return messagesPanel.getPanel();
    }

    @Override
    protected JPanel createBottomPanel() {
        return messagesPanel.getPanel();
    }
    
    /**
     * Builds the help set lazily on the first call. The nested createContextHelp calls inside the
     * block return the set just assigned to contextHelp, so the recursion stops at one level.
     * Later calls return the same set and leave the topic fields unchanged.
     */
    @Override
    public ContextHelpSet createContextHelp() {
        if (contextHelp == null) {
            contextHelp = new ContextHelpSet();
            createContextHelp().add(ContextHelpFactory.create("emailclient", null));
    
            sidePanelHelp = ContextHelpFactory.create("emailclient-sidepanel", null);
            createContextHelp().add(sidePanelHelp);
            createContextHelp().add(ContextHelpFactory.create("emailclient-sent", null));
    
            toolbarHelp = ContextHelpFactory.create("emailclient-toolbar", null);
            createContextHelp().add(toolbarHelp);

            tableHelp = ContextHelpFactory.create("emailclient-messagetable", null);
            createContextHelp().add(tableHelp);
            
            messagePanelHelp = ContextHelpFactory.create("emailclient-messagepanel", null);
            createContextHelp().add(messagePanelHelp);
            
        }
        return contextHelp;
    }
    
    /**
     * Hides the root handles again, then follows the data-changed path, which reloads the folder
     * tree now or defers the reload while the panel is hidden.
     */
    @Override
    public void updateContent() {
        folderPanel.getTree().setShowsRootHandles(false);
        handleEvent(new DataListener(DataListener.DATA_CHANGED));
    }

    @Override
    public void setScale(double factor) { }

    @Override
    public String getTitle3() {
        return Message.Arg(AbstractApplication.getResources(), "addressbook.email");
    }

    /**
     * Restores sort order, splitter position, column widths and the last folder from project
     * preferences. Sorting defaults to criterion 3, ascending. A stored splitter value of -1, the
     * default when nothing was saved, falls back to a proportional divider at 0.5.
     */
    @Override
    public void restoreSettings() {
        boolean ascending = getProject().getPreferences().getBoolean(SORT_ORDER_KEY, true);
        int selectedCriteria = getProject().getPreferences().getInt(SORT_CRITERIA_KEY, 3);
        messagesPanel.messageTable.SetComparatorCriteriaAndOrder(selectedCriteria, ascending);

        int splitPanePos = getProject().getPreferences().getInt(SPLITTER_LOCATION_KEY, -1);
        if (splitPanePos != -1) {
            messagesPanel.splitPane.setDividerLocation(splitPanePos);
        } else {
            messagesPanel.splitPane.setDividerLocation(0.5);
        }
        
        // Marking a reset makes the next folder load ignore the current tree selection. Clearing
        // the filter text means the restored view starts unfiltered.
        folderPanel.markSelectionReset();
        messagesPanel.resetPanel();
        filterPane.SetFilterText("");
        
        // Default widths by column index: column 0 gets 350, column 3 gets 100, column 4 gets 50
        // and every other column 200. A saved value under COLUMN_WIDTH_KEY plus the index
        // overrides each default.
        TableColumnModel colModel = messagesPanel.messageTable.getColumnModel();
        for (int i = 0; i < colModel.getColumnCount(); i++) {
            TableColumn column = colModel.getColumn(i);
            int defWidth = 200;
            if (i == 0) {
                defWidth = 350;
            }
            if (i == 3) {
                defWidth = 100;
            }
            if (i == 4) {
                defWidth = 50;
            }
            
            int width = getProject().getPreferences().getInt(COLUMN_WIDTH_KEY + i, defWidth);
            column.setPreferredWidth(width);
            column.setWidth(width);
        }
        
        // Consumed by the next FolderTreePanel.loadData, which selects the folder that was open
        // when settings were saved.
        lastSelectedFolder = getProject().getPreferences().getString(LAST_FOLDER_KEY, "");
    }

    /**
     * While the panel is hidden, the event is parked through setPendingEvent. While it is visible,
     * only DATA_CHANGED does anything: it queues the folder panel, whose loadData rebuilds the
     * tree and restores a selection.
     */
    @Override
    public void handleEvent(DataListener event) {
        if (isPanelVisible() == false) {
            setPendingEvent(event);
        } else if (event.isType(DataListener.DATA_CHANGED)) {
            Vector panels = new Vector();
            panels.add(this.folderPanel);
            addActions(panels);
        }
    }

    /**
     * Mirrors restoreSettings: stores the sort state, divider position, selected folder name and
     * each column's width by index. Both methods must use the same keys and the same column order.
     */
    @Override
    public void saveSettings() {
        getProject().getPreferences().putInt(SORT_CRITERIA_KEY, messagesPanel.messageTable.GetSelectedCriteria());
        getProject().getPreferences().putBoolean(SORT_ORDER_KEY, messagesPanel.messageTable.GetOrder());
        getProject().getPreferences().putInt(SPLITTER_LOCATION_KEY, messagesPanel.splitPane.getDividerLocation());
        getProject().getPreferences().putString(LAST_FOLDER_KEY, folderPanel.getSelectedFolderName());

        TableColumnModel colModel = messagesPanel.messageTable.getColumnModel();
        for (int i = 0; i < colModel.getColumnCount(); i++) {
            TableColumn column = colModel.getColumn(i);
            int width = column.getWidth();
            getProject().getPreferences().putInt(COLUMN_WIDTH_KEY + i, width);
        }
    }

    /**
     * Only DATA_CHANGED events are kept, and a newer one replaces an older one, so at most one
     * reload is pending however many events arrive while the panel is hidden.
     */
    @Override
    public void setPendingEvent(DataListener newEvent) {
        if (newEvent.isType(DataListener.DATA_CHANGED)) {
            pendingEvent = newEvent;
        }
    }

    /**
     * With nothing pending, the folder panel is queued only if it was never loaded, which gives
     * the first load when the panel is shown. A pending DATA_CHANGED forces a full folder reload
     * and is then cleared.
     */
    @Override
    public void processPendingEvent() {
        if (pendingEvent == null) {
            Vector panels = new Vector();
            if (this.folderPanel.isLoaded() == false) {
                panels.add(this.folderPanel);
            }
            if (panels.size() > 0) {
                addActions(panels);
            }
        } else {
            if (pendingEvent.isType(DataListener.DATA_CHANGED)) {
                Vector panels = new Vector();
                panels.add(this.folderPanel);
                addActions(panels);
            }
            pendingEvent = null;
        }
    }
    
    /**
     * Reached through the application's email change listener; it takes the same path as a project
     * data change.
     */
    public void EmailsChanged() {
        updateContent();
    }

    public void emailSent() {
        refreshMessages();
    }

    /**
     * Queues only the messages panel, so the folder tree keeps its nodes and selection while the
     * panel's loadData rereads the selected folder.
     */
    private void refreshMessages() {
        Vector panels = new Vector();
        panels.add(this.messagesPanel);
        addActions(panels);
    }
    
    public void refresh() {
        refreshMessages();
    }
    
    /**
     * An email that is already read returns at once, so selecting a read message again writes
     * nothing. Otherwise the flag is set on the object and stored under READ_KEY plus the id, and
     * unread counts are recomputed from storage. The tree and table are then repainted on the
     * event thread, directly when called from it or through invokeLater from a background thread.
     */
    public void markAsRead(final Email email) {
        if (email.isRead()) {
            return;
        }
        email.setRead(true);
        AbstractApplication.GetApplicationStorage().putBoolean(EmailClient.READ_KEY + email.getId(), true);
        try {
            updateUnreadCounts();
        } catch (SQLite.Exception e) {
            AbstractApplication.log(Level.INFO, "Could not retrieve unread messages");
        }
        
        // updateUI reinstalls the tree's UI delegate, which recomputes row sizes, so a label that
        // gains or loses its count and bold font is laid out again.
        if (EventQueue.isDispatchThread()) {
            folderPanel.getTree().repaint();
            folderPanel.getTree().updateUI();
            messagesPanel.messageTable.repaint();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    folderPanel.getTree().repaint();
                    folderPanel.getTree().updateUI();
                    messagesPanel.messageTable.repaint();
                }
            });
        }
    }
    
    /**
     * Emails that are not movable are skipped without notice. Each movable one is moved by
     * MailStore from source to dest, and one refresh follows the whole batch. Example: three
     * selected emails with one not movable means two moves and one refresh.
     */
    public void moveEmails(Vector emails, MailFolder source, MailFolder dest) {
        for (int i = 0; i < emails.size(); i++) {
            Email email = (Email) emails.get(i);
            if (email.isMovable()) {
                MailStore.move(source, dest, email);
            }
        }
        
        refreshMessages();
    }

    /**
     * Rebuilds unreadCounts from scratch. For each folder, an id counts as unread when application
     * storage has no true read flag for it. Only positive counts are stored, keyed by folder type,
     * so TreeRenderer shows the plain label when the key is absent. Example: a folder holding 5
     * ids, 2 of them flagged read, gets the entry 3 and is drawn bold as its name followed by "
     * (3)".
     */
    public void updateUnreadCounts() throws SQLite.Exception{
        unreadCounts.clear();
        ArrayList folderList = folderPanel.getFolders();
        for (int i = 0; i < folderList.size(); i++) {
            MailFolder f = (MailFolder) folderList.get(i);
            HashSet allIds = MailStore.getIds(f);
            int unread = 0;
            for (Iterator it = allIds.iterator(); it.hasNext();) {
                String id = (String) it.next();
                if (AbstractApplication.GetApplicationStorage().getBoolean(EmailClient.READ_KEY + id, false) == false) {
                    unread++;
                }
            }
            if (unread > 0) {
                unreadCounts.put(f.getFolderType(), unread);
            }
        }
    }
    
    /**
     * Fetches new messages from one account and returns how many were stored. The protocol chooses
     * the retriever: 0 selects POP and any other value selects IMAP. Errors from connect reach the
     * caller before the try block, so disconnect runs only after a successful connect.
     */
    private int retrieveFrom(MailFolder srcFolder) throws Throwable {
        int emails = 0;

        if (stopRequested) {
            return emails;
        }

        MailRetriever retriever = null;
        if (srcFolder.getProtocol() == 0) {
            retriever = new PopRetriever();
        } else {
            retriever = new ImapRetriever();
        }
        retriever.connect(srcFolder.getUser(), 
                srcFolder.getPort(),
                srcFolder.getServer(),
                srcFolder.getPassword(),
                srcFolder.getSecurity());
        
        try {
        // The retriever receives the uids already stored for this folder and returns the message
        // numbers to walk through.
        Vector allIds = retriever.getMessageNumbers(MailStore.getKnownUids(srcFolder));
        for (int idx = 0; idx < allIds.size(); idx++) {
            if (stopRequested) {
                break;
            }
            
            Integer id = (Integer) allIds.get(idx);
            // The progress status counts from 1, for example message 3 of 10 on the account's
            // server.
            AbstractUserInterface.getSettings().setStatus(
                    Message.Arg(AbstractApplication.getResources(), "email.retrieve.status", "" + (idx + 1), "" + allIds.size(), srcFolder.getServer()));
            // The store id is the MD5 of the lowercased server and user joined by a tab, followed
            // by the server's uid. The same uid on two accounts gives different ids, while
            // differences only in letter case of the server or user give the same id.
            String uniqueId = AbstractApplication.getStringMD5(
                    (srcFolder.getServer().toLowerCase() + "\t" + srcFolder.getUser().toLowerCase())) + retriever.getUid(id.intValue());

            // check to see if we already have this message
            
            if (!retrievedIds.contains(uniqueId)) {
                // Only ids not yet in retrievedIds reach this download; reloadRetrievedIds fills
                // that set before the run starts.
                Email email = retriever.retrieve(id);
                email.setId(uniqueId);
                MailStore.store(srcFolder, email);
                emails++;
            }
        }
        // When nothing new was stored, the status line names the account as user@server.
        if (emails == 0) {
            AbstractUserInterface.getSettings().setStatus(Message.Arg(AbstractApplication.getResources(),"email.retrieve.nomessage", srcFolder.getUser() + "@" + srcFolder.getServer()));
        }
        } finally {
            // Runs after every connected session, including after a stop request or a failed
            // download.
            retriever.disconnect();
        }
        return emails;
    }
    
    /**
     * Starts one background retrieval run and returns at once. The run takes the shared
     * retrieveLock, so requests from the button and from the polling thread queue up. It then
     * disables the retrieve button and waits in one-second steps until the panel has finished
     * loading and no project update is running. Finally it queries up to three accounts in a fixed
     * order.
     */
    private synchronized void retrieveMail() {
        stopRequested = false;
        
        new BackgroundTask() {
            @Override
            public void run() {
                synchronized (retrieveLock) {
                    // setRetrieving(false) marks the run as active: the retrieve button turns off
                    // and the stop button turns on.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            messagesPanel.setRetrieving(false);
                        }
                    });
                    // Retrieval never overlaps a panel load or a project update; this wait has no
                    // upper bound.
                    while (EmailClient.this.isLoading() || 
                            AbstractProject.isUpdateRunning()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Refreshes the known ids from the store so that messages stored by earlier
                    // runs are skipped.
                    reloadRetrievedIds();
                    int emailNb = 0;
                    try {
                        // Each account is queried only when it exists and has a non-empty server.
                        // A Throwable from any account skips the remaining accounts and is only
                        // logged, but the button state is still restored below.
                        MailFolder mf = AbstractApplication.GetMailSettings();
                        if (mf != null && mf.getServer().length() > 0) {
                            emailNb += retrieveFrom(mf);
                        }

                        mf = AbstractApplication.GetMailContactSettings();
                        if (mf != null && mf.getServer().length() > 0) {
                            emailNb += retrieveFrom(mf);
                        }
                        mf = getProject().getEmailClient();
                        if (mf != null && mf.getServer().length() > 0) {
                            emailNb += retrieveFrom(mf);
                        }
                        // Replaces the progress text with the "ds" resource once every account has
                        // been queried.
                        AbstractUserInterface.getSettings().setStatus(Message.Arg(AbstractApplication.getResources(), "ds"));
                    } catch (Throwable t) {
                        AbstractApplication.log(Level.INFO, "Could not retrieve emails from POP3", t);
                    }
                    // setRetrieving(true) re-enables retrieval and disables the stop button.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            messagesPanel.setRetrieving(true);
                        }
                    });
                    // The message list is refreshed only when at least one email was stored.
                    if (emailNb > 0) {
                        refreshMessages();
                    }
                    // Cleared after each run, so a retrieval queued on the lock is not cancelled.
                    stopRequested = false;
                }
            }
        }.start();
    }

    /**
     * Builds the quoted text for a reply. It starts with a blank line and the localized "wrote"
     * heading, then From, To, Subject and Date lines, a blank line, and the original body lines
     * from the given folder, each ending in a newline. The date is the email's Julian day,
     * formatted by the application date formatter, followed by the time from its seconds value.
     */
    private static String buildReplyText(Email src, MailFolder srcFolder) {
        StringBuffer buff = new StringBuffer();
        
        buff.append("\n");
        buff.append(Message.Arg(AbstractApplication.getResources(), "email.wrote") + "\n");
        buff.append(Message.Arg(AbstractApplication.getResources(), "email.from") + ": ");
        buff.append(src.getFrom());
        buff.append("\n");
        buff.append(Message.Arg(AbstractApplication.getResources(), "email.to") + ": ");
        buff.append(src.getTo());
        buff.append("\n");

        buff.append(Message.Arg(AbstractApplication.getResources(), "email.subject1") + ": ");
        buff.append(src.getSubject());
        buff.append("\n");

        JulianDay d = new JulianDay(src.getJulianDate());
        String dateAndTime = AbstractApplication.GetDateFormatter().format(d.GetGregorianDate())
            + " " + MessageTable.GetFormattedTimeInSeconds(src.getTimeInSeconds());

        buff.append(Message.Arg(AbstractApplication.getResources(), "date") + ": ");
        buff.append(dateAndTime);
        
        buff.append("\n");
        buff.append("\n");

        String[] text = src.getBodyLines(srcFolder);
        for (int i = 0; i < text.length; i++) {
            buff.append(text[i] + "\n");
        }
        return buff.toString();
    }
    
    /**
     * Produces the same layout as buildReplyText; the only difference is the heading, which uses
     * the forwarded-message resource.
     */
    private static String buildForwardText(Email src, MailFolder srcFolder) {
        StringBuffer buff = new StringBuffer();
        
        buff.append("\n");
        buff.append(Message.Arg(AbstractApplication.getResources(), "fwd.message") + "\n");
        buff.append(Message.Arg(AbstractApplication.getResources(), "email.from") + ": ");
        buff.append(src.getFrom());
        buff.append("\n");
        buff.append(Message.Arg(AbstractApplication.getResources(), "email.to") + ": ");
        buff.append(src.getTo());
        buff.append("\n");
        
        buff.append(Message.Arg(AbstractApplication.getResources(), "email.subject1") + ": ");
        buff.append(src.getSubject());
        buff.append("\n");

        JulianDay d = new JulianDay(src.getJulianDate());
        String dateAndTime = AbstractApplication.GetDateFormatter().format(d.GetGregorianDate())
            + " " + MessageTable.GetFormattedTimeInSeconds(src.getTimeInSeconds());

        buff.append(Message.Arg(AbstractApplication.getResources(), "date") + ": ");
        buff.append(dateAndTime);
        
        buff.append("\n");
        buff.append("\n");

        String[] text = src.getBodyLines(srcFolder);
        for (int i = 0; i < text.length; i++) {
            buff.append(text[i] + "\n");
        }
        return buff.toString();
    }
    
    /**
     * Decides whether a line is a separator rather than a MIME boundary. A trimmed line made only
     * of dashes always counts, and an empty or blank line also counts because the dash loop has
     * nothing to reject. Any other line starting with "-" counts unless the next line starts with
     * content-type or content-transfer-encoding. Example: "--abc" followed by "Content-Type:
     * text/plain" returns false; the last line has no next line, so any dash-led last line returns
     * true.
     */
    private static boolean isQuoteLine(String string, String nextString) {
        boolean isQuote = false;

        // check dashed separator first
        String line = string.toLowerCase();
        line = line.trim();
        isQuote = true;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) != '-') {
                isQuote = false;
                break;
            }
        }
        if (isQuote) {
            return true;
        }

        isQuote = line.startsWith("-");
        if (isQuote) {
            if (nextString != null && (
                    nextString.toLowerCase().trim().startsWith("content-type")
                ||
                    nextString.toLowerCase().trim().startsWith("content-transfer-encoding")                    
                )) {
                isQuote = false;
            }
        }
        
        return isQuote;
    }
    
    /**
     * Converts only text containing "<html>" in any letter case; other text is returned unchanged.
     * The order matters: entities are replaced, then scripts, comments and styles are removed so
     * their contents do not survive as text. Sentence-ending tags become newlines before the final
     * tag strip, which would otherwise leave no tags to turn into line breaks.
     */
    private static String cleanHtml(String text) {
        
        if (text.toLowerCase().indexOf("<html>") == -1) {
            return text;
        }
        
        text = WebUtils.ReplaceHTMLSpecialEntities(text);
        text = WebUtils.RemoveCommentsAndScripts(text);
        text = WebUtils.RemoveStyles(text);
        text = WebUtils.ReplaceSentenceEndedTags(text, "\n");
        text = WebUtils.RemoveTags(text);        
        
        return text;
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/emailenv.png"));
    }

    @Override
    public String getTitle() {
        return Message.Arg(AbstractApplication.getResources(), "email.client.desc");
    }

    /**
     * Opens a compose dialog with the recipient filled in; unlike the toolbar actions, it does not
     * check first for a configured sender.
     */
    public void openComposeDialog(String defaultTo) {
        EmailComposeDialog dlg = new EmailComposeDialog(Message.Arg(AbstractApplication.getResources(), "email.write"), getProject());
        dlg.SetTo(defaultTo);
        dlg.setVisible(true);
    }

    /**
     * Replaces the in-memory id set with every id stored for the current folders, so retrieveFrom
     * also sees messages stored since the last reload.
     */
    public void reloadRetrievedIds() {
        retrievedIds.clear();
        retrievedIds.addAll(MailStore.getAllIds(folderPanel.getFolders()));
    }

    /**
     * Pairs a slice of message text with the charset name found in its MIME part headers;
     * extractBody supplies "ASCII" when no charset was found.
     */
    public static class TextPart {
        private String text;
        private String charset;
        
        public TextPart(String text, String charset) {
            this.text = text;
            this.charset = charset;
        }        

        public String getText() {
            return text;
        }

        public String getCharset() {
            return charset;
        }
    }    
    
    /**
     * Low-priority background loop that triggers retrievals; the constructor starts one instance,
     * which runs for the life of the client.
     */
    class MailPollingThread extends BackgroundTask {
        private boolean firstRun = true;
        
        public MailPollingThread() {
            this.setPriority(MIN_PRIORITY);
        }
        
        /**
         * Never returns; each pollOnce call is one cycle of waiting and possibly retrieving.
         */
        @Override
        public void run() {
            while (true) {
                pollOnce();
            }
        }

        /**
         * Sleeps one second, then branches on the project's auto-retrieve flag. When the flag is
         * on, the first cycle retrieves only if retrieve-on-startup is set, every later cycle
         * retrieves, and the cycle then waits out the interval in one-second steps. When the flag
         * is off, the first cycle may still retrieve on startup.
         */
        public void pollOnce() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) { }
                if (getProject().isAutoRetrieveEnabled()) {                
                    // firstRun is cleared on the first cycle in either branch, so the startup
                    // retrieval happens at most once.
                    if (firstRun) {
                        firstRun = false;
                        if (getProject().isRetrieveOnStartup()) {
                            retrieveMail();
                        }
                    } else {
                        retrieveMail();
                    }
                    
                    // Example: an interval of 5 gives 300 one-second sleeps. The wait ends early
                    // when auto-retrieve is switched off or the interval setting changes.
                    // Returning starts the next cycle, which retrieves again right away and then
                    // waits the new interval.
                    int actualInterval = getProject().getRetrieveInterval();
                    int seconds = getProject().getRetrieveInterval() * 60;
                    for (int i = 0; i < seconds; i++) {
                            try {
                                Thread.sleep(1000);
                                if (getProject().isAutoRetrieveEnabled() == false) {
                                    return;
                                }
                            } catch (InterruptedException ie) { }
                            if (getProject().isAutoRetrieveEnabled() == false || actualInterval != getProject().getRetrieveInterval()) {
                                return;
                            }
                    }
                } else { // small recheck, once every 5 seconds, to see if autoretrieve is on
                    if (firstRun) {
                        firstRun = false;
                        if (getProject().isRetrieveOnStartup()) {
                            retrieveMail();
                        }
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) { }
                }
        }
    }

    /**
     * Empties the trash on a background thread while a wait dialog is shown. The dialog is opened
     * and closed on the event thread, and the message list is refreshed afterwards.
     */
    class EmptyTrashAction extends AbstractAction {
        public EmptyTrashAction() {
            this.putValue(SMALL_ICON, IconSet.EMPTY_TRASH);
            this.putValue(SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getResources(), "empty.trash"));
        }
        public void actionPerformed(ActionEvent ae) {
            // show the pleasewait dlg
            final PleaseWait dlg = new PleaseWait(null, AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResources(), "reg.send.wait"), false);
            new BackgroundTask() {
                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            dlg.display();
                        }
                    });
                    // Runs on the background thread, so the event thread stays free to paint the
                    // wait dialog during the store operation.
                    MailStore.emptyTrash();
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            dlg.close();
                        }
                    });
                    refreshMessages();
                }
            }.start();
        }
    }

    
    /**
     * Moves the selected emails from the current folder to the trash folder. An empty selection
     * does nothing, and moveEmails leaves emails that are not movable where they are.
     */
    class SendToTrashAction extends AbstractAction {
        public SendToTrashAction() {
            this.putValue(SMALL_ICON, IconSet.TRASH);
            this.putValue(SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getResources(), "send.to.trash"));
        }
        public void actionPerformed(ActionEvent ae) {
            Vector emails = messagesPanel.getSelectedEmails();
            if (emails.size() == 0) {
                return;
            }
            moveEmails(emails, folderPanel.getSelectedFolder(), MailFolder.getTrashFolder());
        }
    }
    
    /**
     * Opens a compose dialog addressed to the selected email's sender, with "Re: " in front of its
     * subject and the quoted text from buildReplyText. With no selection it does nothing; with no
     * configured sender account it shows an error dialog instead.
     */
    class ReplyEmailAction extends AbstractAction {
        public ReplyEmailAction() {
            this.putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reply.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reply16.png")));
            this.putValue(SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getResources(), "email.reply"));
        }
        public void actionPerformed(ActionEvent ae) {
            Email src = messagesPanel.getSelectedEmail();
            if (src == null) {
                return;
            }
            // The dialog title is this action's tooltip text.
            EmailComposeDialog dlg = new EmailComposeDialog((String) this.getValue(Action.SHORT_DESCRIPTION), getProject());
            if (dlg.HasAnyEmailConfigured() == false) {
                JOptionPane.showMessageDialog(
                    AbstractUserInterface.GetFrame(),
                    Message.Arg(AbstractApplication.getResources(), "mail.no.sender"), 
                    Message.Arg(AbstractApplication.getResources(), "error"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            dlg.SetSubject("Re: " + src.getSubject());
            dlg.SetTo(src.getFrom());
            MailFolder folder = folderPanel.getSelectedFolder();
            dlg.SetMessage(buildReplyText(src, folder));
            
            dlg.setVisible(true);            
        }
    }

    /**
     * Works like the reply action but uses "Fwd: " and buildForwardText, and leaves the recipient
     * empty.
     */
    class FwdEmailAction extends AbstractAction {

        public FwdEmailAction() {
            this.putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/forward.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/forward16.png")));
            this.putValue(SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getResources(), "email.fwd"));
        }
        public void actionPerformed(ActionEvent ae) {
            Email src = messagesPanel.getSelectedEmail();
            if (src == null) {
                return;
            }
            EmailComposeDialog dlg = new EmailComposeDialog((String) this.getValue(Action.SHORT_DESCRIPTION), getProject());
            if (dlg.HasAnyEmailConfigured() == false) {
                JOptionPane.showMessageDialog(
                    AbstractUserInterface.GetFrame(),
                    Message.Arg(AbstractApplication.getResources(), "mail.no.sender"), 
                    Message.Arg(AbstractApplication.getResources(), "error"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            dlg.SetSubject("Fwd: " + src.getSubject());
            MailFolder folder = folderPanel.getSelectedFolder();
            dlg.SetMessage(buildForwardText(src, folder));
            
            dlg.setVisible(true);            
        }
    }

    /**
     * Opens an empty compose dialog after the same sender check used by reply and forward.
     */
    class WriteEmailAction extends AbstractAction {

        public WriteEmailAction() {
            this.putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/write.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/write16.png")));
            this.putValue(SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getResources(), "email.write"));
        }
        public void actionPerformed(ActionEvent ae) {
            EmailComposeDialog dlg = new EmailComposeDialog((String) this.getValue(Action.SHORT_DESCRIPTION), getProject());
            if (dlg.HasAnyEmailConfigured() == false) {
                JOptionPane.showMessageDialog(
                    AbstractUserInterface.GetFrame(),
                    Message.Arg(AbstractApplication.getResources(), "mail.no.sender"), 
                    Message.Arg(AbstractApplication.getResources(), "error"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            dlg.setVisible(true);            
        }
    }

    class RetrieveEmailsAction extends AbstractAction {
        public RetrieveEmailsAction() {
            this.putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/get-mail.png")));
            this.putValue(SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getResources(), "email.retrieve"));
        }
        public void actionPerformed(ActionEvent ae) {
            retrieveMail();
        }
    }

    /**
     * Only sets the stop flag. The running retrieval notices it at its next check and ends after
     * disconnecting.
     */
    class StopRetrievingAction extends AbstractAction {
        public StopRetrievingAction() {
            this.putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/Stop.png")));
            this.putValue(SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getResources(), "o.t"));
        }
        public void actionPerformed(ActionEvent ae) {
            stopRequested = true;
        }
    }
    
    /**
     * Prints the selected email as laid out by formatEmailText; printEmail does the printing on a
     * background thread.
     */
    class PrintEmailAction extends AbstractAction {
        public PrintEmailAction() {
            this.putValue(SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getResources(), "action.print"));
            this.putValue(SMALL_ICON, IconSet.PRINT);
        }
        public void actionPerformed(ActionEvent a) {
            Email email = messagesPanel.getSelectedEmail();
            if (email == null) {
                return;
            }
            printEmail(email);
        }
    }
    
    /**
     * Writes the selected email as formatted text to a file the user picks. The chooser opens in
     * the last export directory, or in the user's home directory the first time. A name without a
     * dot gets ".txt" appended, so "note" becomes "note.txt" while "note.eml" is kept. Write
     * failures are only logged.
     */
    class ExportEmail extends AbstractAction {
        public ExportEmail() {
            this.putValue(SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getResources(), "export.email"));
            this.putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/exportemail.png")));
        }
        public void actionPerformed(ActionEvent a) {
            Email email = messagesPanel.getSelectedEmail();
            if (email == null) {
                return;
            }

            // select the file
            String lastPath = AbstractApplication.GetApplicationStorage().getString(EXPORT_PATH_KEY, System.getProperty("user.home"));
            JFileChooser fc = new JFileChooser(lastPath);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            int returnVal = fc.showOpenDialog(AbstractUserInterface.GetFrame());
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }
            
            File file = fc.getSelectedFile();
            if (file == null) {
                return;
            }

            String path = file.getPath();
            if (file.getName().indexOf(".") == -1) {
                file = new File(path + ".txt");
            }
            
            // The parent directory, not the file itself, is stored, so the next export opens in
            // the same place.
            AbstractApplication.GetApplicationStorage().putString(EXPORT_PATH_KEY, file.getParentFile().getAbsolutePath());
            String emailText = formatEmailText(email, folderPanel.getSelectedFolder());
            try {
                FileUtils.writeFile(file.getAbsolutePath(), emailText);
            } catch (IOException ioe) {
                AbstractApplication.log(Level.INFO, "Cannot write file content " + file.getAbsolutePath(), ioe);
            }
        }
    }

    /**
     * Message table, detail pane and toolbar, loaded as a chart panel. loadData reads the selected
     * folder's emails, merges sent-history rows from searchResults, and refills the table on the
     * event thread.
     */
    class MessagesPanel extends ChartBase implements InputChangeListener {

        private ResultSet searchResults = new ResultSet();        
        private MessageTable messageTable = new MessageTable();
        private EmailMessagePanel messageDetailPanel;
        /**
         * Preference key prefix for the id of the last selected message. There is one entry per
         * folder type, so each folder reopens on its own last message.
         */
        private static final String SELECTED_TYPE_KEY = "EmailClient.SelectedMessage.ForType";
        
        private JPanel panel;
        private JSplitPane splitPane;
        
        private JButton sendToTrashButton;
        private JButton emptyTrashButton;
        private JButton retrieveButton;
        private JButton stopButton;
        
        /**
         * Wires up the table. Selection changes drive the detail pane, the button states, the
         * remembered selection and read marking. A popup click selects the row under the pointer
         * and opens the context menu, and the Delete key works as the trash button.
         */
        public MessagesPanel(ToolPanelBase toolPanel) {
            super(toolPanel);
            messageDetailPanel = new EmailMessagePanel(EmailClient.this);
            messageTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    // With no selected message, EMPTY_MESSAGE stands in, so the detail pane shows
                    // an empty email and the trash button is disabled.
                    public void valueChanged(ListSelectionEvent e) {
                        Email email = messageTable.GetSelectedMessage();
                        if (email == null) {
                            email = EMPTY_MESSAGE;
                            updateButtonStates(false);
                        } else {
                            updateButtonStates(messageTable.HasAnyMovableEmailsSelected());
                        }
                        messageDetailPanel.SetMessage(email, folderPanel.getSelectedFolder()); 
                        getProject().getPreferences().putString(SELECTED_TYPE_KEY + folderPanel.getSelectedFolderId(), email.getId());
                        markAsRead(email);
                    }
                });
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            messageTable.addMouseListener(new MouseListener() {
                public void mouseExited(MouseEvent e) {
                }
                public void mouseEntered(MouseEvent e) {
                }
                public void mouseClicked(MouseEvent e) {
                }
                
                // The popup trigger is checked on both press and release, because platforms differ
                // in which of the two mouse events carries it.
                public void mousePressed(MouseEvent e) {
                    handlePopup(e);
                }
                public void mouseReleased(MouseEvent e) {
                    handlePopup(e);
                }
                
                private void handlePopup(MouseEvent e) {
                    if (!e.isPopupTrigger()) {
                        return;
                    }
                    int row = messageTable.rowAtPoint(e.getPoint());
                    // A click outside any row (-1) keeps the current selection. Otherwise the
                    // clicked row becomes the only selection, so the menu acts on that row.
                    if (row != -1) {
                        messageTable.getSelectionModel().clearSelection();
                        messageTable.getSelectionModel().addSelectionInterval(row, row);
                    }
                    showContextMenu((JComponent) e.getComponent(), e.getX(), e.getY());
                }
            });
            messageTable.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent e) {
                }
                public void keyReleased(KeyEvent e) {
                }
                public void keyTyped(KeyEvent e) {
                    // Fires only with no modifier keys held, and clicks the trash button only when
                    // it is enabled, so the key follows the same rules as the toolbar.
                    if (e.getKeyChar() == (char) 127 // delete key
                        && e.getModifiers() == 0) {
                        if (sendToTrashButton.isEnabled()) {
                            sendToTrashButton.doClick();
                        }
                    }
                }
            });
        }
        
        public boolean hasMovableSelection() {
            return messageTable.HasAnyMovableEmailsSelected();
        }
        
        public Email getSelectedEmail() {
            return messageTable.GetSelectedMessage();
        }
        
        public Vector getSelectedEmails() {
            return messageTable.GetSelectedMessages();
        }
        
        /**
         * Calls CleanupAll on the shared result set each time it is requested; loadData later
         * reads history rows from this same object.
         */
        @Override
        public AbstractResultSet getResultSet() {
            searchResults.CleanupAll();
            return searchResults;
        }
        
        @Override
        public JulianDay getStartDate() {
            return null;
        }
        
        @Override
        public JulianDay getEndDate() {
            return null;
        }
        
        @Override
        public int getMaxRows() {
            return -1;
        }
        
        @Override
        public String getPanelId() {
            return "EmailClient.MessagesPanel";
        }
        
        /**
         * The query depends on the selected folder's type, which is -1 when no folder is selected.
         */
        @Override
        public String getQuery() {
            return DatabaseQueries.forFolderType(folderPanel.getSelectedFolderId());
        }
        
        @Override
        public int getDateInterval() {
            return 1;
        }
        
        /**
         * Case-insensitive substring match of the filter text against from, to, subject, header
         * info and extra info, returning at the first hit. Body lines are fetched and searched
         * only when none of those fields match.
         */
        private boolean matchesFilter(Email email) {
            String text = filterPane.GetFilterText().toLowerCase();
            if (email.getFrom().toLowerCase().indexOf(text)
                     != -1) {
                return true;
            }
            if (email.getTo().toLowerCase().indexOf(text) != -1) {
                return true;
            }

            if (email.getSubject().toLowerCase().indexOf(text) != -1) {
                return true;
            }
            if (email.getHeaderInfo().toLowerCase().indexOf(text) != -1) {
                return true;
            }

            if (email.getExtraInfo().toLowerCase().indexOf(text) != -1) {
                return true;
            }

            // search in the body
            String[] body = email.getBodyLines(folderPanel.getSelectedFolder());
            if (body != null) {
                for (int i = 0; i < body.length; i++) {
                    if (body[i].toLowerCase().indexOf(text) != -1) {
                        return true;
                    }
                }    
            }
            return false;
        }

        /**
         * The row index is taken before anything else because SetMessages replaces the table rows.
         * Stored messages of the selected folder are kept only if they pass the filter. When the
         * application shows history in the sent folder, rows from searchResults go through the
         * same filter. Unread counts are recomputed, then the table is refilled and the selection
         * restored on the event thread.
         */
        @Override
        public void loadData() {
            // remember the current selection
            int oldSelectedRow = messageTable.getSelectedRow();
            // read all emails of the selected folder
            Vector emails = new Vector();
            Vector recs = MailStore.getMessages(folderPanel.getSelectedFolder());
            for (int i = 0; i < recs.size(); i++) {
                Email email = (Email) recs.get(i);
                if (matchesFilter(email)) {
                    emails.add(email);
                }
            }
            
            // add the sent history, if enabled
            if (AbstractApplication.ShowHistoryInSent()) {
                // Each history row is a String array: 0 from, 1 to, 2 subject, 3 date text, 4 the
                // value stored as dateOnly, 5 content, 7 time text, 8 read flag where "1" means
                // read, 9 processed date, 10 id.
                Vector rows = searchResults.GetRows();
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        String[] row = (String[]) rows.get(i);
                        Email email = new Email();
                        String from = row[0];
                        String to = row[1];
                        String subj = row[2];
                        String date = row[3];
                        String time = row[4];
                        String content = row[5];
                        String timeText = row[7];
                        String readFlag = row[8];
                        String procDate = row[9];
                        String id = row[10];
                        boolean read = readFlag.equals("1");
                        // Integer.parseInt on the processed date has no fallback here, so column 9
                        // must hold an integer.
                        int procDateInt = Integer.parseInt(procDate);
                        int timeInSeconds = -1;
                        // A numeric time text is taken as seconds and also enables dateOnly;
                        // otherwise timeInSeconds stays -1 and the raw text is kept. Example:
                        // "3600" sets 3600 seconds, while "10:00" is stored as time text.
                        try {
                            timeInSeconds = Integer.parseInt(timeText);
                        } catch (Throwable t) { }
                        email.setProcessedDate(procDateInt);
                        email.setId(id);
                        email.setRead(read);
                        email.setFrom(from);
                        email.setTo(to);
                        email.setSubject(subj);
                        email.setDateText(date);
                        email.setContent(content);
                        int dateOnly = -1;
                        
                        // dateOnly stays -1 when column 4 is null, empty or blank.
                        if (time != null && time.trim().length() > 0) {
                            dateOnly = Integer.parseInt(time.trim());
                        }
                        if (timeInSeconds == -1) {
                            email.setTimeText(timeText);
                        } else {
                            email.setTimeInSeconds(timeInSeconds);
                            email.setDateOnly(dateOnly);
                        }

                        // History rows pass through the same filter as stored messages and are
                        // flagged with markAsHistory before being added.
                        if (matchesFilter(email)) {
                            email.markAsHistory();
                            emails.add(email);
                        }
                    }
                }
            }
            
            // A failure to count is logged, and the list is still shown.
            try {
                updateUnreadCounts();
            } catch (SQLite.Exception e) {
                AbstractApplication.log(Level.INFO, "Could not retrieve the number of unread emails", e);
            }
            // Final copy for the event-thread runnable. The remembered id for this folder type is
            // read now, on the loading thread.
            final Vector ems = emails;
            
            final String selectedId = getProject().getPreferences().getString(SELECTED_TYPE_KEY + folderPanel.getSelectedFolderId(), null);
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // SelectMessageOrRow receives both the remembered id and the row that was
                    // selected before the reload.
                    messageTable.SetMessages(ems, folderPanel.getSelectedFolderId(), true);

                    // and repaint all nodes
                    folderPanel.getTree().repaint();
                    folderPanel.getTree().updateUI();

                    messageTable.SelectMessageOrRow(selectedId, oldSelectedRow);
                }
            });
        }
        
        @Override
        public void updateView() {
        }
        
        /**
         * Builds the panel once and caches it. The table sits over the detail pane in a vertical
         * split, the toolbar is on the left of the top strip and the filter pane on the right.
         */
        public JPanel getPanel() {
            if (panel != null) {
                return panel;
            }
            panel = new JPanel(new BorderLayout());

            CustomScrollPane scroll = new CustomScrollPane(messageTable);
            splitPane.setTopComponent(scroll);
            splitPane.setBottomComponent(messageDetailPanel);
            panel.add(splitPane, BorderLayout.CENTER);
            
            JToolBar bar = new JToolBar();
            bar.setFloatable(false);

            // The initial enabled states follow the retrieving flag, so a panel built during a
            // retrieval shows stop enabled and retrieve disabled.
            retrieveButton = bar.add(new RetrieveEmailsAction());
            stopButton = bar.add(new StopRetrievingAction());
            
            retrieveButton.setFocusable(false);
            retrieveButton.setEnabled(!retrieving);
            stopButton.setFocusable(false);
            stopButton.setEnabled(retrieving);            

            bar.addSeparator();
            bar.add(new WriteEmailAction()).setFocusable(false);
            bar.add(new ReplyEmailAction()).setFocusable(false);
            bar.add(new FwdEmailAction()).setFocusable(false);
            bar.addSeparator();
            bar.add(new PrintEmailAction()).setFocusable(false);
            bar.add(new ExportEmail()).setFocusable(false);
            bar.addSeparator();
            sendToTrashButton = bar.add(new SendToTrashAction());
            sendToTrashButton.setFocusable(false);
            
            // Starts disabled; updateButtonStates enables it only while the trash folder is
            // selected.
            emptyTrashButton = bar.add(new EmptyTrashAction());
            emptyTrashButton.setFocusable(false);
            emptyTrashButton.setEnabled(false);
            
            JPanel leftBarPanel = new JPanel(new BorderLayout());
            leftBarPanel.add(bar, BorderLayout.WEST);
            JPanel rightBarPanel = new JPanel(new FlowLayout());
            rightBarPanel.add(filterPane);
            leftBarPanel.add(rightBarPanel, BorderLayout.EAST);
            
            panel.add(leftBarPanel, BorderLayout.NORTH);

            // Uses the help topics created in createContextHelp, which the constructor calls
            // first.
            toolbarHelp.attachTo(bar);
            tableHelp.attachTo(scroll);
            messagePanelHelp.attachTo(messageDetailPanel);
            
            return panel;
        }

        /**
         * Input changes and data changes both queue a reload of this panel.
         */
        public void inputChanged(InputChangedEvent changeEvent) {
            addAction(this);
        }

        public void dataChanged() {
            addAction(this);
        }

        /**
         * The buttons are null until getPanel builds them, hence the checks. In the trash folder
         * (type 4), sending to trash is disabled and emptying is enabled. In any other folder,
         * sending follows the argument and emptying is disabled.
         */
        public void updateButtonStates(boolean multipleMoveEnabled) {
            if (sendToTrashButton != null) {
                if (folderPanel.getSelectedFolderId() == FolderTreePanel.TRASH_FOLDER_TYPE_ID) {
                    sendToTrashButton.setEnabled(false);
                } else {
                    sendToTrashButton.setEnabled(multipleMoveEnabled);
                }
            }
            if (emptyTrashButton != null) {
                if (folderPanel.getSelectedFolderId() == FolderTreePanel.TRASH_FOLDER_TYPE_ID) {
                    emptyTrashButton.setEnabled(true);
                } else {
                    emptyTrashButton.setEnabled(false);
                }            
            
            }
        }
    
        /**
         * The argument means "retrieval may start". True enables retrieve, disables stop and
         * clears retrieving; false does the opposite.
         */
        public void setRetrieving(boolean val) {
            retrieving = !val;
            if (retrieveButton != null)  {
                retrieveButton.setEnabled(val);
            }
            if (stopButton != null) {
                stopButton.setEnabled(!val);
            }
        }
    }
    

    /**
     * Draws mail folder nodes with their unread count. A folder whose type has an entry in
     * unreadCounts shows "name (n)" in bold 12-point Dialog; other folders are plain. Leaf icons
     * are removed.
     */
    private class TreeRenderer extends DefaultTreeCellRenderer {
        private Font mPlainFont = new Font(Font.DIALOG, Font.PLAIN, 12);
        private Font mBoldFont = new Font(Font.DIALOG, Font.BOLD, 12);

        public TreeRenderer() {
            setLeafIcon(null);
        }

        @Override
        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
            // The superclass configures the label first, and the text and font set afterwards
            // override it for this cell. Nodes that hold no MailFolder keep the default rendering.
            Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value != null) {
                InputTreeNode node = (InputTreeNode) value;

                if (node.GetContent() instanceof MailFolder) {
                    MailFolder folder = (MailFolder) node.GetContent();
                    Integer folderType = folder.getFolderType();
                    if (!unreadCounts.containsKey(folderType)) {
                        this.setFont(mPlainFont);
                        this.setText(folder.toString());
                    } else {
                        Integer unreadCount = (Integer) unreadCounts.get(folderType);
                        this.setText(folder.toString() + " (" + unreadCount.toString() + ")");
                        this.setFont(mBoldFont);
                    }
                }
            }
            return comp;
        }
    }
    
    /**
     * Tree of mail folders: the configured accounts followed by the sent and trash folders.
     * loadData rebuilds the nodes and restores a selection by folder name.
     */
    class FolderTreePanel extends AbstractUITreeInputPanel {

        /**
         * Folder type of the trash folder, compared with getSelectedFolderId when button states
         * are set.
         */
        public static final int TRASH_FOLDER_TYPE_ID = 4;
        
        /**
         * Set by markSelectionReset so the next loadData ignores the current selection; cleared at
         * the end of that load.
         */
        private boolean folderSelectionReset = false;
        private ArrayList folders = new ArrayList();
        
        public FolderTreePanel(ToolPanelBase toolPanel) {
            super(toolPanel, TreeSelectionModel.SINGLE_TREE_SELECTION);
        }
        
        @Override
        public void onInputAdded(InputData data) {
        }

        @Override
        public void onInputRemoved(InputData data) {
        }

        /**
         * @return selected folder id
         */
        public int getSelectedFolderId() {
            // Returns the selected folder's type, or -1 when nothing is selected or the selected
            // node holds no MailFolder.
            int rv = -1;
            TreePath tp = getTree().getSelectionPath();
            if (tp != null) {
                InputTreeNode node = (InputTreeNode) tp.getLastPathComponent();
                if (node.GetContent() instanceof MailFolder) {
                    MailFolder mf = (MailFolder) node.GetContent();
                    rv = mf.getFolderType();
                }
            }            
            return rv;
        }
        
        /**
         * Returns null when nothing is selected or the node holds no MailFolder. Callers such as
         * the trash and move actions pass this value on as the source folder.
         */
        public MailFolder getSelectedFolder() {
            MailFolder rv = null;
            TreePath tp = getTree().getSelectionPath();
            if (tp != null) {
                InputTreeNode node = (InputTreeNode) tp.getLastPathComponent();
                if (node.GetContent() instanceof MailFolder) {
                    MailFolder mailFolder = (MailFolder) node.GetContent();
                    rv = mailFolder;
                }
            }            
            return rv;
        }
        
        @Override
        public AbstractResultSet getResultSet() {
            return null;
        }
        
        @Override
        public JulianDay getStartDate() {
            return null;
        }
        
        @Override
        public JulianDay getEndDate() {
            return null;
        }
        
        @Override
        public int getMaxRows() {
            return -1;
        }
        
        @Override
        public String getPanelId() {
            return "EmailClient.LeftInput";
        }
        
        @Override
        public String getQuery() {
            return null;
        }
        
        @Override
        public int getDateInterval() {
            return 1;
        }
        
        @Override
        public void updateView() {
        }

        public void markSelectionReset() {
            folderSelectionReset = true;
        }
        
        /**
         * Loads on first use. loadFolders always appends sent and trash, so after one load the
         * list is never empty, and later calls return the cached list until loadData reloads it.
         */
        public ArrayList getFolders() {
            if (folders.size() == 0) {
                loadFolders();
            }
            return folders;
        }
        
        /**
         * Returns the display name used as the stored preference value and by selectNode, or ""
         * when no folder is selected.
         */
        public String getSelectedFolderName() {
            String name = "";
            TreePath tp = getTree().getSelectionPath();
            if (tp != null) {
                InputTreeNode node = (InputTreeNode) tp.getLastPathComponent();
                if (node.GetContent() instanceof MailFolder) {
                    MailFolder mail = (MailFolder) node.GetContent();
                    name = mail.toString();
                }
            }            
            return name;
        }

        /**
         * The order is fixed: main mail account, contact-settings account, project account, then
         * sent and trash. Accounts with an empty server are left out, and the contact and project
         * accounts are also skipped when null.
         */
        public void loadFolders() {
            folders.clear();
            MailFolder mailFolder = AbstractApplication.GetMailSettings();
            if (mailFolder.getServer().length() > 0) {
                folders.add(mailFolder);
            }
            MailFolder addressBookMailFolder = AbstractApplication.GetMailContactSettings();
            if (addressBookMailFolder != null && addressBookMailFolder.getServer().length() > 0) {
                folders.add(addressBookMailFolder);
            }
            MailFolder emailClientFolder = getProject().getEmailClient();
            
            if (emailClientFolder != null && emailClientFolder.getServer().length() > 0) {
                folders.add(emailClientFolder);
            }
            folders.add(MailFolder.getSentFolder());
            folders.add(MailFolder.getTrashFolder());
        }
        
        /**
         * Reloads the folders, then rebuilds the tree on the event thread. The name to select is
         * the saved lastSelectedFolder, used once. Without it, the currently selected folder is
         * kept unless a reset was requested. If no node ends up selected, the first row is
         * selected.
         */
        @Override
        public void loadData() {
            loadFolders();
            // select the proper one on refresh as well
            setListening(false);
            // Listening is switched off before this runs, so removing nodes and reselecting fire
            // no selection events; notifySelection at the end reports the final choice once.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    TreePath reset = getTree().getSelectionPath();
                    String lastFolderName = null;
                    if (reset != null && folderSelectionReset == false) {
                        InputTreeNode node = (InputTreeNode) reset.getLastPathComponent();
                        if (node.GetContent() instanceof MailFolder) {
                            MailFolder mail = (MailFolder) node.GetContent();
                            lastFolderName = mail.toString();
                        }
                    }
                    removeAllNodes();
                    for (int i = 0; i < folders.size(); i++) {
                        MailFolder mf = (MailFolder) folders.get(i);
                        addNode(mf, null, Color.BLACK);
                    }
                    
                    reloadTree();
                    // get the last one too
                    if (lastSelectedFolder != null) {
                        lastFolderName = lastSelectedFolder;
                        lastSelectedFolder = null;
                    }

                    if (reset != null && folderSelectionReset == false 
                            && lastFolderName != null && lastFolderName.length() > 0) {
                        selectNode(lastFolderName, "");
                    } else {                        
                        if (lastFolderName != null) {
                            selectNode(lastFolderName, "");
                        }
                        // Falls back to the first row when the name matched no node or no name was
                        // available.
                        if (getTree().getSelectionPath() == null) {
                            try {
                                reset = getTree().getPathForRow(0);
                            } catch (Throwable t) {}
                            if (reset != null) {
                                InputTreeNode node = (InputTreeNode) reset.getLastPathComponent();
                                Object selection = node.GetContent();
                                if (selection != null) {
                                    String name = selection.toString();
                                    selectNode(name, "");
                                }
                            }                            
                        }
                    }
                    // Clearing the flag here makes a reset apply to a single load only.
                    folderSelectionReset = false;
                    setListening(true);
                    notifySelection();
                }
            });
        }
        
        public void dataChanged() {
        }
    }
    
    /**
     * Context menu for the table: write, reply and forward, plus one move item per folder when the
     * selection contains a movable email. Folders of type 3 get no move item. The selection is
     * captured when the menu opens, so a move acts on those emails even if the table selection
     * changes before the click.
     */
    public void showContextMenu(JComponent parent, int x, int y) {
        final Vector selected = messagesPanel.getSelectedEmails();
        
        if (selected.size() == 0) {
            return;
        }
        
        JPopupMenu popup = new JPopupMenu();
        final AbstractAction writeEmailAction;
        final AbstractAction replyEmailAction;
        final AbstractAction fwdEmailAction;
        
        // write
        writeEmailAction = new WriteEmailAction();
        JMenuItem item = new JMenuItem(
                (String) writeEmailAction.getValue(Action.SHORT_DESCRIPTION),
                    iconOf(writeEmailAction));
        item.addActionListener(writeEmailAction);
        popup.add(item);

        // reply
        replyEmailAction = new ReplyEmailAction();
        item = new JMenuItem(
                (String) replyEmailAction.getValue(Action.SHORT_DESCRIPTION), 
                iconOf(replyEmailAction));
        item.addActionListener(replyEmailAction);
        popup.add(item);

        // forward
        fwdEmailAction = new FwdEmailAction();
        item = new JMenuItem(
                (String) fwdEmailAction.getValue(Action.SHORT_DESCRIPTION),
                iconOf(fwdEmailAction));
        item.addActionListener(fwdEmailAction);
        popup.add(item);
        
        if (messagesPanel.hasMovableSelection()) {
            popup.addSeparator();
            ArrayList folders = folderPanel.getFolders();
            for (int i = 0; i < folders.size(); i++) {
                final MailFolder folder = (MailFolder) folders.get(i);
                if (folder.getFolderType() != 3) {
                    item = new JMenuItem(Message.Arg(AbstractApplication.getResources(), "email.move.to", folder.toString()), IconSet.MOVE);
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            moveEmails(selected, folderPanel.getSelectedFolder(), folder);
                        }
                    });
                    popup.add(item);
                }
            }
        }
        
        popup.show(parent, x, y);
    }
    
    /**
     * Returns the small icon that the write, reply and forward actions store under "TINY_ICON".
     */
    private ImageIcon iconOf(AbstractAction action) {
        return (ImageIcon) action.getValue("TINY_ICON");
    }
        
    /**
     * Turns raw body lines into plain text and keeps only the text/plain parts of a MIME message.
     * First, separator lines found by isQuoteLine get a character 0 prefix, so afterwards only
     * MIME boundary lines still start with "-". Text between boundaries is collected into TextPart
     * objects with their charset. Each part is decoded, and the joined result passes through
     * cleanHtml.
     */
    public static String extractBody(Email email) {
        String[] normal = email.getBodyLines(null);
        String[] full = new String[normal.length];
        for (int i = 0; i < normal.length; i++) {
            if (isQuoteLine(normal[i], i < normal.length - 1 ? normal[i + 1] : null)) {
                full[i] = (char) 0 + normal[i];
            } else {
                full[i] = normal[i];
            }
        }

        // For a plain message all three flags start true, so every line not led by "-" is body
        // text. A message that opens with the multi-part announcement starts with all three false,
        // and its first boundary line only switches mimeFormat on.
        boolean mimeFormat = true;
        boolean startedActualMail = true;
        boolean inPlainText = true;

        // Both spellings, multi-part and multipart, are recognised, compared after trimming and
        // lowercasing.
        if (full.length > 0) {
            if (full[0].trim().toLowerCase().startsWith("this is a multi-part message in mime format")
                || full[0].trim().toLowerCase().startsWith("this is a multipart message in mime format")
            ) {
                mimeFormat = false;
                startedActualMail = false;
                inPlainText = false;
            }
        }
        
        // for mime format, search only inside the Plain Text.
        Vector parts = new Vector();
        StringBuffer partBuff = new StringBuffer();
        String charset = null;
        // Within one MIME part, a line containing text/plain sets inPlainText, and header lines
        // before the blank line may supply the charset. The blank line sets startedActualMail, and
        // the lines after it are collected. The next boundary stores the part and resets both
        // flags and the charset, so a following text/html part is skipped.
        for (int i = 0; i < full.length; i++) {
            // Boundary line. Once MIME mode is on, it closes the current part; in a multi-part
            // message the first boundary only turns MIME mode on.
            if (full[i].startsWith("-")) {
                // is a quote line
                if (mimeFormat) {
                    startedActualMail = false;
                    inPlainText = false;
                    // the end of a part
                    if (partBuff.toString().length() > 0) {
                        parts.add(new TextPart(partBuff.toString(), charset == null ? "ASCII" : charset));
                    }
                    partBuff = new StringBuffer();
                    charset = null;
                } else {
                    mimeFormat = true;                    
                }
            } else {
                // Collected lines drop the character 0 marker. The append happens before the
                // blank-line check below, so the blank line that ends the headers is not added to
                // the text.
                if (mimeFormat && startedActualMail && inPlainText) {
                    String line = null;
                    if (full[i].length() > 0 && full[i].charAt(0) == (char) 0) {
                        // quote line
                        line = full[i].substring(1);
                    } else {
                        line = full[i];
                    }
                    
                    // Quoted-printable space handling: a line that is exactly "=20" is dropped,
                    // and "=20" elsewhere becomes a space. Only in those lines is a trailing
                    // soft-break "=" removed. Example: "Hello=20world=" becomes "Hello world".
                    if (line.equals("=20")) {
                        continue;
                    }
                    
                    if (line.indexOf("=20") != -1) {
                        line = line.replaceAll("[=]20", " ");                        
                        if (line.endsWith("=")) {
                            line = line.substring(0, line.length() - 1);
                        }
                    }
                    partBuff.append(line + "\n");
                }

                if (mimeFormat && inPlainText && full[i].trim().length() == 0) {
                    // found the mail start marker
                    startedActualMail = true;
                }
                if (mimeFormat && full[i].toLowerCase().indexOf("text/plain") != -1) {
                    // now we are in the plain text boundary part
                    inPlainText = true;
                }
                
                // Only the first charset found in a part's headers is kept.
                if (mimeFormat && !startedActualMail && inPlainText) {
                    // see if charset is available on this line..
                    if (charset == null) {
                        charset = extractCharsetFrom(full[i]);
                    }
                }
            }
        }
        // The last part has no boundary after it, so it is stored here; its charset defaults to
        // "ASCII" as well.
        if (partBuff.toString().length() > 0) {
            parts.add(new TextPart(partBuff.toString(), charset == null ? "ASCII" : charset));
        }
        StringBuffer buff = new StringBuffer();
        // decode the parts first
        for (int i = 0; i < parts.size(); i++) {
            TextPart part = (TextPart) parts.get(i);
            // decode it using the charset
            try {
                // decodeText already falls back to the raw text; anything still thrown skips only
                // this part and the other parts are kept.
                String decoded = decodeText(part.getText(), part.getCharset());
                buff.append(decoded);
            } catch (Throwable t) { }
        }
        
        return cleanHtml(buff.toString());
    }
    
    private static String extractCharsetFrom(String line) {
        return parseCharset(line);
    }
    
    /**
     * Reads the charset value from a header line such as 'Content-Type: text/plain;
     * charset="UTF-8"; format=flowed'. After the first "charset" (in any letter case) and the '='
     * that follows it, characters up to the first ';' are kept if they are letters, digits, '-',
     * ':', '_' or '.'. Quotes and spaces drop out, giving UTF-8 here. Returns null when there is
     * no "charset" or no '='.
     */
    private static String parseCharset(String chunk) {
        if (chunk == null) {
            return null;
        }
        int index = chunk.toLowerCase().indexOf("charset");
        if (index == -1) {
            return null;
        }
        chunk = chunk.substring(index + "charset".length());
        index = chunk.indexOf('=');
        if (index == -1) {
            return null;
        }
        chunk = chunk.substring(index + 1).trim();
        
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < chunk.length(); i++) {
            char c = chunk.charAt(i);
            if (c == ';') {
                break;
            }
            if ((c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '-'
                || c == ':'
                || c == '_'
                || c == '.'
            ) {
                buff.append(c);
            }
        }
        return buff.toString();
    }
    
    /**
     * Re-encodes the string with the platform default charset and decodes those bytes with the
     * named charset. On any failure, including an unknown charset name, it logs and returns the
     * text unchanged.
     */
    private static String decodeText(String text, String charsetName) {
       try {
           Charset charset = Charset.forName(charsetName);
           CharsetDecoder decoder = charset.newDecoder();
           byte[] bytes = text.getBytes();
           ByteBuffer bbuf = ByteBuffer.allocate(bytes.length);
           // The mark is set at position 0, put moves the position to the end, and reset returns
           // it to 0, so the decoder reads every byte; the limit already equals the full length.
           bbuf.mark();
           bbuf.put(bytes, 0, bytes.length);
           bbuf.reset();
           CharBuffer cbuf = decoder.decode(bbuf);
           return cbuf.toString();
       } catch (Throwable t) {
           AbstractApplication.log(Level.INFO, "Could not decode email body with encoding [" + charsetName + "]", t);
       }
       return text;
    }

    /**
     * Printing starts on a background thread, and the folder used for the body lines is read from
     * the tree selection when that thread runs.
     */
    private void printEmail(final Email email) {
        new BackgroundTask() {
            @Override
            public void run() {            
                TextPrinter.print(formatEmailText(email, folderPanel.getSelectedFolder()));
            }
        }.start();
    }

    /**
     * Lays out the From, To, Subject and Date header block followed by the body lines; print and
     * export both use it. It is the reply layout without the leading blank line and heading.
     */
    private static String formatEmailText(Email email, MailFolder srcFolder) {
        StringBuffer buff = new StringBuffer();

        buff.append(Message.Arg(AbstractApplication.getResources(), "email.from") + ": ");
        buff.append(email.getFrom());
        buff.append("\n");
        buff.append(Message.Arg(AbstractApplication.getResources(), "email.to") + ": ");
        buff.append(email.getTo());
        buff.append("\n");

        buff.append(Message.Arg(AbstractApplication.getResources(), "email.subject1") + ": ");
        buff.append(email.getSubject());
        buff.append("\n");

        JulianDay d = new JulianDay(email.getJulianDate());
        String dateAndTime = AbstractApplication.GetDateFormatter().format(d.GetGregorianDate())
            + " " + MessageTable.GetFormattedTimeInSeconds(email.getTimeInSeconds());

        buff.append(Message.Arg(AbstractApplication.getResources(), "date") + ": ");
        buff.append(dateAndTime);
        
        buff.append("\n");
        buff.append("\n");

        String[] text = email.getBodyLines(srcFolder);
        for (int i = 0; i < text.length; i++) {
            buff.append(text[i] + "\n");
        }
        
        return buff.toString();
    }    
    
    /**
     * Returns a new, empty Hashtable on each call.
     */
    @Override
    public Hashtable getSettings() {
        return new Hashtable();
    }

    @Override
    public void applySettings(Hashtable settings) {
    }
}
