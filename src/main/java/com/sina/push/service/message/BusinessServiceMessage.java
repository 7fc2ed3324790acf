/*
 * Wraps a BusinessMessage for the send queue; DataHandler matches this class and passes the held
 * message to sendBusinessMessage.
 */
package com.sina.push.service.message;

import com.sina.push.message.BusinessMessage;

public class BusinessServiceMessage extends ServiceMessage {

    private BusinessMessage message;

    @Override
    public int getType() {
        return TYPE_BUSINESS;
    }

    public BusinessMessage getMessage() {
        return message;
    }

    public void setMessage(BusinessMessage message) {
        this.message = message;
    }
}
