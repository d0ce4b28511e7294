/*
 * Wraps a string in double quotes unless it already starts and ends with one.
 */
package com.gy.utils.wifi;

import android.text.TextUtils;

public class StringUtils {

    public static String convertToQuotedString(String string) {
        String result = "";
        // Null or empty input gives an empty string, not a pair of quotes.
        if (TextUtils.isEmpty(string)) {
            return result;
        }

        final int lastPos = string.length() - 1;
        // A lone quote character counts as already quoted and is returned unchanged.
        if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
            result = string;
            return result;
        }

        result = "\"" + string + "\"";
        return result;
    }
}
