package com.sina.merp.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.utils.CommonUtils;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.File;
import java.util.Locale;

/**
 * File helpers for sharing and opening files: type icons by name ending, sizes, paths behind
 * content Uris, and opening a file in another app.
 */
public class OpenFileHelper {

	/**
	 * Whether the file name ends with one of the endings, ignoring case.
	 */
	public static boolean checkEndsWithInStringArray(String fileName, String[] fileEndings) {
		return CommonUtils.checkEndsWithInArray(fileName, fileEndings);
	}

	/**
	 * The drawable for the file's type, chosen by its name ending; file for any other type.
	 */
	public static int getFileType(String fileName, Context context) {
		int[][] types = {
				{R.array.fileEndingImage, R.drawable.pic},
				{R.array.fileEndingWebText, R.drawable.file},
				{R.array.fileEndingPackage, R.drawable.zip},
				{R.array.fileEndingAudio, R.drawable.audio},
				{R.array.fileEndingVideo, R.drawable.video},
				{R.array.fileEndingText, R.drawable.txt},
				{R.array.fileEndingPdf, R.drawable.pdf},
				{R.array.fileEndingWord, R.drawable.doc},
				{R.array.fileEndingExcel, R.drawable.xls},
				{R.array.fileEndingPPT, R.drawable.ppt},
		};
		for (int[] type : types) {
			if (checkEndsWithInStringArray(fileName, context.getResources().getStringArray(type[0]))) {
				return type[1];
			}
		}
		return R.drawable.file;
	}

	public static String getFileSizeToString(File file) {
		return CommonUtils.bytesTokb(file.length());
	}

	/**
	 * Whether the file exists and is at most maxMegabytes large.
	 */
	public static boolean isFileValid(File file, double maxMegabytes, Context context) {
		return file != null && file.isFile() && file.length() <= maxMegabytes * 1024 * 1024;
	}

	/**
	 * Opens the file in an app that views its type, or shows a toast when none can.
	 */
	public static void openFile(File file, Activity activity) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtils.show(MerpApplication.getContext(), "没有可以打开此文件的应用");
		}
	}

	/**
	 * The file-system path behind a Uri: file Uris, storage and download documents, media
	 * documents and content Uris with a _data column. null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				String[] split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				if (docId.startsWith("raw:")) {
					return docId.substring(4);
				}
				try {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				String[] split = docId.split(":");
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null && split.length > 1) {
					return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
				}
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
