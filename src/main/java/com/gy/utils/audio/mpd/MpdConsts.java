/*
 * Builds MPD command lines and splits them back into their arguments. getCommand puts each
 * argument in double quotes and escapes backslash and double quote with a backslash.
 * getArgsFromCommand undoes that quoting, so an argument passed through getCommand comes back
 * unchanged.
 */
package com.gy.utils.audio.mpd;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands of the MPD text protocol and the quoting of their arguments.
 */
public class MpdConsts {
    public static final int DEFAULT_PORT = 6600;

    public static final String CMD_STATUS = "status";
    public static final String CMD_PLAYLISTID = "playlistid";
    public static final String CMD_LISTALL = "listall";
    public static final String CMD_LISTPLAYLISTINFO = "listplaylistinfo";
    public static final String CMD_IDLE = "idle";

    /**
     * @return the command line: the name, then each argument in double quotes
     */
    public static String getCommand(String name, String... args) {
        StringBuilder sb = new StringBuilder(name);
        for (String arg : args) {
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again. The argument a"b becomes the text "a\"b" with its
            // surrounding quotes.
            sb.append(" \"").append(arg.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.toString();
    }

    /**
     * @return the arguments of a command line without its name and quotes:
     * {@code listplaylistinfo "3"} gives {"3"}
     */
    public static String[] getArgsFromCommand(String cmd) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (int i = 0; i < cmd.length(); i++) {
            char c = cmd.charAt(i);
            // Inside quotes a backslash takes the next character literally. A closing quote ends
            // quoting but not the token, so text right after it joins the same argument.
            if (quoted) {
                if (c == '\\' && i + 1 < cmd.length()) {
                    cur.append(cmd.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cur.append(c);
                }
            } else if (Character.isWhitespace(c)) {
                if (cur != null) {
                    parts.add(cur.toString());
                    cur = null;
                }
            } else {
                if (cur == null) {
                    cur = new StringBuilder();
                }
                // An opening quote starts a token even when nothing follows it, so the text ""
                // gives an empty argument.
                if (c == '"') {
                    quoted = true;
                } else {
                    cur.append(c);
                }
            }
        }
        if (cur != null) {
            parts.add(cur.toString());
        }
        // The first token is the command name and is dropped. For listplaylistinfo "my list" the
        // result is {"my list"}. A line holding only a name, or an empty line, gives an empty
        // array.
        return parts.size() <= 1 ? new String[0] : parts.subList(1, parts.size()).toArray(new String[0]);
    }
}
