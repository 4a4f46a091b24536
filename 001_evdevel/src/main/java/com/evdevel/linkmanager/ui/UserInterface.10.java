package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.TriggerTemplateResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.ui.actions.TriggerActionManager;
import com.evdevel.linkmanager.ui.category.CategoryManager;
import com.evdevel.linkmanager.ui.wizard.gmapimporter.GoogleMapsWebpagesImportWizard;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.Layout;
import com.evdevel.ui.util.IconSet;
import com.evdevel.userlogger.LoggerDialog;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator2;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {

    /**
     * The bundle is read from Application once, when this class is loaded.
     */
    public static final ResourceBundle resourceBundle = Application.getResourceBundle();

    public static String featuresPath = "com/evdevel/linkmanager/features/features.xml";

    public final static int ONE_DAY_PROTECTION_INDEX = 0;

    class OpenProgressAction extends AbstractAction {

        public OpenProgressAction() {
            putValue(AbstractAction.NAME, ProgressPanel.errorReportTitle);
            putValue(AbstractAction.SHORT_DESCRIPTION, ProgressPanel.errorReportTitle);
            putValue(AbstractAction.SMALL_ICON, IconSet.icon);
            // The same icon serves as both the small and the tiny icon.
            putValue("TINY_ICON", IconSet.icon); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getProject().addProgressReport();
        }
    }

    class ShowLinkPageWizard extends AbstractAction {
        public ShowLinkPageWizard() {
            putValue(Action.NAME, Message.Arg(Application.getResourceBundle(), "gen.linkpages")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            ShowLinkPage();
        }
    }

    class GoogleMapsImportListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!LicenseManager.isEnterpriseOrHigher()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            // Only one Maps import wizard may be open at a time. The license check comes first, so
            // an unlicensed user never sees this warning.
            if (GoogleMapsWebpagesImportWizard.isOpen()) {
                JOptionPane.showMessageDialog(GetFrame(), getMessage("google.maps.importer.open"), getMessage("warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            new GoogleMapsWebpagesImportWizard(getProject());
        }
    }

    class TriggerTemplatesManager extends AbstractAction {
        private TriggerTemplateResultSet mRS;

        public TriggerTemplatesManager() {
            putValue(Action.NAME, getMessage("trigger.template.title") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
            putValue(SMALL_ICON, transparentIcon);
        }

        public void actionPerformed(ActionEvent e) {
            // Both license tiers are checked before right 5; the first failing check decides which
            // message appears.
            if(!LicenseManager.isStandardOrHigher()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if(!LicenseManager.isEnterpriseOrHigher()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if(!AbstractApplication.HasRight(5)) {
                showNoRightsWarning();
                return;
            }

            // The query runs as a project reader task; getReaderName labels it.
            ProjectDbReaderTask mrT = new ProjectDbReaderTask() {
                public void runQuery() throws SQLite.Exception {
                    mRS = getProject().getStorage().refreshTriggerTemplates(this);
                }

                @Override
                public String getReaderName() {
                    return "TriggerTemplatesManage Reader";
                }
            };
            getProject().executeTask(mrT);
            // The dialog is built from mRS, which only runQuery assigns, so it must stay after
            // executeTask; if the query has not stored a result, the manager gets null.
            new TriggerActionManager(getProject(), mRS).setVisible(true);
        }
    }

    private static class ShowSEAction extends AbstractAction {
        public ShowSEAction() {
            putValue(Action.NAME, Message.Arg(resourceBundle, "se.update.title") + "...");
        }

        public void actionPerformed(ActionEvent e) {
            SearchEngineUpdates.ShowSearchEngineUpdates();
        }
    }

    class ChangeLayoutAction extends AbstractAction {
        private Layout mLayout;

        public ChangeLayoutAction(Layout la) {
            mLayout = la;
            this.putValue(Action.NAME, mLayout.getName());
        }

        public void actionPerformed(ActionEvent e) {
            // Layouts are compared by name, so switching to an equally named layout does nothing.
            // With no current layout, any choice is applied.
            if (currentLayout != null) {
                if (!mLayout.getName().equals(currentLayout.getName())) {
                    switchLayout(mLayout);
                }
            } else {
                switchLayout(mLayout);
            }
        }
    }

    class ViewLogAction extends AbstractAction {
        private long mPrjStartAt;
        private long mMultiStartAt;

        public ViewLogAction() {
            this(-1,-1,Message.Arg(resourceBundle, "events.viewer.title"));
        }

        public ViewLogAction(long startAt, long multiStartAt, String title) {
            mPrjStartAt = startAt;
            mMultiStartAt = multiStartAt;
            putValue(Action.NAME, title);

            // A -1 start for both the project and the multi log marks the general viewer. Only
            // that variant gets toolbar icons.
            if (startAt == -1 && multiStartAt == -1) {
                URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/logger24x24.png"); //$NON-NLS-1$
                putValue(Action.SMALL_ICON, new ImageIcon(imgURL));

                URL imgURL1 = ClassLoader.getSystemResource("com/evdevel/ui/images/logger16x16.png"); //$NON-NLS-1$
                putValue("TINY_ICON", new ImageIcon(imgURL1)); //$NON-NLS-1$
            }

            putValue(Action.SHORT_DESCRIPTION, title);
        }

        public void actionPerformed(ActionEvent e) {
            LoggerDialog logd = new LoggerDialog(GetFrame(), getHelpDialog(), false, mPrjStartAt, mMultiStartAt);
            logd.SetProjectName(currentProject.getProjectName());
            logd.Show();
        }
    }

    class AssistantAction extends AbstractAction {

        public AssistantAction() {
            putValue(AbstractAction.NAME, AbstractUserInterface.getMessage("assistant")); //$NON-NLS-1$
            putValue(AbstractAction.SHORT_DESCRIPTION, AbstractUserInterface.getMessage("assistant")); //$NON-NLS-1$
            putValue(AbstractAction.SMALL_ICON, AbstractUserInterface.loadIcon("com/evdevel/ui/images/assistant.png")); //$NON-NLS-1$
            putValue("TINY_ICON", AbstractUserInterface.loadIcon("com/evdevel/ui/images/assistant16.png")); //$NON-NLS-1$ //$NON-NLS-2$
            // F1 with no modifier opens the assistant.
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        }

        public void actionPerformed(ActionEvent e) {
            ShowAssistant();
        }
    }

    class ShowCategoriesManager extends AbstractAction {
        public ShowCategoriesManager() {
            putValue(Action.NAME, Message.Arg(Application.getResourceBundle(), "manage.categories")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            if (!LicenseManager.isStandardOrHigher()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            
            if(!AbstractApplication.HasRight(5)) {
                showNoRightsWarning();
                return;
            }

            new BackgroundTask() {
                public void run() {
                    // Categories are loaded on the background thread, and the dialog is built
                    // through invokeLater so that Swing components are only created on the event
                    // thread. cats is final so the inner Runnable can capture it.
                    final Vector cats = ((ProjectStorage) getProject().getDatabase()).loadCategories();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            new CategoryManager(cats, getProject()).ShowDialog();
                        }
                    });
                }
            }.start();
        }
    }


    class ShowStatuses extends AbstractAction {
        public ShowStatuses() {
            putValue(Action.NAME, Message.Arg(Application.getResourceBundle(), "status.manager.menu") + "..."); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            if(!AbstractApplication.HasRight(5)) {
                showNoRightsWarning();
                return;
            }

            new ContactStatusManager(getProject());
        }
    }

    class ProjectListDialog extends EscapeDialog {
        private JPanel mContentPanel;

        private JList mViewProjects;
        private Vector mAllProjects;
        private JTextField mSearch;
        private JComboBox mSearchType;
        private JComboBox mViewType;

        public ProjectListDialog() {
            super(UserInterface.mainFrame, false);
            this.setUndecorated(true);

            mContentPanel = (JPanel) this.getContentPane();
            mContentPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

            mSearchType = new JCombo();
            mSearchType.setFocusable(false);
            mSearchType.addItem(AbstractUserInterface.getMessage("filter.beginswith"));
            mSearchType.addItem(AbstractUserInterface.getMessage("filter.contains"));
            // Search index 0 is "begins with" and 1 is "contains"; FilterProjects relies on this
            // order. The choice is persisted under UI.ProjectSearchType.
            mSearchType.setSelectedIndex(Application.GetStorage().getInt("UI.ProjectSearchType", 0));
            mSearchType.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    FilterProjects();
                    Application.GetStorage().setInt("UI.ProjectSearchType", mSearchType.getSelectedIndex());
                }
            });

            mViewType = new JCombo();
            mViewType.setFocusable(false);
            mViewType.addItem(AbstractUserInterface.getMessage("button.select"));
            mViewType.addItem(AbstractUserInterface.getMessage("show.matching"));
            // View index 0 is "select" and 1 is "show matching", persisted under
            // UI.ProjectViewType.
            mViewType.setSelectedIndex(Application.GetStorage().getInt("UI.ProjectViewType", 0));
            mViewType.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    FilterProjects();
                    Application.GetStorage().setInt("UI.ProjectViewType", mViewType.getSelectedIndex());
                }
            });

            mSearch = new JTextField();
            mSearch.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                }

                // Any loss of focus in the search field hides the popup, so clicking outside it
                // dismisses it like a dropdown.
                public void focusLost(FocusEvent e) {
                    setVisible(false);
                }
            });


            mViewProjects = new JList();
            // The list and both combos are not focusable, so keyboard focus stays in the search
            // field. Arrow, Home and End keys are routed from the field to the list.
            mViewProjects.setFocusable(false);

            // The list is a snapshot of projectCombo's items taken when the dialog is built.
            // Projects added to the combo later are not shown until a new dialog is created.
            mAllProjects = new Vector();
            for (int i = 0; i < projectCombo.getItemCount(); i++) {
                mAllProjects.add(projectCombo.getItemAt(i));
            }

            Collections.sort(mAllProjects, new StringComparator2());

            mViewProjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            mViewProjects.setListData(mAllProjects);

            mSearch.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent e) {
                }

                public void keyTyped(KeyEvent e) {
                }

                // The handler runs on key release, so the field's text already holds the typed
                // character when FilterProjects reads it. Every key other than the four navigation
                // keys refilters.
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_UP) {
                        Navigate(true);
                    } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                        Navigate(false);
                    } else if (e.getKeyCode() == KeyEvent.VK_HOME) {
                        NavigateH(true);
                    } else if (e.getKeyCode() == KeyEvent.VK_END) {
                        NavigateH(false);
                    } else {
                        FilterProjects();
                    }
                }
            });

            mSearch.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DoSelectProject();
                }
            });

            mViewProjects.addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        DoSelectProject();
                    }
                }

                public void mousePressed(MouseEvent e) {
                }

                public void mouseReleased(MouseEvent e) {
                }

                public void mouseEntered(MouseEvent e) {
                }

                public void mouseExited(MouseEvent e) {
                }
            });

            mViewProjects.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        DoSelectProject();
                    }
                }

                public void keyReleased(KeyEvent e) {
                }
            });

            mContentPanel.setLayout(new BorderLayout(3, 3));
            JPanel panel = new JPanel(new BorderLayout(3, 0));
            panel.add(mSearchType, BorderLayout.WEST);
            panel.add(mSearch, BorderLayout.CENTER);
            panel.add(mViewType, BorderLayout.EAST);
            mContentPanel.add(panel, BorderLayout.NORTH);
            mContentPanel.add(new JScrollPane(mViewProjects), BorderLayout.CENTER);
        }

        /**
         * With no selection, Up jumps to the last entry and Down to the first. At either end the
         * selection stays put and does not wrap.
         */
        private void Navigate(boolean up) {
            if (up) {
                if (mViewProjects.getSelectedIndex() == -1 && mViewProjects.getModel().getSize() > 0) {
                    mViewProjects.setSelectedIndex(mViewProjects.getModel().getSize() - 1);
                } else {
                    if (mViewProjects.getSelectedIndex() != 0) {
                        mViewProjects.setSelectedIndex(mViewProjects.getSelectedIndex() - 1);
                    }
                }
            } else {
                if (mViewProjects.getSelectedIndex() == -1 && mViewProjects.getModel().getSize() > 0) {
                    mViewProjects.setSelectedIndex(0);
                } else {
                    if (mViewProjects.getSelectedIndex() != (mViewProjects.getModel().getSize() - 1)) {
                        mViewProjects.setSelectedIndex(mViewProjects.getSelectedIndex() + 1);
                    }
                }
            }

            if (mViewProjects.getSelectedIndex() != -1) {
                mViewProjects.ensureIndexIsVisible(mViewProjects.getSelectedIndex());
            }
        }

        /**
         * Home and End jump to the first and last entry, and do nothing on an empty list.
         */
        private void NavigateH(boolean up) {
            if (up) {
                if (mViewProjects.getModel().getSize() > 0) {
                    mViewProjects.setSelectedIndex(0);
                }
            } else {
                if (mViewProjects.getModel().getSize() > 0) {
                    mViewProjects.setSelectedIndex(mViewProjects.getModel().getSize() - 1);
                }
            }

            if (mViewProjects.getSelectedIndex() != -1) {
                mViewProjects.ensureIndexIsVisible(mViewProjects.getSelectedIndex());
            }
        }

        /**
         * The popup is hidden before the combo is changed. Setting the combo's selection is what
         * switches the project. With no selection the popup only closes.
         */
        private void DoSelectProject() {
            setVisible(false);

            Object item = mViewProjects.getSelectedValue();
            if (item != null) {
                projectCombo.setSelectedItem(item);
            }
        }

        /**
         * Matching ignores case because both the typed text and each project name are lower-cased.
         * For example, with "ab", "Abc" matches in both modes, but "xab" matches only in contains
         * mode. Whitespace-only input counts as empty and restores the full list.
         */
        private void FilterProjects() {
            Object sel = mViewProjects.getSelectedValue();

            if (mSearch.getText().trim().length() == 0) {
                mViewProjects.setListData(mAllProjects);
            } else {
                String word = mSearch.getText().trim().toLowerCase();

                // View index 1 ("show matching") narrows the list to the matches. Index 0 keeps
                // the full list and only selects the first match.
                if (mViewType.getSelectedIndex() == 1) {
                    Vector renewedModel = new Vector();
                    for (Object obj : mAllProjects) {
                        String s = obj.toString().toLowerCase();
                        if ((mSearchType.getSelectedIndex() == 0) && s.startsWith(word)) {
                            renewedModel.add(obj);
                        }
                        if ((mSearchType.getSelectedIndex() == 1) && (s.indexOf(word) != -1)) {
                            renewedModel.add(obj);
                        }
                    }

                    mViewProjects.setListData(renewedModel);
                    // The previous selection is kept if it is still in the filtered list;
                    // otherwise the first entry is selected. On an empty result the list stays
                    // unselected, because JList ignores an out-of-range index.
                    if (sel != null) {
                        mViewProjects.setSelectedValue(sel, true);
                    }

                    if (mViewProjects.getSelectedValue() == null) {
                        mViewProjects.setSelectedIndex(0);
                    }
                } else {
                    // setListData clears the selection, so when nothing matches in select mode the
                    // list ends up with no selection.
                    mViewProjects.setListData(mAllProjects);
                    for (int i = 0; i < mAllProjects.size(); i++) {
                        String t = mAllProjects.get(i).toString().toLowerCase();
                        if ((mSearchType.getSelectedIndex() == 0) && t.startsWith(word)) {
                            mViewProjects.setSelectedIndex(i);
                            mViewProjects.updateUI();
                            return;
                        }
                        if ((mSearchType.getSelectedIndex() == 1) && (t.indexOf(word) != -1)) {
                            mViewProjects.setSelectedIndex(i);
                            mViewProjects.updateUI();
                            return;
                        }
                    }
                }
            }

            mViewProjects.updateUI();
        }

        public void Show() {
            int w = 400;
            int h = 300;
            // The popup is 300 px wide on Windows and 400 px elsewhere; the height is always 300.
            if (SystemInfo.isWindows()) {
                w = 300;
            }

            setSize(w, h);
            int x = 0;
            int y = 0;

            // getLocationOnScreen requires projectCombo to be showing, so Show must only be called
            // while the main window is visible.
            y = projectCombo.getLocationOnScreen().y + projectCombo.getHeight();

            // The popup is right-aligned to the main frame with a 5 px margin and sits just below
            // the combo. For example, a frame at x=100 with width 1000 and w=400 gives x=695.
            setLocation(mainFrame.getX() + mainFrame.getWidth() - w - 5, y);
            setVisible(true);
            mSearch.requestFocus();
        }
    }

    /**
     * Reads the project's link categories.
     */
    class LinkCategoriesQuery extends ProjectDbReaderTask {

        private LinkCategoryResultSet categoryResults;

        public String getReaderName() {
            return "ReadLinkCategories";
        }

        public void runQuery() throws SQLite.Exception, ConfigurationException {
            categoryResults = ((Project) currentProject).getStorage().refreshLinkCategories(true, this);
        }

        public LinkCategoryResultSet getCategoryResults() {
            return categoryResults;
        }
    }

    class WindowCloseListener extends WindowAdapter {
        /**
         * Closing the main window goes through QuitApplication rather than disposing the frame
         * directly.
         */
        public void windowClosing(WindowEvent e) {
            QuitApplication();
        }
    }

    class ButtonHoverListener extends MouseAdapter {

        /**
         * A hovered button gets its highlight border only while enabled. Leaving always restores
         * the flat border, so a button disabled during hover does not stay highlighted.
         */
        public void mouseEntered(MouseEvent e) {
            // This listener must only be attached to JButtons, because the cast would fail for
            // other components.
            JButton button = (JButton) e.getComponent();
            if (button.isEnabled()) {
                setButtonBorder(button, false);
            }
        }

        public void mouseExited(MouseEvent e) {
            JButton button = (JButton) e.getComponent();
            setButtonBorder(button, true);
        }
    }

    class PopupButtonsListener implements PopupMenuListener {
        JButton firstButton;
        JButton secondButton;

        PopupButtonsListener(JButton first, JButton second) {
            this.firstButton = first;
            this.secondButton = second;
        }

        /**
         * Closing or cancelling the popup menu resets both buttons' borders, because the
         * mouse-exit event may not reach them while the menu is open.
         */
        public void popupMenuCanceled(PopupMenuEvent e) {
            setButtonBorder(firstButton, true);
            setButtonBorder(secondButton, true);
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            setButtonBorder(firstButton, true);
            setButtonBorder(secondButton, true);
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

        }
    }

    JComboBox projectCombo;

    private ProgressTracker contactsDialog;
    private ProgressTracker reportPanelE;

    private Layout currentLayout;
    private final static String lastSelectedLayoutKey = "LastSelectedLayout";

    /**
     * Wraps an ItemListener so that item events can be ignored while the enclosing class changes a
     * combo's selection itself. Events raised while suppressed are dropped, not queued.
     */
    abstract class ItemChangeGuard implements ItemListener {

        private boolean suppressed = false;

        public abstract void onItemChanged(ItemEvent e);

        public void itemStateChanged(ItemEvent e) {
            if (suppressed) {
                return;
            }
            onItemChanged(e);
        }

        /**
         * Private, yet callable from UserInterface because this is an inner class. Every
         * suspendEvents call needs a matching resumeEvents, or the listener stays silent.
         */
        private void suspendEvents() {
            suppressed = true;
        }

        private void resumeEvents() {
            suppressed = false;
        }
    }

}
