/*
 * Splits a character range into typed tokens for HTML text with embedded PHP, one token per call.
 * reset() loads the text and rewinds the start up to maxScanLength characters before the requested
 * position. Each scan() call then consumes characters from position, stores the token's type code
 * in tokenType and leaves getPosition() at the token's end. The mode chooses word-level scanning
 * (strings, comments, PHP keywords) or tag-level scanning (whole tags, HTML comments, script
 * bodies). The flags inPhp, tagStarted, inTag and inScript survive between calls, so results
 * depend on scanning tokens in order from the rewound start.
 */
package com.evdevel.linkmanager.ui.syntax;

public class PhpLexer {
    /**
     * No type decided yet; both scan methods replace it with tokenText or tokenDefault before
     * returning, so callers never see it.
     */
    static final int tokenNone = -1 ;
    static final int tokenText = 0 ;
    static final int tokenString = 1 ;
    // block comment still open at the end of the scanned range
    static final int tokenOpenComment = 2 ;
    static final int tokenLineComment = 3 ;
    static final int tokenComment = 4 ;
    static final int tokenKeyword = 5 ;
    static final int tokenVariable = 6 ;
    static final int tokenNumber = 7 ;
    static final int tokenTag = 8 ;
    static final int tokenDefault = 9 ;
    static final int tokenHtmlComment = 10 ;
    static final int tokenScript = 11 ;
    static final int tokenOperator = 12 ;
    static final int tokenAttribute = 13 ;
    static final int tokenAttributeValue = 14 ;
    static final int tokenEntity = 15 ;
    static final int tokenError = 16 ;
    /**
     * Count of the codes above, one past the highest code, tokenError (16).
     */
    static int tokenCount = 17 ;

    /**
     * Working state of the scan in progress; reset on entry to scanHtml and scanTag and copied
     * into tokenType when the range runs out.
     */
    private int state = tokenNone ;
    int tokenType = tokenNone ;
    /**
     * Exclusive scan limit; reset() clamps it to the source length so source[position] stays in
     * bounds.
     */
    private int end = 0 ;
    private char[] source = new char[0] ;
    private int position = 0 ;
    /**
     * Shared by all instances; the first constructor fills it.
     */
    private static int[] keywordIds ;

    /**
     * 1 selects scanHtml and 2 selects scanTag; any other value makes scan() return the rest of
     * the range as one text token.
     */
    private int mode = 1 ;
    /**
     * Carried between scanTag calls so that the next call resumes inside a script body or an open
     * tag.
     */
    boolean inScript = false ;
    boolean inTag = false ;
    /**
     * Rewind distance used by reset(), so that the state flags are rebuilt from earlier text.
     */
    static int maxScanLength = 2048 ;
    private static int phpOpenToken ;
    private static int phpShortOpenToken ;
    private boolean inPhp ;
    /**
     * Set by '<' in scanHtml so that the word ended by the next space is classified as the tag
     * name.
     */
    public boolean tagStarted;

    static {
        // '<' is a delimiter in scanHtml, so "<?php" reaches classifyWord as the word "?php".
        phpOpenToken = TokenIds.idOf ("?php") ;
        phpShortOpenToken = TokenIds.idOf ("?") ;
    }

    public PhpLexer () {
        inPhp = false ;
        tagStarted = false ;
        if (keywordIds == null) {
            // Size must equal the number of addKeyword calls (53); one more call without growing
            // the array throws ArrayIndexOutOfBoundsException.
            keywordIds = new int [53] ;
            int index = 0 ;
            addKeyword ("array", index++) ;
            addKeyword ("bool", index++) ;
            addKeyword ("break", index++) ;
            addKeyword ("case", index++) ;
            addKeyword ("char", index++) ;
            addKeyword ("class", index++) ;
            addKeyword ("continue", index++) ;
            addKeyword ("default", index++) ;
            addKeyword ("do", index++) ;
            addKeyword ("double", index++) ;
            addKeyword ("else", index++) ;
            addKeyword ("elseif", index++) ;
            addKeyword ("endfor", index++) ;
            addKeyword ("endforeach", index++) ;
            addKeyword ("endif", index++) ;
            addKeyword ("endswitch", index++) ;
            addKeyword ("endwhile", index++) ;
            addKeyword ("extends", index++) ;
            addKeyword ("float", index++) ;
            addKeyword ("for", index++) ;
            addKeyword ("foreach", index++) ;
            addKeyword ("function", index++) ;
            addKeyword ("echo", index++) ;
            addKeyword ("global", index++) ;
            addKeyword ("if", index++) ;
            addKeyword ("include", index++) ;
            addKeyword ("int", index++) ;
            addKeyword ("integer", index++) ;
            addKeyword ("long", index++) ;
            addKeyword ("mixed", index++) ;
            addKeyword ("new", index++) ;
            addKeyword ("object", index++) ;
            addKeyword ("old_function", index++) ;
            addKeyword ("php", index++) ;
            addKeyword ("real", index++) ;
            addKeyword ("require", index++) ;
            addKeyword ("return", index++) ;
            addKeyword ("static", index++) ;
            addKeyword ("string", index++) ;
            addKeyword ("switch", index++) ;
            addKeyword ("var", index++) ;
            addKeyword ("void", index++) ;
            addKeyword ("while", index++) ;
            addKeyword ("__FILE__", index++) ;
            addKeyword ("__LINE__", index++) ;
            addKeyword ("E_ERROR", index++) ;
            addKeyword ("E_NOTICE", index++) ;
            addKeyword ("E_PARSE", index++) ;
            addKeyword ("E_WARNING", index++) ;
            addKeyword ("FALSE", index++) ;
            addKeyword ("PHP_OS", index++) ;
            addKeyword ("PHP_VERSION", index++) ;
            addKeyword ("TRUE", index++) ;
        }
    }

