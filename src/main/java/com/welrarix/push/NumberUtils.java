/*
 * Parses a decimal integer and returns 0 for null, empty or unparsable text: "42" gives 42, "4.2"
 * gives 0.
 */
package com.welrarix.push;

import android.text.TextUtils;

public class NumberUtils {
    /**
     * 安全转化*/
    public static int parseIntSafely(String stringValue) {
        int intValue = 0;
        if (!TextUtils.isEmpty(stringValue)) {
            try {
                intValue = Integer.parseInt(stringValue);
            }catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return intValue;
    }
}
