/*
 * Exposes a single "user" table in a private SQLite database through the ContentProvider
 * interface. onCreate opens or creates the database, then creates the table if the schema listing
 * does not show it. insert, query and update act on that table whatever URI is given, while delete
 * and getType do nothing.
 */
package com.sina.merp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;

public class MyProvider extends ContentProvider {
    public static final Uri URL=Uri.parse("content://com.sinapocket.contentprovider");
    /**
     * Becomes 1 once the table scan finds a table named user; 0 means the table still has to be
     * created.
     */
    private int isOk=0;
    private SQLiteDatabase sqLiteDatabase;
    @Override
    public boolean onCreate() {
        try{
            // Exceptions from opening, scanning or creating are caught below, and onCreate returns
            // true either way.
            sqLiteDatabase=getContext().openOrCreateDatabase("vdunPocket.db", Context.MODE_PRIVATE,null);
            Cursor cursor = sqLiteDatabase.rawQuery("select name from sqlite_master where type='table';", null);
            cursor.moveToFirst();
            while(cursor.moveToNext()){
                //遍历出表名
                String name = cursor.getString(0);
                System.out.println("存在表："+name);
                if("user".equals(name)){
                    isOk=1;
                }
            }
            cursor.close();
            if(isOk==0){
                sqLiteDatabase.execSQL("create table user (_id INTEGER PRIMARY KEY AUTOINCREMENT,eno,email,date,validate TEXT NOT NULL)");
            }
        }catch(Exception e){

        }

        return true;
    }
    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // "_id" is the null-column hack, so an empty values set still inserts a row. The URI is
        // not used, and null is returned instead of the new row's URI.
        sqLiteDatabase.insert("user","_id",values);
        return null;
    }
    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return sqLiteDatabase.query("user",projection,selection,selectionArgs,null,null,sortOrder);
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return sqLiteDatabase.update("user", values, selection, selectionArgs);
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

}
