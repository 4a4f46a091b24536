package com.evdevel.ui.util;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field for a whole number: it takes only digits (and a leading minus where negatives
 * are allowed), and refuses an edit that would make the number larger than its maximum or, where
 * zero is not allowed, zero.
 */
public class NumberTextField extends JTextField
{
    private final long max;
    private final boolean allowZero;
    private final boolean allowNegative;

    public NumberTextField(int columns)
    {
        this(columns, Integer.MAX_VALUE);
    }

    public NumberTextField(int columns, long max)
    {
        this(columns, max, true, false);
    }

    public NumberTextField(int columns, long max, boolean allowZero, boolean allowNegative)
    {
        super(columns);
        this.max = max;
        this.allowZero = allowZero;
        this.allowNegative = allowNegative;
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter()
        {
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
                    throws BadLocationException
            {
                replace(fb, offset, 0, text, attr);
            }

            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException
            {
                String old = fb.getDocument().getText(0, fb.getDocument().getLength());
                String result = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
                if (accepts(result))
                    fb.replace(offset, length, text, attrs);
            }

            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
            {
                String old = fb.getDocument().getText(0, fb.getDocument().getLength());
                if (accepts(old.substring(0, offset) + old.substring(offset + length)))
                    fb.remove(offset, length);
            }
        });
    }

    /** Whether text may stand in the field: empty, or a number within the limits. */
    boolean accepts(String text)
    {
        if (text.length() == 0 || (allowNegative && text.equals("-")))
            return true;
        if (!text.matches(allowNegative ? "-?\\d+" : "\\d+"))
            return false;
        try
        {
            long v = Long.parseLong(text);
            return v <= max && (allowZero || v != 0);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /** The number in the field, or 0 when it is empty. */
    public int getValue()
    {
        String t = getText().trim();
        if (t.length() == 0 || t.equals("-"))
            return 0;
        return (int) Long.parseLong(t);
    }

    public void setValue(int value)
    {
        setText(String.valueOf(value));
    }
}
