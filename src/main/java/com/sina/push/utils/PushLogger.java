/*
 * Process-wide logger that builds JSON from MpsLog entries, hands them to a host logging class
 * found by reflection, and can mirror them into files on external storage. The public write,
 * temp-write, flush and reset calls only queue tasks on one static single-thread executor, so
 * those tasks run one at a time in submission order, and each task also holds lockObject. Two
 * files live in a per-user directory: a persistent log that grows as comma-joined JSON objects,
 * and a temp file holding one pending object that flushTempLog later forwards and empties.
 * resolveLogFile decides whether either file may be used at all.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushLogger {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PushLogger instance;

    private static boolean isDisabled = false;

    private static boolean isEnabled = true;

    /**
     * Static and single-threaded, so queued tasks run strictly in submission order, even if more
     * than one logger were ever built.
     */
    private static ExecutorService executor;
    static {
        executor = Executors.newSingleThreadExecutor();
    }

    // Guards all reads and writes of the log files
    Object lockObject = new Object();

    private Context context;
    private PreferenceUtil prefs;

    private PushLogger(Context ctx) {
        context = ctx;
        prefs = PreferenceUtil.getInstance(context);
    }

    /**
     * Synchronized lazy singleton: the Context passed on the first call is kept, and the Context
     * passed on any later call is ignored.
     */
    public static synchronized PushLogger getInstance(Context ctx) {

        if (instance == null) {
            instance = new PushLogger(ctx);
        }

        return instance;
    }

    /**
     * Builds a path relative to external storage from the encoded uid, or returns null when the
     * stored uid is zero or negative, which turns off file logging.
     */
    private String getUserLogDir() {

        String logPath = null;
        if (prefs.getUid() > 0) {
            logPath = "/sina/weibo/.log/" + StringEncoder.encode(String.valueOf(prefs.getUid())) + "/";
        }

        return logPath;
    }

    /**
     * Prefixes the external storage root to the user path and stays null when there is no user
     * path, so callers can test the result with TextUtils.isEmpty.
     */
    private String getLogDir() {

        String mLogdir = null;

        String path = getUserLogDir();

        if (path != null) {
            mLogdir = Environment.getExternalStorageDirectory().toString() + path;
        }

        LogUtil.info("logDir  =  " + mLogdir);

        return mLogdir;

    }

    /**
     * Returns at once; the entry is forwarded and written later on the executor thread by
     * PushLogWriteTask.
     */
    public void writeLog(MpsLog jsonLog) {
        executor.execute(new PushLogWriteTask(this, jsonLog));
    }

    final File getLogFile() {
        return resolveLogFile(false);
    }

    /**
     * Returns the persistent or temp log File, or null when the SD card is unavailable, the uid is
     * not positive, the directory is over the size limit, or appid, gdid or uid is missing. The
     * directory is created on demand, but the files themselves are not created here. Any exception
     * also yields null, so callers only need a null check.
     */
    File resolveLogFile(boolean isTempFile) {
        try {
            String logName = "mps_push_log.txt";
            String templogName = "mps_push_temp_log.txt";
            File logFile = null;
            String logDir = null;

            File logPath = null;
            File templogFile = null;

            // 如果SD卡不存在或无法使用，则日志不做本地化存储
            if (!PushUtils.isSdCardAvailable()) {
                logFile = null;
            } else {

                logDir = getLogDir();
                // 若SD卡可用，根据当前用户的id获取相应的日志目录
                if (TextUtils.isEmpty(logDir)) {
                    logFile = null;
                } else {

                    try {
                        logPath = new File(getLogDir());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return null;
                    }
                    // 若日志目录不存在，则创建
                    if (!logPath.exists()) {
                        // The mkdirs result is only logged, not checked, and the method goes on to
                        // the size check either way.
                        boolean result = logPath.mkdirs();
                        LogUtil.warning("logDir 不存在 ，新建 result =  " + result);
                    }
                    // 如果日志目录可用，进一步检测日志的容量
                    if (PushUtils.getDirectorySize(logPath) > 3 * 1024 * 1024) {
                        // 如果容量超出 3M，则不记录本次日志写操作
                        LogUtil.warning("logFile overload!");
                        // The limit applies to the whole directory: 3 * 1024 * 1024 = 3145728
                        // bytes. Once the persistent log pushes the directory past that, both file
                        // kinds resolve to null and file logging stops until the directory
                        // shrinks.
                        logFile = null;
                    } else {
                        // A uid of zero has already been excluded by getUserLogDir, and here appid
                        // and gdid must also be set before any file is handed out.
                        if (prefs.getAppid() != null && !TextUtils.isEmpty(prefs.getGdid()) && prefs.getUid() != 0L) {

                            // 若容量符合要求，则可以写入
                            logFile = new File(logPath, logName);

                            templogFile = new File(logPath, templogName);

                            LogUtil.verbose("Prepare logFile: " + logFile.getAbsolutePath() + File.separator + logFile.getName());

                            LogUtil.verbose("Prepare templogFile: " + templogFile.getAbsolutePath() + File.separator + templogFile.getName());

                            // Both File objects are built so that both paths are logged; the flag
                            // only chooses which one is returned.
                            if (isTempFile) logFile = templogFile;

                        } else {
                            LogUtil.warning("Parameter missing, can't write log!");
                            logFile = null;
                        }

                    }
                }

            }
            return logFile;

        } catch (Exception e) {
            e.printStackTrace();
            try {
                return null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Queues TempLogWriteTask, which overwrites the temp file with this single entry and so
     * replaces any entry that has not yet been flushed.
     */
    public void writeTempLog(MpsLog jsonLog) {
        executor.execute(new TempLogWriteTask(this, jsonLog));
    }

    /**
     * Queues TempLogFlushTask, which forwards the pending temp entry and then empties the temp
     * file.
     */
    public void flushTempLog() {
        executor.execute(new TempLogFlushTask(this));
    }

    /**
     * Only queues the reset, so the debug message below is printed before the reset has actually
     * run.
     */
    public void resetLog(MpsLog mLog) {
        executor.execute(new LogResetTask(this, mLog));
        LogUtil.debug("结束reset方法");
    }

    /**
     * Empties the temp file under an exclusive channel lock and does nothing when
     * resolveLogFile(true) returns null. The task classes call it while they hold lockObject.
     */
    final void clearTempLog() {
        File logFile = resolveLogFile(true);
        FileOutputStream fos = null;
        FileLock fl = null;
        if (logFile != null) {

            try {
                // Opening with append set to false truncates the file to zero length and creates
                // it if it is absent.
                fos = new FileOutputStream(logFile, false);
                fl = fos.getChannel().lock();

                resetLogFile(logFile);

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (fl != null) {
                    try {
                        fl.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Truncates logFile through its own stream and closes it; IO errors are printed rather than
     * thrown.
     */
    private void resetLogFile(File logFile) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(logFile, false);

            String first = "";

            long size = logFile.length();
            if (size > 0) {
                fos.write(first.getBytes("UTF-8"));
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Flattens the top-level keys into strings. An array becomes a List whose toString gives, for
     * example, {"a":[1,2]} → "a" = "[1, 2]", and a nested object uses JSONObject.toString. A
     * JSONException stops the loop and returns the entries collected so far, and a null input
     * gives an empty map.
     */
    Map<String, String> jsonToMap(JSONObject json) {
        Map<String, String> retMap = new HashMap<String, String>();
        if (json != null) {
            try {
                for (Iterator<String> keysItr = json.keys(); keysItr.hasNext(); ) {
                    String key = keysItr.next();
                    Object value = json.get(key);
                    if (value instanceof JSONArray) {
                        value = jsonArrayToList((JSONArray) value);
                    }
                    retMap.put(key, value.toString());
                }
            } catch (JSONException e) {
                Log.e("MPSLog", "StringToJson", e);
            }
        }
        return retMap;
    }


    /**
     * Copies the elements as they are, so nested arrays or objects inside the array are not
     * converted further.
     */
    private List<Object> jsonArrayToList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            list.add(value);
        }
        return list;
    }

    /**
     * Calls the static recordSinaPushLog(Map) on a host class looked up by name, so this library
     * has no compile-time dependency on it. When the class or method is absent, the listed
     * reflection failures are printed and swallowed.
     */
    void sendToWeiboLog(Map<String, String> jsonContent) {
        try {
            Class thirdClass = Class.forName("com.sina.weibo.log.WeiboLogHelper");
            Class[] argsClass = new Class[]{Map.class};
            Method method = thirdClass.getMethod("recordSinaPushLog", argsClass);
            Object[] arguments = new Object[]{jsonContent};
            method.invoke(null, arguments);
            LogUtil.info("==recordLog Finished");
        } catch (ClassNotFoundException e) {
            LogUtil.error("Class not found");
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            LogUtil.error("no such method as recordLog");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one entry's JSON, using content when it is given and otherwise building the JSON from
     * logEntry. In temp mode it replaces the file's content; otherwise it appends, adding a comma
     * first when the file already has bytes, so the file holds objects joined like {..},{..}.
     * Callers hold a channel lock from their own stream on the same file.
     */
    void writeLogFile(File logFile, MpsLog logEntry, boolean isTempFile, JSONObject content) {
        FileOutputStream fos = null;

        JSONObject jsonObject = content == null ? buildLogJson(logEntry) : content;

        String contentStr = jsonObject.toString();

        if(contentStr == null){
        	return;
        }
        
        if (isTempFile) {
            

            try {
                fos = new FileOutputStream(logFile, false);

                fos.write(contentStr.getBytes("UTF-8"));

                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {

            try {
                fos = new FileOutputStream(logFile, true);

                String comma = ",";
                // Append mode does not truncate the file, so this length still reflects earlier
                // entries and decides whether a separating comma is needed.
                long size = logFile.length();
                if (size > 0) {
                    fos.write(comma.getBytes("UTF-8"));
                    fos.write(contentStr.getBytes("UTF-8"));
                } else {
                    fos.write(contentStr.getBytes("UTF-8"));
                }

                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Builds the entry JSON once and forwards it as a flat string map unless the map is empty. It
     * returns the JSON so that PushLogWriteTask can write the same content to the file.
     */
    final JSONObject logToWeibo(MpsLog logEntry) {
        JSONObject jsonContent = buildLogJson(logEntry);
        if (jsonContent != null) {
            Map<String, String> retMap = jsonToMap(jsonContent);
            if (retMap != null && retMap.size() > 0) {
                sendToWeiboLog(retMap);
            }
        }

        return jsonContent;
    }

    /**
     * The stored Context from getInstance is passed to the entry, not a caller's Context.
     */
    private JSONObject buildLogJson(MpsLog logEntry) {
        return logEntry.toJson(context);
    }

    /**
     * Reports timing fields as strings with result_code 0, and leaves out net_time when netTime is
     * -1. The context parameter shadows the field and is the one passed on.
     */
    public void recordDurationLog(Context context, long duringTime, long startTime, long netTime) {

        LogUtil.info("recordMPSDurationLog start," + " UUID =" + prefs.getUUID() + ", DuringTime = " + String.valueOf(duringTime) + ", NetTime = " + String.valueOf(netTime));

        Map<String, String> jsonContent = new HashMap<String, String>();

        jsonContent.put("result_code", "0");
        jsonContent.put("uuid", prefs.getUUID());
        jsonContent.put("start_time", String.valueOf(startTime));
        jsonContent.put("during_time", String.valueOf(duringTime));
        if (netTime != -1) {
            jsonContent.put("net_time", String.valueOf(netTime));
        }

        recordPerformanceLog(context, "type_special", "mps_duration", jsonContent);

    }

    /**
     * Same shape as recordDurationLog but always includes org_type, and it is reported under a
     * different sub-type.
     */
    public void recordPushDurationLog(Context context, int orgType, long startTime, long duringTime) {

        LogUtil.info("recordPushDurationLog start," + " UUID =" + prefs.getUUID() + ", DuringTime = " + String.valueOf(duringTime) + ", OrgType =" + String.valueOf(orgType));

        Map<String, String> jsonContent = new HashMap<String, String>();

        jsonContent.put("result_code", "0");
        jsonContent.put("uuid", prefs.getUUID());
        jsonContent.put("start_time", String.valueOf(startTime));
        jsonContent.put("during_time", String.valueOf(duringTime));
        jsonContent.put("org_type", String.valueOf(orgType));

        recordPerformanceLog(context, "type_special", "process_keep_alive_time", jsonContent);

    }

    /**
     * Only when PushUtils.isWeiboApp(context) is true, calls the static
     * recordPerformanceLog(String, String, Map) on the host log class by reflection; otherwise it
     * does nothing. The listed reflection failures are printed and swallowed.
     */
    public void recordPerformanceLog(Context context, String type, String subType, Map<String, String> jsonContent) {
        if (PushUtils.isWeiboApp(context)) {
            LogUtil.info("recordPerformanceLog start");
            try {
                Class thirdClass = Class.forName("com.sina.weibo.log.WeiboLogHelper");
                Class[] argsClass = new Class[]{String.class, String.class, Map.class};
                Method method = thirdClass.getMethod("recordPerformanceLog", argsClass);
                Object[] arguments = new Object[]{type, subType, jsonContent};
                method.invoke(null, arguments);
                LogUtil.info("recordPerformanceLog Finished");
            } catch (ClassNotFoundException e) {
                LogUtil.error("Class not found");
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                LogUtil.error("no such method as recordPerformanceLog");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

    }

}
