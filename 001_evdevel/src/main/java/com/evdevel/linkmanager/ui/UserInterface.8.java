package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManagerApplication;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.wizard.WizardDialog;
import com.evdevel.linkmanager.ui.wizard.update.UpdateWizard;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.simplereportwizard.ReportChoice;
import com.evdevel.ui.simplereportwizard.SimpleReportDialog;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
    /**
     * This is loaded once at class initialization and shared by the static dialog code and the
     * inner actions.
     */
    public static final ResourceBundle resourceBundle = Application.getResourceBundle();
    
    /**
     * Restore the borders of the popup buttons when the popup menu closes
     */
    class PopupButtonsListener implements PopupMenuListener
    {
        
        JButton firstButton;
        
        JButton secondButton;

        PopupButtonsListener(JButton firstButton, JButton secondButton)
        {
            this.firstButton = firstButton;
            this.secondButton = secondButton;
        }
        
        /**
         * Both cancelling and closing restore both buttons, so neither keeps its hover border once
         * the menu is gone.
         */
        public void popupMenuCanceled(PopupMenuEvent e)
        {
            // true is the border state also used when the pointer leaves a button.
            setButtonBorder(firstButton, true);
            setButtonBorder(secondButton, true);
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
            setButtonBorder(firstButton, true);
            setButtonBorder(secondButton, true);
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {


        }

    }
    
    /**
     * Change the border of the button on hover
     */
    class ButtonHoverListener extends MouseAdapter
    {
        @Override
        public void mouseEntered(MouseEvent e)
        {
            JButton but = (JButton)e.getComponent();
            // Only enabled buttons take the hover border. mouseExited restores the normal border
            // whatever the state, so a disabled button never keeps the hover look.
            if (but.isEnabled()) setButtonBorder(but, false);

        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            JButton but = (JButton)e.getComponent();
            setButtonBorder(but, true);
        }

    }
    
    /**
     * Open the update wizard
     */
    class OpenUpdateWizard extends AbstractAction
    {
        public OpenUpdateWizard()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.menu"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "update.menu"));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // The update wizard opens only when the project has no unsaved changes and no update
            // is already running; otherwise this returns without any action.
            if (getProject().hasUnsavedChanges())
            {
                return;
            }

            if (getProject().checkUpdateRunning())
                return;

            UpdateWizard wiz = new UpdateWizard(getProject());

            new WizardDialog(wiz, true, null, Message.Arg(resourceBundle,
                            "update.menu"), true, 0, 0, 0, helpDialog, null);
        }

    }
    
    /**
     * Detect Main Frame closing event
     */
    class WindowCloseListener extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            // Closing the main window goes through the normal quit path instead of just disposing
            // the frame.
            QuitApplication();
        }
    }

    public JButton GetContextHelpButton() 
    {
        JButton contextHelp = new JButton(loadIcon("com/evdevel/ui/images/help16.png"));
        contextHelp.setCursor(Cursor.getPredefinedCursor(12));
        contextHelp.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        showContextHelp();
                    }
                });
        // A non-focusable button leaves keyboard focus where it was when clicked.
        contextHelp.setFocusable(false);
        contextHelp.setToolTipText(getMessage("dynamic.help"));
        contextHelp.setMargin(new Insets(0, 0, 0, 0));
        // With no content fill and a small empty border, the button draws as a bare icon.
        contextHelp.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 3));	
        contextHelp.setContentAreaFilled(false);
        return contextHelp;	
    }
    
    /******************************************************
     * Update stuff
     ******************************************************/

    public void StartUpdate()
    {
        // A null event is fine here because actionPerformed never reads its argument.
        new OpenUpdateWizard().actionPerformed(null);
    }
    
    /******************************************************
     * New version available dialog stuff
     ******************************************************/
    public static void ShowNewVersionDialog(String newVersion)
    {
        /*
         * Do not display the dialog if 'do not show again' option was
         * previously selected
         */
        JulianDay today = new JulianDay();
        int todayJulianDay = today.GetJulianDay();
        LinkManagerApplication appStorage = Application.GetStorage();
        int doNotShowDate = appStorage.getInt("UserInterface.ShowNewVersionDate", 0);
        // A stored value of 0 means nothing was saved, so the dialog shows. Otherwise the stored
        // day is the last day the dialog is suppressed; a value equal to today still hides it.
        if (doNotShowDate == 0 || doNotShowDate < todayJulianDay)
        {

        }
        else
            return;

        // Trial licenses get msg3 with no date. Other licenses get msg1 or msg2 with the formatted
        // expiration date, and only msg2 sets regularPhase.
        String extraPart = null;
        boolean regularPhase = false;
        if (LicenseManager.isTrial() == false)
        {
            // not a trial license, we show the expiration date

            JulianDay expDay = new JulianDay(LicenseManager.getExpirationTime());
            String expirationPeriod = Application.GetDateFormatter().format(expDay.GetGregorianDate());
            if (!LicenseManager.isRegularPhase())
            {
                extraPart = Message.Arg(resourceBundle,"newapp.msg1", expirationPeriod);
            } else
            {

                extraPart = Message.Arg(resourceBundle,"newapp.msg2", expirationPeriod);
                regularPhase = true;
            }
        } else
            extraPart = Message.Arg(resourceBundle,"newapp.msg3");

        // The HTML wrapper lets the label render the bold markup.
        JLabel lblVer = new JLabel("<html><b>" + Message.Arg(resourceBundle,"newapp.msg", newVersion)
                + "</b></html>");
        String dialogTitle = Message.Arg(resourceBundle,"newapp.title");
        // The HTML wrapper lets the license text wrap inside the fixed dialog width.
        JLabel body = new JLabel("<html>" + extraPart + "</html>");

        JLabel linkDownload = new JLabel(Message.Arg(Application.getResourceBundle(), "download.now", newVersion));
        linkDownload.setForeground(Color.blue.darker());
        linkDownload.addMouseListener(new LinkLabelListener(linkDownload, Application
                .GetBrowserOpener(), "http://www.vendor.example/download.html"));

        JCheckBox doNotShow = new JCheckBox(Message.Arg(resourceBundle,"do.not.show.again"));
        doNotShow.setFocusable(false);

        JLabel linkMaintenace = new JLabel(Message.Arg(Application.getResourceBundle(), "maintenance.purchase"));
        linkMaintenace.setForeground(Color.blue.darker());
        linkMaintenace.addMouseListener(new LinkLabelListener(linkMaintenace, Application
                .GetBrowserOpener(), RegistrationDialog.GetMantenanceURL()));

        JLabel linkWhatsnew = new JLabel(Message.Arg(Application.getResourceBundle(), "whats.new", newVersion));
        linkWhatsnew.setForeground(Color.blue.darker());
        linkWhatsnew.addMouseListener(new LinkLabelListener(linkWhatsnew, Application
                .GetBrowserOpener(), "http://www.vendor.example/version-history.html"));

        // dialog creation

        /*
         * Add the logo
         */
        ImageIcon image = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/step4alm.png"));
        JLabel logoLabel = new JLabel(image);
        logoLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        // The dialog is captured by the close button's listener, which only hides it.
        final EscapeDialog dlg = new EscapeDialog(GetFrame(), dialogTitle, true);
        JButton btClose = new JButton(closeLabel);
        btClose.addActionListener(new ActionListener()
        {
                public void actionPerformed(ActionEvent e)
                {
                        dlg.setVisible(false);
        }
                });
        JButton helpButton = new JButton(helpLabel);
        
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(helpButton, BorderLayout.WEST);
        buttonPanel.add(btClose, BorderLayout.EAST);
        buttonPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1,
                0, 0, 0, new JSeparator().getForeground()), BorderFactory.createEmptyBorder(3, 5, 3,
                5)));
        ((JPanel) dlg.getContentPane()).setLayout(new BorderLayout());
        ((JPanel) dlg.getContentPane()).add(buttonPanel, BorderLayout.SOUTH);

        JPanel all = new JPanel(new BorderLayout(5, 5));
        JPanel aux2 = new JPanel(new BorderLayout());
        aux2.add(logoLabel, BorderLayout.NORTH);
        all.add(aux2, BorderLayout.WEST);

        JPanel jp = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        // Everything goes in column 0, one component per row. gridy is incremented before each
        // add, so rows appear in exactly the order of the code.
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 15, 3, 3);
        // Filler
        jp.add(Box.createVerticalStrut(10), gbc);
        gbc.gridy++;
        jp.add(lblVer, gbc);
        gbc.gridy++;
        // Filler
        jp.add(Box.createVerticalStrut(10), gbc);

        // Update links

        gbc.gridy++;
        // Links are indented further than the version heading.
        gbc.insets = new Insets(0, 30, 3, 3);
        jp.add(linkDownload, gbc);
        gbc.gridy++;
        jp.add(linkWhatsnew, gbc);
        
        // Filler
        gbc.gridy++;
        jp.add(Box.createVerticalStrut(10), gbc);

        // Maintenance & Purchase links!
        
        if (LicenseManager.isTrial() == false)
        {
            // In the regular phase the links cover renewal and maintenance. Otherwise an upgrade
            // is offered, but only to licenses that are not the pro version.
            if (LicenseManager.isRegularPhase())
            {
                // link to why your license should be renewed
                JLabel whyLink = new JLabel(Message.Arg(Application.getResourceBundle(), "why.renew"));
                whyLink.setForeground(Color.blue.darker());
                whyLink.addMouseListener(new LinkLabelListener(whyLink, Application
                        .GetBrowserOpener(), RegistrationDialog.kWhyMaintenanceURL));
                gbc.gridy++;
                jp.add(whyLink, gbc);
                gbc.gridy++;
                jp.add(linkMaintenace, gbc);

                JLabel aboutLink = new JLabel(Message.Arg(Application.getResourceBundle(), "about.maintenance"));
                aboutLink.setForeground(Color.blue.darker());
                aboutLink.addMouseListener(new LinkLabelListener(aboutLink, Application
                        .GetBrowserOpener(), RegistrationDialog.kMaintenanceURL));
                gbc.gridy++;
                jp.add(aboutLink, gbc);

            } else
            {

                if (!LicenseManager.isProVersion())
                { // offer an upgrade of the license
                    JLabel upgradeLink = new JLabel(Message.Arg(Application.getResourceBundle(), "upgrade.my.license"));
                    upgradeLink.addMouseListener(new LinkLabelListener(upgradeLink, Application
                            .GetBrowserOpener(),
                            "http://www.vendor.example/upgrade.html"));
                    gbc.gridy++;
                    jp.add(upgradeLink, gbc);

                    JLabel versionDifLink = new JLabel(Message.Arg(Application.getResourceBundle(), "version.dif"));
                    versionDifLink.addMouseListener(new LinkLabelListener(versionDifLink,
                            Application.GetBrowserOpener(),
                            "http://www.vendor.example/feats-list.html"));
                    gbc.gridy++;
                    jp.add(versionDifLink, gbc);
                }
            }
        } else
        {
            JLabel whyLink = new JLabel(Message.Arg(Application.getResourceBundle(), "app.purchase"));
            whyLink.addMouseListener(new LinkLabelListener(whyLink, Application.GetBrowserOpener(),
                    RegistrationDialog.kPurchaseURL));
            gbc.gridy++;
            jp.add(whyLink, gbc);

            whyLink = new JLabel(Message.Arg(Application.getResourceBundle(), "why.purchase"));
            whyLink.addMouseListener(new LinkLabelListener(whyLink, Application.GetBrowserOpener(),
                    "http://www.vendor.example/testimonials.html"));
            gbc.gridy++;
            jp.add(whyLink, gbc);

            whyLink = new JLabel(Message.Arg(Application.getResourceBundle(), "lic.policy"));
            whyLink.addMouseListener(new LinkLabelListener(whyLink, Application.GetBrowserOpener(),
                    "http://www.vendor.example/licenses.html"));
            gbc.gridy++;
            jp.add(whyLink, gbc);
        }

        // faq
        JLabel faqLink = new JLabel(Message.Arg(Application.getResourceBundle(), "faq"));
        faqLink.addMouseListener(new LinkLabelListener(faqLink, Application.GetBrowserOpener(),
                "http://www.vendor.example/faqs.html"));
        gbc.gridy++;
        jp.add(faqLink, gbc);

        // Filler
        gbc.gridy++;
        jp.add(Box.createVerticalStrut(10), gbc);

        // This glue row takes all spare height so the rows above stay packed at the top. Weight
        // and fill are reset right after so the rows below do not stretch.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy++;
        jp.add(Box.createVerticalGlue(), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // This returns to the 15-pixel heading indent after the 30-pixel link indent.
        gbc.insets = new Insets(0, 15, 3, 3);
        gbc.weighty = 0.0;

        // The license text in body is built for every license type, but it is shown only for
        // non-trial licenses.
        if (LicenseManager.isTrial() == false)
        {
            gbc.gridy++;
            jp.add(body, gbc);
        }

        // Awr info
        if (regularPhase == false)
        {
            // This block runs for trials and for non-regular-phase licenses, because regularPhase
            // is true only for a non-trial license in the regular phase.
            gbc.gridy++;
            jp.add(Box.createVerticalStrut(5), gbc);

            JLabel text = new JLabel(wrapHtml(Message.Arg(Application.getResourceBundle(), "awr.text")));

            gbc.gridy++;
            jp.add(text, gbc);

            text = new JLabel(wrapHtml(Message.Arg(Application.getResourceBundle(), "click.details")));
            text.addMouseListener(new LinkLabelListener(text, Application.GetBrowserOpener(),
                    "http://www.partner-tool.example"));
            gbc.gridy++;
            jp.add(text, gbc);
        }
        // Filler
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;
        jp.add(Box.createVerticalStrut(10), gbc);

        // "do not show again" option
        gbc.gridy++;

        // Dropping the checkbox's default border leaves only the 15-pixel inset, so it lines up
        // with the labels above.
        doNotShow.setBorder(BorderFactory.createEmptyBorder());
        jp.add(doNotShow, gbc);

        // Filler
        gbc.gridy++;
        jp.add(Box.createVerticalStrut(10), gbc);

        all.add(jp, BorderLayout.CENTER);
        all.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        ((JPanel) dlg.getContentPane()).add(all, BorderLayout.CENTER);

        dlg.pack();
        
        // The packed height is kept but the width is fixed. For example, a packed height of 320
        // gives 500 x 320 on Windows and 550 x 330 elsewhere.
        int W = 500;
        int H = dlg.getHeight();
        if (!SystemInfo.isWindows())
       {
            W = 550;
            H += 10;
       }

        dlg.setSize(W, H);
        dlg.setLocationRelativeTo(GetFrame());
        // The checkbox is read only after setVisible returns, so the "do not show again" choice is
        // saved only if the dialog blocks here until it is closed.
        dlg.setVisible(true);

        // Do not show again option selected?
        if (doNotShow.isSelected())
        {
            // The stored day is today plus 10. The check near the top hides the dialog while today
            // is not past that day. For example, ticking the box on day 100 stores 110, so the
            // dialog stays hidden through day 110 and appears again from day 111.
            appStorage.putInt("UserInterface.ShowNewVersionDate", todayJulianDay + 10);
        }
    }
    
    private void addSimpleReport()
    {
        // Without this right, the user only sees a warning and nothing is created.
        if (!AbstractApplication.HasRight(5))
        {
            showNoRightsWarning();
            return;
        }

        Vector<ReportChoice> rptList = new Vector<>();
        rptList.add(new ReportChoice(
                Message.Arg(Application.getResourceBundle(), "se2.simple"),
                Message.Arg(Application.getResourceBundle(), "se2.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/se2-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/se2-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                // This entry and the last one share template type 2 and differ only in the option,
                // 0 here and 1 there.
                ReportTemplate aux = new ReportTemplate(-1, 2);
                aux.setOption(0);
                return aux;
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "verified.referrers"), 
                Message.Arg(Application.getResourceBundle(), "verified.referrers.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/referrers-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 1);
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "link.text.simple"), 
                Message.Arg(Application.getResourceBundle(), "link.text.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/lt-th.png")),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/lt-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 3);
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "ref.by.se.simple"), 
                Message.Arg(Application.getResourceBundle(), "ref.by.se.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/ref-by-se-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-by-se-large.png"))) {
            @Override
            public AbstractReportTemplate getType() {
                return new ReportTemplate(-1, 7);
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "link.text.ovr.simple"), 
                Message.Arg(Application.getResourceBundle(), "link.text.ovr.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/lt-ovr-th.png")),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/lt-ovr-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 5);
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "verified.referrers.adv"), 
                Message.Arg(Application.getResourceBundle(), "verified.referrers.adv.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-adv-th.png")),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-adv-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                // The two advanced referrer entries are identical except for the detail level, 2
                // here and 3 in the next one.
                ReportTemplate zz = new ReportTemplate(-1, 1);
                zz.setBacklinksAdvanced(true);
                zz.setPrimaryOperation(0);
                zz.setSecondaryOperation(0);
                zz.setDetailLevel(2);
                return zz;
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "verified.referrers.adv1"), 
                Message.Arg(Application.getResourceBundle(), "verified.referrers.adv1.desc"),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-adv1-th.png")),
                new ImageIcon(ClassLoader.getSystemResource ("com/evdevel/ui/images/referrers-adv1-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                ReportTemplate zz = new ReportTemplate(-1, 1);
                zz.setBacklinksAdvanced(true);
                zz.setPrimaryOperation(0);
                zz.setSecondaryOperation(0);
                zz.setDetailLevel(3);
                return zz;
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "domains.info.simple"), 
                Message.Arg(Application.getResourceBundle(), "domains.info.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/domains-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/domains-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 6);
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "ref.info.simple"), 
                Message.Arg(Application.getResourceBundle(), "ref.info.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-info-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ref-info-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
            	return new ReportTemplate(-1, 8);
            }
        });
        
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "possible.referrers"), 
                Message.Arg(Application.getResourceBundle(), "possible.referrers.desc"),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/unverified-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/unverified-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                return new ReportTemplate(-1, 0);
            }
        });
        rptList.add(new ReportChoice(Message.Arg(Application.getResourceBundle(), "se1.simple"), 
                Message.Arg(Application.getResourceBundle(), "se1.simple.desc"),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/se1-th.png")),
                new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/se1-large.png")))
        {
            @Override
            public AbstractReportTemplate getType()
            {
                ReportTemplate aux = new ReportTemplate(-1, 2);
                aux.setOption(1);
                return aux;
            }
        });

        // Every choice's getType builds a new ReportTemplate on each call. The cast after the loop
        // relies on that, and settings applied to the result never leak back into the list
        // entries.
        SimpleReportDialog rptDlg = new SimpleReportDialog(rptList);
        ReportChoice choice = null;
        /*
         * Open the dialog for adding the report. Repeat while no name is
         * given for it; cancelling the report choice aborts.
         */
        String newName = null;
        // Cancelling the report choice returns without creating anything. A null name reopens the
        // choice dialog, so the user may pick a different report before naming it again.
        do
        {
            rptDlg.Show();
            choice = rptDlg.GetSelectedObject();
            if (choice == null)
                return;
            newName = askNewReportName();

        } while (newName == null);

        // Creates the report
        ReportTemplate rt = (ReportTemplate) choice.getType();
        // Path defaults go on first, then project data, then the name, and finally the project
        // values. Keep this order when adding steps.
        rt.setPathComponentsOrder(AbstractReportTemplate.DEFAULT_PATH_ORDER);
        rt.setPathSelection(AbstractReportTemplate.DEFAULT_PATH_SELECTION);
        rt.setFtpPathOrder(AbstractReportTemplate.DEFAULT_PATH_ORDER);
        rt.setFtpPathSelection(AbstractReportTemplate.DEFAULT_PATH_SELECTION);
        rt.initProjectData(currentProject
                .getDatabase().getConnection(),
                AbstractApplication.GetApplicationStorage().getDefaultsFile(),
                currentProject.getProjectName(), 
                currentProject.getProjectId());
        rt.setTemplateName(newName);

        rt.updateFromProject(currentProject, AbstractApplication.GetApplicationStorage().getDefaultsFile());

        ((Project) currentProject).addReportTemplate(rt);
    }
}
