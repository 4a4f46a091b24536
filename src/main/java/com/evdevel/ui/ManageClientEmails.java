/*
 * Shows and edits a project's client email contacts in a Swing panel, loading them from the
 * project database sorted with StringComparator. The JList displays the shared Vector mListData.
 * The Add button's popup feeds it from three sources: the AddEmail entry dialog, the address book
 * import dialog and ImportFromFileAction. Each path changes mListData, re-sorts it, hands it back
 * to the JList and recomputes whether Remove is enabled. Edits stay in memory until SaveData
 * writes a copy back to the project's database.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.EmailContact;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator;
import com.evdevel.util.validation.EmailValidator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class ManageClientEmails extends JPanel implements ContextHelpProvider
{
    private JButton mAdd;

    private JButton mRemove;

    private AbstractProject mProject;

    private JDialog mParent;

    private JList mUIList;
    
    /**
     * Single store for the displayed contacts: every add and remove path changes this Vector in
     * place and then passes it to setListData again so the JList shows the change; GetClientEmails
     * hands out this same object.
     */
    private Vector mListData;
    
    /**
     * Recomputed after every change to mListData and used only to enable or disable the Remove
     * button.
     */
    private boolean mListDataNotEmpty;

    private static final ResourceBundle mStrBundle = AbstractApplication.getStringBundle();

    /**
     * Preference key holding the absolute path of the last imported file; until one is stored, the
     * chooser opens in the user's home directory.
     */
    private static final String kClientEmailsLastImportPath = "ClientEmails.ImportFromFileAction.kClientEmailsLastImportPath";

    private static final String kDefaultClientEmailsImportPath = System.getProperty( "user.home" );

    private static final String kTargetError = "prj.targetErrorText";

    private static final String kTargetErrorTitle = "prj.targetErrorTitle";
    
    private static final String kImportError =  "file.import.error";

    private static final String kEncoding = "UTF-8";
    
    private ContextHelpSet mContextHelp;

    public ManageClientEmails(AbstractProject prj, JDialog dlg)
    {
        super( new BorderLayout( 3, 3 ) );
        setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
        mProject = prj;
        mParent = dlg;
        // With no project the list starts empty; otherwise the database's contacts are copied into
        // a new Vector, so list edits do not reach the database's collection until SaveData.
        mListData = mProject == null ? new Vector(): new Vector( mProject.getDatabase().getClientEmails( null ) );       
        mUIList = new JList();
        // Sorting before the first setListData makes the list appear already ordered.
        Collections.sort( mListData, new StringComparator() );
        mUIList.setListData( mListData);
        mAdd = new JButton( Message.Arg( AbstractApplication.getStringBundle(), "button.add" ) );
        mRemove = new JButton( Message.Arg( AbstractApplication.getStringBundle(), "button.remove" ) );

        mAdd.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                JButton source = (JButton) e.getSource();

                int height = source.getHeight();

                // The popup and its listeners are built anew on every click and shown just below
                // the button, at a y offset equal to the button's height.
                JPopupMenu cm = new JPopupMenu();

                JMenuItem adj = new JMenuItem( Message.Arg( mStrBundle, "manager.button.new" ) );
                JMenuItem importadd = new JMenuItem( Message.Arg( mStrBundle, "clientemail.import.fromaddressbook" ) );
                JMenuItem importdfd = new JMenuItem( Message.Arg( mStrBundle, "keyimport.fromfile" ) );

                cm.add( adj );
                cm.add( importadd );
                cm.add( importdfd );

                adj.addActionListener( new ActionListener()
                {
                    public void actionPerformed( ActionEvent e )
                    {
                        new AddEmail().Show();
                    }
                } );

                importadd.addActionListener( new ActionListener()
                {
                    public void actionPerformed( ActionEvent e )
                    {
                        ImportFromAddressBookDialog dlgimportfromAB = new ImportFromAddressBookDialog();
                        dlgimportfromAB.showDialog( AbstractUserInterface.GetFrame() );
                        ArrayList emailContacts = dlgimportfromAB.getSelectedContacts();

                        // Nothing is changed when the address book dialog returns no selection,
                        // whether null or empty.
                        if( emailContacts == null || emailContacts.size() == 0 )
                            return;

                        // The JList is pointed at an empty Vector while mListData is appended to
                        // and re-sorted, then given mListData again; contacts already in the list
                        // are appended again, since no duplicate check is made.
                        mUIList.setListData( new Vector() );
                        mListData.addAll( emailContacts );
                        Collections.sort( mListData, new StringComparator() );
                        mUIList.setListData( mListData );
                        mListDataNotEmpty = mListData.size() != 0;
                        mRemove.setEnabled( mListDataNotEmpty );
                    }
                } );

                importdfd.addActionListener( new ImportFromFileAction() );

                cm.show( source, 0, height );
            }
        } );

        mRemove.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                DoRemove();
            }
        } );

        JScrollPane scroller = new JScrollPane( mUIList );

        add( scroller, BorderLayout.CENTER );

        JPanel right = new JPanel( new GridLayout( 2, 1, 3, 3 ) );

        right.add( mAdd );
        right.add( mRemove );

        JPanel east = new JPanel( new BorderLayout() );

        east.add( right, BorderLayout.NORTH );

        add( east, BorderLayout.EAST );
        
        // An empty list starts with Remove disabled.
        mListDataNotEmpty = ( mListData.size() == 0 ) ? false: true;
        mRemove.setEnabled( mListDataNotEmpty );
    }

    /**
     * Removes every selected contact after a Yes/No confirmation; each selected value removes the
     * first element of mListData equal to it, and the list and Remove button are then refreshed.
     */
    private void DoRemove()
    {
        Object [] contacts = mUIList.getSelectedValues();

        if( contacts == null || contacts.length == 0 )
            return;

        // Any answer other than Yes, including closing the dialog, leaves the list unchanged.
        if( JOptionPane.showConfirmDialog( mParent, Message.Arg( AbstractApplication.getStringBundle(), "client.email.del.confirm" ),
              Message.Arg( AbstractApplication.getStringBundle(), "warning" ), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE ) != JOptionPane.YES_OPTION )
            return;

        for( Object object : contacts )
            mListData.remove( object );
       
        mUIList.setListData( mListData );
        mListDataNotEmpty = ( mListData.size() == 0 ) ? false: true;
        mRemove.setEnabled( mListDataNotEmpty );
    }
    
    /**
     * Writes a new ArrayList of the current entries to the project's database; with no project it
     * does nothing, so edits are kept only in this panel.
     */
    public void SaveData()
    {
        if( mProject != null )
            mProject.getDatabase().setClientEmails( new ArrayList( mListData ) );
    }

    /**
     * Replaces only the target project; the list is not reloaded, so a later SaveData writes the
     * current entries into the new project.
     */
    public void SetProject( AbstractProject prj )
    {
        mProject = prj;
    }

    /**
     * Returns the live backing Vector, not a copy.
     */
    public Vector GetClientEmails()
    {
        return mListData;
    }

    /**
     * Built on first request and cached, so every call after the first returns the same help set.
     */
    public ContextHelpSet GetContextHelp()
    {
        if( mContextHelp == null )
        {
            mContextHelp = new ContextHelpSet();

            mContextHelp.add( ( ContextHelpFactory.create( "clientemails", null ) ) );
        }

        return mContextHelp;
    }

    /**
     * Entry dialog for a single contact; as an inner class it adds straight into the outer panel's
     * mListData and refreshes its JList and Remove button.
     */
    class AddEmail extends EscapeDialog
    {
        private JButton mOK = new JButton( AbstractUserInterface.kOkLabel );

        private JButton mCancel = new JButton( AbstractUserInterface.kCancelLabel );

        private JTextField mName = new JTextField();

        private JTextField mEmail = new JTextField();

        public AddEmail()
        {
            super( AbstractUserInterface.GetFrame(), Message.Arg( AbstractApplication.getStringBundle(), "client.email.title" ), true );

            JPanel main = (JPanel) getContentPane();

            main.setLayout( new BorderLayout( 3, 3 ) );
            main.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

            JPanel down = new JPanel( new FlowLayout() );

            down.add( mOK );
            down.add( mCancel );

            mOK.addActionListener( new ActionListener()
            { public void actionPerformed( ActionEvent e ) { DoOk(); } } );

            mCancel.addActionListener( new ActionListener()
            { public void actionPerformed( ActionEvent e ) { AddEmail.this.setVisible( false ); } } );

            main.add( BuildPanel(), BorderLayout.CENTER );
            main.add( down, BorderLayout.SOUTH );
        }

        /**
         * Uses a fixed 300 by 150 size and centres on the owning dialog when there is one, else on
         * the application frame.
         */
        public void Show()
        {
            setSize( 300, 150 );
            if( mParent != null )
                setLocationRelativeTo( mParent );
            else
                setLocationRelativeTo( AbstractUserInterface.GetFrame() );
            setVisible( true );
        }

        /**
         * Lays out two label and field rows: labels are right-aligned without stretching, while
         * the text fields fill and take all extra width.
         */
        private JPanel BuildPanel()
        {
            JPanel p = new JPanel( new GridBagLayout() );
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets( 2, 2, 2, 2 );
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.EAST;

            p.add( new JLabel( Message.Arg( AbstractApplication.getStringBundle(), "name" ) + ":" ), gbc );
            gbc.gridx++;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            p.add( mName, gbc );
            gbc.gridx = 0;
            gbc.gridy++;
            // Weight and fill are reset so the second label does not stretch the way the name
            // field does.
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            p.add( new JLabel( Message.Arg( AbstractApplication.getStringBundle(), "addressbook.email" ) + ":" ), gbc );
            gbc.gridx++;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            p.add( mEmail, gbc );

            return p;
        }

        private void DoOk()
        {
            String email = mEmail.getText().trim();
            String name = mName.getText().trim();

            if( email.length() == 0 )
            {
                JOptionPane.showMessageDialog( this, Message.Arg( AbstractApplication.getStringBundle(), "person.warning.text" ),
                  Message.Arg( AbstractApplication.getStringBundle(), "warning" ), JOptionPane.WARNING_MESSAGE );

                return;
            }

            if( !EmailValidator.isValid( email ) )
            {
                JOptionPane.showMessageDialog( mParent, Message.Arg( AbstractApplication.getStringBundle(), "email.notvalid" ),
                  Message.Arg( AbstractApplication.getStringBundle(), "warning" ), JOptionPane.WARNING_MESSAGE );

                return;
            }

            // Only after both checks pass is the dialog hidden and the contact added, sorted and
            // displayed.
            setVisible( false );
            EmailContact contact = new EmailContact( name, email );
            mListData.add( contact );
            Collections.sort( mListData, new StringComparator() );
            mUIList.setListData( mListData );
            mListDataNotEmpty = ( mListData.size() == 0 ) ? false: true;
            mRemove.setEnabled( mListDataNotEmpty );
        }
    }

    /**
     * Imports contacts from a text file of comma-separated lines chosen by the user, appending
     * every line with a valid email address to mListData.
     */
    class ImportFromFileAction extends AbstractAction
    {
        private void Import()
        {
            // JFileChooser uses the parent of a non-directory path, so a stored file path opens
            // the chooser in that file's folder.
            JFileChooser fc = new JFileChooser( GetLastClientEmailsImportPath() );
            int result = fc.showOpenDialog( mParent == null ? AbstractUserInterface.GetFrame(): mParent );

            // A cancelled chooser gives null, and the early return below still passes through
            // finally with no reader to close.
            File dfd = result == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
            BufferedReader reader = null;

            try
            {
                if( dfd == null )
                    return;

                // A missing or unreadable file only shows a warning and imports nothing.
                if( dfd.exists() && dfd.canRead() )
                {
                    String encoding = kEncoding;

                    // ask the user for the encoding when the file is not recognized as UTF-8
                    if( com.evdevel.util.FileUtils.isUtf8( dfd ) == false )
                    {
                        // If the encoding chooser returns null, the file is still read as UTF-8.
                        String s = com.evdevel.util.ClipboardUtil.chooseEncoding( mParent );

                        if( s != null )
                            encoding = s;
                    }

                    // The path is stored before reading, so it is remembered even when reading
                    // later fails.
                    SetLastClientEmailsImportPath( dfd.getAbsolutePath() );

                    reader = new BufferedReader( new InputStreamReader( new FileInputStream(
                        dfd ), encoding ) );

                    String line;

                    // each line: email,first name,last name
                    while( ( line = reader.readLine() ) != null )
                    {
                        line = line.trim();

                        // Lines that are blank after trimming are skipped.
                        if( line.length() == 0 )
                            continue;

                        String eMail = "";
                        String fName = "";
                        String lName = "";
                        String name = "";

                        StringTokenizer st = new StringTokenizer( line, "," );

                        try
                        {
                            if( st.hasMoreTokens() )
                            {
                                eMail = st.nextToken();

                                // This continue moves on to the next line of the file, dropping a
                                // line whose first token is not a valid address.
                                if( eMail.length() == 0 )
                                    continue;

                                if( eMail.length() != 0 && !EmailValidator.isValid( eMail ) )
                                    continue;
                            }
                        }
                        catch( Exception ex )
                        {

                        }

                        try
                        {
                            if( st.hasMoreTokens() )
                                fName = st.nextToken();
                        }
                        catch( Exception ex )
                        {

                        }

                        try
                        {
                            if( st.hasMoreTokens() )
                                lName = st.nextToken();
                        }
                        catch( Exception ex )
                        {

                        }

                        name = fName + " " + lName;

                        if( name != null )
                            name = name.trim();

                        // Also drops lines made only of commas, such as ",,,", which yield no
                        // tokens and so leave eMail empty.
                        if( eMail.length() == 0 || EmailValidator.isValid( eMail ) == false )
                            continue;

                        EmailContact newContact = new EmailContact( name, eMail );
                        // Lines are appended as read, with no check against contacts already in
                        // the list.
                        mListData.add( newContact );
                    }

                    // Sorting and refreshing happen once, after the whole file has been read.
                    Collections.sort( mListData, new StringComparator() );
                    mUIList.setListData( mListData );
                    mListDataNotEmpty = ( mListData.size() == 0 ) ? false: true;
                    mRemove.setEnabled( mListDataNotEmpty );
                }
                else
                    JOptionPane.showMessageDialog( AbstractUserInterface.GetFrame(), mStrBundle.getString( kTargetError ),
                      mStrBundle.getString( kTargetErrorTitle ), JOptionPane.WARNING_MESSAGE );
            }
            catch( Exception e )
            {
                // A read or decoding failure is logged at WARNING with the file path; contacts
                // added before the failure stay in mListData but are not sorted or redisplayed
                // here.
                AbstractApplication.log( Level.WARNING,  Message.Arg( mStrBundle, kImportError ) + " " + dfd.getPath(), e );
            }
            finally
            {
                // Errors while closing the reader are ignored.
                if( reader != null )
                {
                    try
                    {
                        reader.close();
                    }
                    catch( IOException e )
                    {

                    }
                }
            }
        }

        /**
         * Stored in the application's preferences under kClientEmailsLastImportPath, so the
         * location outlives this panel.
         */
        public void SetLastClientEmailsImportPath( String path )
        {
            AbstractApplication.getPreferences().put( kClientEmailsLastImportPath, path );
        }

        /**
         * Falls back to the user's home directory when no path has been stored yet.
         */
        public String GetLastClientEmailsImportPath()
        {
            String import_path = kDefaultClientEmailsImportPath;
            return AbstractApplication.getPreferences().get( kClientEmailsLastImportPath, kDefaultClientEmailsImportPath );
        }

        /**
         * Runs the whole import, from choosing the file to refreshing the list, when the popup's
         * file item is chosen.
         */
        public void actionPerformed( ActionEvent e )
        {
            Import();
        }
    }
}
