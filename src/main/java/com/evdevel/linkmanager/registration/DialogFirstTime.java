/*
 * Shows a modal welcome dialog with a picture on the left, three localized paragraphs, a separator
 * and two buttons, all placed in the content pane's single GridBagLayout. One GridBagConstraints
 * object, mC, is reused by SetImage, SetMainPanel and SetButtonPanel, so each inherits the values
 * the previous one left and the constructor's call order decides the layout. The start button
 * disposes the dialog and asks the UserInterface to show its gettingstarted help tab; the skip
 * button only disposes it.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.ui.UserInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class DialogFirstTime extends JDialog
{

  private JButton mNext = new JButton();
  private JButton mCancel = new JButton();
  /**
   * Assigned in the constructor before any Set* method runs, since the title and text lookups read
   * it.
   */
  private final ResourceBundle mStrBundle;

  private GridBagLayout mGrid = new GridBagLayout();
  /**
   * Shared across the layout methods; GridBagLayout.setConstraints stores a copy, so changing mC
   * afterwards does not move components already placed.
   */
  private GridBagConstraints mC = new GridBagConstraints();

  private JPanel mButtonPanel = new JPanel();

  private UserInterface mUI;

  public DialogFirstTime(UserInterface ui)
  {
    super(UserInterface.GetFrame());
    this.mUI = ui;
    mStrBundle = Application.GetResourceBundle();
    SetGridAndTitle();
    SetImage();
    SetMainPanel(DialogPanel());
    SetButtonPanel();
    setModal(true);

    // Listeners are attached after SetButtonPanel has replaced mCancel with a new button, so the
    // skip listener lands on the button actually shown.
    mCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        DialogFirstTime.this.dispose();
      }
    });

    mNext.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        DialogFirstTime.this.dispose();
        DialogFirstTime.this.mUI.ShowHelpTab("gettingstarted");
      }
    });

    // Runs last: setVisible on a modal dialog blocks until it is closed, so the constructor
    // returns only after a button or the window closes it.
    ShowDialog();
  }

  private void SetMainPanel(JPanel panel)
  {
    // gridy is not set here and stays 0 from SetImage, putting the text in row 0 beside the
    // picture across columns 1 and 2; weightx 1.0 lets this column take spare width.
    mC.gridx = 1;
    mC.gridwidth = 2;
    mC.weightx = 1.0d;
    mC.fill = GridBagConstraints.HORIZONTAL;
    mC.anchor = GridBagConstraints.NORTHWEST;
    mC.insets = new Insets(0, 5, 5, 10);
    mGrid.setConstraints(panel, mC);
    getContentPane().add(panel);

    // bottom separator
    JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
    separator.setPreferredSize(new Dimension(DialogBase.DIALOG_WIDTH - 30, 10));
    // Row 1 spanning all three columns, below the image and text.
    mC.gridx = 0;
    mC.gridy = 1;
    mC.gridwidth = 3;
    mC.insets = new Insets(10, 5, 3, 12);
    mC.anchor = GridBagConstraints.EAST;
    mGrid.setConstraints(separator, mC);
    getContentPane().add(separator);
  }

  // Set the <Start Tutorial> and <Skip Tutorial> buttons
  private void SetButtonPanel()
  {
    FlowLayout flayout = new FlowLayout();

    flayout.setHgap(0);
    flayout.setVgap(0);
    mButtonPanel.setLayout(flayout);
    mButtonPanel.setAlignmentX((float) 1.0);

    //BUTTONS

    mNext.setText(mStrBundle.getString("start.tutorial"));
    SetButtonAlignment(mNext);
    mButtonPanel.add(mNext);

    // Add space between buttons
    Component c = Box.createRigidArea(new Dimension(9, 0));
    mButtonPanel.add(c);

    // Replaces the field-initialized button with a new one carrying the skip text.
    mCancel = new JButton(mStrBundle.getString("skip.tutorial"));
    SetButtonAlignment(mCancel);
    mButtonPanel.add(mCancel);

    // Column 2, row 2; fill HORIZONTAL and weightx 1.0 carry over from SetMainPanel.
    mC.gridx = 2;
    mC.gridy = 2;
    mC.gridwidth = 1;
    mC.insets = new Insets(0, 0, 0, 10);
    mC.anchor = GridBagConstraints.LAST_LINE_END;
    mGrid.setConstraints(mButtonPanel, mC);
    getContentPane().add(mButtonPanel);

  }

  private void SetButtonAlignment(JButton b)
  {
    b.setFont(DialogBase.defaultFont);
    b.setVerticalTextPosition(SwingConstants.TOP);
    b.setHorizontalTextPosition(SwingConstants.CENTER);
    b.setVerticalAlignment(SwingConstants.CENTER);
    b.setAlignmentX(1.0F);
  }

  private void SetGridAndTitle()
  {
    Container contentPane = getContentPane();
    contentPane.setLayout(mGrid);

    // Registered copies get the localized title; otherwise a fixed English title is used.
    if (LicenseManager.isRegistered())
    {
      setTitle(mStrBundle.getString("reg.title"));
    }
    else
    {
      setTitle("Advanced Link Manager");
    }
  }

  private void SetImage()
  {
    String path = new String("com/evdevel/ui/images/");
    // Application type 0 loads step4.png; any other type loads step4alm.png.
    URL url = ClassLoader.getSystemResource(path +
        (AbstractApplication.GetApplicationType() == 0 ? "step4.png" : "step4alm.png"));

    ImageIcon icon = new ImageIcon(url);

    JLabel label = new JLabel();
    label.setIcon(icon);
    label.setBorder(BorderFactory.createLineBorder(Color.black));
    label.setHorizontalAlignment(SwingConstants.LEFT);

    label.setAlignmentX( (float) 0.0);
    label.setVerticalAlignment(SwingConstants.TOP);

    // weightx 0 keeps the picture column from growing, and this call sets the gridy 0 that
    // SetMainPanel relies on.
    mC.gridx = 0;
    mC.gridy = 0;
    mC.weightx = 0.0d;
    mC.fill = GridBagConstraints.HORIZONTAL;
    mC.gridheight = 1;
    mC.anchor = GridBagConstraints.PAGE_START;
    mC.insets = new Insets(0, 5, 5, 10);
    mGrid.setConstraints(label, mC);
    getContentPane().add(label);

  }

  private JPanel DialogPanel()
  {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    panel.setLayout(layout);

    String intro1, intro2, intro3;
    intro1 = mStrBundle.getString("welcome.text1");
    intro2 = mStrBundle.getString("welcome.text2");
    intro3 = mStrBundle.getString("welcome.text3");

    intro1 = DialogBase.SetHTMLTags(intro1, true);
    intro2 = DialogBase.SetHTMLTags(intro2, false);
    intro3 = DialogBase.SetHTMLTags(intro3, false);

    JLabel labl_intro1 = new JLabel(intro1);
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0d;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridheight = 1;
    constraints.insets = new Insets(0, 5, 5, 0);
    constraints.anchor = GridBagConstraints.NORTHWEST;

    // The same constraints object serves all three labels with only gridy changed, giving rows 0,
    // 1 and 2.
    layout.setConstraints(labl_intro1, constraints);

    JLabel labl_intro2 = new JLabel(intro2);
    constraints.gridy = 1;
    layout.setConstraints(labl_intro2, constraints);

    JLabel labl_intro3 = new JLabel(intro3);
    constraints.gridy = 2;
    layout.setConstraints(labl_intro3, constraints);

    panel.add(labl_intro1);
    panel.add(labl_intro2);
    panel.add(labl_intro3);
    return panel;
  }

  private void ShowDialog()
  {
    Dimension screenSize = getToolkit().getScreenSize();
    // Centers the fixed-size dialog: on a 1920 by 1080 screen x is 960 - DIALOG_WIDTH/2 and y is
    // 540 - DIALOG_HEIGHT/2, with integer division.
    int centerX = screenSize.width / 2;
    int centerY = screenSize.height / 2;
    setBounds(centerX - DialogBase.DIALOG_WIDTH / 2, centerY - DialogBase.DIALOG_HEIGHT / 2,
              DialogBase.DIALOG_WIDTH, DialogBase.DIALOG_HEIGHT);
    setResizable(false);
    setVisible(true);

  }

}
