/*
 * Wraps a SQLite database holding one video table, mapping Video objects to and from rows. The
 * constructor opens writable and readable handles through the nested SQLiteOpenHelper, which
 * creates the table and, on upgrade, drops it with all stored rows before recreating it. Each
 * write runs in its own transaction on the writable handle; reads go through the private getVideo
 * query, which orders rows by createTime descending and converts each one by column position.
 * close releases both handles, after which no other method can be used.
 */
package com.dordenor.teachrec.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class DatabaseOper {

	private SQLiteDatabase mWritableDatabase;
	private SQLiteDatabase mReadableDatabase;
	
	public DatabaseOper(Context context){
		DatabaseHelper helper = new DatabaseHelper(context);
		mWritableDatabase = helper.getWritableDatabase();
		mReadableDatabase = helper.getReadableDatabase();
	}
	
	/**
	 * Each begin must be matched by endTransaction, and only a setTransactionSuccessful call
	 * before the end commits the work.
	 */
	public void beginTransaction(){
		mWritableDatabase.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		mWritableDatabase.setTransactionSuccessful();
	}
	
	public void endTransaction(){
		mWritableDatabase.endTransaction();
	}
	
	public void close(){
		mWritableDatabase.close();
		mReadableDatabase.close();
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails; the id column is left out so
	 * SQLite assigns it.
	 */
	public long insertVideo(Video video){
		beginTransaction();
		
		ContentValues values = new ContentValues();
		values.put(DBConstants.VIDEO.COLUMN_USER_ID, video.getUserId());
		values.put(DBConstants.VIDEO.COLUMN_FILE_NAME, video.getFileName());
		values.put(DBConstants.VIDEO.COLUMN_TITLE, video.getTitle());
		values.put(DBConstants.VIDEO.COLUMN_SIZE, video.getSize());
		values.put(DBConstants.VIDEO.COLUMN_DURATION, video.getDuration());
		values.put(DBConstants.VIDEO.COLUMN_STATE, video.getState());
		values.put(DBConstants.VIDEO.COLUMN_PREVIEW_IMG, video.getPreviewImg());
		values.put(DBConstants.VIDEO.COLUMN_CREATE_TIME, video.getCreateTime());
		values.put(DBConstants.VIDEO.COLUMN_SPLIT_POS, video.getSplitPos());
		
		long result = mWritableDatabase.insert(DBConstants.VIDEO.TABLE_NAME, null, values);
		setTransactionSuccessful();
		endTransaction();
		return result;
	}
	
	public void deleteVideo(long videoId){
		beginTransaction();
		String sql = "DELETE FROM " + DBConstants.VIDEO.TABLE_NAME
				+ " WHERE " + DBConstants.VIDEO.COLUMN_ID + "=?";
		// The id is passed as a bound argument; deleting an id with no row changes nothing.
		mWritableDatabase.execSQL(sql, new String[] { String.valueOf(videoId) });
		setTransactionSuccessful();
		endTransaction();
	}
	
	public Video getVideo(long videoId){
		// Returns the single match, or null when no row has this id.
		List<Video> l = getVideo(DBConstants.VIDEO.COLUMN_ID + "=?", new String[]{String.valueOf(videoId)});
		if(l == null || l.size() == 0)
			return null;
		else return l.get(0);
	}
	
	public Video getVideoByName(String fileName){
		// If several rows share the name, the one with the latest createTime is returned, since
		// the query sorts descending.
		List<Video> l = getVideo(DBConstants.VIDEO.COLUMN_FILE_NAME + "=?", new String[]{String.valueOf(fileName)});
		if(l == null || l.size() == 0)
			return null;
		else return l.get(0);
	}

	public List<Video> getVideoByUserId(long userId){
		// Also matches rows whose userId is -1, so those rows are returned for every user, newest
		// first.
		List<Video> l = getVideo(DBConstants.VIDEO.COLUMN_USER_ID + "=? or " + DBConstants.VIDEO.COLUMN_USER_ID + "=-1",
				new String[]{String.valueOf(userId)});
		return l;
	}
	
	private List<Video> getVideo(String selection, String[] selectionArgs) {
		// Null columns select every column in table order, which the INDEX constants rely on.
		Cursor cursor = mReadableDatabase.query(DBConstants.VIDEO.TABLE_NAME, null,
				selection, selectionArgs, null, null,
				DBConstants.VIDEO.COLUMN_CREATE_TIME + " desc");
		List<Video> l = null;
		if (cursor != null) {
			l = new LinkedList<Video>();
			// On an empty result the cursor is already after the last row, so the loop never runs
			// and an empty list is returned.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				Video video = new Video();
				video.setId(cursor.getLong(DBConstants.VIDEO.INDEX_ID));
				video.setUserId(cursor.getLong(DBConstants.VIDEO.INDEX_USER_ID));
				video.setFileName(cursor.getString(DBConstants.VIDEO.INDEX_FILE_NAME));
				video.setTitle(cursor.getString(DBConstants.VIDEO.INDEX_TITLE));
				video.setDuration(cursor.getInt(DBConstants.VIDEO.INDEX_DURATION));
				video.setSize(cursor.getLong(DBConstants.VIDEO.INDEX_SIZE));
				video.setState(cursor.getInt(DBConstants.VIDEO.INDEX_STATE));
				video.setPreviewImg(cursor.getString(DBConstants.VIDEO.INDEX_PREVIEW_IMG));
				video.setCreateTime(cursor.getLong(DBConstants.VIDEO.INDEX_CREATE_TIME));
				video.setSplitPos(cursor.getLong(DBConstants.VIDEO.INDEX_SPLIT_POS));
				l.add(video);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return l;
	}

	public void updateVideo(Video video){
		beginTransaction();
		
		ContentValues values = new ContentValues();
		values.put(DBConstants.VIDEO.COLUMN_USER_ID, video.getUserId());
		values.put(DBConstants.VIDEO.COLUMN_FILE_NAME, video.getFileName());
		values.put(DBConstants.VIDEO.COLUMN_TITLE, video.getTitle());
		values.put(DBConstants.VIDEO.COLUMN_SIZE, video.getSize());
		values.put(DBConstants.VIDEO.COLUMN_DURATION, video.getDuration());
		values.put(DBConstants.VIDEO.COLUMN_STATE, video.getState());
		values.put(DBConstants.VIDEO.COLUMN_PREVIEW_IMG, video.getPreviewImg());
		values.put(DBConstants.VIDEO.COLUMN_CREATE_TIME, video.getCreateTime());
		values.put(DBConstants.VIDEO.COLUMN_SPLIT_POS, video.getSplitPos());
		
		// Every column except the id is overwritten from the object; the row is matched by
		// video.getId(), and an id with no row updates nothing.
		mWritableDatabase.update(DBConstants.VIDEO.TABLE_NAME, values, DBConstants.VIDEO.COLUMN_ID + "=?",
				new String[]{String.valueOf(video.getId())});
		setTransactionSuccessful();
		endTransaction();
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "data.db";
		/**
		 * Raising this number makes onUpgrade drop every stored video.
		 */
		private static final int DATABASE_VERSION = 2;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) { // 创建表

			// Column order here defines the INDEX constants in DBConstants.VIDEO, so adding or
			// moving a column requires updating them.
			db.execSQL("CREATE TABLE " + DBConstants.VIDEO.TABLE_NAME + " ("
					+ DBConstants.VIDEO.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DBConstants.VIDEO.COLUMN_USER_ID + " INTEGER,"
					+ DBConstants.VIDEO.COLUMN_FILE_NAME + " TEXT,"
					+ DBConstants.VIDEO.COLUMN_TITLE + " TEXT,"
					+ DBConstants.VIDEO.COLUMN_SIZE + " INTEGER,"
					+ DBConstants.VIDEO.COLUMN_DURATION + " INTEGER,"
					+ DBConstants.VIDEO.COLUMN_STATE + " INTEGER,"
					+ DBConstants.VIDEO.COLUMN_PREVIEW_IMG + " TEXT,"
					+ DBConstants.VIDEO.COLUMN_CREATE_TIME + " INTEGER,"
					+ DBConstants.VIDEO.COLUMN_SPLIT_POS + " INTEGER"
					+ ")"
			);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int currentVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DBConstants.VIDEO.TABLE_NAME);
			onCreate(db);
		}
	}
	
}
