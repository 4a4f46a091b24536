/*
 * Holds HTML fragments for link-directory pages, with ${name} placeholders to be replaced by
 * values, alongside property keys that share the LinkPageHTMLTemplate. prefix. Fragments build a
 * page in order: a head that opens html and body, category and link entries, then a footer or
 * bodyEndHtml that closes the page.
 */
package com.evdevel.linkmanager.db.schema;

public class LinkPageTemplates
{
    /**
     * Every key constant here starts with LinkPageHTMLTemplate. followed by the template's role.
     */
    public final static String nameKey = "LinkPageHTMLTemplate.Name";

    public final static String headTemplateKey = "LinkPageHTMLTemplate.HeadTemplate";

    /**
     * Defines the CSS classes the later fragments use (category, categoryheader,
     * categorydescription, linktitle, linkdescr, linkurl) and leaves body open for bodyEndHtml or
     * pageFooterHtml to close.
     */
    public final static String pageHeadHtml = "<html>\n" +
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
            "<title>${project_name} link page</title>\n" +
            "<body>\n";

    public final static String categoryHeadTemplateKey = "LinkPageHTMLTemplate.CategoryHeadTemplate";

    /**
     * A numbered category entry showing its name and link count, linking to
     * ${link_category_anchor}, the same placeholder categoryAnchorHtml uses as an anchor name.
     */
    public final static String categoryTemplateHtml = "<p class=\"category\">${link_category_index}. <a href=\"${link_category_anchor}\">${link_category_name} (${link_category_number_of_links})</a></p>\n";

    public final static String linkTemplateKey = "LinkPageHTMLTemplate.LinkTemplate";

    /**
     * ${link_anchor} appears twice: as the href and again as the visible URL line under the
     * description.
     */
    public final static String linkTemplateHtml = "<p><div class=\"linktitle\">${link_index}. <a href=\"${link_anchor}\"> ${link_text}</a></div>\n" +
            "<div class =\"linkdescr\">${link_description}</div>\n" +
            "<div class=\"linkurl\">${link_anchor}</div></p>\n";
    public final static String footerTemplateKey = "LinkPageHTMLTemplate.FooterTemplate";

    /**
     * Closes only body and html, for pages whose footer fragment does not already close them.
     */
    public final static String bodyEndHtml = "</body>\n" +
            "</html>\n";

    public final static String indexPageFooterKey = "LinkPageHTMLTemplate.IndexPageFooterTemplate";
    public final static String categPageFooterKey = "LinkPageHTMLTemplate.CategPageFooterTemplate";
    public final static String categoryCountHtml = "<p>${number_of_categories} categories</p>\n";
    /**
     * Page navigation from ${navigation} followed by a link back to ${index_page}.
     */
    public final static String indexPageFooterHtml = "<p>Page:&nbsp;${navigation} </p>\n" +
            "<p><a href=\"${index_page}\">Back to the link directory home page</a></p>\n";

    public final static String indexPageHeaderKey = "LinkPageHTMLTemplate.IndexPageHeaderTemplate";
    public final static String emptyTemplate = "";
    public final static String categPageHeaderKey = "LinkPageHTMLTemplate.CategPageHeaderTemplate";
    /**
     * Header for a single category page: name with link count, then its description in a smaller
     * font.
     */
    public final static String categHeaderHtml = "<p class=\"categoryheader\">${link_category_name} (${link_category_number_of_links})</p>\n" +
            "<p class=\"categorydescription\">${link_category_description}</p>\n";

    /**
     * Same text as pageHeadHtml.
     */
    public final static String pageHeadHtmlAlt = "<html>\n" +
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
            "<title>${project_name} link page</title>\n" +
            "<body>\n";

    /**
     * Category entry without an index number, linking to ${link_to_category}.
     */
    public final static String categoryLinkHtml = "<p class=\"category\"><a href=\"${link_to_category}\">${link_category_name} (${link_category_number_of_links})</a></p>\n";
    /**
     * Same text as linkTemplateHtml.
     */
    public final static String linkItemHtml = "<p><div class=\"linktitle\">${link_index}. <a href=\"${link_anchor}\"> ${link_text}</a></div>\n" +
            "<div class =\"linkdescr\">${link_description}</div>\n" +
            "<div class=\"linkurl\">${link_anchor}</div></p>\n";

    /**
     * Already closes body and html, so appending bodyEndHtml after it would close them twice.
     */
    public final static String pageFooterHtml = "<p>Page:&nbsp;${navigation} </p>\n" +
            "</body>\n" +
            "</html>\n";
    /**
     * Named anchor for a category section, showing its name and link count.
     */
    public final static String categoryAnchorHtml = "<p class=\"category\"><a name=\"${link_category_anchor}\">${link_category_name} (${link_category_number_of_links})</a></p>\n";
    /**
     * Links to #index on ${index_page}, the anchor that indexAnchorHtml defines.
     */
    public final static String categoryBackLinkHtml = "<p><a href=\"${index_page}#index\">Back to the link category index</a></p> ";
    public final static String indexAnchorHtml = "<a name=\"index\"></a>";
    public final static String lineBreakHtml = "<br>\n";
}
