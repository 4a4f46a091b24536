/*
 * Lets the user query a chosen search engine for a domain or a search term, collects the returned
 * page URLs into an editable list, and hands that list back either to the caller or directly to
 * the project's stored targets or referrers. The constructor builds every control, restoring prior
 * settings from the project database, before laying the controls out. Import starts a modal
 * ImportProgressDialog whose worker fills a shared result list; when the worker finishes, the
 * result list replaces the contents of mList on the event thread. Closing with OK saves the
 * settings, and only then does GetTargets expose mList.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.BaseGatherWorker;
import com.evdevel.linkmanager.datagatherer.PageWorker;
import com.evdevel.linkmanager.datagatherer.SearchWorker2;
import com.evdevel.linkmanager.datagatherer.WorkerListener;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.searchengine.ISearchKeyword;
import com.evdevel.linkmanager.searchengine.ISearchTargets;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * class shows the list of webpage URLs obtained from using the supplied
 * Search Engine with the specified domain
 * User can add particular URLs to the targets list or to the referrers
 */
public class ImportTargetsFromSearchEngines extends EscapeDialog
{
    /**
     * Owner used to centre the dialog when it is shown.
     */
    private JFrame mParent;
    /**
     * Supplies the database where settings persist and the storage that receives imported URLs.
     */
    private Project mProject;
    /**
     * When false, a plain OK button is created instead of the add-as-targets and add-as-referrers
     * buttons.
     */
    private boolean mShowAddbuttons;
    private boolean mShowAddTargets;
    /**
     * Backing data for mUIList; the progress dialog refills it and RemoveSelected edits it, and
     * mUIList is re-fed from it after each change.
     */
    private Vector mList;   // of Strings
    private JList mUIList;
    private JComboBox mSearchEnginesCombo;
    private JTextField mDomain;
    private JTextField mSearchDepth;
    private JCheckBox mGoAllTheWay;
    private JButton mRemove;
    private JButton mImport;
    private JButton mOkButton;
    private JButton mAddTargets;
    private JButton mAddReferrers;
    private JButton mCancelButton;
    /**
     * Set by Close; GetTargets returns the list only when this is true.
     */
    private boolean mOk = false;
    private AbstractAction mImportAction;
    private JCheckBox mIgnoreParameters;
    private JComboBox mImportMode;

    /**
     * Database key for the search depth; -1 stored under this key means "get all".
     */
    public static final String kImportTargetsSearchDepth = "ImportTargetsSearchDepth";
    public static final String kImportTargetsDomain = "ImportTargetsDomain";
    public static final String kSEIndex = "ImportTargetsSEIndex";
    public static final String kIgnoreParams = "ImportTargetsIgnoreParams";
    public static final String kImportMode = "ImportTargetsImportMode";

    /**
     * Stays -1 unless one of the add buttons closes the dialog, which lets
     * ShowImportFromSearchEngines tell a cancel from an add.
     */
    private int mAction = -1;
    public static final int kAddAsProjectURLsAction = 0;
    public static final int kAddAsReferrerURLsAction = 1;

    /**
     * Controls must exist before CreateMainPanel places them, so the two calls keep this order.
     */
    public ImportTargetsFromSearchEngines(JFrame parent, Project project,
                                          boolean showAddButtons, boolean showAddTargets)
    {
        super(parent, Message.Arg(Application.getResources(), "button.import"), true);
        mShowAddbuttons = showAddButtons;
        mShowAddTargets = showAddTargets;
        mParent = parent;
        mProject = project;
        InitializeComponents();
        CreateMainPanel();
    }

    /**
     * The dialog is modal, so setVisible(true) blocks until Close hides it; callers read GetAction
     * and GetTargets afterwards.
     */
    public void ShowDialog()
    {
        setSize(500, 350);
        setLocationRelativeTo(mParent);
        setVisible(true);
    }

