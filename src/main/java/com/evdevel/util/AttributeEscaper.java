package com.evdevel.util;

public class AttributeEscaper {

    /**
     * Null gives null. Example: a'b" becomes a&apos;b&quot;.
     */
    public static String escape(String input) {
        if (input == null) {
            return null;
        }

        String escaped = input;
        escaped = escaped.replace("&", "&amp;"); //ampersand (must come first)
        escaped = escaped.replace("<", "&lt;");  //less-than sign
        escaped = escaped.replace(">", "&gt;");  //greater-than sign
        escaped = escaped.replace("'", "&apos;"); //apostrophe (single quote)
        escaped = escaped.replace("\"", "&quot;");  //quotation mark (double quote)

        return escaped;
    }
}
