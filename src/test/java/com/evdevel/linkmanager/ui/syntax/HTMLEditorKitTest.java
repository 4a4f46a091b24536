package com.evdevel.linkmanager.ui.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The link page template editor colours its source with PhpLexer (HTMLEditorKit): words are
 * classified by their ids, so a PHP keyword is a keyword inside a PHP block only.
 */
public class HTMLEditorKitTest {

    /** The text and type of every token of the source, in order. */
    private static List<String> tokens(String source) {
        PhpLexer lexer = new PhpLexer();
        lexer.reset(0, source.length(), source);
        List<String> result = new ArrayList<String>();
        int pos = lexer.getPosition();
        while (pos < source.length()) {
            lexer.scan();
            int next = lexer.getPosition();
            assertTrue("the lexer moves on", next > pos);
            result.add(source.substring(pos, next).trim() + "=" + lexer.tokenType);
            pos = next;
        }
        return result;
    }

    @Test
    public void phpKeywordsAreKeywordsOnlyInsidePhp() {
        List<String> outside = tokens("echo this");
        assertEquals("echo=" + PhpLexer.tokenText, outside.get(0));

        List<String> inside = tokens("<?php echo $name; ?>");
        assertTrue(inside.toString(), inside.contains("echo=" + PhpLexer.tokenKeyword));
        assertTrue(inside.toString(), inside.contains("$name=" + PhpLexer.tokenVariable));
    }

    @Test
    public void anApostropheInsideADoubleQuotedStringStaysInTheString() {
        List<String> inside = tokens("<?php echo \"it's here\"; ?>");
        assertTrue(inside.toString(), inside.contains("\"it's here\"=" + PhpLexer.tokenString));
    }

    @Test
    public void kitEditsTemplatesAsColouredSource() throws Exception {
        javax.swing.JEditorPane pane = new javax.swing.JEditorPane();
        pane.setEditorKitForContentType("text/html", new HTMLEditorKit());
        pane.setContentType("text/html");
        pane.setText("<p><?php echo $x; ?></p>");
        // the source is kept as typed, not rendered as HTML
        assertEquals("<p><?php echo $x; ?></p>", pane.getDocument().getText(0, pane.getDocument().getLength()));
        assertEquals(Class.forName("com.evdevel.linkmanager.ui.syntax.HTMLEditorKit$SourceView"),
                pane.getUI().getRootView(pane).getView(0).getClass());

        // the keyword is drawn in its colour (blue), plain text in black
        pane.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 24));
        pane.setSize(500, 60);
        java.awt.image.BufferedImage image =
                new java.awt.image.BufferedImage(500, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        pane.paint(g);
        g.dispose();
        boolean blue = false;
        for (int x = 0; x < image.getWidth() && !blue; x++)
            for (int y = 0; y < image.getHeight() && !blue; y++) {
                java.awt.Color c = new java.awt.Color(image.getRGB(x, y));
                blue = c.getBlue() > 100 && c.getRed() < 60 && c.getGreen() < 60;
            }
        assertTrue("a keyword is drawn blue", blue);
    }
}
