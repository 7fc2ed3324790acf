/*
 * Tracks one file transfer: progress, a type number, the file name, a finished flag, the HTTP
 * client and request handle, the file id and a temporary file name. Keeping the client and handle
 * lets later code find the request again.
 */
package com.sina.merp.data;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;

public class FileManagerItem {
	private int nProcess = 0;
	private int nType = 0;
	/**
	 * String fields start as empty strings rather than null, so the getters return "" until they
	 * are set.
	 */
	private String fileName = "";
	private boolean bFinish = false;
	private RequestHandle requestHandle;
	private AsyncHttpClient client;
	
	private String fileID = "";
	private String tmpFileName = "";
	
	/**
	 * Stores an int and widens it on read; for example, a progress of 45 comes back as 45.0f.
	 */
	public float getProcess() {
		return nProcess;
	}
	public void setProcess(int nProcess) {
		this.nProcess = nProcess;
	}
	public int getnType() {
		return nType;
	}
	public void setnType(int nType) {
		this.nType = nType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public boolean isbFinish() {
		return bFinish;
	}
	public void setbFinish(boolean bFinish) {
		this.bFinish = bFinish;
	}
	public RequestHandle getRequestHandle() {
		return requestHandle;
	}
	/**
	 * Logs the handle's string form at error level on every call, under the tag "url".
	 */
	public void setRequestHandle(RequestHandle requestHandle) {
		this.requestHandle = requestHandle;
		Log.e("url", "resq="+requestHandle);
	}
	public String getFileID() {
		return fileID;
	}
	public void setFileID(String fileID) {
		this.fileID = fileID;
	}
	public String getTmpFileName() {
		return tmpFileName;
	}
	public void setTmpFileName(String tmpFileName) {
		this.tmpFileName = tmpFileName;
	}
	public AsyncHttpClient getClient() {
		return client;
	}
	public void setClient(AsyncHttpClient client) {
		this.client = client;
	}
	
	
	
}
