package com.evdevel.linkmanager.ui.syntax;

import java.util.HashMap;

/**
 * Gives every distinct word one number, so the lexers compare words by id. The same text always
 * gets the same id; case counts.
 */
class TokenIds {

    private static final HashMap ids = new HashMap();

    static synchronized int idOf(CharSequence word) {
        String key = word.toString();
        Integer id = (Integer) ids.get(key);
        if (id == null) {
            id = Integer.valueOf(ids.size() + 1);
            ids.put(key, id);
        }
        return id.intValue();
    }
}
