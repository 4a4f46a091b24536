/*
 * Holds the HTML fragments used to build link pages as named string settings: page head and
 * footer, index page header and footer, category headers and footers, and the per-link block.
 * Every typed put and get goes through one in-memory key-value table, which stores numbers and
 * booleans as text. A get falls back to the caller's default when a key is absent or cannot be
 * parsed. Each template getter has its own fallback text, used until a value is stored.
 * loadDefaultTemplates stores a separate built-in set and flags the template as default, and that
 * flag holds only until markModified is called.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.reporttemplate.SettingsStore2;

import java.util.Set;

/**
 * Overrides every typed get and put of SettingsStore2 shown here so that they read and write the
 * local settings table.
 */
public class LinkPageTemplate extends SettingsStore2
{
  // ===========================================================================
  private boolean    modified = false;
  /**
   * Backing table for all settings; every value is kept as a String under its key, whatever the
   * type of the put method that stored it.
   */
  protected HashtableResultSet settings =  new HashtableResultSet(new int[] {0, -1, 1}, false, true);

  // ===========================================================================
  public final static String projectNameTag            = "${project_name}";
                                                      
  /**
   * This and the following constants are placeholders that the template texts embed verbatim,
   * grouped into page-level, category-level and link-level names.
   */
  public final static String categoryCountTag          = "${number_of_categories}";                                                      
  public final static String navigationTag             = "${navigation}";
  public final static String indexPageTag              = "${index_page}";                                                      
  
  public final static String linkCategoryNameTag             = "${link_category_name}";                                                      
  public final static String linkCategoryDescriptionTag      = "${link_category_description}";                                                      
  public final static String linkCategoryIndexTag            = "${link_category_index}";                                                      
  public final static String linkCategoryAnchorTag           = "${link_category_anchor}";                                                      
  public final static String linkCategoryLinkCountTag        = "${link_category_number_of_links}";                                                      
  public final static String linkCategoryPageNameTag         = "${link_category_page_name}";                                                      
  public final static String linkCategoryPageTitleTag        = "${link_category_page_title}";                                                      
  public final static String linkToCategoryTag               = "${link_to_category}";                                                      
  
  /**
   * Link-level placeholders for the per-link template; linkAnchorTag appears there twice, once as
   * the href and once as visible URL text.
   */
  public final static String linkTextTag               = "${link_text}";                                                      
  public final static String linkAnchorTag             = "${link_anchor}";                                                      
  public final static String linkIndexTag              = "${link_index}";                                                      
  public final static String linkDescriptionTag        = "${link_description}";                                                      
  
  

  /** Filled by loadDefaultTemplates: the built-in template, kept until it is changed. */
  private boolean defaultTemplate = false;

  /** The built-in template, unchanged since loadDefaultTemplates filled it. */
  public boolean isDefault()
  {
    // True only after loadDefaultTemplates has run and before markModified; the put methods never
    // touch modified, so editing code must call markModified itself for this to turn false.
    return defaultTemplate && !modified;
  }

  // ===========================================================================
  public LinkPageTemplate()
  {
    // Passes -1 to the inherited setId before any setting is stored.
    setId(-1);
  }
  
