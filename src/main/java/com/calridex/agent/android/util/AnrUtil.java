/*
 * Reads the system ANR traces file as text, but only when its modification time differs from the
 * time stored after the last successful read. The call returns null when the time is unchanged, an
 * empty string when the file can't be opened or read, and otherwise the lines up to the end of the
 * main thread's block.
 */
package com.calridex.agent.android.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class AnrUtil {
    /**
     * Shared by all calls and starting at 0. File.lastModified also returns 0 for a missing file,
     * so with no traces file the first call returns null.
     */
    private static long sLastModifyTime = 0;

    public static String readANR(String process) {
        File anr = new File("/data/anr/traces.txt");

        if (sLastModifyTime == anr.lastModified()) {
            return null;
        }
        
        StringBuilder builder = new StringBuilder();
        StringBuilder builderdetail = new StringBuilder();
        boolean bDalvik = false;
        boolean bMainThreadPrio = false;

        try {
            FileReader reader = new FileReader(anr);
            BufferedReader bufferedReader = new BufferedReader(reader);
            while (true) {
                String string = bufferedReader.readLine();
                if (string == null) {
                    break;
                }
                // 读到主线程之后的下一个线程时停止
                if (bMainThreadPrio && string.contains("tid") && string.contains("prio")) {
                    break;
                }

                if (string != null && string.contains("DALVIK THREADS")) {
                    bDalvik = true;
                }
                if(bDalvik  && string.contains("\"main\"") && string.contains("prio")){
                    bMainThreadPrio = true;
                }
                
                // Both branches append, so every line read before the stop is kept. readLine
                // strips line ends, so the lines are joined with no separator.
                if (bMainThreadPrio){
                    builder.append(string);
                }else{
                    builder.append(string);
                }

                if (string != null) {
                    Log.e("xxxxxx", string);
                }

            }

            bufferedReader.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return "";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }

        // The time is stored only after a full read, so a failed read is tried again on the next
        // call.
        sLastModifyTime = anr.lastModified();

        return builder.toString();
    }
}
