/*
 * Holds one action from push data as a function name plus its ordered string arguments, and is
 * serializable so it can travel inside PushDataPacket.
 */
package com.sina.push.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 推送数据中的一条行为："函数名,参数1,参数2..."
 */
public class ACTS implements Serializable {

    private static final long serialVersionUID = 1L;

    private String funName;
    /**
     * Starts empty and non-null, and addArg appends, so arguments keep their arrival order.
     */
    private List<String> args = new ArrayList<String>();

    public String getFunName() {
        return funName;
    }

    public void setFunName(String funName) {
        this.funName = funName;
    }

    public List<String> getArgs() {
        return args;
    }

    public void addArg(String arg) {
        args.add(arg);
    }

    @Override
    public String toString() {
        // Prints the name and then the list, e.g. "open" with args [a, b] gives "open[a, b]".
        return funName + args;
    }
}
