/*
 * Carries the settings for one VPN session from a caller to SPNCService as a serializable Intent
 * extra. It holds the server address, the user and ticket sent for authorization, the authorized
 * services, the internet blocking black list and the app and IP bypass lists. SPNCService reads it
 * once per start command in parseUserData and copies its lists into its own fields.
 */
package com.garvira.sportal.sdk.vpn;

import com.garvira.comm.net.SPIPRange;
import com.garvira.sportal.entry.SPServiceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SPNCDataInfo implements Serializable {

	private static final long serialVersionUID = -5443388683841050280L;

	
	public String vpn_ip; //SSLVPN服务器地址
	public int vpn_port = 443; //SSLVPN服务器端口
	public String username;	//登录用户
	public byte[] ticket; //票据	
	/**
	 * SPNCService turns this into a retry limit of errorTimes*2+2, and the limit is only checked
	 * when it exceeds 2. With 0 the limit is 2, so retries never stop. With 1 the limit is 4.
	 */
	public int errorTimes = 0; //允许的连接失败次数
	public List<SPServiceInfo> svcList = new ArrayList<SPServiceInfo>(); //授权的服务列表
	public String smxEncryptAlgorithm; //国密加密算法

	/**
	 * When true, routes cover the whole IPv4 space minus the black list. When false, routes cover
	 * only the ranges of the services in svcList.
	 */
	public boolean inetBlockingEnable = false; //当前用户的全网监控策略，如果为false，没有黑名单属性 
	public List<SPIPRange> inetBlockingBlackList = new ArrayList<SPIPRange>(); //当前用户的全网监控黑名单 
	
	public List<String> bypassPkgNames = new ArrayList<String>(); //不通过SPNCService访问的APP列表
	public List<String> bypassIPs = new ArrayList<String>(); //不通过SPNCService访问的VPN IP列表

	public boolean autoLogin = false; //掉线是否自动登录
	public boolean toastMsg = true; //是否显示Toast提示
	
	/**
	 * The output leaves out the ticket, bypassIPs, errorTimes, autoLogin and toastMsg.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SPNCDataInfo[");

		sb.append("vpn=").append(vpn_ip).append(":").append(vpn_port);
		sb.append(",username=").append(username);
		sb.append(",smxEncryptAlgorithm=").append(smxEncryptAlgorithm);		
		sb.append(",svcList=").append(svcList);
		sb.append(",inetBlockingEnable=").append(inetBlockingEnable);
		sb.append(",inetBlockingBlackList=").append(inetBlockingBlackList);
		sb.append(",bypassPkgNames=").append(bypassPkgNames);
		sb.append("]");
		return sb.toString();
	}

	
}
