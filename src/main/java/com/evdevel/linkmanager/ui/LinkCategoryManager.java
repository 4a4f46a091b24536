/*
 * Builds a modal dialog for managing link categories, plus a shortcut that creates one category
 * and assigns a set of URLs to it. Categories are read from the project database into mTemplates
 * as copies, sorted, and shown in a combo box with an HTML summary of the selected entry. Add,
 * edit and remove change only those in-memory copies, and OK writes the whole list back on a
 * background task. CreateNew skips the main window, loads the list only for name checks, and saves
 * the new category at once with the URLs.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.sort.LinkCategoryComparator;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class LinkCategoryManager extends EscapeDialog
{
  /**
   * Holds copies of every category read from the database, including ones removed in this dialog;
   * the combo box shows the same objects, so edits made through it land here.
   */
  private Vector               mTemplates;
  private JComboBox            mTemplatesCombo;
  private JEditorPane          mSummary;
  private JButton              mOkButton, mCancelButton;
  private JButton              mAdd, mRemove, mEdit;
  private Project              mProject;
  /**
   * URLs that CreateNew links to the newly saved category.
   */
  private ArrayList            mURLs;
  private static final LinkCategoryComparator kLinkPageCategoryComparator = new LinkCategoryComparator();
  /**
   * Created once and reused, so each reload clears and refills the same mTemplates.
   */
  private LinkCategoryReader   mLinkCategoryReader;

  /**
   * Only stores its arguments; nothing is built or loaded until Show or CreateNew is called.
   */
  public LinkCategoryManager(Project project, ArrayList urls)
  {
    super(UserInterface.GetFrame(),
        Message.Arg(Application.getMessages(), "manage.linkcat"), true);

    mProject = project;
    mURLs    = urls;
  }

  /**
   * The dialog must be built before the list is filled, because FillTemplatesListFromResultSet
   * only fills the combo box when it already exists.
   */
  public void Show()
  {
    BuildDialog();

    FillTemplatesListFromResultSet();
    setSize(500, 400);

    setLocationRelativeTo(UserInterface.GetFrame());

    setVisible(true);
  }

  /**
   * Loads mTemplates first so NameExists in the editor can check for duplicate names, even though
   * the main dialog is never built here.
   */
  public void CreateNew()
  {
    FillTemplatesListFromResultSet();

    // The editor shows itself in its constructor, so the result can be read as soon as the
    // constructor returns; null means the user cancelled.
    TemplateEditor te = new TemplateEditor(null);
    if (te.GetLinkCategory() != null)
      SaveAndAssign(te.GetLinkCategory());
  }

  /**
   * Adds the category and then flags every URL in mURLs with the new ID, on a background task; the
   * second call depends on the ID the first returns.
   */
  private void SaveAndAssign(final LinkCategory category)
  {
    new BackgroundTask()
    {
      public void run()
      {
        Integer lcID = mProject.getDatabase().addLinkCategory(category);
        mProject.getDatabase().addLinkCategoryItemsWithFlag(mURLs, lcID, true);
      }
    }.start();
  }


  /**
   * Refills and sorts mTemplates through the reader's runQuery. The combo box is null when called
   * from CreateNew, which is why it is refreshed only when present.
   */
  private void FillTemplatesListFromResultSet()
  {
    if(mLinkCategoryReader == null)
      mLinkCategoryReader = new LinkCategoryReader();

    mProject.readDatabasesRetry(mLinkCategoryReader);

    Collections.sort(mTemplates, kLinkPageCategoryComparator);

    if(mTemplatesCombo != null)
    {
      FillTemplatesList(null);
    }
  }

  /**
   * Exact, case-sensitive match against every entry, including ones already marked deleted. For
   * example, with "News" stored, "News" is rejected but "news" is accepted.
   */
  public boolean NameExists(String name)
  {
    for (int i = 0; i < mTemplates.size(); i++)
    {
      if (((LinkCategory) mTemplates.get(i)).GetName().equals(name))
        return true;
    }
    return false;
  }

  /**
   * Builds a separate LinkCategory from the six read values, so edits and deletions in this dialog
   * don't touch the result set's own objects until DoOk saves the list.
   */
  public LinkCategory GetClone(LinkCategory category)
  {
    return new LinkCategory(category.GetID(), category.GetName(), category.GetTitle(),
                            category.GetDescription(), category.GetPageFile(), category.GetPriority());
  }

  /**
   * Rebuilds the combo box from mTemplates in their sorted order, skipping deleted entries, and
   * then selects the given item if it is not null.
   */
  public void FillTemplatesList(Object selection)
  {
    mTemplatesCombo.removeAllItems();

    for(int i = 0; i< mTemplates.size(); i++)
    {
      LinkCategory template = (LinkCategory)mTemplates.get(i);
      if (!template.IsDeleted())
        mTemplatesCombo.addItem(template);
    }

    mTemplatesCombo.revalidate();

    if (selection != null)
      mTemplatesCombo.setSelectedItem(selection);

    // Edit and Remove act on the current selection, so they are disabled when no visible
    // categories are left.
    if(mTemplatesCombo.getItemCount() == 0)
    {
      mRemove.setEnabled(false);
      mEdit.setEnabled(false);
    }
    else
    {
      mRemove.setEnabled(true);
      mEdit.setEnabled(true);
    }
  }

  /**
   * Lays out the combo box above a read-only HTML summary, with the Add, Edit and Remove column to
   * its right and OK and Cancel at the bottom.
   */
  private void BuildDialog()
  {
    mOkButton     = new JButton(UserInterface.OK_TEXT);
    mCancelButton = new JButton(UserInterface.CANCEL_TEXT);
    mAdd          = new JButton(Message.Arg(Application.getMessages(), "button.add") + "...");
    mRemove       = new JButton(Message.Arg(Application.getMessages(), "button.remove"));
    mEdit         = new JButton(Message.Arg(Application.getMessages(), "button.edit"));

    // The actions are inner classes that work on mTemplates and mTemplatesCombo, so those fields
    // must exist before any button is pressed.
    mAdd.addActionListener(new NewAction());
    mEdit.addActionListener(new EditAction());
    mRemove.addActionListener(new RemoveAction());

    mOkButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        DoOk();
      }
    });

    mCancelButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        DoCancel();
      }
    });

    mSummary = new AntialiasEditorPane("text/html", "");
    mSummary.setEditable(false);

    mTemplatesCombo = new JCombo();
    // The renderer shows only the category name; the selection listener keeps mSummary in step
    // with the current item.
    mTemplatesCombo.setRenderer(new TemplateRenderer());
    mTemplatesCombo.addItemListener(new TemplateSelectionListener());

    JPanel toolbarPanel = new JPanel(new BorderLayout());

    // Four rows with a glue cell in the third, placing Remove apart from Add and Edit.
    JPanel addRemPanel = new JPanel(new GridLayout(4, 1, 0, 3));
    addRemPanel.add(mAdd);
    addRemPanel.add(mEdit);
    addRemPanel.add(Box.createGlue());
    addRemPanel.add(mRemove);
    toolbarPanel.add(addRemPanel, "North");

    //making the buttons panel
    JPanel buttonsPanel = new JPanel(new FlowLayout());
    buttonsPanel.add(mOkButton);
    buttonsPanel.add(mCancelButton);

    //making the left panel
    JPanel pleftPanel = new JPanel(new BorderLayout(3, 3));

    JPanel leftTopPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    leftTopPanel.add(new JLabel(Message.Arg(Application.getMessages(), "sel.single.template")));
    leftTopPanel.add(Box.createHorizontalStrut(3));
    leftTopPanel.add(mTemplatesCombo);

    pleftPanel.add(leftTopPanel, "North");

    JPanel midPanel = new JPanel(new BorderLayout(3, 0));
    midPanel.add(new JScrollPane(mSummary), "Center");
    midPanel.add(toolbarPanel, "East");

    pleftPanel.add(midPanel, "Center");

    JPanel cp = (JPanel)getContentPane();
    cp.setLayout(new BorderLayout());
    cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    cp.add(pleftPanel, "Center");
    cp.add(buttonsPanel, "South");
  }


  /**
   * Hides the dialog, then saves the full list (new, edited and deleted entries) on a background
   * task while a wait window is shown. The task closes that window once the save returns, after a
   * 200 ms pause.
   */
  private void DoOk()
  {
    final PleaseWait wait = new PleaseWait(null, UserInterface.GetFrame(),
        Message.Arg(AbstractApplication.getMessages(), "reg.send.wait"), false);
    setVisible(false);
    new BackgroundTask()
    {
      public void run()
      {
        try{ Thread.sleep(200); }
        catch (InterruptedException e) {}
        // Passes the whole mTemplates vector, so deleted entries are still included in what is
        // saved.
        mProject.getDatabase().saveLinkCategories(mTemplates);
        wait.close();
      }
    }.start();

    // Runs after start(), so the task may already be running when the wait window opens.
    wait.show();
  }

  /**
   * Only hides the dialog; in-memory changes stay in mTemplates but are never saved.
   */
  private void DoCancel()
  {
    setVisible(false);
  }

  /**
   * Builds five bold label lines (name, title, description, file, priority), with labels from the
   * message bundle and each value appended as the getter returns it.
   */
  private String GetSummary(LinkCategory template)
  {
    StringBuffer txt = new StringBuffer();
    txt.append("<html><body><font face=\"Arial\">");
    txt.append("<b>");
    txt.append(Message.Arg(Application.getMessages(), "linkcat.name"));
    txt.append(": </b>");
    txt.append(template.GetName());
    txt.append("<br>");
    txt.append("<b>");
    txt.append(Message.Arg(Application.getMessages(), "kw.tab.title"));
    txt.append(": </b>");
    txt.append(template.GetTitle());
    txt.append("<br>");
    txt.append("<b>");
    txt.append(Message.Arg(Application.getMessages(), "event.description"));
    txt.append(": </b>");
    txt.append(template.GetDescription());
    txt.append("<br>");
    txt.append("<b>");
    txt.append(Message.Arg(Application.getMessages(), "linkcat.filename"));
    txt.append(": </b>");
    txt.append(template.GetPageFile());
    txt.append("<br>");
    txt.append("<b>");
    txt.append(Message.Arg(Application.getMessages(), "linkcat.priority"));
    txt.append(": </b>");
    txt.append(template.GetPriority());
    txt.append("<br>");
    txt.append("</font></html></body>");

    return txt.toString();
  }

  /**
   * Shows each LinkCategory by its name instead of its toString text.
   */
  class TemplateRenderer extends DefaultListCellRenderer
  {
    public TemplateRenderer()
    {
    }

    public Component getListCellRendererComponent(JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus)
    {
      // The default renderer returns itself as the component, so the setText call below changes
      // what c displays.
      Component c = super.getListCellRendererComponent(list,
          value,
          index,
          isSelected,
          cellHasFocus);

      if (value != null)
      {
        LinkCategory template = (LinkCategory) value;

        setText(template.GetName());
      }

      return c;
    }
  }

  /**
   * Called for both deselect and select events; each call reads the current selection, so the
   * summary ends up matching the selected item either way.
   */
  class TemplateSelectionListener implements ItemListener
  {
    public void itemStateChanged(ItemEvent event)
    {
      LinkCategory template = (LinkCategory) mTemplatesCombo.getSelectedItem();
      if (template != null)
      {
        mSummary.setText(GetSummary(template));
        // Scrolls the summary back to the top after the text is replaced.
        mSummary.setCaretPosition(0);
      }
      else
        mSummary.setText("");
    }
  }

  /**
   * Edits an existing category in place when given one, or builds a new one when given null. The
   * result is read through GetLinkCategory after the dialog closes.
   */
  class TemplateEditor extends EscapeDialog
  {
    JTextField      mName, mTitle, mLinkPageName;
    JSpinner        mPriority;
    JTextArea       mDescription;
    JLabel          mNameLabel, mTitleLabel, mLinkPageNameLabel, mPriorityLabel;
    JButton         mOk = new JButton(UserInterface.OK_TEXT),
                    mCancel = new JButton(UserInterface.CANCEL_TEXT);
    private LinkCategory mTemplate;
    private boolean     mOkPressed = false;

    public TemplateEditor(LinkCategory template)
    {
      // The title is built from the "edit.linkpage" message, filled with the category name or, for
      // a new one, the "manager.new.title" text.
      super(
          UserInterface.GetFrame(),
          Message.Arg(Application.getMessages(),
      "edit.linkpage", (template != null) ?
          template.GetName() : Message.Arg(Application.getMessages(),
      "manager.new.title")), true);

      mTemplate = template;

      BuildPanel();
      setSize(300,300);
      setLocationRelativeTo(LinkCategoryManager.this);
      // Callers read GetLinkCategory as soon as the constructor returns, so showing the dialog is
      // the last step here.
      setVisible(true);
    }

    private void BuildPanel()
    {
      mName = new JTextField();
      mTitle = new JTextField();
      mLinkPageName = new JTextField();
      mPriority = new CustomSpinner();
      // Default priority for a new category; for an existing one it is replaced from the template
      // below.
      mPriority.setValue(new Integer(10));
      mPriority.setMinimumSize(new Dimension(35, 22));
      mDescription = new JTextArea();

      mNameLabel = new JLabel(Message.Arg(Application.getMessages(), "linkcat.name") + ":");
      mTitleLabel = new JLabel(Message.Arg(Application.getMessages(),"kw.tab.title") + ":");
      mLinkPageNameLabel = new JLabel(Message.Arg(Application.getMessages(), "linkcat.filename") + ":");
      mPriorityLabel = new JLabel(Message.Arg(Application.getMessages(), "linkcat.priority") + ":");

      JPanel descPanel = new JPanel(new BorderLayout());
      descPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getMessages(), "event.description")));
      descPanel.add(new JScrollPane(mDescription), "Center");

      if (mTemplate != null)
      {
        mName.setText(mTemplate.GetName());
        mTitle.setText(mTemplate.GetTitle());
        mLinkPageName.setText(mTemplate.GetPageFile());
        mPriority.setValue(mTemplate.GetPriority());
        mDescription.setText(mTemplate.GetDescription());
      }

      mOk.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          Ok();
        }
      });

      mCancel.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          Cancel();
        }
      });

      JPanel button_panel = new JPanel(new FlowLayout());
      button_panel.add(mOk);
      button_panel.add(mCancel);

      JPanel gui_panel = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(1, 3, 3, 3);
      c.gridy = 0;
      c.gridx = 0;

      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      c.weightx = 0;
      gui_panel.add(mNameLabel, c);

      c.gridx = 1;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      gui_panel.add(mName, c);
      c.gridy++;

      c.gridx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      c.weightx = 0;
      gui_panel.add(mTitleLabel, c);

      c.gridx = 1;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      gui_panel.add(mTitle, c);
      c.gridy++;

      c.gridx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      c.weightx = 0;
      gui_panel.add(mLinkPageNameLabel, c);

      c.gridx = 1;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      gui_panel.add(mLinkPageName, c);
      c.gridy++;

      c.gridx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      c.weightx = 0;
      gui_panel.add(mPriorityLabel, c);

      c.gridx = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      gui_panel.add(mPriority, c);
      c.gridy++;

      // The description panel spans both columns and takes all spare height and width.
      c.gridx = 0;
      c.gridwidth = 2;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      c.weighty = 1;
      gui_panel.add(descPanel, c);

      JPanel content_panel = (JPanel)getContentPane();
      content_panel.setLayout(new BorderLayout(0,5));
      content_panel.add(gui_panel, "Center");
      content_panel.add(button_panel, "South");

      content_panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * Returns null unless OK passed validation; after an edit this is the same object that was
     * passed in, now changed.
     */
    public LinkCategory GetLinkCategory()
    {
      if (!mOkPressed)
        return null;

      return mTemplate;
    }

    /**
     * Rejects an empty or blank name, and a duplicate name either for a new category or when an
     * existing one is renamed. On success it copies the field values into the template and sets
     * mOkPressed before hiding the dialog.
     */
    private void Ok()
    {
      String name = mName.getText().trim();
      if (name.length() == 0)
      {
        JOptionPane.showMessageDialog(this,
            Message.Arg(Application.getMessages(), "tag.name.empty"),
                          Message.Arg(Application.getMessages(), "warning"),
                          JOptionPane.WARNING_MESSAGE);
        return;
      }

      // A new category gets a null ID. Only the name is trimmed; title, description and file are
      // stored as typed.
      if(mTemplate == null)
      {
        //see if name exists
        if (NameExists(name))
        {
          JOptionPane.showMessageDialog(this,
              Message.Arg(Application.getMessages(), "tag.name.exists"),
              Message.Arg(Application.getMessages(),
              "warning"), JOptionPane.WARNING_MESSAGE);
          return;
        }
        mTemplate = new LinkCategory(null, mName.getText().trim(), mTitle.getText(),
            mDescription.getText(), mLinkPageName.getText(), (Integer)mPriority.getValue());
      }
      else
      {
        // Keeping the same name skips the duplicate check, which would otherwise match the
        // category against itself.
        if (!name.equals(mTemplate.GetName()))
        {
          //see if name exists.
          if (NameExists(name))
          {
            JOptionPane.showMessageDialog(this,
              Message.Arg(Application.getMessages(), "tag.name.exists"),
              Message.Arg(Application.getMessages(),
              "warning"), JOptionPane.WARNING_MESSAGE);
            return;
          }
          mTemplate.SetName(name);
        }
        mTemplate.SetTitle(mTitle.getText());
        mTemplate.SetDescription(mDescription.getText());
        mTemplate.SetPageFile(mLinkPageName.getText());
        // The spinner value is cast to Integer, matching the Integer the spinner is given in
        // BuildPanel.
        mTemplate.SetPriority((Integer)mPriority.getValue());
      }

      mOkPressed = true;
      setVisible(false);
    }

    private void Cancel()
    {
      mOkPressed = false;
      setVisible(false);
    }
  }

  /**
   * Asks for confirmation and then marks the selected category deleted. The entry stays in
   * mTemplates, so the later save receives it, while FillTemplatesList hides it by IsDeleted.
   */
  class RemoveAction extends AbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      LinkCategory template = (LinkCategory) mTemplatesCombo.getSelectedItem();

      if (template == null)
        return;

      if (JOptionPane.showConfirmDialog(LinkCategoryManager.this,
          Message.Arg(Application.getMessages(), "delete.rep.confirm", template.GetName()),
          Message.Arg(Application.getMessages(), "warning"),
          JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        return;

      template.Delete();

      FillTemplatesList(null);
    }
  }

  /**
   * Adds a new category to the list only; it is stored when OK runs DoOk. The list is sorted again
   * so the combo box keeps comparator order, and the new entry is selected.
   */
  class NewAction extends AbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      LinkCategory template = new TemplateEditor(null).GetLinkCategory();
      if (template != null)
      {
        mTemplates.add(template);
        Collections.sort(mTemplates, kLinkPageCategoryComparator);
        FillTemplatesList(template);
      }
    }
  }

  /**
   * The editor changes the selected object in place, so the list only needs refilling, with that
   * object selected again; the order is not sorted again after a rename.
   */
  class EditAction extends AbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      LinkCategory template = (LinkCategory) mTemplatesCombo.getSelectedItem();

     if(new TemplateEditor(template).GetLinkCategory() != null)
       FillTemplatesList(template);
    }
  }

  /**
   * Refills mTemplates from a fresh category result set on each run, clearing the old contents
   * first so repeated loads don't duplicate entries.
   */
  class LinkCategoryReader extends ProjectDbReaderTask
  {
    public void runQuery() throws SQLite.Exception
    {
      if (null == mTemplates)
        mTemplates = new Vector();
      else
        mTemplates.clear();
      LinkCategoryResultSet catRset = mProject.getDatabase().refreshLinkCategories(true, this);

      // A null ID set leaves mTemplates empty. IDs that return no category are skipped, so the
      // list can be shorter than the ID set.
      Set templIDs = catRset.GetCategoryIDs();
      if (null == templIDs)
        return;
      Iterator it = templIDs.iterator();
      while (it.hasNext())
      {
        Integer   template = (Integer)it.next();
        LinkCategory linkCategory = catRset.GetLinkCategoryByID(template);
        if (null != linkCategory)
          mTemplates.add(GetClone(linkCategory));
      }
    }

    public String getReaderName()
    {
      return "LinkCategoryReader";
    }
  }
}