  /**
   * Stores the built-in fragments under their keys, overwriting earlier values. These stored texts
   * differ from the getter fallbacks: the footer here carries the navigation placeholder, and the
   * category-page footer here only links back to the index anchor. The template name is not set
   * here, so it stays empty unless setTemplateName is called.
   */
  public void loadDefaultTemplates() 
  {
    // Set before the puts; isDefault also depends on modified, which this method never clears, so
    // running it on a template already marked modified still leaves isDefault false.
    defaultTemplate = true;              
    // ---- Default templage for the category header in a category page 
    setCategPageHeaderTemplate(                   
                   "<p class=\"category\">" +
                   "<a name=\"" + linkCategoryAnchorTag + "\">" +
                   linkCategoryNameTag + " (" + linkCategoryLinkCountTag + ")</a></p>\n");

    // ---- Default templage for the category footer in a category page
    setCategPageFooterTemplate(                   
                   "<p><a href=\"" + indexPageTag + "#index\">Back to the link category index</a></p> ");

    // ---- Default templage for the category header in the index page
    setCategoryHeadTemplate(                   
                   "<p class=\"category\">" +
                   "<a href=\"" + linkToCategoryTag + "\">" +
                   linkCategoryNameTag + " (" + linkCategoryLinkCountTag + ")</a></p>\n");

    // ---- Default templage for the header in a page (category or index)
    setHeadTemplate("<html>\n" +
                    "<head>\n" +
                    "<style  TYPE=\"text/css\">\n" +
	                  "<!--\n" +
                    "  .category {\n" + 
                    "    font-weight:bold;\n" + 
                    "  }\n" + 
                    "  .categoryheader {\n" + 
                    "    font-weight:bold;\n" + 
                    "    color:black;\n" + 
                    "  }\n" + 
                    "  .categorydescription {\n" + 
                    "    font-size: 90%;\n" + 
                    "  }\n" + 
                    "  .linktitle {\n" + 
                    "    font-weight:bold;\n" + 
                    "  }\n" + 
                    "  .linkdescr {\n" + 
                    "    font-size: 95%;\n" + 
                    "  }\n" + 
                    "  .linkurl {\n" + 
                    "    font-size: 75%;\n" + 
                    "  }\n" + 
	                  "-->\n" +
	                  "</style>\n" +
                    "</head>\n" +
                    "<title>" + projectNameTag +" link page</title>\n" +
                    "<body>\n");

    // ---- Default templage for the footer in a page (category or index)
    setFooterTemplate("<p>Page:&nbsp;" + navigationTag + " </p>\n" +
                      "</body>\n" +
                      "</html>\n");

    // ---- Default templage for the header of the index page
    setIndexPageHeaderTemplate(                   
                      "<a name=\"index\"></a>");

    // ---- Default templage for the footer of the index page
    setIndexPageFooterTemplate(                   
                      "<br>\n");

    // ---- Default templage for the link description (in both category page and the index page)
    setLinkTemplate("<p><div class=\"linktitle\">" + linkIndexTag +". <a href=\"" + linkAnchorTag + "\"> " + linkTextTag + "</a></div>\n" +
                    "<div class =\"linkdescr\">" + linkDescriptionTag + "</div>\n" +
                    "<div class=\"linkurl\">" + linkAnchorTag + "</div></p>\n");
    
  }
  
  // ===========================================================================
  @Override
  public Set  getKeys()
  {
    // Only keys that have actually been put appear here; getter fallbacks add no keys.
    return (settings.GetKeys());
  }

  // ===========================================================================
  @Override
  public void  putBoolean(String  name, boolean value)
  {
    // Booleans are stored as "1" or "0", the same rule getBoolean uses to read them back.
    int tmpbool = (value) ? 1 : 0;

    settings.PutKeyValue(name, String.valueOf(tmpbool));
  }

  // ===========================================================================
  @Override
  public void  putInt(String  name, int value)
  {
    settings.PutKeyValue(name, String.valueOf(value));
  }

  // ===========================================================================
  @Override
  public void  putLong(String  name, long value)
  {
    settings.PutKeyValue(name, String.valueOf(value));
  }

  // ===========================================================================
  @Override
  public void  putString(String  name, String value)
  {
    // No type tag is stored, so a value can be read back by any get method that can parse it; for
    // example, putInt 5 followed by getLong gives 5.
    settings.PutKeyValue(name, value);
  }

  // ===========================================================================
  @Override
  public boolean  getBoolean(String  name, boolean defValue)
  {
    // A missing key starts from defValue mapped to 1 or 0. A stored number other than 1 gives
    // false, so "2" reads as false, while unparsable text such as "yes" keeps the default.
    String  value = (String)settings.GetValue(name, null);
    int  tmpbool = (defValue == true) ? 1 : 0;

    try
    {
      if (value != null) tmpbool = Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
    }

    return (tmpbool == 1) ? true : false;
  }

