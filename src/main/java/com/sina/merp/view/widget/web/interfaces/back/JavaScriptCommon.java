/*
 * Turns a native result into a JavaScript call string and runs it in the page through
 * WebController.execJavaScript. Every method except shakeCallback passes one argument, escaped by
 * escapeJsString and wrapped in single quotes; shakeCallback calls the function with no arguments.
 */
package com.sina.merp.view.widget.web.interfaces.back;

import com.sina.merp.view.widget.web.WebController;

public class JavaScriptCommon {
	public static void scanCallback(String callback,String result){
		// For callback "onScan" and result "it's", the executed text is onScan('it\'s'); so the
		// quote does not end the literal early.
		WebController.execJavaScript(callback+"('"+escapeJsString(result)+"');");
	}

	public static void scanWebCallback(String callback,String result){
		WebController.execJavaScript(callback+"('"+escapeJsString(result)+"');");
	}

	public static void shakeCallback(String callback){
		WebController.execJavaScript(callback+"();");
	}

	public static void photoCallback(String callback,String msg){
		WebController.execJavaScript(callback+"('"+escapeJsString(msg)+"');");
	}
	public static void photoCallbackError(String callbackError,String msg){
		WebController.execJavaScript(callbackError+"('"+escapeJsString(msg)+"');");
	}

	public static void phoneAddContactCallback(String callback,String result){
		WebController.execJavaScript(callback+"('"+escapeJsString(result)+"');");
	}
	public static void phoneCheckContactCallback(String callback,String result){
		WebController.execJavaScript(callback+"('"+escapeJsString(result)+"');");
	}

	// Escapes a value so it stays inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value){
		// A null value stays null, and string concatenation in the callers turns it into the text
		// null, so the page receives 'null'.
		if (value == null){
			return null;
		}
		// Backslashes must be doubled first. For a'b the result is a\'b; if the quote were escaped
		// first, the added backslash would be doubled again and the literal would break.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
}