    /**
     * Runs only from Close(true), so settings changed and then cancelled are not kept.
     */
    private void SavePrefs()
    {
        // The checkbox overrides the text field: -1 is stored, and on the next open
        // InitializeComponents sees a negative depth and re-selects the checkbox.
        if(mGoAllTheWay.isSelected())
            mProject.getDatabase().setInt(kImportTargetsSearchDepth, -1);
        else
            mProject.getDatabase().setString(kImportTargetsSearchDepth, mSearchDepth.getText());
        mProject.getDatabase().setString(kImportTargetsDomain, mDomain.getText());
        int index = mSearchEnginesCombo.getSelectedIndex();
        mProject.getDatabase().setInt(kSEIndex, index);
        mProject.getDatabase().setBoolean(kIgnoreParams, mIgnoreParameters.isSelected());
        mProject.getDatabase().setInt(kImportMode, mImportMode.getSelectedIndex());
    }

    /**
     * Creates each control and seeds it from saved settings, falling back to defaults: mode index
     * 0, ignore parameters on, depth 20, empty domain, engine index 0.
     */
    private void InitializeComponents()
    {
        mList = new Vector();
        mUIList = new JList();
        mIgnoreParameters = new JCheckBox(Message.Arg(Application.getResources(), "import.from.ses.ignore.params"));

        mImportMode = new JCombo();
        mImportMode.addItem(Message.Arg(Application.getResources(), "csv.domain"));
        mImportMode.addItem(Message.Arg(AbstractApplication.getResources(), "search.term"));
        // The selection is restored before the listener is attached, so restoring it fires no
        // repaint.
        mImportMode.setSelectedIndex(mProject.getDatabase().getInt(kImportMode, 0));
        mImportMode.addItemListener(new ItemListener()
        {
            // ComboRenderer greys engines according to the current mode, so the engine combo must
            // repaint when the mode changes.
            public void itemStateChanged(ItemEvent e)
            {
                // if mSearchEnginesCombo not set yet, it wont be the one to trigger here
                if (mSearchEnginesCombo != null)
                    mSearchEnginesCombo.repaint();
            }
        });


        mIgnoreParameters.setSelected(mProject.getDatabase().getBoolean(kIgnoreParams, true));

        mSearchEnginesCombo = new JCombo();
        mSearchEnginesCombo.setRenderer(new ComboRenderer());
        mDomain = new JTextField();
        mSearchDepth = new JTextField(4);
        mGoAllTheWay = new JCheckBox(Message.Arg(Application.getResources(), "pref.tab.performance.getall"));
        // A stored depth of -1 selects "get all" and disables the depth field, matching what
        // SavePrefs wrote.
        int depth = mProject.getDatabase().getInt(kImportTargetsSearchDepth, 20);
        if(depth < 0)
        {
            mGoAllTheWay.setSelected(true);
            mSearchDepth.setEnabled(false);
        }
        else
        {
            mSearchDepth.setText(Integer.toString(depth));
        }
        String prev = mProject.getDatabase().getString(kImportTargetsDomain, "");
        mDomain.setText(prev);
        // listen to check-box status
        mGoAllTheWay.addActionListener(new ActionListener()
        {
            // Keeps the depth field editable only while "get all" is off; Import ignores the field
            // when the box is checked.
            public void actionPerformed(ActionEvent e)
            {
                mSearchDepth.setEnabled(!mGoAllTheWay.isSelected());
            }
        });
        mRemove = new JButton(Message.Arg(Application.getResources(), "button.remove"));
        mRemove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                RemoveSelected();
            }
        });
        mImport = new JButton(Message.Arg(Application.getResources(), "button.import"));
        // Shared by the Import button and the domain field, so pressing Enter in the field also
        // starts an import.
        mImportAction = new ImportAction();
        mImport.addActionListener(mImportAction);
        mDomain.addActionListener(mImportAction);
        // Exactly one set of closing buttons exists: OK only, or add-as-referrers plus, when
        // mShowAddTargets is set, add-as-targets; GetButtons adds whichever are non-null.
        if(!mShowAddbuttons)
        {
            mOkButton = new JButton(Message.Arg(Application.getResources(), "button.ok"));
            mOkButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Close(true);
                }
            });
        }
        else
        {
            if(mShowAddTargets)
            {
                mAddTargets = new JButton(Message.Arg(Application.getResources(), "add.as.targets"));
                mAddTargets.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        AddAsProjectURLs();
                    }
                });
            }
            mAddReferrers = new JButton(Message.Arg(Application.getResources(), "add.as.referrers"));
            mAddReferrers.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    AddAsReferrerURLs();
                }
            });
        }
        mCancelButton = new JButton(Message.Arg(Application.getResources(), "button.cancel"));
        mCancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Close(false);
            }
        });
        // Runs last because it reads mProject settings into the already created engine combo.
        FillSEsCombo();
    }

    /**
     * Hides rather than disposes, so callers can still read mOk, mAction and mList after the modal
     * call returns.
     */
    public void Close(boolean ok)
    {
        mOk = ok;
        if(mOk)
            SavePrefs();
        setVisible(false);
    }

    /**
     * Returns the live vector, not a copy, and null after a cancel.
     */
    public Vector GetTargets()
    {
        if(mOk)
            return mList;
        else
            return null;
    }

    /**
     * Sorts engine names alphabetically and keeps only engines that support at least one import
     * mode (targets or keyword), so the saved index refers to this filtered, sorted order.
     */
    private void FillSEsCombo()
    {
        Collection names = Application.GetSearchEngineManager().getSearchEngineNames();
        ArrayList sorted = new ArrayList(names);
        ArrayList available = new ArrayList();
        Collections.sort(sorted);
        for (Iterator iter = sorted.iterator(); iter.hasNext();)
        {
            String se = (String) iter.next();
            ISearchEngine eng = Application.GetSearchEngineManager().getSearchEngine(se);
            if(eng instanceof ISearchTargets || eng instanceof ISearchKeyword)
                available.add(eng);
        }
        // add the Search Engines
        for (Iterator iter = available.iterator(); iter.hasNext();)
        {
            ISearchEngine searchEngine = (ISearchEngine) iter.next();
            mSearchEnginesCombo.addItem(searchEngine);
        }
        // set the selected Search Engine
        int index = mProject.getDatabase().getInt(kSEIndex, 0);
        if(index < available.size())
            mSearchEnginesCombo.setSelectedIndex(index);
    }

    private void CreateMainPanel()
    {
        JPanel content = (JPanel)getContentPane();
        content.setLayout(new BorderLayout(3, 3));
        content.add(GetLeftPanel(), BorderLayout.CENTER);
        content.add(GetButtons(), BorderLayout.SOUTH);
        content.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    }

    /**
     * Stacks three rows above the result list: engine selection, mode plus domain text, and depth
     * options.
     */
    private JPanel GetLeftPanel()
    {
        JPanel left = new JPanel(new BorderLayout());

        JPanel filterPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        filterPanel.add(GetSearchEngineSelectionPanel(), gbc);
        gbc.gridy++;
        // The previous weightx is restored after the domain row, so only that row stretches
        // horizontally.
        double temp = gbc.weightx;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        filterPanel.add(GetDomainPanel(), gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;
        gbc.weightx = temp;
        filterPanel.add(GetSearchDepthPanel(), gbc);


        left.add(filterPanel, BorderLayout.NORTH);
        left.add(GetListPanel(), BorderLayout.CENTER);
        return left;
    }

    private JPanel GetSearchDepthPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 0, 3, 3);

        panel.add(new JLabel(Message.Arg(Application.getResources(), "search.depth") + ":"), gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        gbc.gridx++;
        panel.add(mSearchDepth, gbc);
        gbc.gridx++;
        panel.add(mGoAllTheWay, gbc);
        gbc.gridx++;
        panel.add(mIgnoreParameters, gbc);
        return panel;
    }

    private JPanel GetDomainPanel()
    {
        JPanel domain = new JPanel(new BorderLayout());
        domain.add(mImportMode, BorderLayout.WEST);
        domain.add(mDomain, BorderLayout.CENTER);
        return domain;
    }

    private JScrollPane GetListPanel()
    {
        return new CustomScrollPane(mUIList);
    }

    /**
     * Label at column 0 and engine combo at column 1, both anchored left.
     */
    private JPanel GetSearchEngineSelectionPanel()
    {
        JPanel se = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 0, 3, 3);
        gbc.gridx = 0;
        gbc.gridy = 0;
        se.add(new JLabel(Message.Arg(Application.getResources(), "cr.se") + ":"));
        gbc.insets = new Insets(3, 3, 3, 3);
        gbc.gridx = 1;
        se.add(mSearchEnginesCombo, gbc);
        return se;
    }

    /**
     * Import and Remove sit on the left; the closing buttons that were created sit on the right,
     * with Cancel last.
     */
    private JPanel GetButtons()
    {
        JPanel leftButtons = new JPanel(new GridLayout(1, 2, 3, 3));
        leftButtons.add(mImport);
        leftButtons.add(mRemove);

        JPanel rightButtons = new JPanel(new GridLayout(1, 2, 3, 3));
        if(mOkButton != null)
            rightButtons.add(mOkButton);
        if(mAddTargets != null)
            rightButtons.add(mAddTargets);
        if(mAddReferrers != null)
            rightButtons.add(mAddReferrers);
        rightButtons.add(mCancelButton);

        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(leftButtons, BorderLayout.WEST);
        buttons.add(rightButtons, BorderLayout.EAST);
        return buttons;
    }

    /**
     * Removes each selected string from mList by equality, then re-feeds the whole vector so the
     * JList shows the change.
     */
    private void RemoveSelected()
    {
        Object[] selected = mUIList.getSelectedValues();

        if(selected == null) return;

        for(int i=0; i<selected.length; i++)
        {
            mList.remove(selected[i]);
        }

        mUIList.setListData(mList);
    }

    /**
     * Validates in a fixed order: depth first (error dialog on non-numeric text), then the domain
     * (an empty or blank entry returns silently), then whether the engine supports the chosen
     * mode. Only after all three checks pass does the progress dialog start.
     */
    public void Import()
    {
        ISearchEngine se = (ISearchEngine) mSearchEnginesCombo.getSelectedItem();
        String domain = mDomain.getText();
        String sdept = mSearchDepth.getText();
        // The -2 is never used: both branches below either assign sd or return.
        int sd = -2;
        if(mGoAllTheWay.isSelected())
            sd = -1;
        else
        {
            try
            {
                sd = Integer.parseInt(sdept);
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this,
                        Message.Arg(Application.getResources(), "sd.nan"),
                        Message.Arg(Application.getResources(), "warning"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // trim the domain text and check that remained a text
        String dom = domain.trim();
        if(dom.length() == 0)
            return;
        
        // Mode index 1 is "search term" and needs an ISearchKeyword engine; index 0 is "domain"
        // and needs ISearchTargets. A null selection fails either instanceof check, so it also
        // gets the warning.
        if(mImportMode.getSelectedIndex() == 1 && !(se instanceof ISearchKeyword))
        {
            JOptionPane.showMessageDialog(this,
                    Message.Arg(Application.getResources(), "search.term.not.avail"),
                    Message.Arg(Application.getResources(), "warning"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if(mImportMode.getSelectedIndex() == 0 && !(se instanceof ISearchTargets))
        {
            JOptionPane.showMessageDialog(this,
                    Message.Arg(Application.getResources(), "search.target.not.avail"),
                    Message.Arg(Application.getResources(), "warning"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        ImportProgressDialog dialog = new ImportProgressDialog(se, dom, sd, mProject);
        dialog.StartWorking();
    }

    public int GetAction()
    {
        return mAction;
    }

    /**
     * Closing with true also saves settings and makes GetTargets return the list.
     */
    private void AddAsProjectURLs()
    {
        mAction = kAddAsProjectURLsAction;
        Close(true);
    }

    private void AddAsReferrerURLs()
    {
        mAction = kAddAsReferrerURLsAction;
        Close(true);
    }

    /**
     * Opens the dialog with add buttons, so no OK button exists and a plain close leaves the
     * action at -1 and nothing is stored.
     */
    public static void ShowImportFromSearchEngines(Project project, JFrame f, boolean showAddAsTargets)
    {
        ImportTargetsFromSearchEngines ui = new ImportTargetsFromSearchEngines(f, project, true, showAddAsTargets);
        ui.ShowDialog();
        if(ui.GetAction() == -1)
            return;
        Vector urls = ui.GetTargets();
        // For the referrer action, each URL string becomes a GatheredProspectURL in the
        // "Keyword/Domain search" category, which is fetched or created; strings that throw
        // MalformedURLException are skipped and the rest are passed to reloadLinks.
        if(ui.GetAction() == ImportTargetsFromSearchEngines.kAddAsProjectURLsAction)
            project.getStorage().saveTargetUrls(urls);
        else
        {
            Vector referrerCategories = project.getStorage().getReferrerCategories();
            ReferrerCategory temp = project.getStorage().getOrCreateReferrerCategory("Keyword/Domain search", referrerCategories);
            Vector gathered = new Vector();
            for (int i = 0, n = urls.size(); i < n; i++)
            {
                String s = (String) urls.get(i);
                try
                {
                    GatheredProspectURL g = new GatheredProspectURL(s);
                    g.SetReferrerCategory(temp);
                    gathered.add(g);
                }
                catch (MalformedURLException e)
                {
                    // nothing here
                }
            }
            project.reloadLinks(gathered);
        }
    }

    /**
     * Both the Import button and Enter in the domain field route here.
     */
    class ImportAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            Import();
        }
    }

    /**
     * class shows a dialog containing progress report about
     * the import that is performed by this object
     */
    class ImportProgressDialog extends JDialog implements WorkerListener
    {
        /**
         * Maximum is set to 100 in CreateDialog, and NotifyWorkerProgress writes the worker's
         * first argument into it directly.
         */
        private JProgressBar mProgress;
        private JLabel mProgressDescription;
        private JLabel mInfoLabel;
        private JButton mCancel;
        private BaseGatherWorker mWorker;
        private ISearchEngine mSearchEngine;
        private String mDomainStr;
        private int mSrcDepth;
        /**
         * Passed to the worker, which fills it; its contents reach mList only after
         * NotifyWorkerFinished.
         */
        private ArrayList mResults;
        /**
         * Set only by NotifyWorkerFinished; it decides whether Stop copies results into the outer
         * list.
         */
        private boolean mFinished = false;

        /**
         * DO_NOTHING_ON_CLOSE means the window close box has no effect; the dialog is hidden only
         * through Cancel or a worker callback.
         */
        public ImportProgressDialog(ISearchEngine searchEngine, String domain, int srcDept, Project project)
        {
            super(ImportTargetsFromSearchEngines.this, Message.Arg(Application.getResources(), "button.import"), true);
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            mSearchEngine = searchEngine;
            mDomainStr = domain;
            mSrcDepth = srcDept;
            mResults = new ArrayList();
            // Domain mode uses SearchWorker2 and search-term mode uses PageWorker; both receive
            // the same depth, engine, shared result list, query text, this dialog as listener,
            // proxy settings and ignore-parameters flag.
            if(mImportMode.getSelectedIndex() == 0)
                mWorker = new SearchWorker2(new MultiThreadedHttpConnectionManager(),
                            mSrcDepth, 3, mSearchEngine,
                            mResults, mDomainStr, ImportProgressDialog.this, AbstractApplication.GetDefaultProxySettings(),
                                mIgnoreParameters.isSelected());
            else
                mWorker = new PageWorker(new MultiThreadedHttpConnectionManager(),
                            mSrcDepth, 3, mSearchEngine,
                            mResults, mDomainStr, ImportProgressDialog.this,
                            AbstractApplication.GetDefaultProxySettings(), mIgnoreParameters.isSelected());
            
            CreateDialog();
        }

        /**
         * Returns null while the worker has not reported completion.
         */
        public ArrayList GetResults()
        {
            if(!mFinished)
                return null;
            return mResults;
        }

        private void CreateDialog()
        {
            mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
            mProgress = new JProgressBar();
            mProgressDescription = new JLabel();
            mInfoLabel = new JLabel();

            mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Cancel();
                }
            });
            mProgress.setMaximum(100);
            JPanel content = (JPanel)getContentPane();
            content.setLayout(new BorderLayout());
            content.add(GetProgressPanel(), BorderLayout.CENTER);
            content.add(GetButtonPanel(), BorderLayout.SOUTH);
            content.setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 3));
            setSize(400, 200);
            setLocationRelativeTo(ImportTargetsFromSearchEngines.this);
        }

        private JPanel GetProgressPanel()
        {
            JPanel progress = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            progress.add(mProgressDescription, gbc);
            gbc.gridy++;
            progress.add(mProgress, gbc);
            gbc.gridy++;
            progress.add(mInfoLabel, gbc);
            return progress;
        }

        private JPanel GetButtonPanel()
        {
            JPanel buttons = new JPanel(new FlowLayout());
            buttons.add(mCancel);
            return buttons;
        }

        /**
         * setVisible(true) on a modal dialog blocks, so it is posted to the event thread from a
         * background task; StartWorking then returns at once and can start the worker.
         */
        public void StartWorking()
        {
            new BackgroundTask()
            {
                public void run()
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            setVisible(true);
                        }
                    });
                }
            }.start();
            mWorker.start();
        }

        /**
         * Replaces the outer list's contents rather than appending, so results from an earlier
         * import are discarded.
         */
        private void AddGathered()
        {
            mList.clear();
            if(mResults != null)
                mList.addAll(mResults);
        }

        /**
         * Both steps are posted to the event thread in order, so the dialog is hidden before the
         * list refresh runs; after a cancel or a failure mFinished is false and the visible list
         * is left unchanged.
         */
        private void Stop()
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setVisible(false);
                }
            });
            if(mFinished)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // mList is refilled and the JList updated together on the event thread.
                        AddGathered();
                        mUIList.setListData(mList);
                    }
                });
            }
        }

        /**
         * The worker is told to stop before the dialog closes; any partial results in mResults are
         * not copied.
         */
        private void Cancel()
        {
            mWorker.cancel();
            Stop();
        }

        private void Fail()
        {
            JOptionPane.showMessageDialog(this,
                    Message.Arg(Application.getResources(), "fail.se.targets", mSearchEngine.GetName()),
                    Message.Arg(Application.getResources(), "warning"),
                    JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Called from the worker's thread; all Swing updates are posted to the event thread. The
         * first value drives the progress bar and the second is shown in the info label.
         */
        public void NotifyWorkerProgress(final int trc, final int threads)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    mProgressDescription.setText(Message.Arg(Application.getResources(), "query.target.desc",
                            mSearchEngine.GetName(), mDomainStr));
                    mProgress.setValue(trc);
                    mInfoLabel.setText(Message.Arg(Application.getResources(), "retrieved.targets", Integer.toString(threads)));
                }
            });
        }

        public void NotifyWorkerStarted(){}

        public void NotifyWorkerFailed()
        {
            // The error message comes before Stop, so it appears while the progress dialog is
            // still open. Both run on the event thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    Fail();
                    Stop();
                }
            });
        }

        /**
         * The flag is set on the calling thread before Stop posts its event-thread work, so the
         * posted refresh sees it as true.
         */
        public void NotifyWorkerFinished()
        {
            mFinished = true;
            Stop();
        }
    }

    /**
     * Draws each engine with its display name and icon, and greys out engines that do not support
     * the current import mode. The greying only changes appearance; such an engine can still be
     * selected, so Import checks the mode again.
     */
    class ComboRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object is, int i, boolean iss, boolean chf)
        {
            Component c = super.getListCellRendererComponent(list, is, i, iss, chf);
            ISearchEngine se = (ISearchEngine) is;
            setText(se.GetDisplayName(se.GetName()));
            setIcon(se.GetImage(se.GetName()));
            if(mImportMode.getSelectedIndex() == 0 && !(se instanceof ISearchTargets))
                setEnabled(false);
            else
                if(mImportMode.getSelectedIndex() == 1 && !(se instanceof ISearchKeyword))
                    setEnabled(false);
            else
                setEnabled(true);
            return c;
        }
    }
}
