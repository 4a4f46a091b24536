/*
 * A Swing panel with one checkbox and one setup button that turns a templetized save path on or
 * off in an AbstractReportTemplate and lets the user choose and order that path's components. A
 * flag fixed at construction picks between the local-save path settings and the FTP path settings,
 * and every handler branches on it. Ticking the checkbox writes the flag to the template and
 * enables the button. The button opens a SelectItemsAndOrder dialog seeded from the template and
 * writes the result back only on OK. After a write, local mode tells the destination panel and FTP
 * mode refreshes the tooltips. Handlers read mTemplate when they run, so a template set later
 * through SetTemplate is used from then on.
 */
package com.evdevel.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.AbstractDestinationPanel;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TempletizedPathPanel extends JPanel
{
    /**
     * Its selection state is the panel's own record of whether the templetized path is used;
     * GetUseTemplatized reads it directly.
     */
    private JCheckBox   mUseTempletizedCheck;
	private JButton     mSetupTempletizedPathButton;
	/**
	 * Chooses between the local and FTP setter and getter pairs on the template; it cannot change
	 * after construction.
	 */
	private boolean     mUseFTP;
	private AbstractReportTemplate 		mTemplate;
	/**
	 * May be null; each place that uses it checks for null first.
	 */
	private AbstractDestinationPanel	mDestinationPanel;
	private ReportWizardBase			mParent;
	
	public TempletizedPathPanel( ReportWizardBase parent, AbstractReportTemplate template, AbstractDestinationPanel destinationPanel )
	{
		// Defaults to local-save mode.
		this(parent, template, destinationPanel, false);
	}
	
	public TempletizedPathPanel( ReportWizardBase parent, AbstractReportTemplate template, AbstractDestinationPanel destinationPanel, boolean forFTP )
	{
		mTemplate = template;
		mDestinationPanel = destinationPanel;
		mUseFTP = forFTP;
		mParent	= parent;
		// In FTP mode this ends by building the tooltip from the template, so a template must
		// already be set before this call.
		BuildPanel();
	}
	
	public void SetTemplate (AbstractReportTemplate template)
	{
	    mTemplate = template;
	}
	
	public AbstractReportTemplate GetReportTemplate ()
	{
	    return mTemplate;
	}
	
	private void BuildPanel()
	{
	    JPanel panelThis = this;
		// header panel
		panelThis.setLayout (new BorderLayout());
		JPanel pathPanel = new JPanel();
		pathPanel.setBorder( BorderFactory.createEmptyBorder() );
	    ResourceBundle b = AbstractApplication.getResourceBundle();
	    mUseTempletizedCheck = new JCheckBox( Message.Arg( b, "customreport.savetempletized" ) );
		pathPanel.add (mUseTempletizedCheck);
		mSetupTempletizedPathButton = new JButton( Message.Arg( b, "setup" ) );
		pathPanel.add (mSetupTempletizedPathButton);
	    mUseTempletizedCheck.addActionListener( new ActionListener()
	    { 
            public void actionPerformed(ActionEvent e)
            {
                boolean usedTempletizedPath = mUseTempletizedCheck.isSelected();
                
                if (!mUseFTP)
                {
                    // In local mode the destination panel is told, because its shown path depends
                    // on this flag.
                    mTemplate.setSaveTempletized(usedTempletizedPath);
                    if( mDestinationPanel != null )
                    {
                    	mDestinationPanel.onPathChanged();
                    }
                }
                else
                     mTemplate.setCreateFtpTempletizedPath(usedTempletizedPath);
                
                // The button is only useful while the templetized path is on.
                mSetupTempletizedPathButton.setEnabled (usedTempletizedPath);
            }
	    } );
	    
		mSetupTempletizedPathButton.addActionListener ( new ActionListener ()
		{
		        public void actionPerformed (ActionEvent e)
		        {
			        int [] order = null;
			        boolean [] select = null;
			        if (!mUseFTP)
			        {
			            // Without a template the dialog starts from the shared empty arrays rather
			            // than null.
			            order = (mTemplate != null) ? mTemplate.getPathOrder() 
			                    				: AbstractReportTemplate.EMPTY_INT_ARRAY;
		                select = (mTemplate != null) ? mTemplate.getPathSelection() 
		                    				: AbstractReportTemplate.EMPTY_BOOLEAN_ARRAY;
			        }
			        else
			        {
			            order = (mTemplate != null) ? mTemplate.getFtpPathOrder() 
			                    				: AbstractReportTemplate.EMPTY_INT_ARRAY;
                        select = (mTemplate != null) ? mTemplate.getFtpPathSelection() 
                                				: AbstractReportTemplate.EMPTY_BOOLEAN_ARRAY;
			        }
			        ResourceBundle resourceBundle = AbstractApplication.getResourceBundle();
			        // The wizard's dialog becomes the owner window of the selection dialog.
			        JDialog dialog = (JDialog)(mParent.getWizard().getDialog());
		            SelectItemsAndOrder orderAndSelectDlg = new SelectItemsAndOrder (
			                    		dialog,
			                    		resourceBundle,
			                    		AbstractReportTemplate.COMPONENT_NAMES,
			                    		order,
			                    		select,
				                	    Message.Arg( resourceBundle, "customize.path"),
			                    		AbstractReportTemplate.EMPTY_INT_ARRAY);
			        
			       // Cancel or close leaves the template unchanged.
			       if( orderAndSelectDlg.Show() == JOptionPane.OK_OPTION )
			       {
		                int []  orders      = orderAndSelectDlg.GetOrder();
		                boolean []  selected    = orderAndSelectDlg.GetSelect();
		                if (!mUseFTP)
		                {
		                    mTemplate.setPathComponentsOrder(orders);
		                    mTemplate.setPathSelection(selected);
		                    if( mDestinationPanel != null )
		                    {
		                    	mDestinationPanel.onPathChanged();
		                    }
		                }
		                else
		                {
		                    mTemplate.setFtpPathOrder(orders);
		                    mTemplate.setFtpPathSelection(selected);
		                    // The tooltip shows the FTP path, so it must be rebuilt after the
		                    // order or selection changes.
		                    UpdateFtpTooltip();
		                }
			       }
		        }
		} );
		
		if (mUseFTP)
		    UpdateFtpTooltip();
		
        panelThis.add (pathPanel, BorderLayout.WEST);
        // The inner panel sits WEST, so it keeps its preferred width, and the 16-pixel left inset
        // indents it.
        panelThis.setBorder( BorderFactory.createEmptyBorder( 0,16,0,0 ) ); 
	}
	
	
	/**
	 * The button is enabled only when both the panel is enabled and the checkbox is ticked, e.g.
	 * enabled=true with an unticked box leaves it disabled.
	 */
	public void SetEnabled (boolean enabled)
	{
	    mUseTempletizedCheck.setEnabled     (      enabled);
	    mSetupTempletizedPathButton.setEnabled (enabled && mUseTempletizedCheck.isSelected());
	}
	
	/**
	 * setSelected fires no ActionEvent, so the template is not updated here and the destination
	 * panel is not told; only the button state is synced.
	 */
	public void SetUseTempletized (boolean useTempletized)
	{
	    mUseTempletizedCheck.setSelected (useTempletized);
	    mSetupTempletizedPathButton.setEnabled(mUseTempletizedCheck.isSelected());
	}
	
	public boolean GetUseTemplatized ()
	{
	    return mUseTempletizedCheck.isSelected();
	}
	
	/**
	 * Joins the selected FTP path components with "/" in their chosen order and puts the same text
	 * on both controls.
	 */
	private void UpdateFtpTooltip()
	{
	    String path = AbstractReportTemplate.getPathString(
	            mTemplate, mTemplate.getFtpPathOrder(), mTemplate.getFtpPathSelection(), "/");
	    
	    mSetupTempletizedPathButton.setToolTipText(path);
	    mUseTempletizedCheck.setToolTipText(path);
	}
}
