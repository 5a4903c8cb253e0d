package com.t4l.registrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Reads values from the Windows registry by running a "reg query" command and reading its
 * output, a line such as "    ProxyEnable    REG_DWORD    0x1".
 */
public class RegQuery {

    /**
     * @param command a "reg query ... /v NAME" command line.
     * @return the REG_SZ value that the command prints, or "" if it prints none.
     */
    public static String getValue(String command) {
        return query(command, "REG_SZ");
    }

    /**
     * @param command a "reg query ... /v NAME" command line.
     * @return the REG_DWORD value that the command prints, such as "0x1", or "" if it prints none.
     */
    public static String getDValue(String command) {
        return query(command, "REG_DWORD");
    }

    private static String query(String command, String type) {
        try {
            // Splitting here keeps a quoted key path with spaces as a single argument;
            // exec(String) would split it at every space.
            Process process = Runtime.getRuntime().exec(split(command));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The first line that holds the type name wins; searching for the name copes
                    // with any column spacing.
                    int i = line.indexOf(type);
                    if (i != -1) {
                        // For example, "    ProxyEnable    REG_DWORD    0x1" gives "0x1".
                        return line.substring(i + type.length()).trim();
                    }
                }
            } finally {
                reader.close();
                // destroy stops the process even when reading returns before its output ends.
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // "" is returned both when no line matches and after an IOException.
        return "";
    }

    /**
     * Splits a command line into its words; double quotes group words that hold spaces.
     */
    static String[] split(String command) {
        java.util.Vector<String> words = new java.util.Vector<String>();
        StringBuffer word = new StringBuffer();
        boolean quoted = false, inWord = false;
        // The delimiters are returned as tokens, so spaces and quotes can be told apart from
        // words.
        StringTokenizer st = new StringTokenizer(command, " \"", true);
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("\"")) {
                // Quotes are dropped from the word. For example, reg query "HKCU\A B" /v X gives
                // reg, query, HKCU\A B, /v and X.
                quoted = !quoted;
                // A quote starts a word, so "" yields an empty word.
                inWord = true;
            } else if (t.equals(" ") && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(t);
                inWord = true;
            }
        }
        if (inWord) words.add(word.toString());
        return words.toArray(new String[words.size()]);
    }
}
