/*
 * Runs a dialog for managing the HTML templates used to build link pages. It loads the stored
 * templates into the working list mTemplates, and shows the ones not flagged by markModified in a
 * combo box. Through that combo the user picks the template that the New, Delete, Preview and
 * section-label actions work on. Clicking a section label opens EditDialog, which writes the
 * edited text straight back into the selected LinkPageTemplate object. Nothing reaches storage
 * until DoOk passes the whole list, flagged entries included, to saveHtmlPageTemplates.
 * BuildDialog must run before any list filling, because filling touches the combo and the Delete
 * button.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LinkManagerApplication;
import com.evdevel.linkmanager.db.LinkPageTemplate;
import com.evdevel.linkmanager.db.LinkPageTemplatesResultset;
import com.evdevel.linkmanager.util.LinkPageGenerator;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

/**
 * Building an instance also fills and shows the dialog, so there is no separate call to show it.
 */
public class LinkPageHTMLTemplateManager extends EscapeDialog {

	/**
	 * Working list of LinkPageTemplate objects. Removed templates stay in it, flagged rather than
	 * deleted, and it is this whole list that DoOk saves.
	 */
	private Vector mTemplates;
	/**
	 * Lists only the unflagged templates. Its current selection is the template that edit, remove
	 * and preview act on.
	 */
	private JComboBox mTemplatesCombo;

	private JTabbedPane mTabs;
	private JButton mOkButton, mCancelButton, mPreview, mAdd, mRemove;
	private JPanel mIndexPagePanel, mCategoryPagePanel;
	/**
	 * Set only at the end of DoOk. Cancel leaves it false.
	 */
	private boolean mOkPressed = false;
	/**
	 * When true, DoOk saves on a BackgroundTask behind a PleaseWait indicator. When false, it
	 * saves synchronously on the calling thread.
	 */
	private boolean mSaveOnThread;
	
	/**
	 * Codes for the editable template sections. GetTitle, GetMenu, SetTextToComponent and
	 * EditDialog.Ok each switch on them. A new code must be added to all four, or it gets a null
	 * title, an empty Insert menu and no text load or save.
	 */
	private static final int kHeaderType = 0;
	private static final int kFooterType = 1;
	private static final int kCategoryHeaderType = 2;
	private static final int kCategoryFooterType = 3;
	private static final int kIndexHeaderType = 4;
	private static final int kIndexFooterType = 5;
	private static final int kCategorySectionType = 6;
	private static final int kLinkType = 7;

	/**
	 * Shows each template's name in the combo instead of its toString text. A null value, such as
	 * when nothing is selected, keeps the default rendering.
	 */
	class TemplateRenderer extends DefaultListCellRenderer {
		public TemplateRenderer() {
		};

		public Component getListCellRendererComponent(JList list, Object name, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel v = (JLabel) super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			if (name != null) {
				v.setText(((LinkPageTemplate) name).getTemplateName());
			}
			return v;
		}
	}

	/**
	 * The no-argument form saves on a background task.
	 */
	public LinkPageHTMLTemplateManager() {
		this(true);
	}
	
	public LinkPageHTMLTemplateManager(boolean saveOnThread) {
		super(UserInterface.GetFrame(), Message.Arg(Application.ds(), "manage.linkpage.htm"), true);
		
		mSaveOnThread = saveOnThread;
		
		// Must come before the fill, which uses mTemplatesCombo and mRemove. Swapping the two
		// calls would throw a NullPointerException.
		this.BuildDialog();
		this.FillTemplatesListFromResultSet();

		this.setSize(500, 500);
		this.setLocationRelativeTo(UserInterface.GetFrame());
		this.setVisible(true);
	}

	/**
	 * Rebuilds mTemplates from application storage, clearing any earlier contents so repeated
	 * calls do not duplicate entries. Keys whose value is null are skipped. A null key set leaves
	 * the list empty. The order follows the result set's key iteration.
	 */
	private void FillTemplatesListFromResultSet() {
		if (mTemplates == null) {
			mTemplates = new Vector();
		} else {
			mTemplates.clear();
		}
		LinkPageTemplatesResultset rs = ((LinkManagerApplication) Application.GetApplicationStorage()).getHtmlPageTemplates(true);

		final Set templateKeys = rs.GetKeys();
		if (templateKeys != null) {
			final Iterator it = templateKeys.iterator();

			while (it.hasNext()) {
				final Object templateKey = it.next();
				final LinkPageTemplate currentTemplate = (LinkPageTemplate) rs.GetValue(templateKey);
				if (currentTemplate != null) {
					mTemplates.add(currentTemplate);
				}
			}
		}
		// Passing null leaves the choice of selection to the combo itself.
		this.FillTemplatesList(null);
	}

