/*
 * Implements a privileged action that reads one system property and reports whether its value
 * equals a fixed string, ignoring case; if the property is unset, a default from the class's
 * string table is compared instead. The static initializer fills that three-entry table before run
 * can use it.
 */
package com.ibm.crypto.provider;

import java.security.PrivilegedAction;

final class PropertyEqualsAction implements PrivilegedAction<Boolean>
{
    @Override
    public Boolean run() {
        // The table entry is the receiver, so the comparison never starts from a property value
        // that could be missing. Entry 2 is the property key, entry 0 its default and entry 1 the
        // expected value.
        return PropertyEqualsAction.strings[1].equalsIgnoreCase(System.getProperty(PropertyEqualsAction.strings[2], PropertyEqualsAction.strings[0]));
    }
    
    private static final String[] strings;
    
    // Decodes the obfuscated string table.
    static {
        final String[] decoded = new String[3];
        String encoded = "";
        // step starts at -1, so the first pass takes the default branch and writes slot 0. Each
        // later pass writes slot step+1 and advances step until case 1 fills slot 2.
        int step = -1;
        while (true) {
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            for (int i = 0; i < length; ++i) {
                char mask = 0;
                // The mask cycles through five chars chosen by position mod 5; XOR with the same
                // mask restores the input, so encoding and decoding share this loop.
                switch (i % 5) {
                    case 0: {
                        mask = '\f';
                        break;
                    }
                    case 1: {
                        mask = 'M';
                        break;
                    }
                    case 2: {
                        mask = 'M';
                        break;
                    }
                    case 3: {
                        mask = ')';
                        break;
                    }
                    default: {
                        mask = '3';
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ mask);
            }
            final String value = new String(chars).intern();
            switch (step) {
                case 0: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 1;
                    continue;
                }
                case 1: {
                    decoded[step + 1] = value;
                    // The final field is assigned only here, after all three slots hold values.
                    strings = decoded;
                    break;
                }
                default: {
                    decoded[step + 1] = value;
                    encoded = "";
                    step = 0;
                    continue;
                }
            }
            break;
        }
    }
}
