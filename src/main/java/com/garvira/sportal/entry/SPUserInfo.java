/*
 * Holds the logged-in user's identity: the auth server, the ticket as bytes and as text, the ids
 * and name, and optional extra JSON.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

public class SPUserInfo implements Serializable
{
	private static final long serialVersionUID = -7432749441911851916L;
	public static final int TICKET_LEN = 32;

	public SPAuthServerInfo authsvr = new SPAuthServerInfo();

	public byte[] ticket = new byte[TICKET_LEN];
	public String ticketstr = "";
	public int uid = 0;
	public String username = "";
	public int eid = 0;
	public boolean isLoginRepeat = false;

	public JSONObject extra = null;

	public SPUserInfo()
	{
	}

	/**
	 * References are copied rather than contents, so afterwards both objects share the same
	 * authsvr, ticket array and extra JSON; changing one's ticket bytes changes the other's.
	 */
	public void copyFrom(SPUserInfo other)
	{
		authsvr = other.authsvr;
		ticket = other.ticket;
		ticketstr = other.ticketstr;
		uid = other.uid;
		username = other.username;
		eid = other.eid;
		isLoginRepeat = other.isLoginRepeat;
		extra = other.extra;
	}
}
