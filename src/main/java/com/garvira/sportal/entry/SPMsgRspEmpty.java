package com.garvira.sportal.entry;

/**
 * 只有 errcode/errmsg、没有数据的应答。
 */
public class SPMsgRspEmpty extends SPMsgRsp<Object> {
}
