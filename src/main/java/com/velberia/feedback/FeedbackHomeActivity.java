/*
 * The feedback chat screen, built in code. The list fills all height above an input bar that holds
 * a picture button, a text box and a send button. On create it shows the stored messages and
 * starts a server check; each later update from the model refreshes the list again. Text is sent
 * as one message. Picked pictures are first compressed in the background and then sent as one
 * image message each.
 */
package com.velberia.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velberia.filemanager.FileManager;
import com.velberia.lighting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback conversation: the messages with the service's answers, a text box, and a picture
 * button that picks pictures with FileManager.
 */
public class FeedbackHomeActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Request code for the picture picker, matched in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private FeedbackController mController;
    private FeedbackAdapter mAdapter;
    private ListView mListView;
    private EditText mInput;
    private ImageButton mPickImage;
    /**
     * Set in onDestroy; refresh checks it because model callbacks are posted to the main thread
     * and can arrive after the screen is gone.
     */
    private boolean mDestroyed;
    /**
     * One listener object is shared by the adapter and by every send, so each update ends in
     * refresh.
     */
    private final FeedbackModel.OnMessageUpdateListener mUpdateListener = new FeedbackModel.OnMessageUpdateListener() {
        @Override
        public void onMessageUpdate() {
            refresh();
        }
    };

    /**
     * The account is passed as an extra and read back in onCreate.
     */
    public static void start(FragmentActivity activity, String account) {
        Intent intent = new Intent(activity, FeedbackHomeActivity.class);
        intent.putExtra(FeedbackConstant.EXTRA_ACCOUNT, account);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(FeedbackConstant.EXTRA_ACCOUNT);
        mController = new FeedbackController(this, account, account);
        // 8 dp in pixels; at density 2.0 that is 16 px on each side of the input bar.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mListView = new ListView(this);
        mListView.setDivider(null);
        // The list scrolls to the bottom whenever its data changes, so the newest message stays in
        // view.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Height 0 with weight 1 gives the list all the space the input bar does not use.
        root.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputBar = new LinearLayout(this);
        inputBar.setPadding(padding, padding, padding, padding);
        mPickImage = new ImageButton(this);
        mPickImage.setImageResource(android.R.drawable.ic_menu_gallery);
        mPickImage.setOnClickListener(this);
        inputBar.addView(mPickImage);
        mInput = new EditText(this);
        inputBar.addView(mInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText(R.string.send);
        send.setOnClickListener(this);
        inputBar.addView(send);
        root.addView(inputBar);
        setContentView(root);

        mAdapter = new FeedbackAdapter(this, mController, mUpdateListener);
        mListView.setAdapter(mAdapter);
        // Shows the stored messages at once, before the check with the server returns.
        refresh();
        FeedbackModel.getInstance(this).checkMessagesAsync(this, new FeedbackModel.OnCheckMessageListener() {
            @Override
            public void onCheckResult(boolean hasNewMessage) {
                refresh();
            }
        });
    }

    /**
     * Shows the kept messages; what is on the screen counts as read.
     */
    private void refresh() {
        // Callbacks can arrive while the screen is closing or after it is destroyed; in that case
        // the adapter is left alone.
        if (isFinishing() || mDestroyed) {
            return;
        }
        // Marking as read comes before the query, so the new cursor already holds read rows.
        mController.markAllMessageRead();
        mAdapter.changeCursor(mController.queryAllMessages());
    }

    @Override
    public void onClick(View v) {
        // Only the picture button and the send button have this listener, so any other view is the
        // send button.
        if (v == mPickImage) {
            Intent intent = new Intent(this, FileManager.class);
            intent.putExtra(FileManager.EXTRA_LOADER_ID, FileManager.LOADER_IMAGES);
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            String content = mInput.getText().toString().trim();
            // Text that is empty or only spaces sends nothing, and the box is left as it was.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            // A new message is text from the client side by default, so only the content has to be
            // set.
            FeedbackMessage message = new FeedbackMessage();
            message.content = content;
            List<FeedbackMessage> messages = new ArrayList<FeedbackMessage>(1);
            messages.add(message);
            // false marks these messages as new.
            mController.sendMessageAsync(messages, mUpdateListener, false);
            mInput.setText(null);
            mController.hideSoftKeyboard(this, mInput.getWindowToken());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled pick and a missing result intent.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null) {
            return;
        }
        List<String> paths = data.getStringArrayListExtra(FileManager.EXTRA_SELECTED_FILES);
        if (paths == null || paths.isEmpty()) {
            return;
        }
        // The empty list is filled by the compression step and handed back to the listener.
        mController.compressImageAsync(paths, new ArrayList<FeedbackImage>(),
                new FeedbackModel.OnCompressCompletedListener() {
                    @Override
                    public void onCompressCompleted(List<FeedbackImage> images) {
                        // Pictures that could not be decoded or written are not in the list, so
                        // each entry here becomes one image message.
                        List<FeedbackMessage> messages = new ArrayList<FeedbackMessage>(images.size());
                        for (FeedbackImage image : images) {
                            FeedbackMessage message = new FeedbackMessage();
                            message.type = FeedbackMessage.Type.Image;
                            message.rawImagePath = image.rawPath;
                            message.previewImagePath = image.previewPath;
                            messages.add(message);
                        }
                        // If no picture survived compression, nothing is sent.
                        if (!messages.isEmpty()) {
                            mController.sendMessageAsync(messages, mUpdateListener, false);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // The adapter gets a null cursor before its own clean-up runs.
        mAdapter.changeCursor(null);
        mAdapter.onDestroy();
    }
}
