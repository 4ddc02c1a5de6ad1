/*
 * Builds its view in code rather than from a layout, as a weighted ListView above an input bar. On
 * activity creation it loads the task by the local id argument. Only when that task has a server
 * id does it start the comment controller and take over the bar's send button and Enter key. A
 * sent comment is built locally, queued as a user action, and the input is cleared. onDestroy
 * stops the controller only when one was created.
 */
package com.velberia.lighting.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Comment;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.adapter.CommentAdapter;
import com.velberia.lighting.ui.controller.CommentListController;
import com.velberia.lighting.ui.view.BottomInputBar;
import com.velberia.logger.LogUtils;

/**
 * The comment pane of a synced task (argument "taskId", the local id): the task's comments,
 * loaded by CommentListController into a CommentAdapter, above a BottomInputBar whose send writes
 * a comment. The comment is stored through ActionManager and uploaded by the sync.
 */
public class ChatFragment extends Fragment {

    private static final String TAG = "ChatFragment";
    private static final String ARG_TASK_ID = "taskId";

    /**
     * Null until onActivityCreated loads it; it can stay null when no task has the given local id.
     */
    private Task mTask;
    private ListView mListView;
    private BottomInputBar mInputBar;
    private EditText mContent;
    /**
     * Created only for a synced task, so it stays null otherwise and onDestroy checks for that.
     */
    private CommentListController mCommentListController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        mListView = new ListView(getActivity());
        mListView.setDivider(null);
        // ALWAYS_SCROLL keeps the list at its last row whenever rows are added, such as a comment
        // just sent.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Height 0 with weight 1 makes the list take all the height the input bar leaves free.
        root.addView(mListView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mInputBar = new BottomInputBar(getActivity());
        root.addView(mInputBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments the id is 0, which is passed to restoreContentWithId like any other
        // id.
        long taskId = getArguments() != null ? getArguments().getLong(ARG_TASK_ID) : 0L;
        mTask = Task.restoreContentWithId(getActivity(), taskId);
        CommentAdapter adapter = new CommentAdapter(getActivity(), R.layout.row_received_message,
                null, new String[0], new int[0], 0);
        // The adapter is set before the sync check, so even an unsynced task gets a list with an
        // adapter.
        mListView.setAdapter(adapter);
        // Comments are keyed by the server id, so a task that has none, or no task at all, gets an
        // empty list and a hidden input bar, and the controller is never started.
        if (mTask == null || TextUtils.isEmpty(mTask.mServerId)) {
            LogUtils.w(TAG, "no comments for a task that is not synced: " + taskId);
            mInputBar.setVisibility(View.GONE);
            return;
        }
        mCommentListController = new CommentListController(getActivity(), adapter, mTask.mServerId);
        mCommentListController.onActivityCreated();

        // The bar's own send and Enter would make a new task; here they write a comment.
        mContent = (EditText) mInputBar.findViewById(R.id.bottom_bar_content);
        mInputBar.findViewById(R.id.bottom_bar_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        mContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed only while the field holds text; otherwise it falls through to
                // the default handling. Both key down and key up return true, but only key up
                // sends, so one press sends one comment.
                if (keyCode == KeyEvent.KEYCODE_ENTER && mContent.getText().length() > 0) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        sendComment();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The comment is the current user's, not yet on the server; the list shows it as soon as it
     * is stored.
     */
    private void sendComment() {
        // Trimmed, so input made only of whitespace counts as empty and sends nothing.
        String text = mContent.getText().toString().trim();
        // With no stored user server id there is no author, so nothing is queued.
        String me = MailPrefs.get(getActivity()).getLatestUserServerID();
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(me)) {
            return;
        }
        Comment comment = new Comment();
        // Both ids are stored as longs parsed from their string forms.
        comment.taskServerId = Long.parseLong(mTask.mServerId);
        comment.content = text;
        comment.authorId = Long.parseLong(me);
        comment.createTime = System.currentTimeMillis();
        comment.status = Comment.STATUS_NOT_UPLOADED;
        comment.readFlag = Comment.READ_FLAG_READ;
        ActionManager.getInstance(getActivity().getApplicationContext()).put2FUAQ(
                new ActionManager.UserAction(
                        ActionManager.UserAction.TYPE_ACTION_COMMENT_ADD_FROM_LOCAL,
                        comment, -1, mTask.mServerId, null));
        // The field is cleared after queuing, so a further Enter on the now empty field is not
        // consumed and sends nothing.
        mContent.setText("");
        mInputBar.closeKeyPad();
    }

    @Override
    public void onDestroy() {
        if (mCommentListController != null) {
            // The controller exists only for a synced task, hence the null check before stopping
            // it.
            mCommentListController.onActivityDestroy();
        }
        super.onDestroy();
    }
}
