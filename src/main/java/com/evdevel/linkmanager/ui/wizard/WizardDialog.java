/*
 * Builds and shows a Swing wizard dialog in one of two forms: a handler-supplied header panel with
 * submit and cancel buttons, or the page list as tabs (or one bare panel) with back, next, OK and
 * cancel navigation. The constructor calls buildLayout(false), which creates the dialog and ends
 * in showDialog. Pressing Back on the first tab calls buildLayout(true), which swaps in the header
 * panel if the handler now supplies one, or rebuilds the pages otherwise. Finishing checks every
 * page and the handler, then runs the finish work on a BackgroundTask behind a wait dialog. An
 * optional context help panel, 200 pixels wide, sits on the right, and its visibility can be saved
 * in application storage.
 */
package com.evdevel.linkmanager.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed wizard dialog with an optional context help panel.
 */
public class WizardDialog implements IContextHelpListener {

    /**
     * Elements are cast to WizardPage2. The vector is replaced by handler.getPages() when pages
     * are built with a handler and when submit is pressed.
     */
    private Vector pages;
    private JDialog dialog;
    private JButton okButton;
    private JButton cancelButton;
    private JButton nextButton;
    private JButton backButton;
    private WizardHandler handler;
    /**
     * When non-null, the storage key under which help-panel visibility is read at construction and
     * written on every show or hide.
     */
    private String storageKey;

    private JPanel contentPane;
    private JPanel buttonPanel;
    private JTabbedPane tabbedPane;

    /**
     * Shared by the submit panel and the navigation panel. Adding it to a second container moves
     * it out of the first, as Swing allows one parent per component.
     */
    private JButton helpButton = new JButton(Message.Arg(Application.getResourceBundle(), "button.help"));
    private JButton dynamicHelpButton = new JButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png")));


    /**
     * Tab selected after the pages are built. It is ignored unless it is below the tab count, so
     * it never applies to a single-page wizard, which has no tabs.
     */
    private int startPage;
    private String title;
    private int width;
    private int height;
    private HelpDialog helpDialog;

    private boolean okEnabled = true;
    /**
     * Read once, in showDialog, to decide the initial width and whether the help panel is
     * attached. Later toggles are tracked in helpShown.
     */
    private boolean helpVisible = false;
    private boolean withSubmit;
    private boolean dynamicHelpEnabled;
    private boolean helpShown;

    private ContextHelpPanel contextHelpPanel;

    /**
     * Same as the full constructor, with the OK button enabled.
     */
    public WizardDialog(WizardHandler handler, boolean dynamicHelpEnabled, Vector pages, String title, boolean withSubmit, int width, int height, int startPage, HelpDialog helpDialog, String storageKey) {
        this(handler, dynamicHelpEnabled, pages, title, withSubmit, width, height, startPage, helpDialog, true, storageKey);
    }

    /**
     * Every field must be assigned before buildLayout(false), because that call builds and shows
     * the dialog using them.
     */
    public WizardDialog(WizardHandler handler, boolean dynamicHelpEnabled, Vector pages, String title, boolean withSubmit, int width, int height, int startPage, HelpDialog helpDialog, boolean okEnabled, String storageKey) {
        this.handler = handler;
        this.pages = pages;
        this.title = title;
        this.withSubmit = withSubmit;
        this.width = width;
        this.height = height;
        this.startPage = startPage;
        this.helpDialog = helpDialog;
        this.okEnabled = okEnabled;
        this.storageKey = storageKey;
        this.dynamicHelpEnabled = dynamicHelpEnabled;
        // The stored flag falls back to dynamicHelpEnabled when nothing has been saved under the
        // key.
        if (this.storageKey != null) {
            helpVisible = AbstractApplication.GetApplicationStorage().getBoolean(this.storageKey, dynamicHelpEnabled);
        } else {
            helpVisible = dynamicHelpEnabled;
        }

        helpShown = helpVisible;
        buildLayout(false);
    }

    private void showDialog() {
        // After Back rebuilds the layout, buildPages calls this again while the dialog is visible.
        // Returning here keeps the current size and the help panel untouched.
        if (dialog.isVisible()) {
            return;
        }
        dialog.pack();
        // Widens the dialog for the help panel. For example, width 500 with help visible gives
        // 700.
        int adjustment = helpVisible ? 200 : 0;
        // When either dimension is not positive, the packed size is kept and no help panel is
        // created here. The panel then stays null until showContextHelp creates it, and tab
        // changes skip the help update.
        if (width > 0 && height > 0) {
            dialog.setSize(width + adjustment, height);

            contextHelpPanel = new ContextHelpPanel(this, false);
            if (helpVisible) {
                contentPane.add(contextHelpPanel, BorderLayout.EAST);
            }

            int i = tabbedPane.getSelectedIndex();
            // The index is -1 when the tabbed pane has no tabs, as in the single-page form.
            if (i != -1) {
                WizardPage2 o = (WizardPage2) pages.elementAt(i);
                contextHelpPanel.SetReportContextHelp(o.GetContextHelp());
            }
        }
        dialog.setTitle(title);
        dialog.setLocationRelativeTo(UserInterface.GetFrame());
        dialog.setVisible(true);
    }

