package com.sina.vdun.internal.session;

import android.content.Context;

import com.sina.vdun.internal.bean.AccessToken;
import com.sina.vdun.internal.bean.TokenInfo;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Holds the access token, the clock offset and the shared application context of a session.
 */
public abstract class AbstractSession implements Session {
	/** 连接和读取超时(毫秒) */
	private static final int TIMEOUT = 20 * 1000;

	protected static Context mContext;
	protected AccessToken accessToken;
	private long timeOffset = 0;

	public AbstractSession() {
	}

	public AbstractSession(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public boolean isLinked() {
		return accessToken != null && accessToken.isSessionValid();
	}

	/**
	 * 清除token，本地存储的token一并清除
	 */
	@Override
	public void unlink() {
		accessToken = null;
		TokenInfo.clear(mContext);
	}

	@Override
	public void setTimeOffset(long offset) {
		timeOffset = offset;
	}

	@Override
	public long getTimeOffset() {
		return timeOffset;
	}

	@Override
	public void setRequestTimeout(HttpUriRequest httpRequest) {
		HttpParams params = httpRequest.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
	}

	@Override
	public AccessToken getAccessToken() {
		return accessToken;
	}

	@Override
	public Context getContext() {
		return mContext;
	}
}
