/*
 * Wraps an aid string, fixed at construction, in a queued message whose type is TYPE_AID.
 */
package com.sina.push.service.message;

public class AidServiceMsg extends ServiceMessage {

    private final String aid;

    public AidServiceMsg(String aid) {
        this.aid = aid;
    }

    @Override
    public int getType() {
        return TYPE_AID;
    }

    public String getAid() {
        return aid;
    }
}
