/*
 * Shows HTML and PHP source as plain text, with each lexer token drawn in its own colour. The kit
 * is its own view factory, so every element gets a SourceView. That view scans its range with a
 * PhpLexer and asks colorOf for the colour of each token.
 */
package com.evdevel.linkmanager.ui.syntax;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit for the HTML (and embedded PHP) source of the link page templates: the text is
 * edited as plain source and coloured token by token with PhpLexer.
 */
public class HTMLEditorKit extends DefaultEditorKit implements ViewFactory {

    @Override
    public String getContentType() {
        return "text/html";
    }

    @Override
    public ViewFactory getViewFactory() {
        return this;
    }

    public View create(Element elem) {
        return new SourceView(elem);
    }

    /**
     * Token types not listed here, plain text among them, fall back to black. The RGB cases build
     * a new Color on every call.
     */
    static Color colorOf(int tokenType) {
        switch (tokenType) {
            case PhpLexer.tokenString:
            case PhpLexer.tokenAttributeValue:
                return new Color(0, 128, 0);
            case PhpLexer.tokenComment:
            case PhpLexer.tokenOpenComment:
            case PhpLexer.tokenLineComment:
            case PhpLexer.tokenHtmlComment:
                return Color.GRAY;
            case PhpLexer.tokenKeyword:
            case PhpLexer.tokenTag:
                return new Color(0, 0, 160);
            case PhpLexer.tokenVariable:
            case PhpLexer.tokenAttribute:
                return new Color(128, 0, 128);
            case PhpLexer.tokenNumber:
            case PhpLexer.tokenEntity:
                return new Color(160, 80, 0);
            case PhpLexer.tokenScript:
                return new Color(128, 64, 0);
            case PhpLexer.tokenError:
                return Color.RED;
            default:
                return Color.BLACK;
        }
    }

    /** A plain text view that draws each token of a line in its colour. */
    static class SourceView extends PlainView {

        SourceView(Element elem) {
            super(elem);
        }

        /**
         * Returns the x just after the last drawn character, so PlainView can carry on drawing the
         * line from there.
         */
        @Override
        protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1)
                throws BadLocationException {
            Document doc = getDocument();
            PhpLexer lexer = new PhpLexer();
            // The lexer gets the document text from offset 0 up to p1, not only the text of the
            // range.
            lexer.reset(p0, p1, doc.getText(0, p1));
            int pos = lexer.getPosition();
            Segment segment = new Segment();
            while (pos < p1) {
                lexer.scan();
                int next = lexer.getPosition();
                // A scan that does not move forward makes the rest of the range one token. Without
                // this, pos would never reach p1 and the loop would not end.
                if (next <= pos)
                    next = p1;
                // A token may start before p0 or end after p1, so only its overlap with the range
                // is drawn. For example, token 10..30 on range 20..25 draws only 20..25.
                int start = Math.max(pos, p0);
                int stop = Math.min(next, p1);
                if (stop > start) {
                    g.setColor(colorOf(lexer.tokenType));
                    doc.getText(start, stop - start, segment);
                    x = Utilities.drawTabbedText(segment, x, y, g, this, start);
                }
                pos = next;
            }
            return x;
        }
    }
}
