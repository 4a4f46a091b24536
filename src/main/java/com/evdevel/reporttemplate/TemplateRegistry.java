package com.evdevel.reporttemplate;

import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.ReportUITemplateComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Templates are keyed by String.valueOf(id). Every int lookup here converts the same way, so "7"
 * and 7 must refer to one entry.
 */
public class TemplateRegistry
{
    /** Mapping from template ID to template for currently loaded/known templates.
     */
    private Hashtable templates = new Hashtable();
    private static TemplateRegistry instance;
    private boolean initialized = false;

    /**
     * Create singleton instance of template registry
     */
    public static TemplateRegistry createInstance(String appId)
    {
        // Each call replaces the shared instance. References taken earlier keep pointing at the
        // old registry and its templates.
        instance = new TemplateRegistry(appId);
        return instance;
    }

    /**
     * Creates an empty template registry.
     */
    private TemplateRegistry(String appId)
    {
    }

    // ===================================================================
    //              Init functions
    // ===================================================================
    /**
     * Return if the TemplateRegistry has been initialized.
     *
     * @return if the TemplateRegistry has been initialized.
     */
    public boolean isInitialized()
    {
        return this.initialized;
    }
    
    /**
     * Mark that the initial loading of templates has been completed.
     */
    public void markInitialized()
    {
        this.initialized = true;
    }

    /**
     * Adds a template to the registry known templates. If a template with the same ID
     * is already known, the addition will fail and the function will return false.
     * 
     * @param template the template to be added
     * @return true for success; false otherwise.
     */
    public synchronized boolean addTemplate(AbstractReportTemplate template)
    {
        // sanity checks
        if (template == null || template.getName() == null) {
            // A template with a null name is refused. This lets the name sort in NameComparator
            // call getName() without a null check.
            return false;
        }
        
        // check if we already have a template with the same ID
        if (this.templates.containsKey(String.valueOf(template.getId()))) {
            // The first template added under an id wins. Later ones with the same id are rejected,
            // not swapped in.
            return false;
        }

        // add it to the map
        this.templates.put(String.valueOf(template.getId()), template);
        
        return true;
    }

    /**
     * Tells whether a template with the given ID is in the TemplateRegistry.
     * 
     * @param templateIndex the templateIndex to check for
     * @return true if found, false otherwise
     */
    public synchronized boolean hasTemplate(int templateIndex)
    {
        return this.templates.containsKey(String.valueOf(templateIndex));
    }

    /**
     * Tells whether the given template is in the TemplateRegistry.
     * 
     * @param template the template to check for
     * @return true if found, false otherwise
     */
    public boolean containsTemplate(AbstractReportTemplate template)
    {
        if (template == null) {
            return false;
        }

        return this.templates.containsKey(String.valueOf(template.getId()));
    }

    /**
     * Returns a template, identified by its index.
     * Returns null when there is no such template.
     *
     * @param templateIndex the identified (index) of the requested template.
     * @return the requested template
     */
    public synchronized AbstractReportTemplate getTemplate(int templateIndex)
    {
        AbstractReportTemplate template = (AbstractReportTemplate) this.templates.get(String.valueOf(templateIndex));
        return template;
    }

    /**
     * Returns the names of all known templates.
     * 
     * @return the names of all known templates.
     */
    public synchronized ArrayList getTemplateNames()
    {
        Collection cl = this.templates.values();
        ArrayList templateNames = new ArrayList();
        Iterator i = cl.iterator();
        while (i.hasNext()) {
            AbstractReportTemplate template = (AbstractReportTemplate) i.next();
            templateNames.add(template.getName());
        }

        return templateNames;
    }

    /**
     * Returns UI descriptions of all known templates, sorted.
     * @return UI descriptions of all known templates.
     */
    public synchronized ArrayList getUITemplates()
    {
        ArrayList templates = new ArrayList();
        Iterator i = this.templates.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            // The keys are ids turned into text, so they parse back to int here.
            Integer templateId = Integer.valueOf(key);
            AbstractReportTemplate at = (AbstractReportTemplate)this.templates.get(key);
            ReportUITemplate r = new ReportUITemplate(templateId.intValue(), at.getName(), at.isLocalOnly(), at.getName(), 0);
            templates.add(r);
        }
        // Hashtable iteration order is unspecified, so the list is only ordered after this sort.
        Collections.sort(templates, new ReportUITemplateComparator());

        return templates;
    }

    /**
     * Returns all known templates in an array, sorted by name.
     * 
     * @return a list with all known templates, sorted by name
     */
    public synchronized ArrayList getSortedTemplates()
    {
        // get all templates in array
        ArrayList templates = new ArrayList();
        Iterator i = this.templates.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            AbstractReportTemplate at = (AbstractReportTemplate)this.templates.get(key);
            templates.add(at);
        }

        // sort templates by name
        Collections.sort(templates, new NameComparator());

        return templates;
    }

    /**
     * Removes the specified template from the registry.
     * @param mockTemplate the template to be removed
     * @return true if the template was removed, false otherwise
     */
    public synchronized boolean removeTemplate(AbstractReportTemplate mockTemplate)
    {
        // Matches by id only. The name must be non-null, but it need not equal the stored
        // template's name.
        if (mockTemplate == null || mockTemplate.getName() == null) {
            return false;
        }

        // check if we have a template with the same ID
        if (!this.templates.containsKey(String.valueOf(mockTemplate.getId()))) {
            return false;
        }

        this.templates.remove(String.valueOf(mockTemplate.getId()));

        return true;
    }

    public synchronized boolean removeTemplateById(int templateId)
    {
        if (!this.templates.containsKey(String.valueOf(templateId))) {
            return false;
        }

        this.templates.remove(String.valueOf(templateId));

        return true;
    }
    
    /**
     * Return the number of templates in the Registry.
     *
     * @return the number of templates in the Registry
     */
    public int getTemplateCount()
    {
        return this.templates.size();
    }

    /**
     * Commits the template store of every known template.
     */
    public synchronized void releaseAll()
    {
        // Templates whose delegate is null are skipped.
        for (Iterator i = this.templates.values().iterator(); i.hasNext();) {
            AbstractReportTemplate template = (AbstractReportTemplate) i.next();
            SettingsStore templateStore = template.getTemplateDelegate();
            if (templateStore != null) {
                templateStore.commit();
            }
        }
    }

    // ========================================================================================
    //                 Internal utils
    // ========================================================================================

    static class NameComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            AbstractReportTemplate t1 = (AbstractReportTemplate) o1;
            AbstractReportTemplate t2 = (AbstractReportTemplate) o2;

            // Case-insensitive, so "alpha" and "Alpha" compare equal and keep no defined order
            // between them.
            return t1.getName().compareToIgnoreCase(t2.getName());
        }
    }

}
