// Stand-in for the Sina local-log SDK's LogParams: where and under which app key / channel the log is kept.
package cn.com.sina.locallog.manager;

import android.content.Context;

public class LogParams {

    final Context context;
    String dbName = "locallog.db";
    String appkey;
    String from;
    String wm;
    boolean uploadLogDataAuto;

    public LogParams(Context context) {
        this.context = context;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setWm(String wm) {
        this.wm = wm;
    }

    /** There is no log server here, so the events stay in the database either way. */
    public void setUploadLogDataAuto(boolean uploadLogDataAuto) {
        this.uploadLogDataAuto = uploadLogDataAuto;
    }
}
