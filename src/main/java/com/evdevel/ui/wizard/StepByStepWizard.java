/*
 * Runs a multi-step wizard over an array of WizardPage flows, each holding an array of WizardStep
 * panels, inside either a JFrame or an EscapeDialog. When there are several flows, a combo box at
 * currentIndex -1 picks currentFlow. Next and Back then move currentIndex through that flow's
 * steps, skipping inactive ones, and each move swaps the step panel, header text, context help and
 * button state. The constructor only creates and sizes the window, so showWizard must be called
 * afterwards to build the components, optionally auto-advance, and show it. On the last active
 * step Next turns into Finish, which checks the step and then the flow before running
 * performFinish.
 */
package com.evdevel.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.java.balloontip.BalloonTip;

public class StepByStepWizard implements IContextHelpListener
{
    /**
     * Either a JFrame or an EscapeDialog, chosen by the useFrame constructor argument; all sizing,
     * visibility and key bindings go through it.
     */
    private Window window;
    private JFrame parentFrame;

    /**
     * Key under which the context-help visibility flag is read at construction and written on each
     * toggle; the toggles skip writing when it is null.
     */
    private String storageKey;

    /**
     * Remembered size that applySavedSize scales from; -1 means no size was kept, which only
     * happens when restoreSize is false.
     */
    private int width = -1, height = -1;
    /**
     * When true, computeSize keeps the window's current width and derives the height from the
     * remembered ratio; when false, it keeps the height instead.
     */
    private boolean widthDriven = true;

    protected boolean helpShownAtStart = false;
    private boolean contextHelpAllowed;

    private JPanel stepHeaderPanel = null;
    /**
     * True while the step header is not in mainPanel; goToNextStep adds the header and clears it,
     * and PreviousAction sets it again when it returns to the chooser.
     */
    private boolean addHeaderPending = true;
    /**
     * Number of goToNextStep calls that showWizard makes before the window is shown; -1 means
     * none.
     */
    private int stepsToAdvance = -1;

    /**
     * -1 while the flow chooser is displayed; otherwise an index into currentFlow.getSteps().
     */
    protected int currentIndex = -1;
    private JButton backButton;
    protected JButton nextButton;
    private JButton cancelButton;
    private JPanel contentPanel;
    private JPanel buttonBar;
    private JPanel mainPanel;
    private JPanel rootPanel;
    private JPanel chooserPanel;
    private JComboBox flowChooser;
    protected WizardPage currentFlow;
    private JLabel summaryLabel;
    protected WizardPage[] flows;
    private JLabel descriptionLabel;
    private JLabel iconLabel;
    private String chooserTitle;
    private HelpDialog helpDialog;
    private JButton helpButton;
    /**
     * Icon button that opens the context help panel; it is placed in the button bar only when
     * context help is allowed.
     */
    private JButton dynamicHelpButton = new JButton(new ImageIcon(ClassLoader.getSystemResource(("com/evdevel/ui/images/help16.png"))));
    
    private ContextHelpPanel contextHelpPanel;
    /**
     * Updated on every show or hide and persisted under storageKey; no code here reads it back.
     */
    private boolean contextHelpVisible;
    private ContextHelpSet defaultContextHelp;
        
    public StepByStepWizard(WizardPage[] flows, String chooserTitle, int width, int height, JFrame parentComp, String title, HelpDialog helpDialog, boolean useFrame, boolean contextHelpAllowed, String storageKey)
    {
        this(flows, chooserTitle, width, height, parentComp, title, helpDialog, useFrame, contextHelpAllowed, true, storageKey);
    }
    
