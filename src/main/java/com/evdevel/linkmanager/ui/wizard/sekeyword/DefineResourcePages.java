/*
 * Collects the prospect search's link patterns, title patterns and keywords of interest on one
 * wizard page, and checks that they fit together. GetPanel builds three panels that fill the text
 * areas and checkbox from project settings or defaults, so it must run before validateInput or
 * Finish touch those fields. On a successful IsReadyToFinish, Finish stores the trimmed texts back
 * into project settings and passes them to the shared ProspectsWizard. Each text area gets buttons
 * that, after a yes/no confirmation, clear it, replace it with the project keywords, or (for the
 * two pattern areas) restore the default link patterns.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DefineResourcePages implements WizardPage2
{

  private JTextArea keywordsArea;
  private JTextArea linksKeywordsArea;
  private JTextArea titleKeywordsArea;
  private JCheckBox sameAsLinksCheckBox;
  private Project project;
  private ProspectsWizard prospectsWizard;
  private String notReadyMessage;
  /**
   * Settings keys under which this page saves and reloads its fields between runs of the wizard.
   */
  private static final String KEYWORDS_KEY = "Resource.Pages.Keywords";
  private static final String LINKS_KEYWORDS_KEY = "Resource.Pages.Links.Keywords";
  private static final String TITLE_KEYWORDS_KEY = "Resource.Pages.Title.Keywords";
  private static final String TITLE_SAME_AS_KEYWORDS_KEY = "Resource.Pages.Title.Same.As.Keywords";
  /**
   * Marker inside a pattern that ProspectsWizard replaces with each keyword of interest, e.g.
   * "[keyword] resources" with keyword "golf" becomes "golf resources".
   */
  public static final String KEYWORD_PLACEHOLDER = "[keyword]";
  private ContextHelpSet contextHelp;
  /**
   * One pattern per line; it seeds both pattern areas when no saved value exists and is what
   * TextFieldDefaultAction restores.
   */
  private static final String DEFAULT_LINK_KEYWORDS = "add a link\nexchange links\nlink exchange\n[keyword] resources\nsubmit website\nsubmit link";

  public DefineResourcePages( Project project, ProspectsWizard worker )
  {
    this.project = project;
    this.prospectsWizard = worker;
  }

  /**
   * Validation and saving happen together: a true result means Finish has already written the
   * settings and updated the wizard; on false, notReadyMessage holds the reason.
   */
  public boolean IsReadyToFinish()
  {
    boolean isReady = validateInput();
    if( isReady )
    {
      Finish();
    }
    return isReady;
  }

  /**
   * Returns false at the first failed rule and sets notReadyMessage to the matching text. Pattern
   * text and keywords must agree: a placeholder with no keywords fails as "no keyword", and
   * keywords with no placeholder fail as "no sequence". For example, links "submit link" with
   * keywords "golf" fails, while "[keyword] links" with "golf" passes.
   */
  private boolean validateInput()
  {
    String linksKw = linksKeywordsArea.getText().trim();
    String mainKw = keywordsArea.getText().trim();

    // An empty link pattern area is not checked against the keywords at all.
    if( linksKw.length() > 0 )
    {
      // A keyword placeholder in the link patterns requires main keywords,
      // and main keywords require a placeholder in the link patterns
      boolean hasPlaceholders = linksKw.indexOf( KEYWORD_PLACEHOLDER ) != -1;
      if( hasPlaceholders && ( mainKw.length() == 0 ) )
      {
        notReadyMessage = AbstractUserInterface.getMessage("resource.pages.dynamic.no.keyword");
        return false;
      }
      else if( !hasPlaceholders && mainKw.length() > 0 )
      {
        notReadyMessage = AbstractUserInterface.getMessage("resource.pages.dynamic.no.sequence");
        return false;
      }

    }

    String titleKw = titleKeywordsArea.getText().trim();
    // The title area gets no empty-text exemption: with the checkbox off, an empty title area and
    // non-empty keywords has no placeholder and fails as "no sequence".
    if( !sameAsLinksCheckBox.isSelected() )
    {
      // This test is skipped if the fields use the same setting as the links textarea
      boolean hasPlaceholders = titleKw.indexOf( KEYWORD_PLACEHOLDER ) != -1;
      if( hasPlaceholders && ( mainKw.length() == 0 ) )
      {
        notReadyMessage = AbstractUserInterface.getMessage("resource.pages.dynamic.no.keyword");
        return false;
      }
      else if( !hasPlaceholders && mainKw.length() > 0 )
      {
        notReadyMessage = AbstractUserInterface.getMessage("resource.pages.dynamic.no.sequence");
        return false;
      }

    }
    return true;
  }

  public Object GetNotReadyMssage()
  {
    return notReadyMessage;
  }

  public int GetNotReadyDialogType()
  {
    return 2;
  }

  public String GetNotReadyMessageTitle()
  {
    return null;
  }

  /**
   * Stores the title text even when the checkbox is on, so it reappears if the user later turns
   * the checkbox off.
   */
  public boolean Finish()
  {
    project.getProjectSettings().setString( KEYWORDS_KEY, keywordsArea.getText().trim() );
    project.getProjectSettings().setString( LINKS_KEYWORDS_KEY, linksKeywordsArea.getText().trim() );
    project.getProjectSettings().setString( TITLE_KEYWORDS_KEY, titleKeywordsArea.getText().trim() );
    project.getProjectSettings().setBoolean( TITLE_SAME_AS_KEYWORDS_KEY, sameAsLinksCheckBox.isSelected() );
    prospectsWizard.setKeywords( keywordsArea.getText().trim() );
    prospectsWizard.setLinkPatterns( linksKeywordsArea.getText().trim() );
    // With the checkbox on, the wizard receives the link patterns as the title patterns and the
    // title area's text is ignored.
    if( sameAsLinksCheckBox.isSelected() )
    {
      prospectsWizard.setTitlePatterns( linksKeywordsArea.getText().trim() );
    }
    else
    {
      prospectsWizard.setTitlePatterns( titleKeywordsArea.getText().trim() );
    }
    return true;
  }

  public void Initiate()
  {
  }

  /**
   * Creates new text areas each call and rebinds the fields to them, so validation and Finish read
   * whatever panel was built last.
   */
  public JPanel GetPanel()
  {
    JPanel panel = new JPanel( new GridLayout( 3, 1, 3, 3 ) );
    panel.add( createLinksPanel() );
    panel.add( createTitlePanel() );
    panel.add( createKeywordsPanel() );
    return panel;
  }

  private JPanel createLinksPanel()
  {
    JPanel panel = new JPanel( new BorderLayout( 3, 3 ) );
    linksKeywordsArea = new JTextArea();
    linksKeywordsArea.setText( project.getProjectSettings().getString( LINKS_KEYWORDS_KEY, DEFAULT_LINK_KEYWORDS ) );
    panel.add( new JScrollPane( linksKeywordsArea ), BorderLayout.CENTER );
    panel.add( createButtonPanel( linksKeywordsArea, true ), BorderLayout.EAST );
    panel.setBorder( BorderFactory.createTitledBorder( UserInterface.getMessage("kw.for.links") ) );
    return panel;
  }

  private JPanel createTitlePanel()
  {
    JPanel panel = new JPanel( new BorderLayout( 3, 3 ) );
    sameAsLinksCheckBox = new JCheckBox( UserInterface.getMessage("resource.use.links.title") );
    titleKeywordsArea = new JTextArea();

    panel.add( sameAsLinksCheckBox, BorderLayout.NORTH );
    // The listener is registered before the saved state is applied below, so loading a saved true
    // value fires it and disables the title area; loading false fires nothing and the area keeps
    // its default enabled state.
    sameAsLinksCheckBox.addItemListener( new ItemListener()
    {
      public void itemStateChanged( ItemEvent e )
      {
        titleKeywordsArea.setEnabled( !sameAsLinksCheckBox.isSelected() );
      }
    } );

    panel.add( new JScrollPane( titleKeywordsArea ), BorderLayout.CENTER );
    titleKeywordsArea.setText( project.getProjectSettings().getString( TITLE_KEYWORDS_KEY, DEFAULT_LINK_KEYWORDS ) );
    sameAsLinksCheckBox.setSelected( project.getProjectSettings().getBoolean( TITLE_SAME_AS_KEYWORDS_KEY, false ) );
    panel.add( createButtonPanel( titleKeywordsArea, true ), BorderLayout.EAST );
    panel.setBorder( BorderFactory.createTitledBorder( UserInterface.getMessage("kw.for.title") ) );
    return panel;
  }

  private JPanel createKeywordsPanel()
  {
    JPanel panel = new JPanel( new BorderLayout( 3, 3 ) );
    keywordsArea = new JTextArea();
    // Without a saved value, the keywords of interest start from the project's keyword text.
    keywordsArea.setText( project.getProjectSettings().getString( KEYWORDS_KEY, project.getKeywordsText() ) );
    panel.add( new JScrollPane( keywordsArea ), BorderLayout.CENTER );
    panel.add( createButtonPanel( keywordsArea, false ), BorderLayout.EAST );
    panel.setBorder( BorderFactory.createTitledBorder( UserInterface.getMessage("kw.interest") ) );
    return panel;
  }

  public String GetTabTitle()
  {
    return AbstractUserInterface.getMessage("res.pages.conf");
  }

  public String GetDescription()
  {
    return AbstractUserInterface.getMessage("res.pages.conf");
  }

  public String GetHelpID()
  {
    return null;
  }

  public boolean IsActive()
  {
    return true;
  }

  public void SetActive( boolean active )
  {

  }

  /**
   * Built once on first request and cached; later calls return the same set.
   */
  public ContextHelpSet GetContextHelp()
  {
    if( contextHelp == null )
    {
      contextHelp = new ContextHelpSet();
      contextHelp.addContextHelp( ContextHelpFactory.create( "resource-pages", null ) );
      contextHelp.addContextHelp( ContextHelpFactory.create( "resource-pages-links", null ) );
      contextHelp.addContextHelp( ContextHelpFactory.create( "resource-pages-title", null ) );
      contextHelp.addContextHelp( ContextHelpFactory.create( "resource-pages-keywords", null ) );
    }
    return contextHelp;
  }

  public Icon GetIcon()
  {
    return null;
  }

  private JPanel createButtonPanel( JTextArea area, boolean addDefault )
  {
    JButton crtButtons[] = createButtons( area, addDefault );

    JPanel panel = new JPanel( new BorderLayout() );
    // The grid always has three rows, so the keywords panel, which gets only two buttons, leaves
    // its last cell empty.
    JPanel buttonsPanel = new JPanel( new GridLayout( 3, 1, 3, 3 ) );

    for( JButton button : crtButtons )
    {
      buttonsPanel.add( button );
    }

    panel.add( buttonsPanel, BorderLayout.NORTH );
    return panel;
  }

  /**
   * Button order is clear, project keywords, then default patterns; the default button exists only
   * when addDefault is true, which this page uses for the two pattern areas.
   */
  private JButton[] createButtons( JTextArea area, boolean addDefault )
  {
    JButton buttons[] = new JButton[addDefault ? 3 : 2];
    buttons[0] = new JButton( new TextFieldClearAction( area ) );
    buttons[1] = new JButton( new TextFieldProjectAction( area ) );
    if( addDefault )
    {
      buttons[2] = new JButton( new TextFieldDefaultAction( area ) );
    }
    for( int i = 0; i < buttons.length; i++ )
    {
      buttons[i].setMargin( new Insets( 2, 2, 2, 2 ) );
    }
    return buttons;
  }

  /**
   * Inner class so it can reach the outer constants; each instance acts on the one text area given
   * to its constructor.
   */
  class TextFieldDefaultAction extends AbstractAction
  {
    private JTextArea mTextArea;

    public TextFieldDefaultAction( JTextArea a )
    {
      mTextArea = a;
      putValue( SMALL_ICON, UserInterface.loadIconFromImages( "prev16" ) );
      putValue( SHORT_DESCRIPTION, UserInterface.getMessage("text.replace.default") );
    }

    public void actionPerformed( ActionEvent e )
    {
      int result = JOptionPane.showConfirmDialog( mTextArea,
          UserInterface.getMessage("text.replace.default.warn"), UserInterface.getMessage("warning"),
          JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE );
      // Any answer other than yes, including closing the dialog, leaves the text untouched.
      if( result != JOptionPane.YES_OPTION )
      {
        return;
      }
      mTextArea.setText( DEFAULT_LINK_KEYWORDS );

    }
  }

  /**
   * Uses the enclosing page's project, so it always reads the project's current keyword text when
   * clicked.
   */
  class TextFieldProjectAction extends AbstractAction
  {
    private JTextArea mTextArea;

    public TextFieldProjectAction( JTextArea a )
    {
      mTextArea = a;
      putValue( SMALL_ICON, UserInterface.loadIconFromImages( "prefs16" ) );
      putValue( SHORT_DESCRIPTION, UserInterface.getMessage("kw.analysis.revert.to.project.keywords") );
    }

    public void actionPerformed( ActionEvent e )
    {
      int result = JOptionPane.showConfirmDialog( mTextArea,
          UserInterface.getMessage("text.replace.prj.keys"), UserInterface.getMessage("warning"), JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE );
      if( result != JOptionPane.YES_OPTION )
      {
        return;
      }
      mTextArea.setText( project.getKeywordsText() );
    }
  }

  class TextFieldClearAction extends AbstractAction
  {
    private JTextArea mTextArea;

    public TextFieldClearAction( JTextArea a )
    {
      mTextArea = a;
      putValue( SMALL_ICON, UserInterface.loadIconFromImages( "abort16" ) );
      putValue( SHORT_DESCRIPTION, UserInterface.getMessage("button.note.clear") );
    }

    public void actionPerformed( ActionEvent e )
    {
      int result = JOptionPane.showConfirmDialog( mTextArea,
          UserInterface.getMessage("text.clear.warn"), UserInterface.getMessage("warning"), JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE );
      if( result != JOptionPane.YES_OPTION )
      {
        return;
      }
      mTextArea.setText( "" );
    }
  }
}
