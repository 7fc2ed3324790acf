/*
 * Pairs an error code and message with a typed payload; errcode starts at Integer.MAX_VALUE until
 * it is set.
 */
package com.garvira.sportal.entry;

public class SPMsgRsp<T>
{
	public int errcode = Integer.MAX_VALUE;
	public String errmsg = "";
	protected T _data = null;
	
	public T data()
	{
		return _data;
	}
	
	public void setData(T data)
	{
		_data = data;
	}
}