    private static void addKeyword (String word, int index) {
        keywordIds[index] = TokenIds.idOf (word) ;
    }

    /**
     * Linear search: a word is a keyword only when TokenIds gives it the same id as a listed word.
     */
    private boolean isKeyword (int id) {
        for (int i = 0 ; i < keywordIds.length ; i++) {
            if (keywordIds[i] == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: end 5000 on 4000 characters becomes 4000; position 3000 starts scanning at 952,
     * position 1000 at 0.
     */
    public void reset(int position, int end, String source) {
        this.end = end ;
        this.source = source.toCharArray() ;
        if (this.end > this.source.length) {
            this.end = this.source.length ;
        }
        this.position = position ;
        this.position -= maxScanLength ;
        if (this.position < 0) this.position = 0 ;
    }

    private boolean isPhpOpenToken(int id) {
        return id == phpOpenToken || id == phpShortOpenToken ;
    }

    // Sets tokenType for the word collected in map.
    private void classifyWord (StringBuffer map, char currentChar, char nextChar) {
        // With no collected word, tokenType keeps its previous value.
        if (map == null) return ;
        tokenType = tokenText ;
        int id = TokenIds.idOf (map) ;

        // Tests run in this order and the first match returns; the opener switches inPhp on before
        // any other test.
        if (isPhpOpenToken (id)) {
            inPhp = true ;
            tokenType = tokenKeyword ;
           return ;
        }

        // Does not return: "?>" also ends with '>' (scanHtml appends it), so the next test makes
        // it a keyword after inPhp is cleared.
        if (map.indexOf ("?>") != -1) {
            inPhp = false ;
        }

        // Tag-like words, e.g. "/a>" collected from "</a>", are keywords whether or not inPhp is
        // set.
        if (map.charAt(0) == '<' || map.charAt (map.length() - 1) == '>') {
            tokenType = tokenKeyword ;
            return ;
        }

        // After '<', the word ended by a space is the tag name, e.g. "a" in "<a href"; clearing
        // tagStarted keeps later words of the tag from matching.
        if ((currentChar == ' ' || currentChar == '\n' || currentChar == '\t')
            && tagStarted) {

            tokenType = tokenKeyword ;
            tagStarted = false ;
            return ;
        }

        // Outside PHP a word next to '=' is an attribute name, e.g. "href" in href="x", and is
        // reported as tokenVariable.
        if (currentChar == '=' || nextChar == '=') {
            //variable assignment
            if (!inPhp) {
                tokenType = tokenVariable ;
                return ;
            }
        }

        if (inPhp && isKeyword (id)) {
            tokenType = tokenKeyword ;
            return ;
        }

        // '$' and '@' are word characters in scanHtml, so they stay at the word's start.
        if (inPhp && (map.charAt (0) == '$' || map.charAt (0) == '@')) {
            tokenType = tokenVariable ;
            return ;
        }
    }

    /**
     * Only identifier characters are checked; "12.5" gives true, "1a" false and an empty buffer
     * true.
     */
    public boolean isNumber (StringBuffer map) {
        for (int i = 0; i < map.length (); i++) {
            char ch = map.charAt (i) ;
            if (Character.isJavaIdentifierPart (ch)) {
                if (!Character.isDigit (ch)) {
                    return false ;
                }
            }
        }
        return true ;
    }

    /**
     * "PHP_OS" gives false, "Echo" true.
     */
    public boolean hasLowerCase (StringBuffer map) {
        for (int i = 0; i < map.length (); i++) {
           if (Character.isLetter (map.charAt (i)) && Character.isLowerCase (map.charAt (i))) {
              return true ;
           }
        }
        return false ;
    }

    /**
     * Where the last token ended and where the next scan() continues.
     */
    public int getPosition () {
        return position ;
    }

    public void scan () {
        switch (mode) {
            case 1:
                scanHtml () ;
                break ;
            case 2:
                scanTag () ;
                break ;
            default:
                skipToEnd () ;
        }
    }

    void skipToEnd () {
        position = end ;
        tokenType = tokenText ;
    }

    /**
     * Only the first character of a call may start a word or string; a later start ends the call
     * with position left on it, so a run of delimiters comes back as one text token.
     */
    void scanHtml () {
        StringBuffer map = null ;
        tokenType = tokenNone ;
        state = tokenNone ;
        // True only while the call's first character is handled.
        boolean saveChar = true ;
        char previousChar = 0 ;
        char c = 0 ;
        char nextChar = 0 ;
        char openQuote = 0 ;
        while (position < end) {
            previousChar = c ;
            c = source[position] ;
            nextChar = (position + 1 < end) ? source[position + 1] : 0 ;

            // Word characters are ASCII letters, digits and / ! - ? $ @ _. Every other character is
            // handled as a possible delimiter.
            if (!((c > '@' && c < '[') || (c > '`' && c < '{')
                || Character.isDigit (c)
                || (c == '/') || (c == '!') || (c == '-')
                || (c == '?') || (c == '$') || (c == '@')
                || (c == '/') || (c == '_'))) {

                switch (c) {
                   case '"':
                   case '\'':
                       if (state == tokenComment) break ;
                       // A quote opens a string only as the call's first character and not right
                       // after a single quote; met later, it ends the pending delimiters as text
                       // without being consumed.
                       if (state == tokenNone && previousChar != '\'') {
                          if (saveChar) {
                              state = tokenString ;
                              openQuote = c ;
                              break ;
                          }
                          tokenType = tokenText ;
                          return ;
                       }
                       // A quote that matches the opening quote and is not preceded by a
                       // backslash closes the string and is consumed.
                       if (state == tokenString && c == openQuote && previousChar != '\\') {
                           tokenType = tokenString ;
                           ++position ;
                           return ;
                       }
                       // The quote ends the word but is not consumed, so it opens a string on the
                       // next call.
                       if (state == tokenText) {
                           classifyWord (map, c, nextChar) ;
                           return ;
                       }
                       // falls through
                   case '=':
                   case ' ':
                   case '<':
                   case '>':
                   case '[':
                   case ']':
                   case '(':
                   case ')':
                   case '{':
                   case '}':
                   case ',':
                   case '.':
                   case ':':
                   case ';':
                   case '*':
                   case '\t':
                       // '<' sets tagStarted; every other character of this case list except a
                       // space clears it.
                       if (c == '<') {
                           tagStarted = true ;
                       } else if (c != ' ' || c == '\n' || c == '\t') {
                           tagStarted = false ;
                       }

                       // Ends an HTML comment at "-->" without consuming '>', which the next call
                       // scans.
                       if (!inPhp && state == tokenComment && c == '>' && previousChar == '-') {
                           tokenType = tokenComment ;
                           return ;
                       }
                       if (inPhp && state == tokenComment && c == '*' && nextChar == '/') {
                           tokenType = tokenComment ;
                           return ;
                       }

                       // The appended '>' lets classifyWord recognise "?>" and "/a>" as tag ends;
                       // position still stays on it.
                       if (map != null && c == '>') {
                           map.append (c) ;
                       }

                       // A delimiter ends the word; it is not consumed and begins the next call.
                       if (state == tokenText) {
                           classifyWord (map, c, nextChar) ;
                           return ;
                       }
                       break ;
                   case '\n':
                       // Block comments span lines, so a newline ends neither them nor the scan.
                       if (state == tokenComment) {
                           break;
                       }

                       if (state == tokenLineComment) {
                           tokenType = tokenLineComment ;
                           ++position ;
                           return ;
                       }

                       // An unterminated string ends with its line, newline included.
                       if (state == tokenString) {
                           tokenType = tokenString ;
                           ++position ;
                           return ;
                       }

                       if (state != tokenNone && state == tokenText) {
                           classifyWord (map, c, nextChar) ;
                           ++position ;
                           return ;
                       }
                       break ;
                }

                // Characters matched by no case, such as '+', '&', '#' or a carriage return, are
                // appended to the word instead of ending it.
                if (state == tokenText) {
                    map.append (c) ;
                }
            } else {
                // A word character after leading delimiters ends the call, returning the
                // delimiters as text.
                if (state == tokenNone) {
                    if (saveChar) {
                        map = new StringBuffer () ;
                        state = tokenText ;
                    } else {
                        tokenType = tokenText ;
                        return ;
                    }
                }

                if (state == tokenText) {
                    map.append (c) ;
                }
            }

            // Detected on the first '-' of "<!--", when the word so far is "!-".
            if (!inPhp && state != tokenComment
               && c == '-' && nextChar == '-' && previousChar == '!') {

               state = tokenComment ;
            } else if (inPhp && state != tokenComment && state != tokenString
               && c == '/' && nextChar == '*') {

               state = tokenComment ;
            }

            if (state == tokenComment && c == '*' && nextChar == '/' && inPhp) {
               state = tokenText ;
            }

            // Turns the rest of the line into a line comment, ended by the newline case.
            if (state != tokenComment && state != tokenString
               && c == '/' && nextChar == '/' && inPhp) {

               state = tokenLineComment ;
            }
            ++position ;
            saveChar = false ;
        }
        // Range exhausted: an unclosed string stays tokenString.
        tokenType = state ;
        if (tokenType == tokenComment) {
            tokenType = tokenOpenComment ;
        }

        // A word cut off by end is classified with its own last character passed as the delimiter.
        if (tokenType == tokenText) {
            classifyWord (map, c, nextChar) ;
        }

        if (tokenType == tokenNone) {
            tokenType = tokenText ;
        }
    }

    public int getMode () {
        return mode;
    }

    public void setMode (int mode) {
        this.mode = mode ;
    }

    /**
     * Whitespace is skipped and never ends a token. A token runs to the next '<', the end of a
     * tag, HTML comment or "<% %>" block, or the end of the range; characters outside the handled
     * cases are collected into map for the script check.
     */
    void scanTag () {
        StringBuffer map = null ;
        tokenType = tokenNone ;
        state = tokenNone ;
        char c = 0 ;
        boolean saveChar = true ;
        boolean openString = false ;

        // A pending tag overrides a pending script body.
        if (inScript) state = tokenScript ;
        if (inTag) {
            state = tokenTag ;
            map = new StringBuffer () ;
        }

        while (position < end) {
            char current = source[position] ;
            if (current == ' ' || current == '\n' || current == '\t' || current == '\r') {
                ++position ;
                continue;
            }

            // previous non-whitespace character
            char previousChar = c ;
            c = current ;
            char nextChar = (position + 1 < end) ? source[position + 1] : 0 ;

            switch (c) {
                case '-':
                    // Detects "<!--" inside a tag; everything up to the next '>' becomes one HTML
                    // comment.
                    if (state != tokenScript && state == tokenTag
                       && previousChar == '!' && nextChar == '-') {

                        state = tokenHtmlComment ;
                    }
                    break ;
                case '"':
                    if (state == tokenScript && previousChar != '\\') {
                        openString = !openString ;
                    }
                    break ;
                case '<':
                    // Inside script text '<' is ignored, unless a script body is open and
                    // "</script" (any case) follows, which ends the body.
                    if (state == tokenScript && !(inScript
                        && new String (source).regionMatches (true, position + 1, "/script", 0, 7))) {
                        break ;
                    }

                    // As the call's first character, "<%" opens a script block and any other '<'
                    // opens a tag.
                    if (saveChar) {
                        if (nextChar == '%') {
                            state = tokenScript ;
                            break ;
                        }
                        inTag = true ;
                        state = tokenTag ;
                        map = new StringBuffer () ;
                        break ;
                    } else {
                        // A later '<' ends the current token before it, so the tag is scanned by
                        // the next call.
                        tokenType = state ;
                        inScript = false ;

                        if (tokenType == tokenNone) {
                            tokenType = tokenDefault ;
                        }
                        return ;
                    }
                case '>':
                    if (state == tokenTag) {
                        // A tag whose collected text starts with "script" makes the next call scan
                        // a script body; "</script>" collects "/script" and clears the flag.
                        inScript = map.toString().toLowerCase().startsWith ("script") ;
                        tokenType = tokenTag ;
                        inTag = false ;
                        ++position ;
                        return ;
                    }

                    // An HTML comment ends at its first '>'.
                    if (state == tokenHtmlComment) {
                        tokenType = tokenHtmlComment ;
                        inScript = false ;
                        inTag = false ;
                        ++position ;
                        return ;
                    }

                    // previousChar skips whitespace, so "% >" closes the block as well as "%>".
                    if (state == tokenScript && previousChar == '%') {
                       tokenType = tokenScript ;
                       inScript = false ;
                       ++position ;
                       return ;
                    }
                    break ;
                default:
                    if (map != null) map.append (c) ;
            }
            saveChar = false ;
            ++position ;
        }
        tokenType = state ;
        if (tokenType == tokenNone) {
            tokenType = tokenDefault ;
        }
        // Cleared even when the range ends inside a script body.
        inScript = false ;
    }

}
