/*
 * Maps one row of the comment_file table to a Java object and back, and offers static helpers that
 * query, mark or delete those rows through the content resolver at CONTENT_URI. Rows are read with
 * CONTENT_PROJECTION and decoded by restore() using the *_INDEX constants, while toContentValues()
 * produces the columns for writes without _id. Objects also travel between components as
 * Parcelables, where writeToParcel and the Parcel constructor must use the same field order.
 * Deletion depends on fileServerId: rows that are not yet on the server are removed, and rows
 * already on the server only get STATUS_DELETED.
 */
package com.velberia.lighting.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.velberia.logger.LogUtils;

import java.util.List;

public class DBCommentFile extends BasicContent implements Parcelable{
	private static final String TAG = "CommentFile";
	
	 /**
	  * Column names of the comment_file table; NAME_ALIAS is not part of CONTENT_PROJECTION, so
	  * restore() never reads it.
	  */
	 public interface Columns {
	        String ID = "_id";
	        String FILE_SERVER_ID = "file_server_id";
	        String COMMENT_ID = "comment_id";
	        String LOCAL_PATH = "local_path";
	        String URL = "url";
	        String TYPE = "type";
	        String NAME = "name";
	        String NAME_ALIAS = "file_name";
	        String LENGTH = "length";
	        String THUMBNAIL_URL = "thumbnail_url";
	        String READ_FLAG = "read_flag";
	        String STATUS = "status";
	        String COMMENT_SERVER_ID = "comment_server_id";
	        String ORDER = "seqNo";
	    }
	 
	 /**
	  * Each *_INDEX is the position of its column in CONTENT_PROJECTION, so restore() reads the
	  * wrong columns if the projection order changes without these values changing too.
	  */
	 public static final int ID_INDEX = 0;
	 public static final int FILE_SERVER_ID_INDEX = 1;
	 public static final int COMMENT_ID_INDEX = 2;
	 public static final int LOCAL_PATH_INDEX = 3;
	 public static final int URL_INDEX = 4;
	 public static final int TYPE_INDEX = 5;
	 public static final int NAME_INDEX = 6;
	 public static final int LENGTH_INDEX = 7;
	 public static final int THUMBNAIL_URL_INDEX = 8;
	 public static final int READ_FLAG_INDEX = 9;
	 /**
	  * Values stored in the read_flag column, for example through setReadFlag.
	  */
	 public static final int READ_FLAG_READ = 1;
	 public static final int READ_FLAG_UNREAD = 0;
	 public static final int STATUS_INDEX = 10;
	 public static final int COMMENT_SERVER_ID_INDEX = 11;
	 public static final int ORDER_INDEX = 12;
	 
	 
	 //文件状态：0，文件未上传也未下载；1，文件正在上传；2，文件已经上传；3，文件正在下载
	 //4，文件已经下载；5，文件上传失败；6，文件下载失败；7，文件已删除
	 public static final int STATUS_NOT_SAVED = 0;
	 public static final int STATUS_UPLOADING = 1;
	 public static final int STATUS_UPLOADED = 2;
	 public static final int STATUS_DOWNLOADING = 3;
	 public static final int STATUS_DOWNLOADED = 4;
	 public static final int STATUS_UPLOAD_FAILED = 5;
	 public static final int STATUS_DOWNLOAD_FAILED = 6;
	 public static final int STATUS_DELETED = 7;
	 
	/**
	 * File kinds; the type field is a String and this class stores and restores it exactly as
	 * given.
	 */
	public enum TYPE{
		 IMAGE, FILE, VIDEO, MUSIC, DOC, PDF, XLS, PPT
	 }
	
