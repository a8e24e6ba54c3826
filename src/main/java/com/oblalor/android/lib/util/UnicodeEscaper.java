/*
 * Escapes each char above 255 as a backslash, "u" and four lowercase hex digits, and copies all
 * others unchanged; a null string throws. A character outside the Basic Multilingual Plane becomes
 * two escapes, one per surrogate.
 */
package com.oblalor.android.lib.util;

public final class UnicodeEscaper {
    public static String escape(final String string) {
        char[] charArray = string.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < charArray.length; i++) {
            char ch = charArray[i];
            String item;
            if (ch > 255) { // outside Latin-1
                sb.append("\\");
                sb.append("u");
                // Each byte is padded to two digits: U+0100 gives high byte "1" and low byte "0",
                // written out as "0100".
                String s = Integer.toHexString(ch >> 8);
                if (s.length() == 1) {
                    sb.append("0");
                }
                sb.append(s);
                s = Integer.toHexString(ch & 0xFF);
                if (s.length() == 1) {
                    sb.append("0");
                }
                sb.append(s);
            } else {
                item = Character.toString(ch);
                sb.append(item);
            }
        }

        return sb.toString();
    }
}
