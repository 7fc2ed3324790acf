/*
 * Runs an external command and collects its standard output as one string.
 */
package com.calridex.agent.android.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Util {

    /**
     * Runs the command (split on spaces, no shell) and returns its standard output, trimmed; ""
     * when it cannot run.
     */
    public static String execCmd(String cmd) {
        StringBuilder sb = new StringBuilder();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is followed by "\n", and the final trim drops the trailing one, so the
                // lines "a" and "b" become "a\nb".
                sb.append(line).append("\n");
            }
            reader.close();
            // Waits for the process to exit only after its output has been read to the end.
            process.waitFor();
        } catch (Exception e) {
            // On any failure the text gathered so far is returned, so a command that breaks
            // partway yields partial output.
            return sb.toString().trim();
        } finally {
            if (process != null) {
                // Runs on every path, success included, whenever the process was started.
                process.destroy();
            }
        }
        return sb.toString().trim();
    }
}
