/*
 * Modal trial-status dialog. It shows how far the evaluation period has run, offers one of three
 * trial types as radio buttons, and has buy, free-license, register and continue buttons. The
 * constructor builds and shows the dialog at once, except when checkShowOnLoad is set and the
 * static show-on-load flag is off; then nothing is built. Each button's action goes to an abstract
 * Do method that a subclass supplies. Continue first records the type that was active, saves the
 * chosen index to the TrialType preference, and only then calls DoChangeTrialType.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;

public abstract class ChangeTrialType extends EscapeDialog
{

    /**
     * logo is a classpath image path for the header, daysLeft is the remaining trial days, and
     * is10DayTrial chooses a 10-day or 30-day period.
     */
    public ChangeTrialType(String logo, int daysLeft, boolean checkShowOnLoad, boolean is10DayTrial)
    {
        super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(), "trial.title"), true);
        mTopImage = logo;
        mDaysLeft = daysLeft;
        m10DayTrial = is10DayTrial;
        if(checkShowOnLoad)
        {
            if(mShowOnLoad)
            {
                BuildDialog();
                ShowDialog();
            }
        } else
        {
            BuildDialog();
            ShowDialog();
        }
    }

    public static void SetShowOnload(boolean val)
    {
        mShowOnLoad = val;
    }

    public void BuildDialog()
    {
        // Creates one radio button per trial type, labelled from TrialTypes.TYPE_NAME_KEYS, so
        // that array needs at least three entries. The ButtonGroup lets at most one be selected.
        mButton = new JRadioButton[3];
        ButtonGroup group = new ButtonGroup();
        for(int i = 0; i < mButton.length; i++)
        {
            mButton[i] = new JRadioButton(Message.Arg(AbstractApplication.getResourceBundle(), "eval.ver", Message.Arg(AbstractApplication.getResourceBundle(), TrialTypes.TYPE_NAME_KEYS[i])));
            mButton[i].setBorder(BorderFactory.createEmptyBorder());
            group.add(mButton[i]);
        }

        int mMaxDaysLeft = m10DayTrial ? 10 : 30;
        mDaysLeftProgress = new JProgressBar();
        // The progress value is the current day number. For example, a 30-day trial with 12 days
        // left gives 30 - 12 + 1 = 19 of 30.
        mDaysLeftProgress.setMaximum(mMaxDaysLeft);
        // no days left: show the bar as full
        if(mDaysLeft == 0)
            mDaysLeftProgress.setValue(mMaxDaysLeft);
        else
            mDaysLeftProgress.setValue((mMaxDaysLeft - mDaysLeft) + 1);
        // Fills the trial.day message with the same day number and the period length.
        mDaysLeftLabel = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "trial.day", Integer.toString((mMaxDaysLeft - mDaysLeft) + 1), Integer.toString(mMaxDaysLeft)));
        JPanel pnlDays = new JPanel(new BorderLayout(10, 10));
        pnlDays.add(mDaysLeftProgress, "South");
        pnlDays.add(mDaysLeftLabel, "North");
        mTopLabel = new JLabel();
        mTopLabel.setIconTextGap(0);
        mTopLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The header image is loaded from the system classpath using the logo path given to the
        // constructor.
        mTopLabel.setIcon(new ImageIcon(ClassLoader.getSystemResource(mTopImage)));
        mTopLabel.setBackground(Color.WHITE);
        mTopLabel.setOpaque(true);
        mRegister = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "register.menu"), IconSet.REGISTER_ICON);
        mRegister.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                DoRegister();
            }

        });
        mContinue = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "skip.tutorial"));
        mContinue.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                // Saves the previously active type for GetInitTrialType and persists the selected
                // index before the subclass applies the change, so the subclass can compare the
                // two values.
                mInitTrialType = TrialTypes.getCurrentTrialType();
                Preferences sp = Preferences.userNodeForPackage(com.evdevel.AbstractApplication.getApplicationClass());
                sp.putInt("TrialType", GetTrialType());
                DoChangeTrialType();
            }

        });
        mOrder = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "buy.now"), IconSet.BUY_ICON);
        mOrder.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                DoOrder();
            }

        });
        mFree = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "free.license"), IconSet.FREE_ICON);
        mFree.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                DoFree();
            }

        });
        JPanel contentPanel = (JPanel)getContentPane();
        contentPanel.setLayout(new BorderLayout());
        JPanel pnlIcon = new JPanel(new BorderLayout());
        pnlIcon.add(mTopLabel, "North");
        pnlIcon.add(new SunkenSeparator(), "South");
        contentPanel.add(pnlIcon, "North");
        JPanel pnlTrialTypes = new JPanel(new GridBagLayout());
        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.insets = new Insets(0, 10, 10, 0);
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 0;
        gbConstraints.anchor = 17;
        gbConstraints.weightx = 1.0D;
        gbConstraints.fill = 2;
        // Stacks the radio buttons one per row. The button whose index matches the current trial
        // type starts out selected.
        for(int i = 0; i < mButton.length; i++)
        {
            pnlTrialTypes.add(mButton[i], gbConstraints);
            if(i == TrialTypes.getCurrentTrialType())
                mButton[i].setSelected(true);
            gbConstraints.gridy++;
        }

        JPanel pnlCenter = new JPanel(new BorderLayout(3, 3));
        JPanel pnlButtons = new JPanel(new BorderLayout());
        JPanel pnleft = new JPanel(new FlowLayout(0, 0, 0));
        pnlButtons.add(pnleft, "West");
        pnleft.add(mOrder);
        pnleft.add(mFree);
        // The free-license button is hidden when the application uses remote database access.
        mFree.setVisible(!AbstractApplication.IsRemoteDatabaseAccess());
        JPanel pnright = new JPanel(new FlowLayout(0, 0, 0));
        pnright.add(mRegister);
        pnright.add(Box.createHorizontalStrut(10));
        pnright.add(mContinue);
        pnlButtons.add(pnright, "East");
        JPanel pnlRadios = new JPanel(new BorderLayout(3, 3));
        // A titled border with an empty title just draws a frame around the day counter and the
        // radio buttons.
        pnlRadios.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createTitledBorder("")));
        pnlRadios.add(pnlDays, "North");
        pnlDays.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        pnlRadios.add(pnlTrialTypes, "Center");
        pnlCenter.add(pnlRadios, "Center");
        pnlCenter.add(pnlButtons, "South");
        pnlButtons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        contentPanel.add(pnlCenter, "Center");
        setResizable(false);
    }

    /**
     * Uses a fixed 450x330 size, centred on the application frame.
     */
    public void ShowDialog()
    {
        setSize(450, 330);
        setLocationRelativeTo(AbstractUserInterface.GetFrame());
        setVisible(true);
    }

    public abstract void DoChangeTrialType();

    /**
     * Returns the index of the selected radio button, or 0 when none is selected. That happens
     * when the current trial type matched none of the three indices.
     */
    public int GetTrialType()
    {
        for(int i = 0; i < mButton.length; i++)
            if(mButton[i].isSelected())
                return i;

        return 0;
    }

    public abstract void DoRegister();

    public abstract void DoOrder();

    public abstract void DoFree();

    /**
     * Stays 0 until continue has been pressed.
     */
    public int GetInitTrialType()
    {
        return mInitTrialType;
    }

    /**
     * Shared by all instances and true by default; it only matters when the constructor is given
     * checkShowOnLoad true.
     */
    private static boolean mShowOnLoad = true;
    private String mTopImage;
    private JProgressBar mDaysLeftProgress;
    private JRadioButton mButton[];
    private JButton mContinue;
    private JButton mOrder;
    private JButton mRegister;
    private JButton mFree;
    private JLabel mTopLabel;
    private int mDaysLeft;
    private JLabel mDaysLeftLabel;
    private int mInitTrialType;
    private boolean m10DayTrial;

}