  // ===========================================================================
  @Override
  public int  getInt(String  name, int defValue)
  {
    // An absent or unparsable value returns defValue, and that includes "12a" and out-of-int-range
    // text such as "3000000000"; a stored "7" returns 7.
    String  value = (String)settings.GetValue(name, null);
    int  tmpint = defValue;

    try
    {
      if (value != null) tmpint = Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
    }

    return tmpint;
  }

  // ===========================================================================
  @Override
  public String  getString(String  name, String defValue)
  {
    // Returns the stored text as is, including an empty string; only an absent key gives defValue.
    String  value = (String)settings.GetValue(name, null);

    if (value != null) return value;
      else return defValue;
  }

  // ===========================================================================
  @Override
  public long  getLong(String  name, long defValue)
  {
    // Same fallback rule as getInt, but over the full long range, so "3000000000" reads correctly
    // here while getInt would return its default.
    String  value = (String)settings.GetValue(name, null);
    long  tmplong = defValue;

    try
    {
      if (value != null) tmplong = Long.parseLong(value);
    }
    catch (NumberFormatException e)
    {
    }

    return tmplong;
  }

  // ===========================================================================
  public String getTemplateName()
  {
    // An unnamed template reads as empty text, which toString then returns as its display text.
    return getString("LinkPageHTMLTemplate.Name", "");
  }

  // ===========================================================================
  public void setTemplateName(String name)
  {
    putString("LinkPageHTMLTemplate.Name", name);
  }

  // ===========================================================================
  public void setHeadTemplate(String headTemplate)
  {
    putString("LinkPageHTMLTemplate.HeadTemplate", headTemplate);
  }

  // ===========================================================================
  public String getHeadTemplate()
  {
    // This fallback is identical to the head text that loadDefaultTemplates stores, so the head
    // output is the same whether or not defaults were loaded.
    return getString("LinkPageHTMLTemplate.HeadTemplate", 
                    "<html>\n" +
                    "<head>\n" +
                    "<style  TYPE=\"text/css\">\n" +
	                  "<!--\n" +
                    "  .category {\n" + 
                    "    font-weight:bold;\n" + 
                    "  }\n" + 
                    "  .categoryheader {\n" + 
                    "    font-weight:bold;\n" + 
                    "    color:black;\n" + 
                    "  }\n" + 
                    "  .categorydescription {\n" + 
                    "    font-size: 90%;\n" + 
                    "  }\n" + 
                    "  .linktitle {\n" + 
                    "    font-weight:bold;\n" + 
                    "  }\n" + 
                    "  .linkdescr {\n" + 
                    "    font-size: 95%;\n" + 
                    "  }\n" + 
                    "  .linkurl {\n" + 
                    "    font-size: 75%;\n" + 
                    "  }\n" + 
	                  "-->\n" +
	                  "</style>\n" +
                    "</head>\n" +
                    "<title>" + projectNameTag +" link page</title>\n" +
                    "<body>\n");

  }

  // ===========================================================================
  public void setCategoryHeadTemplate(String categoryHeadTemplate)
  {
    putString("LinkPageHTMLTemplate.CategoryHeadTemplate", categoryHeadTemplate);
  }

  // ===========================================================================
  public String getCategoryHeadTemplate()
  {
    // The fallback numbers each category with the index placeholder and links through the anchor
    // placeholder. loadDefaultTemplates instead stores a version that links to linkToCategoryTag
    // and has no index.
    return getString("LinkPageHTMLTemplate.CategoryHeadTemplate", 
                     "<p class=\"category\">" +
                     linkCategoryIndexTag + ". <a href=\"" +
                     linkCategoryAnchorTag+"\">" +
                     linkCategoryNameTag + " (" + linkCategoryLinkCountTag + ")</a></p>\n");

  }

