/*
 * Base view for report templates: a split pane lists the current project's templates on the left
 * and previews the selected one as HTML on the right, under a label saying whether any exist.
 * buildView creates the widgets and must run before reload, which fetches the project information,
 * fills the list, selects the first entry and calls showTemplate. Selecting an entry also calls
 * showTemplate, which looks the template up by id and asks the subclass's buildHtml for the
 * preview. The divider starts at a default position and afterwards keeps wherever the user left
 * it.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.ConfigurationException;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ReportsInformationComponent extends ReportsComponentBase
{
	
    /**
     * Passed to getProjectInformation by reload to choose which project information is loaded.
     */
    protected int selectedTemplateType = 2;
    protected ProjectInformation projectInformation;

    protected static final int DEFAULT_DIVIDER_LOCATION = 150;
    /**
     * -1 until the first preview or reload; after that the divider's current position is read and
     * set back, so a user's drag survives refreshes.
     */
    protected int dividerLocation;
    protected JSplitPane splitPane;
    private JPanel mainPanel;
    protected JLabel messageLabel;
    
    protected String templateLabelText;
    protected String noTemplateText;
    
    protected DefaultListModel templateModel;
    private JList templateList;
    protected AntialiasEditorPane previewPane;
    
    protected DefaultListCellRenderer templateRenderer;
    
    public ReportsInformationComponent(ProjectManagerController controller)
    {
        super(controller);
        dividerLocation = -1;
        templateLabelText = Message.Arg(resources, "rep.template");
        noTemplateText = Message.Arg(resources, "no.rep.template");
        templateRenderer = new TemplateListRenderer();
    }
   
    @Override
    protected Component buildView()
    {
        mainPanel = new JPanel(new BorderLayout());
        JScrollPane scrollPane;
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        templateList = new JList();
        templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        templateModel = new DefaultListModel();
        templateList.setModel(templateModel);
        templateList.setCellRenderer(templateRenderer);
        // A null selection, as after the list is cleared, does nothing; any exception from
        // showTemplate is caught and the preview is left as it was.
        templateList.addListSelectionListener(new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent arg0)
                    {
                        AbstractReportTemplate reportTemplate = 
                            (AbstractReportTemplate)templateList.getSelectedValue();
                        if (reportTemplate != null)
                            try 
                            {
                                showTemplate(
                                    reportTemplate.getId()
                                );
                                return;
                            }
                            catch (Exception exception)
                            {
                                return;
                            }
                    }
                    
                });
        scrollPane = new CustomScrollPane(templateList);
        splitPane.setLeftComponent(scrollPane);
        // Read-only pane with the text/html content type, so the string from buildHtml is rendered
        // as HTML.
        previewPane = new AntialiasEditorPane("text/html", "");
        previewPane.setEditable(false);
        scrollPane = new CustomScrollPane(previewPane);
        splitPane.setRightComponent(scrollPane);
        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        messageLabel = new JLabel();
        panel2.add(messageLabel);
        mainPanel.add(panel2, BorderLayout.NORTH);
        mainPanel.add(splitPane, BorderLayout.CENTER);
        return mainPanel;
    }

    /**
     * Renders the template with the given id from projectInformation, which reload must have set;
     * when there is no template list the preview is simply blanked.
     */
    public void showTemplate(int id)
    {
        String s;
        ArrayList templates = projectInformation.GetReportTemplates();
        if (templates == null)
        {
            previewPane.setText("");
            previewPane.setCaretPosition(0);
            if(dividerLocation == -1)
                dividerLocation = DEFAULT_DIVIDER_LOCATION;
            else
                dividerLocation = splitPane.getDividerLocation();
            splitPane.setDividerLocation(dividerLocation);
            return;
        }
        Iterator iterator = templates.iterator();
        boolean flag = false;
        // Stops at the first template whose id matches; with no match, as for the -1 that reload
        // passes when nothing is selected, the preview is cleared below.
        for(; iterator.hasNext() && !flag;)
        {
        	AbstractReportTemplate template = (AbstractReportTemplate)iterator.next();
            if (template.getId() == id)
            {
                s = buildHtml(template, projectInformation);
                previewPane.setText(s);
                previewPane.setCaretPosition(0);
                flag = true;
            }
        }

        if(!flag)
            previewPane.setText("");
        // first time use the default divider position, afterwards keep the current one
        if(dividerLocation == -1)
            dividerLocation = DEFAULT_DIVIDER_LOCATION;
        else
            dividerLocation = splitPane.getDividerLocation();
        splitPane.setDividerLocation(dividerLocation);
    }

    public abstract String buildHtml(AbstractReportTemplate template,
            ProjectInformation projectInformation);

    @Override
    public String getMenuTitle()
    {
        return Message.Arg(resources, "rep.menu");
    }

    @Override
    public void reload()
        throws ConfigurationException
    {
    	// Cleared first so that a project without usable information ends with an empty list.
    	templateModel.clear();
        projectInformation = getProjectInformation(selectedTemplateType);
        // Missing, reset or database-version-changed information gets no templates: the preview is
        // blanked and only the divider position is restored.
        if (projectInformation == null || projectInformation.IsReset() || projectInformation.HasDBVersionChanged())
        {
            templateList.repaint();
            previewPane.setText("");
            if(dividerLocation == -1)
                dividerLocation = DEFAULT_DIVIDER_LOCATION;
            else
                dividerLocation = splitPane.getDividerLocation();
            splitPane.setDividerLocation(dividerLocation);
            splitPane.repaint();
            return;
        } else
        {
            populateTemplates();
            templateList.repaint();
            // Selecting index 0 fires the list listener too; the direct showTemplate call below
            // also covers an empty list by passing -1, which clears the preview.
            if(templateList.getModel().getSize() > 0)
                templateList.setSelectedIndex(0);
            AbstractReportTemplate selectedTemplate = 
                (AbstractReportTemplate)templateList.getSelectedValue();
            showTemplate(selectedTemplate != null ? selectedTemplate.getId() : -1);
            return;
        }
    }

    /**
     * Appends the templates in the order GetReportTemplates returns them and sets the label to the
     * template heading, or to the no-template text when the list is null or empty.
     */
    protected void populateTemplates()
        throws ConfigurationException
    {
        ArrayList templates = projectInformation.GetReportTemplates();
        int i = 0;
        if (templates != null && templates.size() > 0)
        {
            messageLabel.setText(templateLabelText);
            for (Iterator iterator = templates.iterator(); iterator.hasNext();)
            {
            	AbstractReportTemplate template = (AbstractReportTemplate)iterator.next();
            	templateModel.add(i++, template);
            }
        } else
        {
            messageLabel.setText(noTemplateText);
        }
        templateList.setModel(templateModel);
    }

    /**
     * Applies the same padding, name and prefix tooltip as TemplateListRenderer but without the
     * global suffix, and returns the renderer it was given.
     */
    protected Component configureRenderer(DefaultListCellRenderer renderer, JList list, 
            Object value, int index, boolean isSelected,  boolean cellHasFocus)
    {
        renderer.setBorder(BorderFactory.createCompoundBorder(null, 
                        BorderFactory.createEmptyBorder(1, 3, 1, 3)));
        AbstractReportTemplate  reportTemplate = (AbstractReportTemplate)value;
        if(reportTemplate != null)
        {
            renderer.setText(reportTemplate.getName());
            renderer.setToolTipText(reportTemplate.getPrefix());
        } else
        {
            renderer.setText("");
            renderer.setToolTipText("");
        }
        return renderer;
    }

    /**
     * Selection and focus colours come from the superclass call; this renderer only changes
     * padding, text and tooltip.
     */
    static class TemplateListRenderer
    extends DefaultListCellRenderer
    {

        @Override
        public Component getListCellRendererComponent(JList list, 
                Object value, int index, boolean isSelected,
                boolean cellHasFocus)

        {
            Component renderer = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setBorder(BorderFactory.createCompoundBorder(null, 
                            BorderFactory.createEmptyBorder(1, 3, 1, 3)));
            AbstractReportTemplate  reportTemplate = (AbstractReportTemplate)value;
            if(reportTemplate != null)
            {
                // Templates for which isLocalOnly() is false get the suffix built in the
                // constructor, " (" + text + ")".
                if (!reportTemplate.isLocalOnly())
                	setText(reportTemplate.getName() + kGlobalStr);
                else
                	setText(reportTemplate.getName());
                setToolTipText(reportTemplate.getPrefix());
            } else
            {
                setText("");
                setToolTipText("");
            }
            return renderer;
        }
        
        private final String kGlobalStr;

        TemplateListRenderer()
        {
            kGlobalStr = " (" + Message.Arg(ReportsComponentBase.resources, "global.template") + ")";
        }
    }

}
