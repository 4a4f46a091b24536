package com.evdevel.linkmanager.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkPageTemplate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 12: a link page is written from a link page template, its placeholders filled with the
 * project, its link categories and their links (the page the HTML template manager previews).
 */
public class LinkPageTemplateTest
{
    @BeforeClass
    public static void setUpClass()
    {
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
    }

    @Test
    public void templatePlaceholdersAreFilledWithCategoriesAndLinks()
    {
        LinkPageTemplate template = new LinkPageTemplate();
        template.loadDefaultTemplates();

        String page = LinkPageGenerator.buildPreviewHtml(template);

        assertTrue(page.contains("<title>Project Name link page</title>"));
        // the index lists each category with its link count and links to its section
        assertTrue(page.contains("<a href=\"#1\">Link Category 1 (3)</a>"));
        assertTrue(page.contains("<a href=\"#2\">Link Category 2 (3)</a>"));
        // each link row: its index and a link to the referrer's domain
        assertTrue(page.contains("1. <a href=\"http://www.domain11.com/"));
        assertTrue(page.contains("3. <a href=\"http://www.domain23.com/"));
        assertFalse(page.contains("${"));
    }
}
