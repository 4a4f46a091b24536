/*
 * Lists the project names held in the application storage with the last opened one preselected,
 * and records which of three ways ended the dialog: a chosen name (Open or double-click), New or
 * Cancel. Each way sets its own field and hides the dialog; callers read them through the three
 * getters once ShowDialog returns. GetMainPanel builds the panel once and clears the outcome
 * fields only on that first build; later calls return the same panel without clearing them.
 */
package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;

/**
 * The dialog that chooses the project to open at start or after a restore: the projects of the
 * application storage in a list, Open, New and Cancel. ShowDialog (each program's own) shows it;
 * afterwards GetSelectedProjectName, CreateNewProject and WasCanceled tell the choice.
 */
public abstract class AbstractProjectChooserDialog extends JDialog
{
    protected ApplicationStorage mPrefs;
    protected DefaultListModel mFileModel = new DefaultListModel();
    /**
     * The list shows mFileModel, so names added to the model appear in it.
     */
    protected JList mProjectsList = new JList(mFileModel);
    protected Image mImage;
    private String selectedProjectName;
    private boolean createNew;
    private boolean canceled;
    private JPanel mainPanel;

    public AbstractProjectChooserDialog(Image image)
    {
        super(AbstractUserInterface.GetFrame());
        mImage = image;
        mPrefs = AbstractApplication.GetApplicationStorage();
        // Without an application storage the list is empty; otherwise names are added in the order
        // the storage gives.
        ArrayList names = mPrefs == null ? new ArrayList() : mPrefs.getProjectNames();
        for (Object n : names)
            mFileModel.addElement(n);
        String last = mPrefs == null ? null : mPrefs.getLastProjectName();
        // The true scrolls the list to the name; a name that is not in the list leaves nothing
        // selected.
        if (last != null)
            mProjectsList.setSelectedValue(last, true);
        // Single selection, so choose reads exactly one value.
        mProjectsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /** Shows the dialog; false when it was not shown (nothing to choose, or not wanted). */
    public abstract boolean ShowDialog(boolean showAlways, boolean autoOpenOnSingle);

    /** The list and the buttons, built once. */
    protected JPanel GetMainPanel()
    {
        if (mainPanel != null)
            return mainPanel;
        // Outcome fields start cleared only on this first build.
        selectedProjectName = null;
        createNew = false;
        canceled = false;
        mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The image, when given, sits above the list.
        if (mImage != null)
            mainPanel.add(new JLabel(new javax.swing.ImageIcon(mImage)), BorderLayout.NORTH);
        mainPanel.add(new CustomScrollPane(mProjectsList), BorderLayout.CENTER);
        JButton open = new JButton("Open");
        JButton create = new JButton("New");
        JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
        open.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                choose();
            }
        });
        mProjectsList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double-click acts like Open on whatever is selected.
                if (e.getClickCount() == 2)
                    choose();
            }
        });
        create.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The project name stays null, so callers tell New apart by CreateNewProject.
                createNew = true;
                setVisible(false);
            }
        });
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                canceled = true;
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(open);
        buttons.add(create);
        buttons.add(cancel);
        mainPanel.add(buttons, BorderLayout.SOUTH);
        return mainPanel;
    }

    private void choose()
    {
        Object v = mProjectsList.getSelectedValue();
        // Open with nothing selected does nothing and leaves the dialog open.
        if (v == null)
            return;
        // The list holds the names from the storage; their text is kept.
        selectedProjectName = v.toString();
        setVisible(false);
    }

    /**
     * Null unless Open or a double-click chose a project.
     */
    public String GetSelectedProjectName()
    {
        return selectedProjectName;
    }

    public boolean CreateNewProject()
    {
        return createNew;
    }

    public boolean WasCanceled()
    {
        return canceled;
    }
}