    /**
     * Builds the layout of the dialog
     *
     * @param clearFirst clear the dialog contents first, before adding all the
     *                   components
     */
    private void buildLayout(boolean clearFirst) {
        // Only the constructor passes false. That call creates the dialog and content pane; later
        // calls reuse them and clear the content pane.
        if (!clearFirst) {
            dialog = new EscapeDialog(UserInterface.GetFrame(), true);
            contentPane = (JPanel) dialog.getContentPane();
            contentPane.setLayout(new BorderLayout(5, 5));
            contentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        } else {
            // remove previously created components
            contentPane.removeAll();
        }

        // Header form: the header panel fills the centre and the submit panel sits below it.
        if (handler != null && handler.getHeaderPanel() != null) {
            JPanel submitPanel = createSubmitPanel();

            JPanel headerPanel = handler.getHeaderPanel();
            {
                // Wraps the header so a sunken separator runs under it.
                JPanel p = new JPanel(new BorderLayout());
                p.add(headerPanel, BorderLayout.CENTER);
                p.add(new SunkenSeparator(), BorderLayout.SOUTH);
                headerPanel = p;
            }
            contentPane.add(submitPanel, BorderLayout.SOUTH);
            contentPane.add(headerPanel, BorderLayout.CENTER);
            if (!clearFirst) {
                showDialog();
            } else {
                contentPane.revalidate();
                contentPane.repaint();
                dialog.repaint();
            }
        } else {
            if (handler != null) {
                // Pages from the handler replace the vector given to the constructor.
                pages = handler.getPages();
            }
            buildPages();
        }
    }

