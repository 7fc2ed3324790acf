/*
 * Holds password rules parsed from a broker JSON reply, and can write them back out as JSON with
 * every value as a string.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class SPPasswordPolicy implements Serializable
{
	private static final long serialVersionUID = 5428926930065993788L;

	public int minLen = 6;
	public int maxLen = 32;
	public int digit = 0;
	public int lower = 0;
	public int upper = 0;
	public int special = 0;
	public int expireDays = 0;
	public int alertDays = 0;
	public boolean resetFirstLogon = false;
	public boolean sameToOld = false;

	public void parseBrokerRsp(JSONObject obj)
	{
		if (obj != null)
		{
			// Each key missing from obj reads as 0 through optInt, which replaces the defaults of
			// 6 and 32 for the lengths as well. A null obj keeps the current values.
			minLen = obj.optInt("min_len");
			maxLen = obj.optInt("max_len");
			digit = obj.optInt("digit");
			lower = obj.optInt("lower");
			upper = obj.optInt("upper");
			special = obj.optInt("special");
			expireDays = obj.optInt("expire_days");
			alertDays = obj.optInt("alert_days");
			// Both flags are true for any nonzero number.
			resetFirstLogon = obj.optInt("reset_1st_logon") != 0;
			sameToOld = obj.optInt("same_to_old") != 0;
		}
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		SPStringUtil.jsonPut(json, "min_len", String.valueOf(minLen));
		SPStringUtil.jsonPut(json, "max_len", String.valueOf(maxLen));
		SPStringUtil.jsonPut(json, "digit", String.valueOf(digit));
		SPStringUtil.jsonPut(json, "lower", String.valueOf(lower));
		SPStringUtil.jsonPut(json, "upper", String.valueOf(upper));
		SPStringUtil.jsonPut(json, "special", String.valueOf(special));
		SPStringUtil.jsonPut(json, "expire_days", String.valueOf(expireDays));
		SPStringUtil.jsonPut(json, "alert_days", String.valueOf(alertDays));
		// Flags are written as "1" or "0", so optInt in parseBrokerRsp can read them back.
		SPStringUtil.jsonPut(json, "reset_1st_logon", resetFirstLogon ? "1" : "0");
		SPStringUtil.jsonPut(json, "same_to_old", sameToOld ? "1" : "0");
		return json;
	}
}
