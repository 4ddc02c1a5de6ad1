/*
 * Takes the task's last attachment as its voice and shows either the voice's length or a prompt to
 * record. It drives CareVoicePlayer and switches the row's icon between an animation while playing
 * and a still image. When a recording arrives through dataChanged, every other attachment is
 * deleted through the detail fragment and the task's count is lowered to match.
 * onLoadAttachmentFinished reads the voice again once attachments are loaded, and onDestroy stops
 * playback.
 */
package com.velberia.lighting.controller;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.fragment.BaseTaskDetailFragment;
import com.velberia.lighting.ui.fragment.CareTaskDetailFragment;
import com.velberia.lighting.utils.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The voice row of a care task's detail. A tap plays or stops the task's voice; with no voice yet,
 * or on a long press, an editable task opens the recorder of the host screen, and the recording
 * that comes back replaces the task's voice attachment (a care task's one attachment).
 */
public class CareTaskVoiceRecorderController implements View.OnClickListener, View.OnLongClickListener {

    private Fragment mFragment;
    private Context mContext;
    private View mContainer;
    private Task mTask;
    /**
     * When false, nothing starts the recorder, and a task without a voice hides the row.
     */
    private boolean mCanEdit;
    private TextView mDurationText;
    private ImageView mPlayerImage;
    private Attachment mVoice;

    public CareTaskVoiceRecorderController(Fragment fragment, Context context, View container,
            Task task, boolean canEdit) {
        mFragment = fragment;
        mContext = context;
        mContainer = container;
        mTask = task;
        mCanEdit = canEdit;
        mDurationText = (TextView) container.findViewById(R.id.care_voice_player_duration_tv);
        mPlayerImage = (ImageView) container.findViewById(R.id.care_voice_player_image);
        container.setOnClickListener(this);
        container.setOnLongClickListener(this);
        // Attachments may not be loaded yet at this point. onLoadAttachmentFinished looks the
        // voice up again later.
        mVoice = findVoice();
        updateView();
    }

    /**
     * A new recording was added to the task: it becomes the task's only voice.
     */
    public void dataChanged(Attachment attachment) {
        stopPlaying();
        // Every attachment except the new one is collected first, compared by identity, and
        // deleted in a second pass.
        List<Attachment> oldVoices = new ArrayList<>();
        for (Attachment old : mTask.mAttachments) {
            if (old != attachment) {
                oldVoices.add(old);
            }
        }
        // Old attachments are deleted only under a BaseTaskDetailFragment host. Under any other
        // host, mVoice still switches to the new recording, but the old attachments stay.
        if (mFragment instanceof BaseTaskDetailFragment) {
            BaseTaskDetailFragment detailFragment = (BaseTaskDetailFragment) mFragment;
            for (Attachment old : oldVoices) {
                detailFragment.deleteAttachment(old);
                // For example, with attachments [old, new] and a count of 2, one deletion leaves
                // the count at 1.
                mTask.mAttachmentCount--;
            }
            detailFragment.setEditFlag();
        }
        mVoice = attachment;
        updateView();
    }

    public void onLoadAttachmentFinished(boolean createBySelf) {
        mVoice = findVoice();
        updateView();
    }

    public void onDestroy() {
        stopPlaying();
    }

    @Override
    public void onClick(View v) {
        // nullToEmpty keeps a null path out of the File constructor, which throws on null.
        if (mVoice != null && new File(Strings.nullToEmpty(mVoice.path)).exists()) {
            CareVoicePlayer player = CareVoicePlayer.getInstance(mContext);
            // A tap while the player reports playing always stops playback rather than restarting
            // it.
            if (player.isPlaying()) {
                stopPlaying();
            } else {
                // Both listeners are set before each play, so the icon goes back to the still
                // image at the end of playback or on an error.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        setPlaying(false);
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        setPlaying(false);
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });
                player.play(mVoice.path);
                // The icon follows the player's actual state, so a play that fails to start leaves
                // the still image in place.
                setPlaying(player.isPlaying());
            }
        } else if (mVoice == null && mCanEdit) {
            startRecorder();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!mCanEdit) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
        startRecorder();
        return true;
    }

    private void startRecorder() {
        // Playback is stopped first so it does not run on while recording.
        stopPlaying();
        if (mFragment instanceof CareTaskDetailFragment) {
            ((CareTaskDetailFragment) mFragment).startRecorder();
        }
    }

    private void stopPlaying() {
        CareVoicePlayer.getInstance(mContext).stop();
        setPlaying(false);
    }

    private void setPlaying(boolean playing) {
        if (mPlayerImage != null) {
            mPlayerImage.setImageResource(playing ? R.anim.care_voice_player_anim
                    : R.drawable.care_voice_player_default);
            // An AnimationDrawable stays on its first frame until start is called.
            if (mPlayerImage.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) mPlayerImage.getDrawable()).start();
            }
        }
    }

    /**
     * A care task's attachment is its voice.
     */
    private Attachment findVoice() {
        if (mTask.mAttachments == null || mTask.mAttachments.isEmpty()) {
            return null;
        }
        // With attachments [a, b], the voice is b.
        return mTask.mAttachments.get(mTask.mAttachments.size() - 1);
    }

    /**
     * The row shows the voice's length; without a voice it shows only to a task that may record.
     */
    private void updateView() {
        // The row is hidden only when there is no voice and the task cannot be edited.
        mContainer.setVisibility(mVoice != null || mCanEdit ? View.VISIBLE : View.GONE);
        if (mDurationText != null) {
            File file = mVoice == null ? null : new File(Strings.nullToEmpty(mVoice.path));
            if (file != null && file.exists()) {
                // The voice's length is read from the file itself and formatted as seconds.
                mDurationText.setText(CommonUtil.getSecondStringFromSecond(
                        CommonUtil.getMusicLength(mContext, file)));
            } else if (mVoice == null) {
                mDurationText.setText(R.string.record_string_record);
            } else {
                // A voice whose file no longer exists shows an empty duration.
                mDurationText.setText("");
            }
        }
    }
}