	/**
	 * Refills the combo from mTemplates and leaves out flagged entries; toselect, if given, is
	 * then selected. The Delete button is disabled when exactly one template is visible, so the
	 * last one cannot be removed. For example, three templates with one flagged leave two items
	 * and Delete stays enabled; flagging another leaves one and it is disabled. With zero items
	 * Delete stays enabled, but RemoveAction returns on the null selection.
	 */
	public void FillTemplatesList(Object toselect) {
		mTemplatesCombo.removeAllItems();

		for (int i = 0; i < mTemplates.size(); i++) {
			LinkPageTemplate temp = (LinkPageTemplate) mTemplates.get(i);
			// Flagged templates count as removed and are hidden here.
			if (temp.isModified()) {
				continue;
			}
			mTemplatesCombo.addItem(temp);
		}
		mTemplatesCombo.revalidate();
		if (toselect != null) {
			mTemplatesCombo.setSelectedItem(toselect);
		}

		if (mTemplatesCombo.getItemCount() == 1) {
			mRemove.setEnabled(false);
		} else {
			mRemove.setEnabled(true);
		}

	}

	/**
	 * Lays out the dialog in three rows. The top holds the template label, the combo, New and
	 * Delete. The centre holds the tabs for the index page and the category page. The bottom holds
	 * Preview on the left and OK/Cancel on the right.
	 */
	private void BuildDialog() {

		mOkButton = new JButton(UserInterface.OK_TEXT);
		mCancelButton = new JButton(UserInterface.CANCEL_TEXT);
		mAdd = GetNewButton();
		mRemove = new JButton(Message.Arg(Application.ds(), "manager.button.delete"));
		mRemove.addActionListener(new RemoveAction());
		mOkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DoOk();
			}
		});
		mCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DoCancel();
			}
		});

		mPreview = new JButton(Message.Arg(Application.ds(), "button.preview"));
		mPreview.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Preview();
			}
		});

		mTabs = new JTabbedPane();
		mTabs.setFocusable(false);

		mIndexPagePanel = new JPanel(new GridBagLayout());
		mCategoryPagePanel = new JPanel(new GridBagLayout());

		// Each tab panel uses a GridBagLayout with default constraints, which centres the
		// fixed-width label column inside the tab.
		mIndexPagePanel.add(BuildIndexPagePanel());
		mCategoryPagePanel.add(BuildCategoryPagePanel());

		mTabs.addTab(Message.Arg(Application.ds(), "linkpage.index.page"), mIndexPagePanel);
		mTabs.addTab(Message.Arg(Application.ds(), "linkpage.categ.page"), mCategoryPagePanel);

		mTemplatesCombo = new JCombo();
		mTemplatesCombo.setRenderer(new TemplateRenderer());
		JPanel p = new JPanel(new FlowLayout());
		p.add(mOkButton);
		p.add(mCancelButton);

		JPanel pp = new JPanel(new FlowLayout());
		pp.add(mPreview);

		JPanel pTotal = new JPanel(new BorderLayout());
		pTotal.add(p, BorderLayout.EAST);
		pTotal.add(pp, BorderLayout.WEST);

		JPanel cardsPanel = new JPanel(new BorderLayout(3, 3));

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		top.add(new JLabel(Message.Arg(Application.ds(), "sel.single.template")));
		top.add(Box.createHorizontalStrut(3));
		top.add(mTemplatesCombo);
		top.add(Box.createHorizontalStrut(3));
		top.add(mAdd);
		top.add(Box.createHorizontalStrut(3));
		top.add(mRemove);

		cardsPanel.add(top, BorderLayout.NORTH);

		JPanel temptabs = new JPanel(new BorderLayout(3, 0));

		temptabs.add(mTabs, BorderLayout.CENTER);
		cardsPanel.add(temptabs, BorderLayout.CENTER);

		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.add(cardsPanel, BorderLayout.CENTER);
		contentPane.add(pTotal, BorderLayout.SOUTH);

	}

	/**
	 * The New button has no ActionListener. Only a left mouse click opens the popup, at the click
	 * point, and the button is made unfocusable, so keyboard activation does nothing.
	 */
	private JButton GetNewButton() {
		final JButton b = new JButton(Message.Arg(Application.ds(), "manager.button.new"));
		b.setFocusable(false);
		final JPopupMenu popupMenu = new JPopupMenu();

		// The false entry creates a template from the plain constructor. The true entry also loads
		// the default section texts.
		popupMenu.add(new JMenuItem(new NewAction(false)));
		popupMenu.add(new JMenuItem(new NewAction(true)));

		b.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent evt) {
				if (evt.getButton() != MouseEvent.BUTTON1)
					return;
				Component c = (Component) evt.getSource();
				popupMenu.show(c, evt.getX(), evt.getY());
			}

		});
		return b;
	}

	/**
	 * Creates a template after prompting for a unique, non-empty name.
	 */
	class NewAction extends AbstractAction {
		private boolean mAllInOnePage;

		public NewAction(boolean allinOnePage) {
			mAllInOnePage = allinOnePage;
			putValue(Action.NAME, Message.Arg(Application.ds(), mAllInOnePage ? "all.links.in.one.page"
					: "new.tpl.eachinapage"));
		}

		public void actionPerformed(ActionEvent e) {
			// Null here means only that the user cancelled. ReadName re-prompts on empty or
			// duplicate names itself.
			String s = ReadName();
			if (s == null) {
				return;
			}

			LinkPageTemplate nTemp = new LinkPageTemplate();
			if (mAllInOnePage) {
				nTemp.loadDefaultTemplates();
			}
			nTemp.setTemplateName(s);
			// Added only to the in-memory list; it is stored only if the user later presses OK.
			mTemplates.add(nTemp);
			// The new template becomes the combo's selection, so the section labels edit it next.
			FillTemplatesList(nTemp);
		}
	}

	/**
	 * Removal flags the selected template rather than taking it out of mTemplates. The flag hides
	 * it from the combo and from duplicate-name checks, but it is still passed to the save.
	 */
	class RemoveAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			LinkPageTemplate temp = (LinkPageTemplate) mTemplatesCombo.getSelectedItem();
			if (temp == null) {
				return;
			}

			// Any answer other than Yes, including closing the confirmation box, leaves the
			// template untouched.
			if (JOptionPane.showConfirmDialog(LinkPageHTMLTemplateManager.this, Message.Arg(Application.ds(),
					"delete.rep.confirm", temp.getTemplateName()), Message.Arg(Application.ds(), "warning"),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}

			temp.markModified();
			FillTemplatesList(null);
		}
	}

	/**
	 * Saves the whole working list and records that OK was pressed. In background mode the dialog
	 * is hidden first. The task then waits 200 ms before saving and clears the PleaseWait state
	 * when the save returns. An interrupt during the pause is ignored and the save still runs.
	 */
	private void DoOk() {
		
		if (mSaveOnThread) {
			final PleaseWait l = new PleaseWait(null, UserInterface.GetFrame(), Message.Arg(
					AbstractApplication.ds(), "reg.send.wait"), false);
			LinkPageHTMLTemplateManager.this.setVisible(false);
			
			(new BackgroundTask() {
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {

					}
					Application.GetStorage().saveHtmlPageTemplates(mTemplates);
					l.setWaiting(false);
				}
			}).start();
			
			// Shown on the calling thread after the task is started. The task's setWaiting(false)
			// call is what ends the wait.
			l.showWait();
			
		} else {
			Application.GetStorage().saveHtmlPageTemplates(mTemplates);
			LinkPageHTMLTemplateManager.this.setVisible(false);
		}
		
		// Runs in both modes, after the save call or the wait has returned.
		mOkPressed = true;
	}

	/**
	 * True only if DoOk ran; callers read it after the dialog has closed.
	 */
	public boolean WasOkPressed() {
		return mOkPressed;
	}

	/**
	 * Both cases give 15 px of top and bottom padding and 5 px at the sides. With b true, a 1 px
	 * light-grey line is added at the bottom to separate the label from the next one. The last
	 * label in each column passes false.
	 */
	private void SetLabelBorder(JLabel l, boolean b) {
		if (b) {
			l.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
					BorderFactory.createEmptyBorder(15, 5, 15, 5)));
		} else {
			l.setBorder(BorderFactory.createEmptyBorder(15, 5, 15, 5));
		}
	}

	/**
	 * Builds the index-page tab as a column of clickable sections in page order: header, index
	 * header, category section, index footer, footer. A 250 px strut in row 0 sets the minimum
	 * column width, and the labels fill that width horizontally. The repeated category section
	 * uses a 14 pt font, the single sections 18 pt.
	 */
	private JPanel BuildIndexPagePanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 2, 2, Color.LIGHT_GRAY),
				BorderFactory.createLineBorder(Color.BLACK)));
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		WhiteLabel l = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.header.html"), 18, Message
				.Arg(Application.ds(), "linkpagetemplate.header.tip"));
		SetLabelBorder(l, true);
		AddActionToLabel(kHeaderType, l);

		WhiteLabel l2 = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.indexheader.html"), 18, Message
				.Arg(Application.ds(), "linkpagetemplate.indexheader.tip"));
		SetLabelBorder(l2, true);
		AddActionToLabel(kIndexHeaderType, l2);

		WhiteLabel l4 = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.categorysection.html"), 14,
				Message.Arg(Application.ds(), "linkpagetemplate.categorysection.tip"));
		SetLabelBorder(l4, true);
		AddActionToLabel(kCategorySectionType, l4);

		WhiteLabel l3 = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.indexfooter.html"), 18, Message
				.Arg(Application.ds(), "linkpagetemplate.indexfooter.tip"));
		SetLabelBorder(l3, true);
		AddActionToLabel(kIndexFooterType, l3);

		WhiteLabel l6 = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.footer.html"), 18, Message
				.Arg(Application.ds(), "linkpagetemplate.footer.tip"));
		SetLabelBorder(l6, false);
		AddActionToLabel(kFooterType, l6);

		gridBagConstraints.gridx = 0;

		gridBagConstraints.gridy = 0;
		p.add(Box.createHorizontalStrut(250), gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l, gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l2, gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l4, gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l3, gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l6, gridBagConstraints);

		gridBagConstraints.gridy++;

		return p;
	}

	/**
	 * Builds the category-page tab in page order: header, category header, link, category footer,
	 * footer. Header and footer reuse kHeaderType and kFooterType, so they edit the same template
	 * fields as the index tab's header and footer.
	 */
	private JPanel BuildCategoryPagePanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 2, 2, Color.LIGHT_GRAY),
				BorderFactory.createLineBorder(Color.BLACK)));
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		WhiteLabel l = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.header.html"), 18, Message
				.Arg(Application.ds(), "linkpagetemplate.header.tip"));
		SetLabelBorder(l, true);
		AddActionToLabel(kHeaderType, l);

		WhiteLabel l1 = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.categoryheader.html"), 18,
				Message.Arg(Application.ds(), "linkpagetemplate.categoryheader.tip"));
		SetLabelBorder(l1, true);
		AddActionToLabel(kCategoryHeaderType, l1);

		WhiteLabel l2 = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.link.html"), 14, Message.Arg(
				Application.ds(), "linkpagetemplate.link.tip"));
		SetLabelBorder(l2, true);
		AddActionToLabel(kLinkType, l2);

		WhiteLabel l3 = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.categoryfooter.html"), 18,
				Message.Arg(Application.ds(), "linkpagetemplate.categoryfooter.tip"));
		SetLabelBorder(l3, true);
		AddActionToLabel(kCategoryFooterType, l3);

		WhiteLabel l6 = new WhiteLabel(Message.Arg(Application.ds(), "linkpagetemplate.footer.html"), 18, Message
				.Arg(Application.ds(), "linkpagetemplate.footer.tip"));
		SetLabelBorder(l6, false);
		AddActionToLabel(kFooterType, l6);

		gridBagConstraints.gridx = 0;

		gridBagConstraints.gridy = 0;
		p.add(Box.createHorizontalStrut(250), gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l, gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l1, gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l2, gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l3, gridBagConstraints);

		gridBagConstraints.gridy++;
		p.add(l6, gridBagConstraints);

		gridBagConstraints.gridy++;

		return p;
	}

	/**
	 * Only hides the dialog and saves nothing. Sections already accepted in EditDialog, and
	 * entries added or flagged, remain in the in-memory template objects.
	 */
	private void DoCancel() {
		this.setVisible(false);
	}

	/**
	 * Wraps the text in html and body tags so the JLabel renders it as HTML; the text is inserted
	 * as is. White opaque background, bold Arial at the given point size, with the tip text as
	 * tooltip.
	 */
	class WhiteLabel extends JLabel {
		public WhiteLabel(String text, int size, String tipText) {
			super("<html><body>" + text + "</body></html>");
			setBackground(Color.WHITE);
			setOpaque(true);
			setFont(new Font("Arial", Font.BOLD, size));
			setToolTipText(tipText);
		}
	}

	/**
	 * Compares names exactly and case-sensitively with equals, ignoring flagged templates, so a
	 * removed template's name can be reused. It shows the duplicate warning itself, so callers
	 * only need to prompt again.
	 */
	private boolean NameExists(String name) {

		for (int i = 0; i < mTemplates.size(); i++) {
			LinkPageTemplate temp = (LinkPageTemplate) mTemplates.elementAt(i);
			if (temp.isModified()) {
				continue;
			}
			if (temp.getTemplateName().equals(name)) {
				JOptionPane.showMessageDialog(this, Message.Arg(Application.ds(), "duplicate.name"), Message.Arg(Application
						.ds(), "warning"), JOptionPane.INFORMATION_MESSAGE);
				return true;
			}
		}
		return false;
	}

	/**
	 * Prompts until a usable name is given, calling itself again after each rejection. For
	 * example, an empty entry shows the warning and re-prompts; then "Main" matching a visible
	 * template shows the duplicate warning and re-prompts; then Cancel returns null. Only zero
	 * length is rejected, so a name made of spaces is accepted.
	 */
	private String ReadName() {
		String s = JOptionPane.showInputDialog(this, Message.Arg(Application.ds(), "new.linkpage"));
		if (s == null) {
			return null;
		}
		if (s.length() == 0) {
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.ds(),
					"name.not.empty")
					+ " !", Message.Arg(AbstractApplication.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
			return ReadName();
		}
		if (NameExists(s)) {
			return ReadName();
		}
		return s;
	}

	/**
	 * Supplies the EditDialog title for a section code; an unknown code gives null.
	 */
	private static String GetTitle(int type) {
		switch (type) {
		case kHeaderType:
			return Message.Arg(Application.ds(), "linkpagetemplate.header");
		case kFooterType:
			return Message.Arg(Application.ds(), "linkpagetemplate.footer");
		case kCategoryHeaderType:
			return Message.Arg(Application.ds(), "linkpagetemplate.categoryheader");
		case kCategoryFooterType:
			return Message.Arg(Application.ds(), "linkpagetemplate.categoryfooter");
		case kIndexHeaderType:
			return Message.Arg(Application.ds(), "linkpagetemplate.indexheader");
		case kIndexFooterType:
			return Message.Arg(Application.ds(), "linkpagetemplate.indexfooter");
		case kCategorySectionType:
			return Message.Arg(Application.ds(), "linkpagetemplate.categorysection");
		case kLinkType:
			return Message.Arg(Application.ds(), "linkpagetemplate.link");
		}
		return null;
	}

	/**
	 * Fills the Insert menu with the placeholders that fit the section. Header, footer, index
	 * header and index footer get the same four project-level entries. Category header and
	 * category footer get the category placeholders plus navigation and index page. Category
	 * section gets the category placeholders only. Link gets the four link placeholders. An
	 * unknown code leaves the menu empty. Each entry inserts into the given text component.
	 */
	public void GetMenu(int type, JTextComponent mTextComponent, JMenu insert) {
		switch (type) {
		case kHeaderType: {
			insert.add(new InsertVarAction("${project_name}", Message.Arg(Application.ds(), "lp.var.project.name"),
					mTextComponent));
			insert.add(new InsertVarAction("${number_of_categories}", Message.Arg(Application.ds(), "lp.var.project.categnumber"),
					mTextComponent));
			insert.add(new InsertVarAction("${navigation}", Message.Arg(Application.ds(), "lp.var.general.nav"), mTextComponent));
			insert.add(new InsertVarAction("${index_page}", Message.Arg(Application.ds(), "insert.linkpage.index"),
					mTextComponent));
			break;
		}
		case kFooterType: {
			insert.add(new InsertVarAction("${project_name}", Message.Arg(Application.ds(), "lp.var.project.name"),
					mTextComponent));
			insert.add(new InsertVarAction("${number_of_categories}", Message.Arg(Application.ds(), "lp.var.project.categnumber"),
					mTextComponent));
			insert.add(new InsertVarAction("${navigation}", Message.Arg(Application.ds(), "lp.var.general.nav"), mTextComponent));
			insert.add(new InsertVarAction("${index_page}", Message.Arg(Application.ds(), "insert.linkpage.index"),
					mTextComponent));	
			break;
		}
		case kCategoryHeaderType: {
			insert.add(new InsertVarAction("${link_category_anchor}",
					Message.Arg(Application.ds(), "lp.var.categ.anchor"), mTextComponent));
			insert.add(new InsertVarAction("${link_to_category}",
					Message.Arg(Application.ds(), "link.to.cat.page"), mTextComponent));
			insert.add(new InsertVarAction("${link_category_description}", Message.Arg(Application.ds(), "lp.var.categ.desc"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_index}", Message.Arg(Application.ds(), "lp.var.categ.index"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_name}", Message.Arg(Application.ds(), "lp.var.categ.name"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_number_of_links}", Message.Arg(Application.ds(), "lp.var.categ.links"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_page_name}", Message.Arg(Application.ds(), "lp.var.categ.linkpage"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_page_title}", Message.Arg(Application.ds(), "lp.var.categ.title"),
					mTextComponent));
			insert.add(new InsertVarAction("${navigation}", Message.Arg(Application.ds(), "lp.var.general.nav"), mTextComponent));
			insert.add(new InsertVarAction("${index_page}", Message.Arg(Application.ds(), "insert.linkpage.index"),
					mTextComponent));
			break;
		}
		case kCategoryFooterType: {
			insert.add(new InsertVarAction("${link_category_anchor}",
					Message.Arg(Application.ds(), "lp.var.categ.anchor"), mTextComponent));
			insert.add(new InsertVarAction("${link_to_category}",
					Message.Arg(Application.ds(), "link.to.cat.page"), mTextComponent));
			insert.add(new InsertVarAction("${link_category_description}", Message.Arg(Application.ds(), "lp.var.categ.desc"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_index}", Message.Arg(Application.ds(), "lp.var.categ.index"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_name}", Message.Arg(Application.ds(), "lp.var.categ.name"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_number_of_links}", Message.Arg(Application.ds(), "lp.var.categ.links"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_page_name}", Message.Arg(Application.ds(), "lp.var.categ.linkpage"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_page_title}", Message.Arg(Application.ds(), "lp.var.categ.title"),
					mTextComponent));
			insert.add(new InsertVarAction("${navigation}", Message.Arg(Application.ds(), "lp.var.general.nav"), mTextComponent));
			insert.add(new InsertVarAction("${index_page}", Message.Arg(Application.ds(), "insert.linkpage.index"),
					mTextComponent));
			break;
		}
		case kIndexHeaderType: {
			insert.add(new InsertVarAction("${project_name}", Message.Arg(Application.ds(), "lp.var.project.name"),
					mTextComponent));
			insert.add(new InsertVarAction("${number_of_categories}", Message.Arg(Application.ds(), "lp.var.project.categnumber"),
					mTextComponent));
			insert.add(new InsertVarAction("${navigation}", Message.Arg(Application.ds(), "lp.var.general.nav"), mTextComponent));
			insert.add(new InsertVarAction("${index_page}", Message.Arg(Application.ds(), "insert.linkpage.index"),
					mTextComponent));
			break;
		}
		case kIndexFooterType: {
			insert.add(new InsertVarAction("${project_name}", Message.Arg(Application.ds(), "lp.var.project.name"),
					mTextComponent));
			insert.add(new InsertVarAction("${number_of_categories}", Message.Arg(Application.ds(), "lp.var.project.categnumber"),
					mTextComponent));
			insert.add(new InsertVarAction("${navigation}", Message.Arg(Application.ds(), "lp.var.general.nav"), mTextComponent));
			insert.add(new InsertVarAction("${index_page}", Message.Arg(Application.ds(), "insert.linkpage.index"),
					mTextComponent));
			break;
		}
		case kCategorySectionType: {
			insert.add(new InsertVarAction("${link_category_anchor}",
					Message.Arg(Application.ds(), "lp.var.categ.anchor"), mTextComponent));
			insert.add(new InsertVarAction("${link_to_category}",
					Message.Arg(Application.ds(), "link.to.cat.page"), mTextComponent));
			insert.add(new InsertVarAction("${link_category_description}", Message.Arg(Application.ds(), "lp.var.categ.desc"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_index}", Message.Arg(Application.ds(), "lp.var.categ.index"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_name}", Message.Arg(Application.ds(), "lp.var.categ.name"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_number_of_links}", Message.Arg(Application.ds(), "lp.var.categ.links"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_page_name}", Message.Arg(Application.ds(), "lp.var.categ.linkpage"),
					mTextComponent));
			insert.add(new InsertVarAction("${link_category_page_title}", Message.Arg(Application.ds(), "lp.var.categ.title"),
					mTextComponent));
			break;
		}
		case kLinkType: {
			insert.add(new InsertVarAction("${link_anchor}", Message.Arg(Application.ds(), "lp.var.link.url"), mTextComponent));
			insert.add(new InsertVarAction("${link_description}",
					Message.Arg(Application.ds(), "lp.var.link.desc"), mTextComponent));
			insert.add(new InsertVarAction("${link_index}", Message.Arg(Application.ds(), "lp.var.link.index"), mTextComponent));
			insert.add(new InsertVarAction("${link_text}", Message.Arg(Application.ds(), "lp.var.link.text"), mTextComponent));
			break;
		}
		}
	}

	/**
	 * Menu action that writes its placeholder into one fixed text component.
	 */
	class InsertVarAction extends AbstractAction {
		private String mVarString;

		private JTextComponent mTextComponent;

		public InsertVarAction(String varString, String name, JTextComponent jTextComponent) {
			mTextComponent = jTextComponent;
			mVarString = varString;
			putValue(Action.NAME, name);
		}

		public void actionPerformed(ActionEvent e) {
			// Replaces the current selection, or inserts at the caret if nothing is selected, with
			// the placeholder plus a trailing space. For example, with "x" selected, the
			// project-name item leaves "${project_name} " in its place.
			mTextComponent.replaceSelection(mVarString + " ");
		}
	}

	/**
	 * Shows its popup menu only when the mouse event is the platform's popup trigger. setPopupMenu
	 * swaps the menu that later triggers show.
	 */
	public class PopupListener extends PopupMouseAdapter {
		JPopupMenu popupMenu;

		public PopupListener(JPopupMenu pm) {
			popupMenu = pm;
		}

		public void setPopupMenu(JPopupMenu pm) {
			popupMenu = pm;
		}

		@Override
		public void handlePopup(MouseEvent evt) {
			if (evt.isPopupTrigger()) {
				popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
			}
		}
	}

	/**
	 * Makes a section label act like a link: hovering highlights it and a click opens EditDialog
	 * for the given code. The template is read from the combo at click time, not when the label is
	 * built, so each label always edits the currently selected template. A click with no selection
	 * does nothing.
	 */
	public void AddActionToLabel(int type, JLabel label) {
		class MouseOverLabel extends MouseAdapter {
			private Cursor old;

			private JLabel lab;

			private Color normalColor = Color.BLACK;

			public MouseOverLabel(JLabel label) {
				lab = label;
				lab.setForeground(normalColor);
			}

			public void mouseClicked(MouseEvent e) {
				LinkPageTemplate template = (LinkPageTemplate) mTemplatesCombo.getSelectedItem();
				if (template == null) {
					return;
				}
				new EditDialog(type, template);
			}

			/**
			 * Darkens the label to red and shows a hand cursor, remembering the previous cursor so
			 * mouseExited can restore it.
			 */
			public void mouseEntered(MouseEvent e) {
				lab.setForeground(Color.red.darker());
				old = lab.getCursor();
				lab.setCursor(new Cursor(Cursor.HAND_CURSOR));

			}

			/**
			 * Restores the black text and the remembered cursor, or the default cursor if none was
			 * recorded.
			 */
			public void mouseExited(MouseEvent e) {
				lab.setForeground(normalColor);
				if (old != null)
					lab.setCursor(old);
				else
					lab.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

			}
		}
		label.addMouseListener(new MouseOverLabel(label));
	}

	/**
	 * Modal editor for one section of one template. It loads the section's current text by its
	 * code, offers Insert and Edit menus, and on OK writes the editor text back into the same
	 * template field. Cancel discards the editor text.
	 */
	class EditDialog extends JDialog {
		private int mType;

		private JButton mOk, mCancel;

		private JEditorPane mTextComponent;

		private LinkPageTemplate mTemplate;

		public EditDialog(int type, LinkPageTemplate template) {
			// GetTitle is static, so it can be called in the super constructor call.
			super(LinkPageHTMLTemplateManager.this, GetTitle(type), true);
			mTemplate = template;
			mType = type;
			mTextComponent = new JEditorPane();
			// The custom HTML kit must be registered before setContentType, because setContentType
			// looks up the kit registered for the type; registering it afterwards would leave the
			// default kit in place.
			mTextComponent.setEditorKitForContentType("text/html", new com.evdevel.linkmanager.ui.syntax.HTMLEditorKit());
			mTextComponent.setFont(new Font("Courier New", Font.PLAIN, 12));
			mTextComponent.setContentType("text/html");
			// BuildMenu later takes the Undo and Redo actions from this component's action map.
			UserInterface.installUndoRedo(mTextComponent);
			// Relies on mType and mTemplate, which are set above, to choose which field to load.
			SetTextToComponent();

			mType = type;
			mTemplate = template;
			mOk = new JButton(UserInterface.OK_TEXT);
			mCancel = new JButton(UserInterface.CANCEL_TEXT);

			mOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// Ok writes the text into the template before the dialog is hidden.
					Ok();
					setVisible(false);
				}
			});
			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					setVisible(false);
				}
			});
			BuildMenu();
			BuildPanel();

			this.setSize(500, 400);
			this.setLocationRelativeTo(LinkPageHTMLTemplateManager.this);
			// JDialog was created modal, so this call blocks until OK or Cancel hides the dialog.
			this.setVisible(true);
		}

		public void BuildPanel() {
			JPanel contentPane = (JPanel) getContentPane();
			contentPane.setLayout(new BorderLayout(3, 3));
			contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			contentPane.add(new JScrollPane(mTextComponent), BorderLayout.CENTER);
			JPanel jPanel1 = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
			jPanel1.add(mOk);
			jPanel1.add(mCancel);
			contentPane.add(jPanel1, BorderLayout.SOUTH);
		}

		/**
		 * The Insert menu comes from GetMenu for this section. The Edit items reuse the editor's
		 * standard action-map actions for copy, paste, cut and select all, relabelled with
		 * localised text, followed by the Undo and Redo actions.
		 */
		private void BuildMenu() {
			JMenuBar bar = new JMenuBar();
			this.setJMenuBar(bar);
			JMenu insert = new JMenu(Message.Arg(Application.ds(), "menu.insert"));
			GetMenu(mType, mTextComponent, insert);

			JMenu edit = new JMenu(Message.Arg(Application.ds(), "edit"));
			JMenuItem temp = new JMenuItem(mTextComponent.getActionMap().get("copy-to-clipboard"));
			temp.setText(Message.Arg(Application.ds(), "dup.copy"));
			edit.add(temp);
			temp = new JMenuItem(mTextComponent.getActionMap().get("paste-from-clipboard"));
			temp.setText(Message.Arg(Application.ds(), "menu.paste"));
			edit.add(temp);
			temp = new JMenuItem(mTextComponent.getActionMap().get("cut-to-clipboard"));
			temp.setText(Message.Arg(Application.ds(), "menu.cut"));
			edit.add(temp);
			temp = new JMenuItem(mTextComponent.getActionMap().get("select-all"));
			temp.setText(Message.Arg(Application.ds(), "se.select.all"));
			edit.add(temp);

			edit.addSeparator();
			edit.add(mTextComponent.getActionMap().get("Undo"));
			edit.add(mTextComponent.getActionMap().get("Redo"));
			bar.add(insert);
			bar.add(edit);
		}

		/**
		 * Maps each section code to its getter. Note that kCategorySectionType reads
		 * getCategoryHeadTemplate while kCategoryHeaderType reads getCategPageHeaderTemplate. An
		 * unknown code leaves the editor empty.
		 */
		private void SetTextToComponent() {
			switch (mType) {
			case kHeaderType: {
				mTextComponent.setText(mTemplate.getHeadTemplate());
				break;
			}
			case kFooterType: {
				mTextComponent.setText(mTemplate.getFooterTemplate());
				break;
			}
			case kCategoryHeaderType: {
				mTextComponent.setText(mTemplate.getCategPageHeaderTemplate());
				break;
			}
			case kCategoryFooterType: {
				mTextComponent.setText(mTemplate.getCategPageFooterTemplate());
				break;
			}
			case kIndexHeaderType: {
				mTextComponent.setText(mTemplate.getIndexPageHeaderTemplate());
				break;
			}
			case kIndexFooterType: {
				mTextComponent.setText(mTemplate.getIndexPageFooterTemplate());
				break;
			}
			case kCategorySectionType: {
				mTextComponent.setText(mTemplate.getCategoryHeadTemplate());
				break;
			}
			case kLinkType: {
				mTextComponent.setText(mTemplate.getLinkTemplate());
				break;
			}
			}
		}

		/**
		 * Mirrors SetTextToComponent: each code must write to the same field it was loaded from,
		 * or an edit would land in a different section.
		 */
		private void Ok() {

			switch (mType) {
			case kHeaderType: {
				mTemplate.setHeadTemplate(mTextComponent.getText());
				break;
			}
			case kFooterType: {
				mTemplate.setFooterTemplate(mTextComponent.getText());
				break;
			}
			case kCategoryHeaderType: {
				mTemplate.setCategPageHeaderTemplate(mTextComponent.getText());
				break;
			}
			case kCategoryFooterType: {
				mTemplate.setCategPageFooterTemplate(mTextComponent.getText());
				break;
			}
			case kIndexHeaderType: {
				mTemplate.setIndexPageHeaderTemplate(mTextComponent.getText());
				break;
			}
			case kIndexFooterType: {
				mTemplate.setIndexPageFooterTemplate(mTextComponent.getText());
				break;
			}
			case kCategorySectionType: {
				mTemplate.setCategoryHeadTemplate(mTextComponent.getText());
				break;
			}
			case kLinkType: {
				mTemplate.setLinkTemplate(mTextComponent.getText());
				break;
			}
			}
		}

	}

	/**
	 * Previews the selected template, including edits not yet saved. If the combo is empty, the
	 * null selection is passed on as is.
	 */
	private void Preview() {
		LinkPageTemplate tmpl = (LinkPageTemplate) mTemplatesCombo.getSelectedItem();
		LinkPageGenerator.writePreview(tmpl);
	}
}
