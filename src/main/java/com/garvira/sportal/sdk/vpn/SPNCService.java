package com.garvira.sportal.sdk.vpn;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.widget.Toast;

import com.garvira.comm.SPLog;
import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPPool;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPNCConfigActivity;
import com.garvira.sportal.service.PortalSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SPNCService extends VpnService implements Runnable {

	public static final String NC_DATA = "ncdata";
	public static final String START_SERVICE = "startnc";

	private final static int STATE_SSL = 1;
	private final static int STATE_TUN = 2;
	/**
	 * STATE_RUN is STATE_SSL | STATE_TUN, so testing (mState & STATE_RUN) == STATE_RUN requires
	 * both sides to be up.
	 */
	private final static int STATE_RUN = 0x03;

	private static SPLog mLog = SPLog.getLog("").prefix("nc");
	/**
	 * The last published state. publishState compares against it, so each value is broadcast only
	 * when it changes.
	 */
	private static AtomicInteger mTunState = new AtomicInteger(0);
	private static AtomicInteger mErrorCode = new AtomicInteger(0);
	/**
	 * Cleared by stopNC, by setRunning(false) or when the retry limit is reached. The worker loop
	 * and the frame loop in readRemoteGateway both check it.
	 */
	private static AtomicBoolean mRunning = new AtomicBoolean(false);
	
	public static void setRunning(boolean running) {
		mRunning.set(running);
	}
	
	public static int getTunState() {
		return mTunState.get();
	}

	public static int getErrorCode() {
		return mErrorCode.get();
	}

	private Handler mHandler;
	/**
	 * Receive buffer that may hold a partial frame between calls. mSSLLen counts its valid bytes
	 * from index 0.
	 */
	private byte[] mSSLData;
	/**
	 * The first 12 bytes are kept free for the frame header that readLocalTun writes in front of
	 * each packet.
	 */
	private byte[] mTunData;
	private int mSSLLen;
	private SocketChannel mSSLConn;
	private ParcelFileDescriptor mTunFD;
	private FileInputStream mTunIns;
	private FileOutputStream mTunOuts;
	private int mState;
	private String mVpnIP;
	private int mVpnPort;
	private String mUsername;
	private byte[] mTicket;
	private SPNCIFConfigInfo mIFConfig;
	/**
	 * Built in parseUserData. openTun picks this list, mInetBlockingRouteList or the server
	 * routes, depending on the mode.
	 */
	private List<SPIPCIDR> mSvcRouteList = new ArrayList<SPIPCIDR>();
	private List<SPServiceInfo> mSvcList = new ArrayList<SPServiceInfo>();
	private boolean mLoginRenew = false;
	private boolean mToastMsg = true;
	private int mMaxErrorTimes = 0;
	private boolean mInetBlocking = false;
	private List<SPIPCIDR> mInetBlockingRouteList = new ArrayList<SPIPCIDR>();	
	private SPIPPool mInetBlockingBlackPool = new SPIPPool();
	private List<String> mBypassPkgNames = new ArrayList<String>();
	private List<String> mBypassIPs = new ArrayList<String>();
	/**
	 * Created once and reused each time the interface is rebuilt.
	 */
	private PendingIntent mPendingIntent;
	private Thread mWorker;

	@Override
	public void onCreate() {
		mLog.d("SecVpnService.onCreate");
		super.onCreate();
	}

	/**
	 * The work runs on its own thread because startNC may block while joining the previous worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLog.d("SecVpnService.onStartCommand flags=%d, startId=%d", flags, startId);
		if ( intent != null ) {
			final SPNCDataInfo ncdata = (SPNCDataInfo) intent.getSerializableExtra(NC_DATA);
			if ( START_SERVICE.equals(intent.getAction()) && ncdata != null ) {
				new Thread() {
					@Override
					public void run() {
						parseUserData(ncdata);
						startNC();
					}
				}.start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		stopNC();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onRevoke() {
		mLog.d("SecVpnService.onRevoke");
		stopNC();
		super.onRevoke();
	}

	/**
	 * Observed values are 0 when stopped or starting, STATE_SSL while connecting, STATE_TUN once
	 * both sides are up, and 3 when the retry limit is reached. Each broadcast carries the current
	 * error code.
	 */
	private void publishState(int state) {
		if (mTunState.get() != state) {
			mLog.d("SecVpnService.publishState %d", state);
			mTunState.set(state);

			Intent intent = new Intent();
			intent.setAction("com.garvira.sportal.sdk.vpn.MSG_ACTION");
			intent.putExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE", state);
			intent.putExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE", mErrorCode.get());			
			sendBroadcast(intent);
		}
	}

	private void parseUserData(SPNCDataInfo ncdata) {
		mLoginRenew = ncdata.autoLogin;
		mToastMsg = ncdata.toastMsg;
		mTicket = ncdata.ticket;
		mUsername = ncdata.username;
		mVpnIP = SPIPUtil.nameToIP(ncdata.vpn_ip);
		mVpnPort = ncdata.vpn_port;
		
		mSvcList.clear();
		mSvcList.addAll(ncdata.svcList);
		mBypassPkgNames.clear();
		mBypassPkgNames.addAll(ncdata.bypassPkgNames);
		mBypassIPs.clear();
		mBypassIPs.addAll(ncdata.bypassIPs);
		// Example: errorTimes 2 gives a limit of 6. A normal connect takes two loop steps,
		// handshake then tunnel, and the handshake step alone still counts as one error.
		mMaxErrorTimes = (ncdata.errorTimes * 2) + 2;

		// The VPN server and the bypass IPs are excluded from every route, so their traffic stays
		// outside the tunnel.
		SPIPPool expool = SPIPPool.exclusionPool();
		expool.pushIP(mVpnIP);
		for ( String ipaddr : mBypassIPs ) {
			expool.pushIP(ipaddr);
		}

		SPIPPool pool = new SPIPPool();		
		mInetBlocking = ncdata.inetBlockingEnable;
		if (mInetBlocking) {
			for ( SPIPRange iprange : ncdata.inetBlockingBlackList ) {
				expool.pushIPRange(iprange.start, iprange.end);				
			}

			Set<String> sysDnsList = SPIPUtil.getSystemDnsList();
			for ( String dns : sysDnsList ) {
				expool.pushIP(dns);
			}
			
			pool.setExclusions(expool.getIPRanges());
			pool.pushIPRange(0L, 0xFFFFFFFFL);
			mInetBlockingRouteList.clear();
			mInetBlockingRouteList.addAll(pool.combine().makeRouteTable());
			
			// Collects the authorized service ranges; handshake later adds the gateway DNS servers
			// to it.
			mInetBlockingBlackPool.clear();
			for ( SPServiceInfo svc : ncdata.svcList ) {
				mInetBlockingBlackPool.pushIPRange(svc.ip_start, svc.ip_end);
			}
			mInetBlockingBlackPool.combine();
		} else {
			// Without blocking, only the authorized service ranges are routed, minus the
			// exclusions.
			pool.setExclusions(expool.getIPRanges());
			for ( SPServiceInfo svc : ncdata.svcList ) {
				pool.pushIPRange(svc.ip_start, svc.ip_end);
			}
			mSvcRouteList.clear();
			mSvcRouteList.addAll(pool.combine().makeRouteTable());
		}
	}

	/**
	 * Synchronized so that overlapping start commands run one at a time. stopNC clears mRunning
	 * and closes both sides, which makes the old worker leave its loop. The join then waits for
	 * it, and only after that is mRunning set true again. Setting it earlier would keep the old
	 * loop alive.
	 */
	private synchronized void startNC() {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		stopNC(); //stop previous
		if (mWorker != null) {
			try {
				mWorker.join();
			} catch (InterruptedException ex) {
			}
		}
		mRunning.set(true);
		// Start a new session by creating a new thread.
		mWorker = new Thread(this);
		mWorker.start();
	}

	/**
	 * Closing only happens while running, but the service is always stopped and state 0 is always
	 * published. run() also calls this on exit, when mRunning is already false.
	 */
	private void stopNC() {
		if ( mRunning.get() ) {
			mRunning.set(false);

			mState = 0;
			closeRemote();
			closeTun();
		}
		
		stopSelf();

		publishState(0);
	}

	/**
	 * Toasts must be shown on the main looper. Nothing is shown before startNC creates the handler
	 * or when toastMsg is off.
	 */
	private void toastMsg(final String text) {		
		if (mHandler != null && mToastMsg) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast toast = Toast.makeText(SPNCService.this, text, Toast.LENGTH_SHORT);
					toast.show();
				}

			});
		}
	}

	/**
	 * The buffers are reallocated for each session.
	 */
	@Override
	public void run() {
		int errorTimes = 0;
		long lastTime = 0;

		mState = 0;
		mErrorCode.set(0);
		mSSLData = new byte[1024 * 64];
		mTunData = new byte[1024 * 16];		
		publishState(0);
		while (mRunning.get()) {
			if ((mState & STATE_RUN) == STATE_RUN) {
				int rcnt = readRemoteGateway();
				// On error (rcnt < 0), readLocalTun is skipped and the loop goes straight to the
				// reconnect branch. The 5 ms sleep happens only when neither side had data.
				if ( rcnt >= 0 && readLocalTun() == 0 && rcnt == 0 ) {
					sleepEx(5);
				}
			} else if ( mRunning.get() ) {
				publishState(STATE_SSL);
				int con_type = 0xFF;

				// If the previous step failed less than 3 s ago, the loop waits 3 s before trying
				// again.
				if ( System.currentTimeMillis()-lastTime < 3000 ) {
					sleepEx(3000);
				}

				if ( mRunning.get() ) {
					mLog.v("SecVpnService.state = 0x%04X", mState);
					// Each pass performs one step: the handshake first, then the tunnel.
					if ((mState & STATE_SSL) == 0) {
						toastMsg("正在连接VPN服务器");						
						handshake();
						con_type = STATE_SSL;
					} else if ((mState & STATE_TUN) == 0) {
						openTun();
						con_type = STATE_TUN;
					}

					if ((mState & STATE_RUN) == STATE_RUN) {
						mErrorCode.set(0);
						publishState(STATE_TUN);
						toastMsg("连接VPN服务器成功");						
					}

					// A failed step stamps lastTime, which triggers the 3 s wait next pass. A
					// successful step resets it so the next step starts at once. con_type stays
					// 0xFF only when both bits were already set.
					if ( (mState & con_type) == 0 ) {
						lastTime = System.currentTimeMillis();
					} else {
						lastTime = 0;
					}

					// Counts consecutive passes that did not reach both bits. With a limit of 4,
					// the fifth such pass publishes 3 and ends the loop.
					if ((mState & STATE_RUN) == STATE_RUN) {
						errorTimes = 0;
					} else {
						errorTimes++;
					}

					mLog.d("errorTimes=%d", errorTimes);
					if ( mMaxErrorTimes > 2 && errorTimes > mMaxErrorTimes ) {
						publishState(3);
						mRunning.set(false);

						sleepEx(500);
					}
				}
			}
		}

		// Because mRunning is already false here, stopNC only stops the service and publishes
		// state 0.
		closeRemote();
		closeTun();

		stopNC();
		toastMsg("VPN连接退出");				
	}

	private void sleepEx(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
		}
	}

	/**
	 * Connects to the relay port reported by SPLibBridge. The socket stays blocking during
	 * authorization and then switches to non-blocking for the packet loop.
	 */
	private void handshake() {
		mLog.d("SecVpnService.handshake");
		if (SPNetUtil.isNetworkAvailable(this)) {
			try {
				int relay_port = SPLibBridge.getRelayPort();
				mSSLConn = SocketChannel.open(new InetSocketAddress("127.0.0.1", relay_port));
				mSSLConn.configureBlocking(true);
				GatewayLink glink = new GatewayLink(mSSLConn.socket());

				GatewayRsp rsp = GatewayAgentAuth.ncAuthorize(glink, mTicket, mUsername);
				mLog.v("SecVpnService.handshake app_port=%d, server-rsp=%08X", mSSLConn.socket().getLocalPort(), rsp.errcode);
				mErrorCode.set(rsp.errcode);				
				if (rsp.errcode == 0) {
					mState = mState | STATE_SSL;
					mSSLLen = 0;
					mSSLConn.configureBlocking(false);

					SPNCIFConfigInfo ifconfig = (SPNCIFConfigInfo) rsp.getData();
					// A new or changed assigned address clears STATE_TUN so openTun rebuilds the
					// interface. If the address is the same, the existing tunnel is kept.
					if (mIFConfig == null || !mIFConfig.ipaddr.equals(ifconfig.ipaddr)) {
						mState &= ~STATE_TUN;
					}

					mIFConfig = ifconfig;
					mLog.v("SecVpnService.handshake ip=%s", mIFConfig.ipaddr);

					SPIPPool expool = SPIPPool.exclusionPool();
					expool.pushIP(mVpnIP);

					SPIPPool pool = new SPIPPool();
					pool.setExclusions(expool.getIPRanges());

					long beginIp, endIp;
					// Each server route is a pair of strings. getEndAddress derives the last
					// address from the pair before the range is added, with the VPN server
					// excluded.
					for ( String[] route : mIFConfig.routes ) {
						beginIp = SPIPUtil.ipToLong(route[0]);
						endIp = SPIPUtil.ipToLong(route[1]);
						endIp = SPIPUtil.getEndAddress(beginIp, endIp);
						pool.pushIPRange(beginIp, endIp);
					}

					mIFConfig.routeList.clear();
					mIFConfig.routeList.addAll(pool.combine().makeRouteTable());
					if ( mInetBlocking ) {
						for ( String dnsAddr : mIFConfig.dns ) {
							mInetBlockingBlackPool.pushIP(dnsAddr);
						}

						mInetBlockingBlackPool.combine();
						mLog.v("mInetBlockingBlackPool %s", mInetBlockingBlackPool.toString());
					}
					// keep the authorized connection open
					return;
				} else if ( (rsp.errcode & 0xFFFF) == 0x0404 ) {
					if ( mLoginRenew ) {
						GatewayAgentAuth.loginRenew(mVpnIP, mVpnPort, null, PortalSession.instance(this).makeLoginJSon());
					} else {
						stopNC();
					}
				}
			} catch (Exception ex) {
				mLog.d(ex);
			}

			// STATE_SSL stays clear, so run() retries after the 3 s wait.
			closeRemote();
		}
	}

	private void openTun() {
		mLog.d("SecVpnService.openTun");
		try {
			// Any previous interface and the native tunnel config are released first.
			closeTun();

			StringBuilder logmsg = new StringBuilder();
			logmsg.append("NCTunnel: SSLVPN-").append(mIFConfig.ipaddr);

			logmsg.append("\nAddr: ").append(mIFConfig.ipaddr).append("/").append(32);
			logmsg.append("\nMtu: ").append(1400);

			Builder builder = new Builder();
			int mtu = 1400;
            String release = Build.VERSION.RELEASE; 
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
            		&& !(release.startsWith("4.4.3") || release.startsWith("4.4.4") || release.startsWith("4.4.5") || release.startsWith("4.4.6"))
                    && mtu < 1280) {
                // Android 4.4 before 4.4.3 needs an MTU of at least 1280 bytes
                mLog.d("SecVpnService.openTun, Forcing MTU to 1280 instead of %d to workaround Android Bug #70916", mtu);
                builder.setMtu(1280);
            } else {
                builder.setMtu(mtu);
            }
			builder.addAddress(mIFConfig.ipaddr, 32);

			List<SPIPCIDR> routes;
			// Blocking mode wins. Otherwise routeAuto picks the service-based routes, and if it is
			// off the gateway's own routes are used.
			if ( mInetBlocking ) {
				logmsg.append("\nrouteMode: internet blocking");
				routes = mInetBlockingRouteList;
			} else {
				if ( mIFConfig.routeAuto ) {
					logmsg.append("\nrouteMode: by services");
					routes = mSvcRouteList;
				} else {
					logmsg.append("\nrouteMode: vpn-server");
					routes = mIFConfig.routeList;
				}
			}

			String ip;
			// A route the builder rejects is logged and skipped, so one bad entry does not stop
			// the interface.
			for (SPIPCIDR cidr : routes) {
				ip = SPIPUtil.longToIP(cidr.address);
				try {
					builder.addRoute(ip, cidr.prefix);
					mLog.v("Add route: %s/%d (%s)", ip, cidr.prefix,SPIPUtil.cidrToRoute(cidr));
				} catch (Exception ex) {
					mLog.d(ex);
				}
			}

			Set<String> sysDnsList = SPIPUtil.getSystemDnsList();
			List<String> routedDnsList = new ArrayList<String>();
			// Each gateway DNS server becomes a DNS server, and gets a /32 route unless it is the
			// VPN server itself. The system DNS servers left over are added only when the gateway
			// sent at least one DNS server.
			if (mIFConfig.dns != null && mIFConfig.dns.length > 0) {
				for (String strdns : mIFConfig.dns) {
					logmsg.append("\ndns: ").append(strdns);
					if (!strdns.equals(mVpnIP)) {
						builder.addRoute(strdns, 32);
						routedDnsList.add(strdns);
					}
					builder.addDnsServer(strdns);
					sysDnsList.remove(strdns);
				}
				
				//添加剩余的系统DNS服务器
				for ( String strdns : sysDnsList ) {
					logmsg.append("\ndns: ").append(strdns);
					builder.addDnsServer(strdns);
					routedDnsList.add(strdns);
				}
			}

			// These Builder calls exist from Android 5 onward. Non-blocking reads let readLocalTun
			// drain the interface without stalling the loop.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setNonBlocking(builder);
				allowAFFamilies(builder);
				setBypassPackageNames(builder);
				// Requires Android 5 or greater
	            if ("samsung".equalsIgnoreCase(Build.BRAND)) {
	                // Samsung devices ignore DNS servers outside the VPN range
	                for ( String strdns : sysDnsList ) {
	                    mLog.v("Samsung Android 5.0+ devices ignore DNS servers outside the VPN range. To enable DNS resolution a route to your DNS Server (%s) has been added.", strdns);
	                    routedDnsList.add(strdns);
	                }
	            }
			}

			builder.setSession("SSLVPN - " + mIFConfig.ipaddr);
			if ( mPendingIntent == null ) {
				Intent intent = new Intent(getBaseContext(), SPNCConfigActivity.class);
				mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
			builder.setConfigureIntent(mPendingIntent);

			// establish returns null when the app does not hold the VPN permission; that case is
			// treated as a failure.
			mTunFD = builder.establish();
			if (mTunFD != null) {
				mTunIns = new FileInputStream(mTunFD.getFileDescriptor());
				mTunOuts = new FileOutputStream(mTunFD.getFileDescriptor());

				mLog.i(logmsg.toString());
				mState = mState | STATE_TUN;

				// Tells the native bridge the tunnel is on, with the service list and the DNS
				// servers that are routed.
				SPLibBridge.setNCConfig(true, mSvcList, routedDnsList);
				mErrorCode.set(0);
			} else {
				mErrorCode.set(0x0F020003);
				toastMsg("启动NC失败");
				mLog.i("Build VpnService failed.");
				mLog.v(logmsg.toString());
			}
		} catch (Exception ex) {
			mErrorCode.set(0x0F020003);
			toastMsg("启动NC失败");			
			mLog.d(ex);
			closeTun();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setNonBlocking(Builder builder) {
		builder.setBlocking(false);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void allowAFFamilies(Builder builder) {
		builder.allowFamily(OsConstants.AF_INET);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setBypassPackageNames( Builder builder ) {
		// A package the builder rejects is silently skipped.
		if ( mBypassPkgNames != null && mBypassPkgNames.size() > 0 ) {
			for ( String pkgName : mBypassPkgNames ) {
				try {
					builder.addDisallowedApplication(pkgName);
				} catch (Exception ex) {
				}
			}
		}
	}

	private void closeTun() {
		mLog.i("closeTun");

		// The native bridge is told the tunnel is off even when no interface is open.
		SPLibBridge.setNCConfig(false, null, null);
		if (mTunFD != null) {
			try {
				mTunFD.close();
			} catch (Exception ex) {
			}
			mTunFD = null;
		}

		mTunIns = null;
		mTunOuts = null;
	}

	private void closeRemote() {
		mLog.i("closeRemote");

		if (mSSLConn != null) {
			try {
				mSSLConn.close();
			} catch (Exception ex) {
			}
			mSSLConn = null;
		}
	}

	/**
	 * Drains every pending packet. Each one is read at offset 12, its MSS is adjusted in place,
	 * and it is sent behind a header of tag, length plus 4, and 0. Example: a 60-byte packet gets
	 * length 64, and 72 bytes are written. The result is the bytes read, 0 when idle, or -1 after
	 * clearing STATE_SSL on a write failure or STATE_TUN on a read failure.
	 */
	private int readLocalTun() {
		try {
			int rlen, readCnt = 0;

			while (true) {
				rlen = mTunIns.read(mTunData, 12, mTunData.length - 12);
				if (rlen < 1) {
					break;
				}

				readCnt += rlen;
				ByteBuffer buffer = ByteBuffer.wrap(mTunData);
				SPIPUtil.fixIPPacketMSS(mTunData, 12, rlen);
				// 12-byte header: tag, length, reserved
				buffer.position(0);
				buffer.putInt(0x0100000A);
				buffer.putInt(rlen + 4);
				buffer.putInt(0);
				buffer.position(0).limit(rlen + 12);
				try {
					// The socket is non-blocking, so write may send part of the frame; the loop
					// repeats until all of it is out.
					while (buffer.hasRemaining()) {
						mSSLConn.write(buffer);
					}
				} catch (Exception ex) {
					mLog.v(ex);				
					mLog.d("SSL write exception");
					mState &= ~STATE_SSL;
					mErrorCode.set(0x0F020001);
					return -1;
				}
			}

			if (readCnt < 0) {
				mState &= ~STATE_TUN;
				mErrorCode.set(0x0F020003);
				return -1;
			}

			return readCnt;
		} catch (Exception ex) {
			mLog.v(ex);
			mState &= ~STATE_TUN;
			mErrorCode.set(0x0F020003);
			return -1;
		}
	}

	/**
	 * Appends new bytes after mSSLLen and writes each complete frame's payload to the interface.
	 * Example: 80 bytes buffered with a length field of 64 give a 60-byte payload and a 72-byte
	 * frame. After compact, 8 bytes remain and mSSLLen is 8. An incomplete frame waits for the
	 * next call, and the type field is not checked.
	 */
	private int readRemoteGateway() {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(mSSLData, mSSLLen, mSSLData.length - mSSLLen);
			int rlen = mSSLConn.read(buffer);
			if (rlen > 0) {
				int type, len;
				mSSLLen = mSSLLen + rlen;
				while (mRunning.get() && mSSLLen >= 12) {
					// wrap keeps the array offset at 0, so position 0 is always the start of the
					// buffered data.
					buffer.position(0);
					type = buffer.getInt();
					len = buffer.getInt() - 4;
					// A length field below 4 drops STATE_SSL, so the connection is rebuilt.
					if (len < 0) {
						mLog.d("runReadRemote, mRLen=%d, tag=0x%08x, len=%d", mSSLLen, type, len);
						mLog.d("SSL read error");
						mState &= ~STATE_SSL;
						return -1;
					}

					if (len > (mSSLLen - 12)) {
						return rlen;
					}

					try {
						mTunOuts.write(mSSLData, 12, len);
					} catch (Exception ex) {
						mLog.v(ex);						
						mState &= ~STATE_TUN;
						mErrorCode.set(0x0F020003);
						return -1;
					}

					buffer.position(len + 12);
					buffer.limit(mSSLLen);
					buffer.compact();
					mSSLLen = mSSLLen - 12 - len;
				}
				return rlen;
			} else {
				// A negative count means the peer closed the stream; 0 only means no data yet.
				if (rlen != 0) {
					mLog.d("SSL read error count=%d", rlen);
					mState &= ~STATE_SSL;
					mErrorCode.set(0x0F020001);
					return -1;
				}

				return 0;
			}
		} catch (Exception ex) {
			mLog.v(ex);
			mState &= ~STATE_SSL;
			mErrorCode.set(0x0F020001);
			return -1;
		}
	}

}