  // ===========================================================================
  public void setLinkTemplate(String linkTemplate)
  {
    putString("LinkPageHTMLTemplate.LinkTemplate", linkTemplate);
  }

  // ===========================================================================
  public String getLinkTemplate()
  {
    // The fallback matches the link block that loadDefaultTemplates stores.
    return getString("LinkPageHTMLTemplate.LinkTemplate", 
                     "<p><div class=\"linktitle\">" + linkIndexTag +". <a href=\"" + linkAnchorTag + "\"> " + linkTextTag + "</a></div>\n" +
                     "<div class =\"linkdescr\">" + linkDescriptionTag + "</div>\n" +
                     "<div class=\"linkurl\">" + linkAnchorTag + "</div></p>\n");
  }

  // ===========================================================================
  public void setFooterTemplate(String footerTemplate)
  {
    putString("LinkPageHTMLTemplate.FooterTemplate", footerTemplate);
  }

  // ===========================================================================
  public String getFooterTemplate()
  {
    // The fallback only closes the body and html elements; a navigation line appears only when a
    // stored value supplies one.
    return getString("LinkPageHTMLTemplate.FooterTemplate", 
                     "</body>\n" +
                     "</html>\n");

  }

  // ===========================================================================
  public void setCategPageHeaderTemplate(String categPageHeaderTemplate)
  {
    putString("LinkPageHTMLTemplate.CategPageHeaderTemplate", categPageHeaderTemplate);
  }

  // ===========================================================================
  public String getCategPageHeaderTemplate()
  {
    // The fallback shows the category name, link count and description without an anchor;
    // loadDefaultTemplates stores an anchored header without the description.
    return getString("LinkPageHTMLTemplate.CategPageHeaderTemplate", 
                     "<p class=\"categoryheader\">" +
                     linkCategoryNameTag + " (" + linkCategoryLinkCountTag + ")</p>\n" +
                     "<p class=\"categorydescription\">" + 
                     linkCategoryDescriptionTag + "</p>\n"); 
  }

  // ===========================================================================
  public void setCategPageFooterTemplate(String categPageFooterTemplate)
  {
    putString("LinkPageHTMLTemplate.CategPageFooterTemplate", categPageFooterTemplate);
  }

  // ===========================================================================
  public String getCategPageFooterTemplate()
  {
    // The fallback carries the navigation placeholder and a plain link to the index page
    // placeholder.
    return getString("LinkPageHTMLTemplate.CategPageFooterTemplate",
                     "<p>Page:&nbsp;" + navigationTag + " </p>\n" + 
                     "<p><a href=\"" + indexPageTag + "\">Back to the link directory home page</a></p>\n");
  }

  // ===========================================================================
  public void setIndexPageHeaderTemplate(String indexPageHeaderTemplate)
  {
    putString("LinkPageHTMLTemplate.IndexPageHeaderTemplate", indexPageHeaderTemplate);
  }

  // ===========================================================================
  public String getIndexPageHeaderTemplate()
  {
    // An absent header reads as empty text rather than null.
    return getString("LinkPageHTMLTemplate.IndexPageHeaderTemplate", "");
  }

  // ===========================================================================
  public void setIndexPageFooterTemplate(String indexPageFooterTemplate)
  {
    putString("LinkPageHTMLTemplate.IndexPageFooterTemplate", indexPageFooterTemplate);
  }

  // ===========================================================================
  public String getIndexPageFooterTemplate()
  {
    // The fallback reports the category count; loadDefaultTemplates stores a bare line break
    // instead.
    return getString("LinkPageHTMLTemplate.IndexPageFooterTemplate", 
                     "<p>" + categoryCountTag + " categories</p>\n");
  }

  @Override
  public String toString() {
    return getTemplateName();
  }

  public boolean isModified() {
    return modified;
  }

  /**
   * Nothing in this class ever clears the flag, so once this is called isDefault stays false for
   * this instance.
   */
  public void markModified() {
    this.modified = true;
  }
}
