/*
 * Declares what a session offers: link state and unlinking, a stored clock offset, request
 * timeouts, the current access token, the API server address and an Android context.
 */
package com.sina.vdun.internal.session;

import android.content.Context;

import com.sina.vdun.internal.bean.AccessToken;

import org.apache.http.client.methods.HttpUriRequest;

public interface Session {

	public boolean isLinked();

	public void unlink();

	public void setTimeOffset(long offset);

	public long getTimeOffset();

	public void setRequestTimeout(HttpUriRequest httpRequest);

	public AccessToken getAccessToken();

	public String getAPIServer();

	public Context getContext();
}
