/*
 * Loads one task's comment rows through a support-library CursorLoader and hands each loaded
 * cursor to a CommentAdapter. onActivityCreated must run before onActivityDestroy, because it
 * fetches the LoaderManager that the destroy call uses. After that, the loader callbacks swap the
 * adapter's cursor in and out.
 */
package com.velberia.lighting.ui.controller;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.velberia.lighting.db.Comment;
import com.velberia.lighting.ui.adapter.CommentAdapter;

public class CommentListController implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int COMMENT_LOADER_ID = 3010;
    private FragmentActivity mActivity;
    private CommentAdapter mAdapter;
    private CursorLoader mCursorLoader;
    private LoaderManager mLoaderManager;
    private String taskServerId;


    public CommentListController(FragmentActivity activity, CommentAdapter adapter, String taskServerId) {
        // The adapter may be null, but the activity and task id may not; the id is later parsed
        // with Long.valueOf, so a non-numeric id fails only at load time.
        if (activity == null || TextUtils.isEmpty(taskServerId)) {
            throw new RuntimeException("activity shouldn't be null");
        }
        mActivity = activity;
        mAdapter = adapter;
        this.taskServerId = taskServerId;
   }

    public void onActivityCreated() {
        mLoaderManager = mActivity.getSupportLoaderManager();
        // If a loader with this id already exists it is reused; otherwise onCreateLoader builds
        // one.
        mLoaderManager.initLoader(COMMENT_LOADER_ID,null,this);
    }

    public void onActivityDestroy() {
        mLoaderManager.destroyLoader(COMMENT_LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The task id is used twice: it is appended as the URI's last path segment and bound as
        // the task_server_id selection argument.
        return new CursorLoader(mActivity, ContentUris.withAppendedId(Comment.LIST_CONTENT_URI, Long.valueOf(taskServerId)),new String[]{"_id", "content", "create_time", "task_server_id", "authorId", "state", "file_type", "comment_server_id", "name", "server_id", "avatar", "phone", "local_path", "url", "thumbnail_url", "type", "file_name", "read_flag"}, "task_server_id=?", new String[]{taskServerId}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // With no adapter, loaded data is simply ignored.
        if(mAdapter != null) {
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if(mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }
}
