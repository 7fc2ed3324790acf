/*
 * Holds the display part of push data and builds the final title and body text from it. Title and
 * content each pair a format string with an argument list, and both getTitle and getContent go
 * through the one private format helper. Content skips formatting entirely when data is set.
 * Instances are serializable so PushDataPacket can write them into a Parcel.
 */
package com.sina.push.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 推送数据中"mps"部分：展示相关的属性
 */
public class MPS implements Serializable {

    /**
     * Fixed, so a serialized copy still reads back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String badge;
    private String sound;
    private String icon;
    private String launchImage;
    private String display;
    private String actButton;
    private String uniqID;
    private String titleFormat;
    /**
     * Non-null from the start, so format can iterate it even if no argument was ever added.
     */
    private List<String> titleArgs = new ArrayList<String>();
    private String desc;
    private String data;
    private String tts;
    private int type;
    private String contentFormat;
    private List<String> contentArgs = new ArrayList<String>();

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLaunchImage() {
        return launchImage;
    }

    public void setLaunchImage(String launchImage) {
        this.launchImage = launchImage;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getActButton() {
        return actButton;
    }

    public void setActButton(String actButton) {
        this.actButton = actButton;
    }

    public String getUniqID() {
        return uniqID;
    }

    public void setUniqID(String uniqID) {
        this.uniqID = uniqID;
    }

    public String getTitleFormat() {
        return titleFormat;
    }

    public void setTitleFormat(String titleFormat) {
        this.titleFormat = titleFormat;
    }

    public List<String> getTitleArgs() {
        return titleArgs;
    }

    public void addTitleArg(String arg) {
        titleArgs.add(arg);
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTts() {
        return tts;
    }

    public void setTts(String tts) {
        this.tts = tts;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(String contentFormat) {
        this.contentFormat = contentFormat;
    }

    public List<String> getContentArgs() {
        return contentArgs;
    }

    public void addContentArg(String arg) {
        contentArgs.add(arg);
    }

    /**
     * 标题："normal"格式时为各参数拼接，否则以loc-key为格式串填入参数
     */
    public String getTitle() {
        return format(titleFormat, titleArgs);
    }

    /**
     * 正文：有data时为data，否则按content的loc-key格式串填入参数
     */
    public String getContent() {
        // A non-empty data value wins over the format; an empty string counts as absent and falls
        // through.
        if (data != null && data.length() > 0) {
            return data;
        }
        return format(contentFormat, contentArgs);
    }

    private static String format(String format, List<String> args) {
        StringBuilder sb = new StringBuilder();
        // Null or "normal" means plain concatenation, e.g. args ["Hi ", "there"] give "Hi there";
        // an empty list gives "".
        if (format == null || "normal".equals(format)) {
            for (String arg : args) {
                sb.append(arg);
            }
            return sb.toString();
        }
        try {
            // Each argument fills the next specifier, e.g. "%s liked %s" with [A, B] gives "A
            // liked B"; extra arguments are ignored.
            return String.format(format, args.toArray());
        } catch (Exception e) {
            // Too few arguments or a bad specifier throws, and the unformatted string is returned
            // instead, e.g. "%s and %s" with one argument returns "%s and %s".
            return format;
        }
    }

    @Override
    public String toString() {
        // Calls getTitle, so every log call formats the title again.
        return "MPS[uniqID=" + uniqID + ",display=" + display + ",type=" + type + ",title=" + getTitle() + "]";
    }
}
