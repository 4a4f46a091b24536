/*
 * Modal dialog telling the user a feature is not available. It shows a picture on the left, a
 * column of link labels in the centre, and one button at the bottom that hides the dialog. The
 * constructors choose the owner and a title from the application type, then BuildPanel lays out
 * the content. ShowDialog has to be called separately to size and display the dialog. DialogPanel
 * is public and static, so it needs no instance; each of its four link labels opens a browser
 * through LinkLabelListener with one of its string arguments.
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
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FeatureNotAvailable extends JDialog
{

    /**
     * The null JFrame parent is later replaced by the application frame.
     */
    public FeatureNotAvailable()
    {
        this((JFrame)null, null, false);
    }

    public FeatureNotAvailable(boolean free)
    {
        this((JFrame)null, null, free);
    }

    public FeatureNotAvailable(JDialog dialog, String title, boolean free)
    {
        // The title depends only on whether the application type is 0; the dialog owner may be
        // null.
        super(dialog, com.evdevel.AbstractApplication.GetApplicationType() != 0 ? "Advanced Link Manager" : "Advanced Web Ranking");
        mNext = new JButton();
        mButtonPanel = new JPanel();
        // Made modal before showing, so ShowDialog blocks its caller until the button hides the
        // dialog.
        setModal(true);
        mFree = free;
        BuildPanel(title);
    }

    public FeatureNotAvailable(JFrame parent, String title, boolean free)
    {
        // A null parent falls back to the application frame.
        super(parent != null ? parent : AbstractUserInterface.GetFrame(), com.evdevel.AbstractApplication.GetApplicationType() != 0 ? "Advanced Link Manager" : "Advanced Web Ranking");
        mNext = new JButton();
        mButtonPanel = new JPanel();
        setModal(true);
        mFree = free;
        BuildPanel(title);
    }

    private void BuildPanel(String title)
    {
        JPanel contentPanel = (JPanel)getContentPane();
        contentPanel.setLayout(new BorderLayout(3, 3));
        // The arguments fill DialogPanel's parameters in order. A null title falls back to the
        // company name, and the free flag replaces the project title with the product name.
        contentPanel.add(DialogPanel(title != null ? title : AbstractUserInterface.getCompanyName(), AbstractUserInterface.getEditionName(), mFree ? AbstractUserInterface.getProductName() : AbstractUserInterface.getProjectTitle(), AbstractUserInterface.getBuildNumber(), AbstractUserInterface.getProductEdition(), AbstractUserInterface.getVersionInfo(), mFree), "Center");
        // Application type 0 uses step4.png; any other type uses step4alm.png.
        URL filename = AbstractApplication.GetApplicationType() == 0 ? ClassLoader.getSystemResource("com/evdevel/ui/images/step4.png") : ClassLoader.getSystemResource("com/evdevel/ui/images/step4alm.png");
        ImageIcon icon = new ImageIcon(filename);
        JLabel pic = new JLabel();
        pic.setIcon(icon);
        pic.setBorder(BorderFactory.createLineBorder(Color.black));
        pic.setHorizontalAlignment(2);
        pic.setAlignmentX(0.0F);
        pic.setVerticalAlignment(1);
        JPanel tmpPanel = new JPanel(new BorderLayout());
        tmpPanel.add(pic, "North");
        contentPanel.add(tmpPanel, "West");
        // Replaces the panel made in the constructor; FlowLayout alignment 2 is RIGHT, with no
        // gaps.
        mButtonPanel = new JPanel(new FlowLayout(2, 0, 0));
        mButtonPanel.setAlignmentX(1.0F);
        mNext.setText(mStrBundle.getString("skip.tutorial"));
        mNext.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                // Hides the dialog instead of disposing it, so the same instance can be shown
                // again with ShowDialog.
                setVisible(false);
            }

        });
        mButtonPanel.add(mNext);
        SunkenSeparator sep = new SunkenSeparator();
        tmpPanel = new JPanel(new BorderLayout(3, 3));
        tmpPanel.add(mButtonPanel, "Center");
        tmpPanel.add(sep, "North");
        contentPanel.add(tmpPanel, "South");
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    public void ShowDialog()
    {
        // pack works out the height, while the width is fixed at 450, or 480 on systems other than
        // Windows.
        pack();
        int width = 450;
        if(!com.evdevel.util.SystemInfo.isWindows())
            width += 30;
        setSize(width, getHeight());
        setLocationRelativeTo(AbstractUserInterface.GetFrame());
        setVisible(true);
    }

    /**
     * Builds a single-column GridBag panel: a spacer, a bold heading, a spacer, the edition text,
     * a spacer, then four link rows indented 30 px. gridy goes up before each add, so every
     * component gets its own row. A final glue row with both weights at 1 takes the spare space
     * and keeps the rows at the top.
     */
    public static JPanel DialogPanel(String company, String edition, String product, String build, String prod_edition, String version, boolean free)
    {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.anchor = 17;
        gbConstraints.insets = new Insets(0, 15, 3, 3);
        gbConstraints.fill = 2;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 0;
        p.add(Box.createVerticalStrut(10), gbConstraints);
        gbConstraints.gridy++;
        p.add(new JLabel("<html><b>" + company + "</b></html>"), gbConstraints);
        gbConstraints.gridy++;
        p.add(Box.createVerticalStrut(10), gbConstraints);
        JLabel lblNotAvailable = new JLabel("<html>" + edition + "</html>");
        gbConstraints.gridy++;
        p.add(lblNotAvailable, gbConstraints);
        gbConstraints.gridy++;
        p.add(Box.createVerticalStrut(10), gbConstraints);
        gbConstraints.insets = new Insets(0, 30, 3, 3);
        // The free flag chooses between the purchase text and the upgrade text.
        JLabel lblUpgrade = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), free ? "purchase.license" : "upgrade.my.license"));
        // Each link label's listener gets one argument as its target: product, build, prod_edition
        // and version, in that order.
        lblUpgrade.addMouseListener(new LinkLabelListener(lblUpgrade, AbstractApplication.GetBrowserOpener(), product));
        gbConstraints.gridy++;
        p.add(lblUpgrade, gbConstraints);
        JLabel lblVersion = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "version.dif"));
        lblVersion.addMouseListener(new LinkLabelListener(lblVersion, AbstractApplication.GetBrowserOpener(), build));
        gbConstraints.gridy++;
        p.add(lblVersion, gbConstraints);
        JLabel lblFreeTrial = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "lic.policy"));
        lblFreeTrial.addMouseListener(new LinkLabelListener(lblFreeTrial, AbstractApplication.GetBrowserOpener(), prod_edition));
        gbConstraints.gridy++;
        p.add(lblFreeTrial, gbConstraints);
        JLabel lblFAQ = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "faq"));
        lblFAQ.addMouseListener(new LinkLabelListener(lblFAQ, AbstractApplication.GetBrowserOpener(), version));
        gbConstraints.gridy++;
        p.add(lblFAQ, gbConstraints);
        gbConstraints.gridy++;
        gbConstraints.weightx = 1.0D;
        gbConstraints.weighty = 1.0D;
        gbConstraints.fill = 1;
        p.add(Box.createGlue(), gbConstraints);
        return p;
    }

    private JButton mNext;
    private boolean mFree;
    private JPanel mButtonPanel;
    /**
     * The resource bundle is fetched once when the class loads and is used for the button text.
     */
    private static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();

}
