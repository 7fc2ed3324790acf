/*
 * Holds portal settings (auth servers, flags and the password policy), plus a helper that converts
 * a broker terminal bitmask.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SPPortalInfo implements Serializable
{
	private static final long serialVersionUID = 9063181632020214895L;

	public List<SPAuthServerInfo> authList = new ArrayList<SPAuthServerInfo>();
	public int showAuthen;
	public int terminalTypes = 0;
	public int certFlag;
	public int antivirus = 0;
	public int canUserRegist;
	public SPPasswordPolicy passwPolicy = new SPPasswordPolicy();

	public SPPortalInfo()
	{
	}

	// maps the broker's terminal bits to the local terminal mask
	public static int terminalMask(int broker_allowed)
	{
		// Zero means all terminals (0xFFFF). Otherwise bit 0 stays 0x1, bits 1, 2 and 3 map to
		// 0x8, 0x4 and 0x2, and any of bits 4 to 7 sets 0x100. For example, 0x13 gives
		// 0x1|0x8|0x100 = 0x109.
		int type = 0;
		if (broker_allowed == 0)
			type = 0xFFFF;
		else
		{
			if ((broker_allowed & 1) == 1) type |= 0x1;
			if (((broker_allowed >> 1) & 1) == 1) type |= 0x8;
			if (((broker_allowed >> 2) & 1) == 1) type |= 0x4;
			if (((broker_allowed >> 3) & 1) == 1) type |= 0x2;
			if ((broker_allowed & 0xF0) > 0) type |= 0x100;
		}
		return type;
	}
}
