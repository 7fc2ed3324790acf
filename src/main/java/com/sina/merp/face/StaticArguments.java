/*
 * Integer message codes for the recording flow: start of recording and of the timer, end of
 * recording, head-shake and nod prompts, and the upload result.
 */
package com.sina.merp.face;

public class StaticArguments {

	public static final int START_RECORD		=	1;	// 开始录音
	public static final int START_CHRONOMETER 	=	2;	// 开始计时
	public static final int RECORD_COMPLETE 	=	3;	// 录音结束
	public static final int SHOW_SHAKEHEAD 		=	4;  // 摇头
	public static final int SHOW_NODHEAD 		= 	5; // 点头
	public static final int UPLOAD_SUCCESS 		= 	6; // 上传成功
	public static final int UPLOAD_FAIL			=	7;  // 上传失败
}