    /**
     * Builds the pages panel and the navigation button panel of the dialog
     */
    private void buildPages() {
        JComponent pagePanel = null;
        // A new tabbed pane is made on every build, and the previous one is dropped with the
        // cleared content.
        tabbedPane = new JTabbedPane();
        tabbedPane.setFocusable(false);

        // With two or more pages, each page is initiated and then added as a tab. A single page is
        // shown as its bare panel without calling Initiate, which leaves the tabbed pane empty.
        if (pages.size() > 1) {
            for (int i = 0; i < pages.size(); i++) {
                WizardPage2 page = (WizardPage2) pages.elementAt(i);

                page.Initiate();

                tabbedPane.addTab(page.GetTabTitle(), page.GetIcon(),
                        page.GetPanel());
            }

            // Fires on any selection change, including tab clicks and the next and back buttons.
            // It keeps the buttons, the help id and the context help text in step with the
            // selected page.
            tabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updateButtons();
                    int i = tabbedPane.getSelectedIndex();
                    if (contextHelpPanel != null && i != -1) {
                        WizardPage2 o = (WizardPage2) pages.elementAt(i);
                        contextHelpPanel.SetReportContextHelp(o.GetContextHelp());
                    }
                }
            });

            pagePanel = tabbedPane;
        } else {
            WizardPage2 page = (WizardPage2) pages.elementAt(0);
            pagePanel = page.GetPanel();
        }

        buttonPanel = createNavigationPanel();

        contentPane.add(pagePanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // Setting the selection here also triggers the change listener.
        if (startPage < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex(startPage);
        }

        updateButtons();
        showDialog();
    }

    private JPanel createSubmitPanel() {
        // In the header form, submit fetches the handler's pages, then runs the same path as OK.
        JButton submitButton = new JButton(Message.Arg(Application.getResourceBundle(), "s.t"));
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pages = handler.getPages();
                finishListener.actionPerformed(null);

            }
        }
        );
        JPanel submitPanel = new JPanel(new BorderLayout());
        // withSubmit only decides whether the submit button appears; cancel and help are always
        // present.
        if (withSubmit) {

            JPanel right = new JPanel(new GridLayout(1, 3, 3, 0));
            right.add(submitButton);
            JButton cancelBtn = new JButton(Message.Arg(Application.getResourceBundle(), "button.cancel"));
            cancelBtn.addActionListener(cancelListener);
            right.add(cancelBtn);
            submitPanel.add(right, BorderLayout.EAST);
        } else {
            JPanel right = new JPanel(new GridLayout(1, 2, 3, 0));
            JButton cancelBtn = new JButton(Message.Arg(Application.getResourceBundle(), "button.cancel"));
            cancelBtn.addActionListener(cancelListener);
            right.add(cancelBtn);
            submitPanel.add(right, BorderLayout.EAST);
        }
        // Here the help id is set only when it is non-null, and failures are logged at FINE.
        if (handler != null) {
            try {
                if (handler.getHelpId() != null) {
                    helpDialog.setHelpId(handler.getHelpId(), helpButton);
                }
            } catch (Exception e) {
                AbstractApplication.log(Level.FINE, "Could not set help id", e);
            }
        }
        submitPanel.add(helpButton, BorderLayout.WEST);
        submitPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
        return submitPanel;
    }

    /**
     * Creates new navigation buttons on each call, so the button fields always refer to the
     * current layout.
     */
    private JPanel createNavigationPanel() {
        JPanel buttonPanel = new JPanel(new BorderLayout());
        nextButton = new JButton(Message.Arg(Application.getResourceBundle(), "button.next"));
        backButton = new JButton(Message.Arg(Application.getResourceBundle(), "button.back"));
        okButton = new JButton(Message.Arg(Application.getResourceBundle(), "button.ok"));
        okButton.setEnabled(okEnabled);
        cancelButton = new JButton(Message.Arg(Application.getResourceBundle(), "button.cancel"));

        /*
        * Add listeners
        */
        registerListeners();

		/*
         * Create and fill main navigation panel
		 */
        JPanel mainButtonPanel = new JPanel(new FlowLayout());
        // Back and next are shown only when pages are displayed as tabs.
        if (pages.size() > 1) {
            mainButtonPanel.add(backButton);
            mainButtonPanel.add(nextButton);
        }
        mainButtonPanel.add(okButton);
        mainButtonPanel.add(cancelButton);
        buttonPanel.add(mainButtonPanel, BorderLayout.EAST);

        if (handler != null) {
            try {
                // Unlike the submit panel, this passes the handler's help id even when it is null,
                // and logs failures at INFO. updateButtons later replaces it with the selected
                // page's id.
                helpDialog.setHelpId(handler.getHelpId(), helpButton);
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, "Could not set help id", e);
            }
        }

        JPanel helpButtonPanel = new JPanel(new FlowLayout());
        helpButtonPanel.add(helpButton);
        // The F1 shortcut and the icon button both open the help panel, and are set up only when
        // dynamic help is enabled.
        if (dynamicHelpEnabled) {
            registerHelpShortcut();
            dynamicHelpButton.setToolTipText(Message.Arg(AbstractApplication.getResourceBundle(), "dynamic.help"));
            helpButtonPanel.add(dynamicHelpButton);
            Insets m = dynamicHelpButton.getMargin();
            // Trims one pixel from the top and bottom margins and narrows the sides to 2 so the
            // icon button is compact.
            dynamicHelpButton.setMargin(new Insets(m.top - 1, 2, m.bottom - 1, 2));
            dynamicHelpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showContextHelp();
                }
            });
        }
        buttonPanel.add(helpButtonPanel, BorderLayout.WEST);

        // a 3 pixel border on the left, bottom and right sides of buttonPanel
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
        return buttonPanel;
    }

    /**
     * The OK button finishes the wizard and cancel only hides it. Next and back move the tab
     * selection.
     */
    private void registerListeners() {
        nextButton.addActionListener(nextListener);
        backButton.addActionListener(backListener);
        okButton.addActionListener(finishListener);
        cancelButton.addActionListener(cancelListener);
    }


    /**
     * Back stays enabled on the first tab when the handler has a header panel, because
     * backListener then returns to it. Next is disabled on the last tab. In the single-page form
     * the index is -1, so the help-id lookup throws and is logged at INFO.
     */
    private void updateButtons() {
        backButton.setEnabled((tabbedPane.getSelectedIndex() != 0) || (handler != null && handler.getHeaderPanel() != null));
        nextButton.setEnabled(tabbedPane.getSelectedIndex() != (tabbedPane.getTabCount() - 1));

        try {
            helpDialog.setHelpId(((WizardPage2) pages.get(tabbedPane.getSelectedIndex())).GetHelpID(), helpButton);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Could not set help id", e);
        }
    }

    /**
     * No bounds check is made here; it relies on next being disabled on the last tab.
     */
    private ActionListener nextListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int i = tabbedPane.getSelectedIndex();
            i++;
            tabbedPane.setSelectedIndex(i);
            updateButtons();
        }
    };

    private ActionListener backListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (tabbedPane.getSelectedIndex() != 0) {
                int i = tabbedPane.getSelectedIndex();
                i--;
                tabbedPane.setSelectedIndex(i);
                updateButtons();
            } else {
                // On the first tab, Back rebuilds the layout rather than moving the selection.
                buildLayout(true);
            }
        }
    };

    /**
     * Without handler-managed finishing, it stops at the first page that is not ready, showing
     * that page's message if it has one. It also stops when the handler is invalid. Otherwise it
     * hides the wizard and runs the finish work in the background.
     */
    public void finish() {
        boolean handlesFinish = handler != null && handler.handlesFinish();
        if (!handlesFinish) {
            for (int i = 0; i < pages.size(); i++) {
                WizardPage2 page = (WizardPage2) pages.elementAt(i);

                if (!page.IsReadyToFinish()) {
                    if (page.GetNotReadyMssage() != null) {
                        // The page supplies the message, the title and the JOptionPane message
                        // type.
                        JOptionPane.showMessageDialog(dialog, page.GetNotReadyMssage(), page.GetNotReadyMessageTitle(), page.GetNotReadyDialogType());
                    }
                    return;
                }
            }
            if (handler != null && !handler.isValid()) {
                if (handler.getValidationMessage() != null) {
                    JOptionPane.showMessageDialog(dialog, handler.getValidationMessage(), Message.Arg(Application.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                }
                return;
            }
            final PleaseWait dlg = new PleaseWait(null, AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(), "reg.send.wait"), false);
            dlg.setCancellable(false);

            // This branch only runs when handlesFinish is false, so the loop below calls Finish on
            // every page before onFinish.
            final boolean finalHandlesFinish = handlesFinish;
            BackgroundTask r = new BackgroundTask() {
				@Override
				public void run() {
					try {
                        // A short pause of 200 milliseconds before the work starts; an
                        // interruption just ends the pause early.
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                    }
                    try {
                        if (!finalHandlesFinish) {
                            for (int i = 0; i < pages.size(); i++) {
                                WizardPage2 page = (WizardPage2) pages.elementAt(i);
                                page.Finish();
                            }
                        }
                        if (handler != null) {
                            handler.onFinish();
                        }
                    } catch (Exception e) {
                        // SEVERE, so that the error dialog handler tells the user, since the
                        // wizard is already hidden.
                        AbstractApplication.log(Level.SEVERE, "Failed to finish wizard", e);
                    } finally {
                        // Runs whether or not finishing failed, so the wait dialog is always
                        // stopped.
                        dlg.stop(false);
                    }
                }
            };
            // The task starts before the wizard is hidden and the wait dialog is displayed.
            r.start();
            dialog.setVisible(false);
            dlg.display();
        } else {
            // When the handler manages finishing, this branch only shows the validation message
            // for an invalid handler. The message passed may be null.
            if (handler != null && !handler.isValid()) {
                String s = handler.getValidationMessage();
                JOptionPane.showMessageDialog(dialog, s, Message.Arg(Application.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private ActionListener finishListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            finish();
        }
    };

    /**
     * Hides the dialog without running any page or handler finish step.
     */
    private ActionListener cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            dialog.setVisible(false);
        }
    };

    /**
     * Removes the help panel, narrows the dialog by 200 pixels and saves the hidden state under
     * the storage key.
     */
    public void HideContextHelp() {
        contentPane.remove(contextHelpPanel);
        dialog.setSize(dialog.getWidth() - 200, dialog.getHeight());
        helpShown = false;
        if (storageKey != null) {
            AbstractApplication.GetApplicationStorage().putBoolean(storageKey, helpShown);
        }
        repaintDialog();
    }

    public void showContextHelp() {
        // Acts only when the panel is not already a child of the content pane, so repeated F1
        // presses do not widen the dialog again.
        if (contextHelpPanel == null || contextHelpPanel.getParent() == null || !contentPane.equals(contextHelpPanel.getParent())) {
            // add help panel if it's not already visible
            if (contextHelpPanel == null) {
                // Created lazily when showDialog skipped creating it because no fixed size was
                // given.
                contextHelpPanel = new ContextHelpPanel(this, false);
            }

            contentPane.add(contextHelpPanel, BorderLayout.EAST);
            // Widens the dialog by the same 200 pixels that HideContextHelp removes.
            dialog.setSize(dialog.getWidth() + 200, dialog.getHeight());
            int i = tabbedPane.getSelectedIndex();
            if (i != -1) {
                WizardPage2 o = (WizardPage2) pages.elementAt(i);
                contextHelpPanel.SetReportContextHelp(o.GetContextHelp());
            }
            helpShown = true;
            if (storageKey != null) {
                AbstractApplication.GetApplicationStorage().putBoolean(storageKey, helpShown);
            }
            repaintDialog();
        }
    }

    /**
     * Before Java 1.6 it hides and re-shows the dialog to apply layout changes; on later versions
     * it revalidates the content pane.
     */
    private void repaintDialog() {
        if (!SystemInfo.isJava16OrLater()) {
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.setVisible(true);
            }
        } else {
            contentPane.revalidate();
        }
    }

    private void registerHelpShortcut() {
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showContextHelp();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

}
