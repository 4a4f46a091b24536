/*
 * Base for the registration wizard steps. A subclass constructs it, fills the shared window with
 * SetGridAndTitle, SetImage, SetMainPanel and SetButtonPanel, then calls ShowDialog to centre and
 * show it. The window is held in a static field and is created only when none exists yet. Every
 * later step therefore reuses that same frame or modal dialog, and its constructor clears the
 * content pane first. Clicks come back through actionPerformed, which sends next, back and cancel
 * to the subclass hooks or to cancel. Static flags, set before the first instance, choose frame or
 * dialog mode and the server-mode title and cancel behaviour.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.Message;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;

public abstract class AbstractDialogBase
    implements ActionListener
{

    /**
     * Builds this step's layout objects and buttons, then makes sure the shared window exists. In
     * frame mode it is a JFrame; otherwise it is a modal JDialog owned by the application frame
     * or, when that is null, by a hidden fallback frame.
     */
    public AbstractDialogBase()
    {
        imagePrefix = "step";
        imageSuffix = ".png";
        nextText = new String("");
        backText = new String("");
        resources = AbstractApplication.getResourceBundle();
        errorMessage = new String("");
        gridLayout = new GridBagLayout();
        gridConstraints = new GridBagConstraints();
        buttonPanel = new JPanel();
        nextButton = new JButton();
        finishButton = new JButton();
        backButton = new JButton();
        cancelButton = new JButton();
        finishIsDefault = false;
        // Only the first instance creates the window, so calling SetFrame after that point has no
        // effect on which kind of window is used.
        if(dialogWindow == null)
        {
            if(frameMode)
                dialogWindow = new JFrame();
            else
            if(AbstractUserInterface.GetFrame() != null)
                dialogWindow = new JDialog(AbstractUserInterface.GetFrame(), true);
            else
            {
                // no application frame yet: use a hidden owner frame for the modal dialog
                fallbackFrame = new JFrame();
                dialogWindow = new JDialog(fallbackFrame, true);
            }
        }
        // Swing's default content pane for JFrame and JDialog is a JPanel, which is what makes
        // this cast hold.
        contentPanel = dialogWindow instanceof JFrame ? (JPanel)((JFrame)dialogWindow).getContentPane() : (JPanel)((JDialog)dialogWindow).getContentPane();
        // Clears whatever a previous step put into the shared window before this step installs its
        // own centre panel.
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 3, 5));
        centerPanel = new JPanel();
        contentPanel.add(centerPanel, "Center");
        contentPanel.revalidate();
    }

    /**
     * In frame mode the icon goes on the frame itself, and for a dialog it goes on the fallback
     * owner frame. A dialog owned by the application frame gets no icon from this method.
     */
    public void SetIconImage(ImageIcon icon)
    {
        if(dialogWindow instanceof JFrame)
            ((JFrame)dialogWindow).setIconImage(icon.getImage());
        else
        if(fallbackFrame != null)
            fallbackFrame.setIconImage(icon.getImage());
    }

    /**
     * Chooses the title key in SetGridAndTitle and what cancel does.
     */
    public static void SetServer(boolean mode)
    {
        serverMode = mode;
    }

    /**
     * Only takes effect when set before the first instance creates the shared window.
     */
    public static void SetFrame(boolean mode)
    {
        frameMode = mode;
    }

    /**
     * Must run before SetImage and SetMainPanel, because both add components to centerPanel using
     * GridBag constraints.
     */
    public void SetGridAndTitle()
    {
        centerPanel.setLayout(gridLayout);
        String title = serverMode ? Message.Arg(com.evdevel.AbstractApplication.getResourceBundle(), "reg.title.server") : Message.Arg(com.evdevel.AbstractApplication.getResourceBundle(), "reg.title");
        if(dialogWindow instanceof JFrame)
            ((JFrame)dialogWindow).setTitle(title);
        else
            ((JDialog)dialogWindow).setTitle(title);
    }

    /**
     * Builds a classpath path from the step number; for example, titleid 3 gives
     * com/evdevel/ui/images/step3.png.
     */
    public void SetImage(int titleid)
    {
        SetImage("com/evdevel/ui/images/" + imagePrefix + titleid + imageSuffix);
    }

    public void SetImage(String image)
    {
        URL filename = ClassLoader.getSystemResource(image);
        ImageIcon icon = new ImageIcon(filename);
        JLabel pic = new JLabel();
        pic.setIcon(icon);
        pic.setBorder(BorderFactory.createLineBorder(Color.black));
        // Alignment values 2 and 1 are SwingConstants LEFT and TOP, which keep the picture in the
        // top-left corner of its cell.
        pic.setHorizontalAlignment(2);
        pic.setAlignmentX(0.0F);
        pic.setVerticalAlignment(1);
        // The picture takes cell (0,0); anchor 19 is GridBagConstraints.PAGE_START.
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 0;
        gridConstraints.gridheight = 1;
        gridConstraints.anchor = 19;
        gridConstraints.insets = new Insets(0, 5, 5, 10);
        // GridBagLayout stores a copy of the constraints, so gridConstraints can be reused and
        // changed for the next component.
        gridLayout.setConstraints(pic, gridConstraints);
        centerPanel.add(pic);
    }

    /**
     * Depends on the constraints SetImage left behind. Because gridy is still 0, the panel sits
     * beside the picture in column 1 and spans two columns. It stretches horizontally (fill 2 is
     * HORIZONTAL) and is anchored at NORTHWEST (18).
     */
    public void SetMainPanel(JPanel panel)
    {
        gridConstraints.gridx = 1;
        gridConstraints.gridwidth = 2;
        gridConstraints.weightx = 1.0D;
        gridConstraints.fill = 2;
        gridConstraints.anchor = 18;
        gridConstraints.insets = new Insets(0, 5, 5, 10);
        centerPanel.add(panel, gridConstraints);
        // Adds a glue row below the panel with weighty 1 and fill BOTH, which takes all spare
        // height and keeps the panel at the top.
        gridConstraints.gridy++;
        gridConstraints.weighty = 1.0D;
        gridConstraints.fill = 1;
        centerPanel.add(Box.createGlue(), gridConstraints);
    }

    /**
     * The position argument picks which buttons are disabled: 0 disables back, 1 disables next,
     * and 2 disables both. Any other value leaves all three enabled.
     */
    public void SetButtonPanel(int position)
    {
        // FlowLayout alignment 2 is RIGHT, so the buttons line up against the right edge.
        FlowLayout layout = new FlowLayout(2);
        layout.setHgap(3);
        layout.setVgap(0);
        buttonPanel.setLayout(layout);
        buttonPanel.setAlignmentX(1.0F);
        // Back and cancel are created fresh here. Next keeps the instance from the constructor,
        // which ShowDialog later makes the default button and focuses.
        backButton = new JButton(backText);
        buttonPanel.add(backButton);
        backButton.setActionCommand("back");
        backButton.addActionListener(this);
        // nextText must be set by the subclass before this call, or the button shows an empty
        // label.
        nextButton.setText(nextText);
        buttonPanel.add(nextButton);
        nextButton.setActionCommand("next");
        nextButton.addActionListener(this);
        cancelButton = new JButton(com.evdevel.ui.AbstractUserInterface.CANCEL_TEXT);
        buttonPanel.add(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        if(position == 0 || position == 2)
            backButton.setEnabled(false);
        if(position == 1 || position == 2)
            nextButton.setEnabled(false);
        SunkenSeparator sep = new SunkenSeparator();
        JPanel tmpPanel = new JPanel(new BorderLayout(0, 3));
        tmpPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
        tmpPanel.add(sep, "North");
        tmpPanel.add(buttonPanel, "East");
        // The sunken separator runs along the top, and the buttons sit at its east side in the
        // south area of the content pane.
        contentPanel.add(tmpPanel, "South");
    }

    /**
     * Centres the fixed-size window on the screen. For example, a 1920x1080 screen with a 500x362
     * window gives bounds (960-250, 540-181) = (710, 359).
     */
    public void ShowDialog()
    {
        Toolkit tool = dialogWindow.getToolkit();
        Dimension size = tool.getScreenSize();
        int x = size.width / 2;
        int y = size.height / 2;
        int x1 = DIALOG_WIDTH / 2;
        int y1 = DIALOG_HEIGHT / 2;
        dialogWindow.setBounds(x - x1, y - y1, DIALOG_WIDTH, DIALOG_HEIGHT);
        // Closing the window from its title bar goes to cancel through WindowCloseListener.
        dialogWindow.addWindowListener(new WindowCloseListener());
        // finishIsDefault decides which button the Enter key triggers.
        if(finishIsDefault)
        {
            finishButton.setDefaultCapable(true);
            getRootPaneOfCase().setDefaultButton(finishButton);
        } else
        {
            nextButton.setDefaultCapable(true);
            getRootPaneOfCase().setDefaultButton(nextButton);
        }
        setResizableFlag(true);
        // A window that is already visible, because an earlier step reused it, is not shown again;
        // its content was swapped in the constructor.
        if(!dialogWindow.isVisible())
            dialogWindow.setVisible(true);
        nextButton.requestFocus();
    }

    /**
     * For next, validateInput must succeed before moveNext(true) runs. If it fails, the subclass's
     * error message is shown and the step stays where it is. Each button sends exactly one command
     * string.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        String command = actionevent.getActionCommand();
        if(command.equals("next"))
        {
            if(!validateInput())
            {
                javax.swing.JOptionPane.showMessageDialog(dialogWindow, getErrorMessage());
                return;
            }
            moveNext(true);
        }
        if(command.equals("back"))
            goBack();
        if(command.equals("cancel"))
            cancel();
    }

    /**
     * Wraps text in html tags, with a bold tag when asked. For example, ("Key", true) returns
     * <html><b>Key</b></html>. The text itself is not escaped.
     */
    public static String SetHTMLTags(String text, boolean bold)
    {
        String newText = "<html>";
        if(bold)
            newText += "<b>" + text + "</b>";
        else
            newText += text;
        return newText + "</html>";
    }

    /**
     * Creates a clickable link label: the text is a darker blue, and LinkLabelListener handles
     * clicks using the application's browser opener.
     */
    public static JLabel CreateAndAlignURLLabel(String text)
    {
        JLabel label = new JLabel(text);
        Color urlRed = Color.blue;
        label.setForeground(urlRed.darker());
        label.addMouseListener(new com.evdevel.util.LinkLabelListener(label, AbstractApplication.GetBrowserOpener()));
        return label;
    }

    protected JLabel createLabel(String text)
    {
        return new JLabel(text);
    }

    protected String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * On the first call, reads the boolean Registration key from the application's user
     * preferences node and caches it. A non-null licenseChecked marks the cache as filled, so
     * later changes to the preference are not seen while the class stays loaded.
     */
    public static boolean GotLicenseID()
    {
        // the registration flag is read from the preferences only once
        if(licenseChecked == null)
        {
            Preferences sp = Preferences.userNodeForPackage(com.evdevel.AbstractApplication.getApplicationClass());
            licenseChecked = "";
            licensed = sp.getBoolean("Registration", false);
        }
        return licensed;
    }

    /**
     * Outside server mode, cancel ends the application with status 0. In server mode it closes the
     * window only if the step has reached finish, then reports the failed server connection.
     */
    protected void cancel()
    {
        if(!serverMode)
        {
            AbstractApplication.Exit(0);
        } else
        {
            closeIfFinished();
            AbstractApplication.HandleServerConnectionFailed(true, false, true, true);
        }
    }

    /**
     * Compares the next button's text with the localized finish string; any other text leaves the
     * window open.
     */
    protected void closeIfFinished()
    {
        if(nextButton != null && nextButton.getText().equals(Message.Arg(resources, "finish")))
            dialogWindow.dispose();
    }

    /** Closing the window cancels the registration, as the cancel button does. */
    class WindowCloseListener extends java.awt.event.WindowAdapter
    {
        public void windowClosing(java.awt.event.WindowEvent event)
        {
            cancel();
        }
    }

    protected abstract JPanel createPanel();

    /**
     * Should return false to block moving forward, with errorMessage holding the text shown to the
     * user.
     */
    protected abstract boolean validateInput();

    /**
     * Called with true only after validateInput has succeeded.
     */
    protected abstract void moveNext(boolean flag);

    protected abstract void goBack();

    /**
     * Window has no getRootPane method, so this casts to whichever Swing top-level class the
     * shared window actually is.
     */
    private JRootPane getRootPaneOfCase()
    {
        return dialogWindow instanceof JFrame ? ((JFrame)dialogWindow).getRootPane() : ((JDialog)dialogWindow).getRootPane();
    }

    private void setResizableFlag(boolean resizable)
    {
        if(dialogWindow instanceof JFrame)
            ((JFrame)dialogWindow).setResizable(resizable);
        else
            ((JDialog)dialogWindow).setResizable(resizable);
    }

    /**
     * The window is 530x370 on other systems and 500x362 on Windows.
     */
    public static final int DIALOG_WIDTH = !com.evdevel.util.SystemInfo.isWindows() ? 530 : 500;
    public static final int DIALOG_HEIGHT = !com.evdevel.util.SystemInfo.isWindows() ? 370 : 362;
    public static final int MARGIN = 9;
    /**
     * Shared by every instance; it is created once in the constructor and refilled by each step.
     */
    protected static Window dialogWindow;
    /**
     * Owner for the modal dialog only; this class never makes it visible.
     */
    private static JFrame fallbackFrame;
    private String imagePrefix;
    private String imageSuffix;
    protected String nextText;
    protected String backText;
    protected static boolean serverMode = false;
    /**
     * By default the wizard opens as a JFrame and not in server mode.
     */
    protected static boolean frameMode = true;
    protected final ResourceBundle resources;
    protected String errorMessage;
    private GridBagLayout gridLayout;
    private GridBagConstraints gridConstraints;
    protected JPanel buttonPanel;
    private JPanel contentPanel;
    private JPanel centerPanel;
    public static final Font dialogFont;
    public static final Font defaultFont;
    protected static final String REGISTRATION_KEY = "Registration";
    /**
     * Stays null until GotLicenseID has read the preference once.
     */
    private static String licenseChecked = null;
    private static boolean licensed = false;
    protected JButton nextButton;
    protected JButton finishButton;
    protected JButton backButton;
    protected JButton cancelButton;
    protected boolean finishIsDefault;

    /**
     * Font style 0 is PLAIN; both fonts are 11-point Dialog.
     */
    static 
    {
        dialogFont = new Font("Dialog", 0, 11);
        defaultFont = new Font("Dialog", 0, 11);
    }
}