	public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI + "/comment_file");
	public static String TABLE_NAME = "comment_file";
	
	public static final String[] CONTENT_PROJECTION = new String[]{
		Columns.ID, Columns.FILE_SERVER_ID, Columns.COMMENT_ID, Columns.LOCAL_PATH,
		Columns.URL, Columns.TYPE, Columns.NAME, Columns.LENGTH, Columns.THUMBNAIL_URL, 
		Columns.READ_FLAG,Columns.STATUS,Columns.COMMENT_SERVER_ID,Columns.ORDER
	};
		
	/**
	 * fileServerId is 0 while the file is not on the server; UIDelete and UIDeletes use that to
	 * choose between deleting the row and marking it deleted.
	 */
	public long fileServerId;
	public long commentId;
	public long commentServerId;
	public String localPath;
	public String url;
	public String type;
	public String name;
	public long length;
	public String thumbnailUrl;
	public int readFlag;
	public int status;
	public int order;
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in a fixed order that the Parcel constructor reads back one for one;
	 * commentServerId comes after status here, not beside commentId, and both sides must keep that
	 * order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mBaseUri.toString());
		dest.writeLong(fileServerId);
		dest.writeLong(commentId);
		dest.writeString(localPath);
		dest.writeString(url);
		dest.writeString(type);
		dest.writeString(name);
		dest.writeLong(length);
		dest.writeString(thumbnailUrl);
		dest.writeInt(readFlag);
		dest.writeInt(status);
		dest.writeLong(commentServerId);
		dest.writeInt(order);
	}
	
	/**
	 * Rebuilds an object from writeToParcel's output, reading in exactly the order written;
	 * CREATOR calls it.
	 */
	public DBCommentFile(Parcel in) {
		mId = in.readLong();
		mBaseUri = Uri.parse(in.readString());
		fileServerId = in.readLong();
		commentId = in.readLong();
		localPath = in.readString();
		url = in.readString();
		type = in.readString();
		name = in.readString();
		length = in.readLong();
		thumbnailUrl = in.readString();
		readFlag = in.readInt();
		status = in.readInt();
		commentServerId = in.readLong();
		order = in.readInt();
	}
	        
	/**
	 * New objects get CONTENT_URI as mBaseUri so they refer to the comment_file table.
	 */
	public DBCommentFile(){
		mBaseUri = CONTENT_URI;
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
        values.put(Columns.FILE_SERVER_ID, fileServerId);
        values.put(Columns.COMMENT_ID, commentId);
        values.put(Columns.LOCAL_PATH, localPath);
        values.put(Columns.URL, url);
        values.put(Columns.TYPE, type);
        values.put(Columns.NAME, name);
        values.put(Columns.LENGTH, length);
        values.put(Columns.THUMBNAIL_URL, thumbnailUrl);
        values.put(Columns.READ_FLAG, readFlag);
        values.put(Columns.STATUS, status);
        values.put(Columns.COMMENT_SERVER_ID, commentServerId);
        values.put(Columns.ORDER, order);
        return values;
	}

	@Override
	public void restore(Cursor cursor) {
		mId = cursor.getInt(ID_INDEX);
        fileServerId = cursor.getLong(FILE_SERVER_ID_INDEX);
        commentId = cursor.getLong(COMMENT_ID_INDEX);
        localPath = cursor.getString(LOCAL_PATH_INDEX);
        url = cursor.getString(URL_INDEX);
        type = cursor.getString(TYPE_INDEX);
        name = cursor.getString(NAME_INDEX);
        length = cursor.getLong(LENGTH_INDEX);
        thumbnailUrl = cursor.getString(THUMBNAIL_URL_INDEX);
        readFlag = cursor.getInt(READ_FLAG_INDEX);
        status = cursor.getInt(STATUS_INDEX);
        commentServerId = cursor.getLong(COMMENT_SERVER_ID_INDEX);
        order = cursor.getInt(ORDER_INDEX);
	}
	
	/**
	 * Returns the first row whose file_server_id equals serverId, or null when none matches or the
	 * cursor is null; the cursor is closed in finally even if restore throws, and query errors
	 * reach the caller.
	 */
	public static DBCommentFile restoreCommentFileWithServerId(Context context, String serverId){
		Cursor cursor = null;
		String selection = Columns.FILE_SERVER_ID + " = ?";
		String[] selectionArg = new String[]{
				serverId
		};
		DBCommentFile file = null;
		try{
			cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection, selectionArg, null);
			if (cursor != null && cursor.moveToNext()){
				file = new DBCommentFile();
				file.restore(cursor);
			}
		}  finally {
			if (cursor != null){
				cursor.close();
			}
		}
		return file;
	}
	
	/**
	 * Same lookup by local _id; the long id is passed as a string argument, so 15 becomes "15".
	 */
	public static DBCommentFile restoreCommentFileWithId(Context context, long id){
		Cursor cursor = null;
		String selection = Columns.ID + " = ?";
		String[] selectionArg = new String[]{
				String.valueOf(id)
		};
		DBCommentFile file = null;
		try{
			cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection, selectionArg, null);
			if (cursor != null && cursor.moveToNext()){
				file = new DBCommentFile();
				file.restore(cursor);
			}
		}  finally {
			if (cursor != null){
				cursor.close();
			}
		}
		return file;
	}
	
	/**
	 * Collects every row with the given comment_id, giving an empty list when nothing matches.
	 * Only an SQLiteException thrown while iterating is logged and swallowed, and the rows read so
	 * far are returned; the query call sits before the try, so its own failures propagate.
	 */
	public static List<DBCommentFile> restoreCommentFilesWithCommentId(Context context, String commentId){
		List<DBCommentFile> list = Lists.newArrayList();
		Cursor cursor = null;
		cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, Columns.COMMENT_ID + "= ? ", new String[]{commentId}, null);
		try{
			if(cursor != null){
				while(cursor.moveToNext()){
					DBCommentFile file = new DBCommentFile();
					file.restore(cursor);
					list.add(file);
				}
			}
		}catch(SQLiteException e){
			LogUtils.e(TAG, e.getMessage());
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * UI使用的删除文件方法
	 * @param context
	 * @param file
	 * @return
	 */
	public static int UIDelete(Context context, DBCommentFile file){
		// Returns the number of rows deleted or updated, so 0 means nothing changed in the
		// provider.
		int count = 0;
		if(file.mId == -1){//本地文件
			count = 0;
		}else{
			if(file.fileServerId == 0){//未上传到服务器的文件，直接删除
				count = context.getContentResolver().delete(ContentUris.withAppendedId(CONTENT_URI, file.mId),
						null, null);
			}else{//服务器上已存在的文件，只改标志位
				ContentValues values = new ContentValues();
				values.put(Columns.STATUS, STATUS_DELETED);
				count = context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, file.mId), values, null, null);
			}
		}
		return count;
	}
	
	
	/**
	 * Batch form of UIDelete that issues at most one delete and one update for the whole list.
	 */
	public static void UIDeletes(Context context, List<DBCommentFile> files){
		if(files == null || files.isEmpty()){
			return ;
		}
		List<Long> remoteCommentsIds = Lists.newArrayList();
		List<Long> localCommentsIds = Lists.newArrayList();
		
		// Files already on the server (fileServerId other than 0) are marked deleted. Files that
		// were never uploaded go to the delete branch.
		for(DBCommentFile file : files) {
			if (file.fileServerId != 0) {
				remoteCommentsIds.add(file.mId);
			} else {
				localCommentsIds.add(file.mId);
			}
		}
		// Joins ids into comma lists for IN clauses: files 5 and 9 with fileServerId 0 plus file 8
		// with fileServerId 42 give localIds "5,9" and remoteIds "8". An empty list joins to "",
		// which skips its statement below.
		String remoteIds = Joiner.on(",").join(remoteCommentsIds);
		String localIds = Joiner.on(",").join(localCommentsIds);
		
		if (!localIds.isEmpty()) {
			context.getContentResolver().delete(CONTENT_URI, Columns.ID + " IN ("
					+ localIds + ")", null);
		}

		if (!remoteIds.isEmpty()) {
			// 已保存的文件，将状态改为删除
			ContentValues values = new ContentValues();
			values.put(Columns.STATUS, STATUS_DELETED);
			context.getContentResolver().update(
					CONTENT_URI,
					values,
					Columns.ID + " IN ("+ remoteIds + ")", null);
		}
    }
	
	/**
	 * An mId of -1 skips the provider call entirely.
	 */
	public void delete(Context context){
		if (mId != -1){
			delete(context, CONTENT_URI, mId);
		}
	}
	
	/**
	 * 设置文件的已读标志
	 * @param context
	 * @param fileId 文件的服务器Id
	 * @param flag 已读标志
	 */
	public static void setReadFlag(Context context, long fileId, int flag){
		// A null context or a server id with no row leaves everything unchanged; otherwise the
		// whole row is rewritten from toContentValues carrying the new flag.
		if(context != null){
			DBCommentFile file = restoreCommentFileWithServerId(context, String.valueOf(fileId));
			if(file != null){
				file.readFlag = flag;
				file.update(context, file.toContentValues());
			}
		}
	}
	
	/**
	 * Returns the first row matching both conditions, or null when none matches, the cursor is
	 * null or an SQLiteException is caught while reading; the return inside try still closes the
	 * cursor through finally.
	 */
	public static DBCommentFile restoreWithCommentServerIdAndOrder(Context context, long commentServerId, int order){
		Cursor cursor = null;
		cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, Columns.COMMENT_ID + "= ? AND " + Columns.ORDER + " = ?", 
				new String[]{String.valueOf(commentServerId), String.valueOf(order)}, null);
		try{
			if(cursor != null){
				if(cursor.moveToNext()){
					DBCommentFile file = new DBCommentFile();
					file.restore(cursor);
					return file;
				}
			}
		}catch(SQLiteException e){
			LogUtils.e(TAG, e.getMessage());
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Lets Android rebuild DBCommentFile objects and arrays from a Parcel.
	 */
	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<DBCommentFile> CREATOR = new Parcelable.Creator<DBCommentFile>(){

		@Override
		public DBCommentFile createFromParcel(Parcel source) {
			return new DBCommentFile(source);
		}

		@Override
		public DBCommentFile[] newArray(int size) {
			return new DBCommentFile[size];
		}
	};
}
