/*
 * Turns a user-data JSON into policy flags for gesture login, encrypted vspace, device management
 * and internet blocking. parseFromJSON first resets most fields through initialize, then reads the
 * mpolicy object, whose vspace and control parts arrive as JSON text and are parsed separately. It
 * then reads the split tunnel fields at the top level, and toString reports the result for
 * logging.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.gateway.GatewayLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SPUserPolicy implements Serializable
{
	private static final long serialVersionUID = 5470728710999922280L;

	public boolean inetBlockingEnable = false;
	public List<SPIPRange> inetBlockingBlackList = new ArrayList<SPIPRange>();

	public boolean vspaceEnable = false;
	public boolean vspaceEraseOnUninstall = false;
	public boolean vspaceEraseOnRooted = false;
	public String vspaceAlgo = "aes";
	public int vspaceEraseOnTimeout = 0;
	public String vspaceWhiteList = "";
	public String vspaceBlackList = "";

	public int gestureExpires = 0;
	public boolean gestureLogin = false;

	public boolean dmEnable = false;
	public boolean dmCameraEnable = true;
	public int dmPasswordType = 0;
	public int dmPasswordLen = 0;
	public int dmLockScreen = 0;

	public boolean pkgappNotifyEnable = false;
	public boolean pkgappNCEnable = false;
	public int pkgappUpgrade = 0;
	public String pkgappSSOTemplate = "";

	public void parseFromJSON(JSONObject userdata)
	{
		// initialize doesn't touch vspaceAlgo, the vspace lists or pkgappSSOTemplate, so those
		// keep earlier values unless vspace encryption is enabled in the new data.
		initialize();

		// Without mpolicy, every gesture, vspace and device-management field stays at its reset
		// value.
		JSONObject mpolicy = userdata.optJSONObject("mpolicy");
		if (mpolicy != null)
		{
			PLog.v("mpolicy=%s", SPStringUtil.jsonToString(mpolicy));
			if (mpolicy.optInt("gesture_enable") > 0) {
				// An enabled gesture gets an expiry of at least 1 (a missing or 0 value becomes
				// 1), so the gestureExpires > 0 test always passes and gestureLogin depends only
				// on gesture_login.
				gestureExpires = Math.max(1, mpolicy.optInt("gesture_expires"));
				gestureLogin = gestureExpires > 0 && mpolicy.optInt("gesture_login", 0) != 0;
			}

			JSONObject vspace = SPStringUtil.parseJsonObject(mpolicy.optString("vspace"));
			if (vspace != null) {
				vspaceEnable = vspace.optInt("enable_encrypt") != 0;
				if (vspaceEnable) {
					vspaceEraseOnUninstall = vspace.optInt("remove_type1") != 0;
					vspaceEraseOnRooted = vspace.optInt("remove_type2") != 0;
					// The timeout applies only when remove_type3 is positive and is 0 otherwise.
					// The lists and the algorithm are read only while encryption is on.
					vspaceEraseOnTimeout = vspace.optInt("remove_type3") > 0 ? vspace.optInt("timeout") : 0;
					vspaceWhiteList = vspace.optString("white_list", "");
					vspaceBlackList = vspace.optString("blank_list", "");
					// Only names that GatewayLink.isSSLSMXSM4 accepts select sm4; all others
					// select aes.
					vspaceAlgo = GatewayLink.isSSLSMXSM4(vspace.optString("encrypt_algorithm", "aes")) ? "sm4" : "aes";
				}
			}

			dmEnable = mpolicy.optInt("app_device_mdm", 0) != 0;
			// Device management stays on only if the control text parses as JSON; otherwise
			// dmEnable is turned back off.
			if (dmEnable) {
				JSONObject dm = SPStringUtil.parseJsonObject(mpolicy.optString("control"));
				if (dm != null) {
					dmEnable = true;
					dmCameraEnable = dm.optInt("disable_camera") == 0;
					// The password and lock fields keep their reset values of 0 unless
					// enable_pass_policy is positive.
					if (dm.optInt("enable_pass_policy") > 0) {
						dmPasswordType = dm.optInt("pass_policy_type");
						dmPasswordLen = dm.optInt("pass_length");
						// lock_time is used only when lock_screen is at least 1, then multiplied
						// by 60, e.g. lock_time 5 gives 300.
						dmLockScreen = dm.optInt("lock_screen") >= 1 ? dm.optInt("lock_time") : 0;
						dmLockScreen *= 60;
					}
				}
				else
					dmEnable = false;
			}
		}

		// The split tunnel keys are read from the top level of userdata, not from mpolicy, so they
		// apply even when mpolicy is absent.
		inetBlockingEnable = userdata.optInt("split_tunnel_open", 0) != 0;
		String blacks = userdata.optString("split_tunnel_list");
		// The list is rebuilt only when blocking is on and the rule text isn't empty; the rules
		// are split on "|" and passed through the pool's combine. The assignment replaces the list
		// object; otherwise it stays as the empty list cleared by initialize.
		if (inetBlockingEnable & !TextUtils.isEmpty(blacks))
			inetBlockingBlackList = SPIPUtil.ipRulesToPool(blacks.trim(), "|").combine().getIPRanges();

		PLog.v(toString());
	}

	private void initialize()
	{
		vspaceEnable = false;
		vspaceEraseOnUninstall = false;
		vspaceEraseOnRooted = false;
		vspaceEraseOnTimeout = 0;
		gestureExpires = 0;
		gestureLogin = false;
		inetBlockingEnable = false;
		inetBlockingBlackList.clear();
		dmEnable = false;
		dmCameraEnable = true;
		dmPasswordType = 0;
		dmPasswordLen = 0;
		dmLockScreen = 0;
		pkgappNotifyEnable = false;
		pkgappUpgrade = 0;
		pkgappNCEnable = false;
	}

	/**
	 * Lists most fields for the verbose log, but leaves out the vspace lists, the algorithm and
	 * the SSO template.
	 */
	@Override public String toString()
	{
		StringBuilder str = new StringBuilder("UserPolicy[");
		str.append("vspaceEnable=").append(vspaceEnable);
		str.append(", vspaceEraseOnUninstall=").append(vspaceEraseOnUninstall);
		str.append(", vspaceEraseOnRooted=").append(vspaceEraseOnRooted);
		str.append(", vspaceEraseOnTimeout=").append(vspaceEraseOnTimeout);
		str.append(", gestureExpires=").append(gestureExpires);
		str.append(", gestureLogin=").append(gestureLogin);
		str.append(", inetBlocking=").append(inetBlockingEnable);
		str.append(", inetBlockingBlackList=").append(inetBlockingBlackList.toString());
		str.append(", dmEnable=").append(dmEnable);
		str.append(", dmCameraEnable=").append(dmCameraEnable);
		str.append(", dmPasswordType=").append(dmPasswordType);
		str.append(", dmPasswordLen=").append(dmPasswordLen);
		str.append(", dmLockScreen=").append(dmLockScreen);
		str.append(", pkgappNotifyEnable=").append(pkgappNotifyEnable);
		str.append(", pkgappNCEnable=").append(pkgappNCEnable);
		str.append(", pkgappUpgrade=").append(pkgappUpgrade);
		str.append("]");
		return str.toString();
	}
}