    /**
     * Creates only the window and its size; no components exist until showWizard calls buildUi.
     */
    public StepByStepWizard(WizardPage[] flows, String chooserTitle, int width, int height, JFrame parentComp, String title, HelpDialog helpDialog, boolean useFrame, boolean contextHelpAllowed, boolean restoreSize, String storageKey)
    {
        parentFrame = parentComp;
        this.storageKey = storageKey;
        this.contextHelpAllowed = contextHelpAllowed;
        
        // The stored flag defaults to contextHelpAllowed, and thanks to short-circuiting the
        // storage is not consulted at all when context help is disallowed.
        helpShownAtStart = contextHelpAllowed && AbstractApplication.GetApplicationStorage().getBoolean(this.storageKey, contextHelpAllowed);
        contextHelpVisible = helpShownAtStart;
        
        if(useFrame)
            window = new JFrame(title);
        else
            window = new EscapeDialog(parentComp, title, true);
        
        // Closing the window from its title bar calls close on whichever flow is current, the same
        // as Cancel does.
        window.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e) {closeCurrentFlow();}
        });
        
        this.flows = flows;
        // Each flow gets a back-reference to this wizard before any UI is built.
        for (int i = 0; i < this.flows.length; i++)
            this.flows[i].setWizard(this);
        
        this.chooserTitle = chooserTitle;
        this.helpDialog = helpDialog;

        if(restoreSize)
        {
            this.width = width;
            this.height = height;
        }
        // The remembered width was stored before this addition, so it excludes the 200-pixel help
        // panel while the window itself includes it.
        if(helpShownAtStart)
            width += 200;
        
        if (this.contextHelpAllowed)
            contextHelpPanel = new ContextHelpPanel(this, false);

        window.setSize(width, height);
        
        // applySavedSize also centers the window, so only the non-restoring branch centers it
        // here.
        if(restoreSize)
            applySavedSize();
        else
            window.setLocationRelativeTo(parentFrame);
    }
        
    /**
     * Stores the target size and orientation, then rescales from the window's current size.
     * Example: window 800 wide, stored 600x450, width-driven: height = 450*800/600 = 600, so the
     * window becomes 800x600. It is always recentered on parentFrame, even when no size is
     * applied.
     */
    private void applySize(int width, int height, boolean widthDriven){
        this.height = height;
        this.width = width;
        this.widthDriven = widthDriven;
        
        int[] currentSize = computeSize(window.getWidth(), window.getHeight(), this.width, this.height, this.widthDriven); 
        
        if(this.width != -1 && this.height != -1){
            window.setSize(currentSize[0], currentSize[1]);
        }
            
        window.setLocationRelativeTo(parentFrame);
    }
    
    /**
     * Does nothing until a real size has been stored, which happens only when the wizard was built
     * with restoreSize.
     */
    private void applySavedSize()
    {
        if(height != -1 && width != -1)
            applySize(width, height, widthDriven);
    }

    /**
     * Order matters: buildUi creates the buttons and panels that updateNavigation and goToNextStep
     * use. Auto-advance stops early without error if a step is not ready, because each refused
     * goToNextStep call simply returns false.
     */
    public void showWizard() throws Exception
    {
        if (flows == null || flows.length == 0)
            throw new Exception("StartComponents null or length 0");
        
        buildUi();
        updateNavigation();
        rootPanel.revalidate();

        if (this.stepsToAdvance != -1)
        {
            for (int i = 0; i < this.stepsToAdvance; i++)
                goToNextStep();
        }
        
        window.setVisible(true);
    }

    /**
     * Valid only after showWizard, because the buttons are created in buildUi.
     */
    public void setNavigationEnabled(boolean en)
    {
        nextButton.setEnabled(en);
        backButton.setEnabled(en);
    }
    
    public Window getWindow(){ return window; }

    public Window getDialog(){ return window; }

    /**
     * Returns a fresh listener that behaves like pressing Next, including the switch to finishing
     * on the last active step.
     */
    public ActionListener getNextAction()
    {
        return new NextAction();
    }
    
    /**
     * Steps forward until goToNextStep refuses, either at the last active step or at a step that
     * is not ready. finish runs only in the first case, so a validation stop leaves the wizard on
     * that step.
     */
    protected final void advanceToEnd()
    {
        while (goToNextStep());
        
        if (currentIndex == findLastActiveStep())
            finish();
    }
    
    /**
     * Scans backwards and ignores null entries; returns -1 when the flow has no active step.
     */
    private int findLastActiveStep()
    {
        for (int i = currentFlow.getSteps().length - 1; i >= 0; i--)
            if (currentFlow.getSteps()[i] != null && currentFlow.getSteps()[i].IsActive())
                return i;
        return -1;
    }

    private void disableButtons()
    {
        nextButton.setEnabled(false);
        backButton.setEnabled(false);
        helpButton.setEnabled(false);
        dynamicHelpButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }
    
    /**
     * Validation happens at two levels: first the current step's IsReadyToFinish, then the flow's
     * readyToFinish. Each failure shows that object's own message, title and dialog type, and
     * leaves the wizard open.
     */
    private void finish()
    {
        if(!currentFlow.getSteps()[currentIndex].IsReadyToFinish())
        {
            JOptionPane.showMessageDialog(window,
                    currentFlow.getSteps()[currentIndex].GetNotReadyMssage(),
                    currentFlow.getSteps()[currentIndex].GetNotReadyMessageTitle(),
                    currentFlow.getSteps()[currentIndex].GetNotReadyDialogType());
            return;
        }
        
        if(currentFlow.readyToFinish())
        {
            disableButtons();

            // With a visible parent frame, the finish work runs on a background task while a wait
            // dialog holds the user.
            if (parentFrame != null && parentFrame.isVisible())
            {
                // finish in the background while a wait dialog is shown
                final PleaseWait waitDialog = new PleaseWait(window instanceof JDialog ? (JDialog) window : null, AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getMessages(), "reg.send.wait"), false);
                
                new BackgroundTask()
                {
                    public void run()
                    {
                        try
                        {
                            // A short pause before performFinish; an interrupt only cuts the pause
                            // short.
                            Thread.sleep(200);
                        }catch (InterruptedException e){}

                        try
                        {
                            currentFlow.performFinish();
                        }
                        catch (Exception e)
                        {
                            // Failures are printed and logged but not rethrown; the wizard window
                            // stays hidden either way.
                            e.printStackTrace();
                            AbstractApplication.log(Level.INFO, "Failed to finish step by step wizard", e);
                        } 
                        finally
                        {
                            // Runs in finally, so the wait dialog is dismissed on the Swing thread
                            // whether performFinish succeeds or throws.
                            SwingUtilities.invokeLater(new Runnable() { public void run() { waitDialog.setShowing(false); } });
                        }
                    }
                }.start();

                // The wizard is hidden before the wait dialog is shown, so only the wait dialog is
                // on screen while the task runs.
                window.setVisible(false);
                waitDialog.showDialog();
            }
            else
            {
                // Without a visible parent frame, performFinish runs on the calling thread, which
                // is the event thread when Finish is clicked.
                currentFlow.performFinish();

                // disable buttons now, we're done
                disableButtons();
                window.setVisible(false);
            }
        }
        else
        {
            JOptionPane.showMessageDialog(window, currentFlow.getNotReadyMessage(), currentFlow.getNotReadyTitle(), currentFlow.getNotReadyDialogType());
        }
    }
    
    /**
     * Returns true only when the wizard moved. It refuses at or beyond the last active step, and
     * refuses to leave an active step that is not ready; at index -1 (the chooser) there is
     * nothing to check.
     */
    protected boolean goToNextStep()
    {
        hideBalloonTips();
        
        if (currentIndex + 1 >= currentFlow.getSteps().length || currentIndex >= findLastActiveStep())
            return false;

        if (currentIndex > -1 && currentFlow.getSteps()[currentIndex].IsActive() && !currentFlow.getSteps()[currentIndex].IsReadyToFinish())
        {
            JOptionPane.showMessageDialog(window,
                    currentFlow.getSteps()[currentIndex].GetNotReadyMssage(),
                    currentFlow.getSteps()[currentIndex].GetNotReadyMessageTitle(),
                    currentFlow.getSteps()[currentIndex].GetNotReadyDialogType());
            return false;
        }

        // The first move away from the chooser installs the step header above the content.
        if(addHeaderPending)
        {
            mainPanel.add(buildStepHeader(), BorderLayout.NORTH);
            mainPanel.revalidate();
        }

        currentIndex++;

        if (currentIndex >= currentFlow.getSteps().length)
            return true;
        contentPanel.removeAll();
        WizardStep nextStep = currentFlow.getSteps()[currentIndex];
        // Inactive steps are skipped by recursing, which runs the guards again. Example: steps [A
        // active, B inactive, C active] at index 0: index 1 is B, the recursive call skips
        // validation because B is inactive, and C at index 2 is shown.
        if (!nextStep.IsActive())
            return goToNextStep();
        contentPanel.add(nextStep.GetPanel(), BorderLayout.CENTER);        
        
        if (descriptionLabel != null)
            descriptionLabel.setText(toHtml(currentFlow.getSteps()[currentIndex].GetDescription(), false));

        if (contextHelpPanel != null)
            contextHelpPanel.SetReportContextHelp(getContextHelpFor(nextStep));

        // updateUI on the root panel makes the replaced step panel appear and repaint.
        rootPanel.updateUI();
        updateNavigation();

        return true;
    }

    /**
     * Wraps text in a one-paragraph HTML label with fixed colors. s is inserted as is, so any HTML
     * tags it contains are rendered by Swing.
     */
    public static String toHtml(String s, boolean isBold) 
    {   
        String toRet = "<html><head><style>body {color:#254EA0} b {color:#FD4A03}</style></head><p>";
        if(isBold)
            toRet += "<b>" + s + "</b>";
        else
            toRet += s;        
        return toRet + "</p></html>";        
    }
    
    /**
     * Overridable hook for where the Back button goes in the right-hand button panel.
     */
    protected void addBackButton(JPanel buttonPanel)
    {
        buttonPanel.add(backButton);
    }
    
    /**
     * Overridable hook; the panel it returns is the one that receives the spacer and the Cancel
     * button.
     */
    protected JPanel addNextButton(JPanel buttonPanel)
    {
        buttonPanel.add(nextButton);
        return buttonPanel;
    }
    
    /**
     * NextAction decides between finishing and advancing by comparing this label with
     * getFinishText, so the button text is effectively navigation state.
     */
    protected void updateNextButtonText()
    {
        // Finish text is used only when the index is the last active step.
        if (currentIndex == findLastActiveStep())
            nextButton.setText(getFinishText());
        else
            nextButton.setText(Message.Arg(AbstractApplication.getMessages(), "button.next"));
    }    
    
    /**
     * Buttons are created before buildButtonBar, which places them. In single-flow mode the wizard
     * opens directly on the first active step with its header and the chooser is never shown;
     * otherwise it opens on the chooser with currentIndex still -1.
     */
    private void buildUi()
    {
        helpButton = new JButton(Message.Arg(AbstractApplication.getMessages(), "button.help")); 
        helpButton.setFocusable(false);
        backButton = new JButton(Message.Arg(AbstractApplication.getMessages(), "button.back"));
        nextButton = new JButton(Message.Arg(AbstractApplication.getMessages(), "button.next"));
        nextButton.addActionListener(new NextAction());
        cancelButton = new JButton(Message.Arg(AbstractApplication.getMessages(), "button.cancel"));

        backButton.addActionListener(new PreviousAction());

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                window.setVisible(false);
                closeCurrentFlow();
               
                // After a cancel, the application exits with an error message if the storage holds
                // no projects.
                ArrayList list = AbstractApplication.GetApplicationStorage().getProjectList();
                
                if(list == null || list.size() == 0)
                { 
                    JOptionPane.showMessageDialog(
                            AbstractUserInterface.GetFrame(),
                            Message.Arg(AbstractApplication.getMessages(), "noprojects"), Message.Arg(AbstractApplication.getMessages(), "error"),
                            JOptionPane.ERROR_MESSAGE);
                    AbstractApplication.Exit(0);
                }
            }
        });
        
        buttonBar = buildButtonBar();

        contentPanel = new JPanel(new BorderLayout());

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(buttonBar, BorderLayout.SOUTH);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        if(helpShownAtStart && contextHelpPanel != null)
        {
            mainPanel.add(contextHelpPanel, BorderLayout.EAST);
            contextHelpPanel.SetReportContextHelp(getDefaultContextHelp());
        }
        
        // The content pane is cast to JPanel; by default Swing creates the root pane's content
        // pane as a JPanel.
        if(window instanceof JDialog)
            rootPanel = (JPanel) ((JDialog) window).getContentPane();
        if(window instanceof JFrame)
            rootPanel = (JPanel) ((JFrame) window).getContentPane();
        rootPanel.setLayout(new BorderLayout());

        flowChooser = new JCombo();

        for (int i = 0; i < flows.length; i++)
            flowChooser.addItem(flows[i].getName());

        // Picking another flow in the chooser makes it current and updates the summary and
        // navigation; the step index is not touched.
        flowChooser.addItemListener(new ItemListener()
        {
           public void itemStateChanged(ItemEvent event)
           {
               currentFlow = flows[flowChooser.getSelectedIndex()];
               summaryLabel.setText(toHtml(currentFlow.getSummary(), false));
               updateNavigation();
           }
        });

        flowChooser.setSelectedIndex(0);
        currentFlow = flows[0];

        summaryLabel = new JLabel();

        if(flows.length == 1)
        {
            currentIndex = findFirstActiveStep();
            contentPanel.add(currentFlow.getSteps()[currentIndex].GetPanel());
            mainPanel.add(buildStepHeader(), BorderLayout.NORTH);
            mainPanel.revalidate();
            WizardStep nextStep = currentFlow.getSteps()[currentIndex];
            descriptionLabel.setText(toHtml(nextStep.GetDescription(), false));
            if (contextHelpPanel != null)
                contextHelpPanel.SetReportContextHelp(getContextHelpFor(nextStep));
        }
        else
            contentPanel.add(buildChooserPanel());

        rootPanel.add(mainPanel, BorderLayout.CENTER);
        rootPanel.updateUI();
    }
    
    /**
     * Falls back to 0 when no step is active, so callers always receive a usable index.
     */
    private int findFirstActiveStep()
    {
        for (int i = 0; i < currentFlow.getSteps().length; i++)
            if (currentFlow.getSteps()[i].IsActive())
                return i;
        return 0;
    }
    
    private void closeCurrentFlow()
    {
        if(currentFlow != null)
            currentFlow.close();
    }

    /**
     * Built once and cached. The local buttonBar shadows the field: it holds the right-hand
     * buttons and is wrapped, together with the help buttons on the left, in a new outer panel
     * with a separator on top, and that outer panel is what gets stored.
     */
    private JPanel buildButtonBar()
    {
        if (buttonBar != null)
            return buttonBar;

        JPanel buttonBar = new JPanel(new BorderLayout());
        JPanel rightPanel = new JPanel(new FlowLayout());
        JPanel leftPanel = new JPanel(new FlowLayout());

        // add some margins to the button bar border
        if (SystemInfo.isMac())
        {
            buttonBar.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            leftPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        }

        addBackButton(rightPanel);

        JPanel rightButtons = addNextButton(rightPanel);

        rightButtons.add(Box.createRigidArea(new Dimension(5, 1)));
        rightButtons.add(cancelButton);

        buttonBar.add(rightButtons, BorderLayout.EAST);

        leftPanel.add(helpButton);

        // The F1 key and the icon button both open the context help panel.
        if(contextHelpAllowed)
        {        
            // Register the F1
            registerHelpKey();

            dynamicHelpButton.setToolTipText(Message.Arg(AbstractApplication.getMessages(), "dynamic.help"));
            leftPanel.add(dynamicHelpButton);
            Insets insets = dynamicHelpButton.getMargin();
            // Trims the icon button's margin to 2 pixels at the sides and one pixel less at top
            // and bottom, giving a compact square button.
            dynamicHelpButton.setMargin(new Insets(insets.top - 1, 2, insets.bottom - 1, 2));

            dynamicHelpButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    showContextHelp();
                }
            });
        }
        
        this.buttonBar = new JPanel(new BorderLayout());
        this.buttonBar.add(buttonBar, "East");
        this.buttonBar.add(leftPanel, "West");

        this.buttonBar.add(new SunkenSeparator(), BorderLayout.NORTH);

        return this.buttonBar;
    }

    /**
     * Cached, so returning to the chooser with Back shows the same combo box with its previous
     * selection.
     */
    private JPanel buildChooserPanel()
    {
        if (chooserPanel != null)
            return chooserPanel;
        
        chooserPanel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;

        JLabel chooserTitleLabel = new JLabel(chooserTitle);
        JPanel flowPanel = new JPanel(new FlowLayout());

        flowPanel.add(chooserTitleLabel);
        flowPanel.add(flowChooser);

        c.fill = GridBagConstraints.HORIZONTAL;
        chooserPanel.add(flowPanel, c);

        c.gridy = 1;
        chooserPanel.add(summaryLabel, c);

        summaryLabel.setText(toHtml(currentFlow.getSummary(), false));

        return chooserPanel;
    }

    /**
     * With several flows, Back is enabled on any step (index >= first active), so it can return to
     * the chooser at -1. With one flow it is disabled on the first active step. Example: first
     * active step 0: at index 0, Back is enabled with several flows and disabled with one.
     */
    private void updateNavigation()
    {
        if(flows.length > 1)
            backButton.setEnabled(currentIndex >= findFirstActiveStep());
        else
            backButton.setEnabled(currentIndex >= 1 + findFirstActiveStep());
        
        updateNextButtonText();
        
        // While Back is disabled (the chooser, or the first step of a single flow), help is bound
        // to the flow's ID; otherwise to the current step's ID. Failures are only logged.
        if(!backButton.isEnabled())
            try
            {
                helpDialog.setHelpID(currentFlow.getHelpID());
                helpDialog.bindHelpButton(currentFlow.getHelpID(), helpButton);
            }
            catch (Exception e)
            {
                AbstractApplication.log(Level.INFO, "Could not set help id", e);
            }
        else
            try
            {
                helpDialog.setHelpID(currentFlow.getSteps()[currentIndex].GetHelpID());
                helpDialog.bindHelpButton(currentFlow.getSteps()[currentIndex].GetHelpID(), helpButton);
            }
            catch (Exception e)
            {
                AbstractApplication.log(Level.INFO, "Could not set help id", e);
            }
    }

    /**
     * The description and icon labels are created once and reused, but each call builds a new
     * panel. That panel is kept in stepHeaderPanel so PreviousAction can remove it later.
     */
    private JPanel buildStepHeader()
    {
        addHeaderPending = false;
        
        if (descriptionLabel == null)
        {
            descriptionLabel = new JLabel();
            descriptionLabel.setHorizontalAlignment(SwingConstants.LEFT);
            descriptionLabel.setVerticalAlignment(SwingConstants.CENTER);
            descriptionLabel.setBackground(Color.WHITE);
            descriptionLabel.setOpaque(true);
            descriptionLabel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));
        }

        if (iconLabel == null)
            iconLabel = new JLabel();

        JPanel panel = new JPanel(new BorderLayout());

        // The icon label is added whenever the flow has an icon path, even if the resource is not
        // found and no icon is set.
        if (currentFlow.getIconPath() != null)
        {
            URL iconURL = ClassLoader.getSystemResource(currentFlow.getIconPath());
            if (iconURL != null)
                iconLabel.setIcon(new ImageIcon(iconURL));
            panel.add(iconLabel, BorderLayout.EAST);
        }
        
        panel.add(descriptionLabel, BorderLayout.CENTER);
        panel.add(new SunkenSeparator(), BorderLayout.SOUTH);
        stepHeaderPanel = panel;

        return panel;
    }

    /**
     * Hides every BalloonTip in the window's popup layer so hints from the step being left do not
     * stay on screen; nothing happens before the content panel is inside a window.
     */
    private void hideBalloonTips()
    {
        JLayeredPane layeredPane = findLayeredPane(contentPanel);
        if(layeredPane == null) return;
        Component comps[] = layeredPane.getComponentsInLayer(JLayeredPane.POPUP_LAYER);
        if(comps != null)
            for(Component c : comps) if(c instanceof BalloonTip) c.setVisible(false);
    }

    /**
     * Walks up the parent chain to the nearest RootPaneContainer, such as the JDialog or JFrame,
     * and returns its layered pane, or null if the chain ends first.
     */
    private JLayeredPane findLayeredPane(JComponent anchor)
    {
        Container aux = anchor.getParent();
        
        while (!(aux instanceof RootPaneContainer)) 
        {
            if(aux == null) // do not have a root pane yet
                return null;
            aux = aux.getParent();
        }
        return ((RootPaneContainer)aux).getLayeredPane();
    }

    /**
     * Copies the application frame's icon, but only when the wizard uses a JFrame and an
     * application frame exists.
     */
    public void applyFrameIcon()
    {
        if (window instanceof JFrame)
        {
            JFrame frame = AbstractUserInterface.GetFrame();
            if (frame == null)
                return;
            ((JFrame) window).setIconImage(frame.getIconImage());
        }
    }

    public WizardPage[] getFlows()
    {
        return flows;
    }
    
    public void addWindowListener(WindowListener window_listener)
    {
        if(this.window != null)
            this.window.addWindowListener(window_listener);
    }

    /**
     * Takes effect only if called before showWizard.
     */
    public void setStepsToAdvance(int stepsToAdvance)
    {
        this.stepsToAdvance = stepsToAdvance;
    }

    public JFrame getFrame()
    {
        if (window instanceof JFrame)
            return (JFrame) window;
        else
            return null;
    }
    
    /**
     * Shrinks the window by the 200 pixels the panel took, persists the hidden state, then
     * rescales to the remembered size.
     */
    public void HideContextHelp()
    {
        mainPanel.remove(contextHelpPanel);
        window.setSize(window.getWidth() - 200, window.getHeight());
        
        contextHelpVisible = false;
        if(storageKey != null)
            AbstractApplication.GetApplicationStorage().setBoolean(storageKey, contextHelpVisible);

        applySavedSize();
        refreshWindow();
    }

    /**
     * Acts only when the panel is not already a child of mainPanel, so repeated F1 presses do not
     * widen the window again. The panel is created lazily when the constructor did not create it.
     */
    public void showContextHelp()
    {
        if (contextHelpPanel == null || contextHelpPanel.getParent() == null ||
                !mainPanel.equals(contextHelpPanel.getParent()))
        {
            if (contextHelpPanel == null)
                contextHelpPanel = new ContextHelpPanel(this, false);

            mainPanel.add(contextHelpPanel, "East");
            window.setSize(window.getWidth() + 200, window.getHeight());
            
            contextHelpVisible = true;
            if(storageKey != null)
                AbstractApplication.GetApplicationStorage().setBoolean(storageKey, contextHelpVisible);

            applySavedSize();
            refreshWindow();
        }
    }

    /**
     * Before Java 1.6 the window is hidden and shown again to force a relayout; on later versions
     * revalidate is enough.
     */
    private void refreshWindow()
    {
        if (!SystemInfo.isJava16OrLater())
        {
            if(window != null )
            {
                window.setVisible(false);
                window.setVisible(true);
            }        
        }
        else
            rootPanel.revalidate();
    }
    
    /**
     * Keeps one dimension and scales the other by the original ratio using integer division.
     * Example: new 1000 wide, original 800x600, width-driven: 600*1000/800 = 750, giving 1000x750.
     */
    private int[] computeSize(int newWidth, int newHeight, int origWidth, int origHeight, boolean widthDriven) {
        int[] res = new int[2];

        if (widthDriven) {
            res[0] = newWidth;

            res[1] = origHeight * newWidth / origWidth;
        } else {
            res[1] = newHeight;

            res[0] = origWidth * newHeight / origHeight;
        }
        return res;

    }
    /**
     * F1 is bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so it works whichever component in
     * the window has focus.
     */
    private void registerHelpKey()
    {
        if (window instanceof JDialog)
        {
            ((JDialog)window).getRootPane().registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    showContextHelp();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        else if (window instanceof JFrame)
        {
            ((JFrame)window).getRootPane().registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    showContextHelp();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
    }
    
    /**
     * Uses the flow's own finish label when it provides one, otherwise the generic message.
     */
    private String getFinishText()
    {
        if (currentFlow == null || currentFlow.getFinishText() == null)
            return Message.Arg(AbstractApplication.getMessages(), "finish");
        return currentFlow.getFinishText();
    }
    
    public void setContextHelp(ContextHelpSet contextHelp)
    {
        defaultContextHelp = contextHelp;
    }

    protected ContextHelpSet getDefaultContextHelp()
    {
        return defaultContextHelp;
    }
    
    /**
     * A step without its own context help falls back to the wizard-wide default set through
     * setContextHelp.
     */
    private ContextHelpSet getContextHelpFor(WizardStep step)
    {
        ContextHelpSet res = step.GetContextHelp();
        if (res == null)
            res = getDefaultContextHelp();
        return res;
    }
    
    /**
     * Moves back one step. Reaching -1 removes the header, re-arms addHeaderPending and shows the
     * chooser. Inactive steps are skipped by calling itself again with a null event, which
     * decrements once more.
     */
    class PreviousAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            currentIndex--;
            contentPanel.removeAll();

            if (currentIndex == -1)
            {
                if(stepHeaderPanel != null)
                {
                    mainPanel.remove(stepHeaderPanel);
                    mainPanel.revalidate();
                    addHeaderPending = true;
                }
                
                contentPanel.add(buildChooserPanel());
                if (contextHelpPanel != null)
                    contextHelpPanel.SetReportContextHelp(getDefaultContextHelp());
            }
            else
            {
                WizardStep previousStep = currentFlow.getSteps()[currentIndex];
                if(!previousStep.IsActive()) {
                    actionPerformed(null);
                    return;
                }
                hideBalloonTips();
                contentPanel.add(previousStep.GetPanel(), BorderLayout.CENTER);
                descriptionLabel.setText(toHtml(currentFlow.getSteps()[currentIndex].GetDescription(), false));
                if (contextHelpPanel != null)
                    contextHelpPanel.SetReportContextHelp(getContextHelpFor(previousStep));
            }
            rootPanel.updateUI();
            updateNavigation();
        }
    }

    /**
     * Finishes when the button currently shows the finish label; otherwise it advances a single
     * step.
     */
    class NextAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent evt)
        {
            if (nextButton.getText().equals(getFinishText()))
                advanceToEnd();
            else
                goToNextStep();
        }
    }
    
}
