/*
 * Converts between camelCase and snake_case one character at a time with no lookahead, so the two
 * methods are not exact inverses for every input.
 */
package com.valsalin.framework.util;

/**
 * 驼峰与下划线命名互转。
 */
public class StringUtil {

    /**
     * createUserId -> create_user_id
     */
    public static String camelToLine(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length() + 8);
        for (char c : str.toCharArray()) {
            // Every upper-case letter gets its own underscore, a leading one too: UserId becomes
            // _user_id and URL becomes _u_r_l.
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * create_user_id -> createUserId
     */
    public static String underlineToHump(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        boolean upper = false;
        for (char c : str.toCharArray()) {
            if (c == '_') {
                // Underscores are dropped, and one only upper-cases the next letter once output
                // exists: _user_id becomes userId, and a__b still gives aB.
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
