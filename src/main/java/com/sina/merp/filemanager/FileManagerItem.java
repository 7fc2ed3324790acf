/*
 * Mutable holder for one file transfer: the HTTP client and request handle that run it, the file
 * name, file id and temporary file name, a type code, an integer progress value and a finished
 * flag. Only getters and setters are defined; fields start as 0, false, empty strings or null.
 */
package com.sina.merp.filemanager;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;

public class FileManagerItem {
	/**
	 * Widens the stored int to float; progress can only be set as an int.
	 */
	public float getProcess() {
		return nProcess;
	}

	public void setProcess(int nProcess) {
		this.nProcess = nProcess;
	}

	private int nProcess = 0;
	private int nType = 0;
	private String fileName = "";

	private boolean bFinish = false;
	private RequestHandle requestHandle;
	private AsyncHttpClient client;
	private String fileID = "";
	private String tmpFileName = "";
 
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

	public void setRequestHandle(RequestHandle requestHandle) {
		this.requestHandle = requestHandle;
		Log.e("url","resq="+requestHandle);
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
