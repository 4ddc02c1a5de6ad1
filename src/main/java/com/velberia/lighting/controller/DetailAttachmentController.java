/*
 * Drives the attachment section of a task detail screen: a summary row with an icon and a fold
 * arrow, and a grid showing up to three attachments plus, when the task's owner and creator match,
 * a trailing delete cell. The constructor looks up the row's views through the fragment, and
 * refreshAttachmentRow, the adapter and the fold and expand animators all read the same task's
 * attachment list. Tapping a cell opens an image, marks a missing file and starts a sync, plays or
 * stops audio through one shared MediaPlayer, or, in delete mode, asks the fragment to delete the
 * attachment. dataChanged and LoadAttachmentTask refill the adapter, loading from the database in
 * the background when the task's in-memory list is empty.
 */
package com.velberia.lighting.controller;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.fragment.CommonTaskDetailFragment;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetailAttachmentController {

    private static final String TAG = "DetailAttachment";

    /**
     * Normal mode: tapping an attachment cell opens, downloads or plays it.
     */
    public static final int MODE_NORMAL = 0;
    /**
     * Delete mode: attachment cells show their delete marker and a tap deletes through the
     * fragment; the delete cell or setAttMode switches between the two modes.
     */
    public static final int MODE_DELETE = 1;

    /**
     * Supplies the views, strings, edit permission, layout inflater, edit flag and deletion used
     * throughout this controller.
     */
    private CommonTaskDetailFragment mFragment;

    /** Saves the grid view of the attachments. */
    private GridView mGridView;
    /** Indicates whether the attachment layout is folded or not. */
    private boolean mAttachmentFolded = true;
    /** Saves the height of the grid view before folding. */
    private int mCatchedHeight = 0;
    /**
     * Stays null when the constructor gets a null task, until dataChanged creates it on its
     * non-empty branch.
     */
    private GridViewAdapter mGridViewAdapter;
    /** The layout of the attachment row. */
    private View mAttachmentLayout;
    private ImageView mAttachmentIcon;
    private Context mContext;
    /** The layout displaying the attachment information. */
    private TextView mAttachmentDisplayView;
    /** The image view indicating the attachment layout folded or not. */
    private ImageView mAttachmentArrow;
    /** The mediaplayer for playing music. */
    private MediaPlayer mMediaPlayer;
    /** The image view of last played voice. */
    private ImageView mLastPlayMusic;
    /** The length view of last played voice. */
    private Chronometer mLastPlayLength;
    /** The path of last played voice. */
    private String mLastPlayPath;
    /** The task in the detail. */
    private Task mTask;

    /**
     * Holds bitmaps scaled by SmallBitmapLoadTask, keyed by file path; LruCache's default sizeOf
     * counts 1 per entry, so this keeps ten bitmaps.
     */
    private BitMapLRUCache mBitmapCache = new BitMapLRUCache(10);

    /**
     * The fragment's views must already exist, since every findViewById result is used without a
     * check. With a null task the adapter is not created and the summary text is not set here.
     */
    public DetailAttachmentController(CommonTaskDetailFragment fragment, GridView gridView,
            Task task) {
        mFragment = fragment;
        mContext = mFragment.getActivity();
        mGridView = gridView;
        mAttachmentLayout = fragment.findViewById(R.id.task_detail_common_attachment_container);
        mAttachmentDisplayView = (TextView) fragment.findViewById(R.id.attachment_text);
        mAttachmentIcon = (ImageView) fragment.findViewById(R.id.attachment_icon);
        mAttachmentArrow = (ImageView) fragment.findViewById(R.id.attachments_layout_arrow);
        // The arrow toggles between the two animations; each animation sets mAttachmentFolded
        // itself when it starts.
        mAttachmentArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mAttachmentFolded) {
                    expandAttachmentLayout();
                } else {
                    foldAttachmentLayout();
                }
            }

        });
        mTask = task;
        LogUtils.w(TAG, "task.id: " + (mTask != null ? String.valueOf(mTask.mId) : "null"));
        if (task != null) {
            mGridViewAdapter = new GridViewAdapter(mTask.mAttachments);
            gridView.setAdapter(mGridViewAdapter);
            refreshAttachmentRow();
        }
    }

    /**
     * Builds the summary text from the task's list, which requires mTask to be non-null. The shown
     * count is capped at 3 to match the grid's cell limit, so 5 attachments format as "3". With no
     * attachments an editable task gets empty text and a read-only one gets the no-attachment
     * string.
     */
    public void refreshAttachmentRow() {
        String s = "";
        if (mTask.mAttachments != null && mTask.mAttachments.size() > 0) {
            s = mFragment.getString(R.string.attachment_text);
            s = String.format(s, (Math.min(mTask.mAttachments.size(), 3) + ""));
        } else if (!mFragment.getCanEdit()) {
            s = mFragment.getString(R.string.no_attachment_text);
        }
        mAttachmentDisplayView.setText(s);

        // The highlighted icon pair is used only when the task is editable and text was set, which
        // for an editable task happens only when attachments exist.
        if (mFragment.getCanEdit() && !TextUtils.isEmpty(s)) {
            mAttachmentIcon.setImageResource(R.drawable.detail_file_prs);
            mAttachmentArrow.setImageResource(R.drawable.detail_more_nor_c);
        } else {
            mAttachmentIcon.setImageResource(R.drawable.detail_file_nor);
            mAttachmentArrow.setImageResource(R.drawable.detail_more_nor);
        }

        // The arrow is hidden when there is nothing to expand, so the fold and expand animations
        // can only be started while attachments exist.
        mAttachmentArrow.setVisibility(
                mTask.mAttachments == null || mTask.mAttachments.size() == 0 ?
                        ImageView.GONE : ImageView.VISIBLE);
    }

    /**
     * Shows the first three attachments of its list. When the owner equals the creator, one more
     * cell follows them and acts as the delete toggle. mMode is shared by every cell, and each
     * change to it redraws the whole grid.
     */
    private class GridViewAdapter extends BaseAdapter {

        List<Attachment> mAttachments;
        private ImageLoader mImageLoader;
        private int mMode = MODE_NORMAL;

        /**
         * Configures and initialises the global ImageLoader each time an adapter is built;
         * displayImage in fillData needs it initialised before the first cell is bound.
         */
        public GridViewAdapter(List<Attachment> attachments) {
            this.mAttachments = attachments;
            mImageLoader = ImageLoader.getInstance();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    mContext)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .build();
            ImageLoader.getInstance().init(config);
        }

        /**
         * Case-insensitive comparison after turning nulls into empty strings, so two null values
         * count as a match and the delete cell is shown.
         */
        private boolean isCreatedByMyself(String owner, String creator) {
            return Strings.nullToEmpty(owner).equalsIgnoreCase(Strings.nullToEmpty(creator));
        }

        @Override
        public int getCount() {
            if (mAttachments == null || mAttachments.size() == 0) {
                return 0;
            } else {
                // Example: 5 attachments with owner equal to creator gives min(3, 5) + 1 = 4
                // cells, the last being the delete cell. An empty or null list returns 0, so no
                // delete cell appears either.
                int count = Math.min(3, mAttachments.size());
                if (isCreatedByMyself(mTask.mOwner, mTask.mCreator)) {
                    // One extra cell for the delete button
                    count += 1;
                }
                return count;
            }
        }

        /**
         * Replaces the list reference rather than copying it, so later changes to the passed list
         * show up on the next redraw.
         */
        public void setData(List<Attachment> attachments) {
            this.mAttachments = attachments;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end of the list, that is the delete cell, map to null.
            return position < mAttachments.size() ? mAttachments.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The delete cell reports -1 as its id.
            return position < mAttachments.size() ? mAttachments.get(position).mId : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every position and convertView is ignored, so each holder
            // and its click listeners belong to exactly one position.
            View view = mFragment.getLayoutInflater(null).inflate(
                    R.layout.attachment_item_layout, null);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
            fillData(position, holder);
            return view;
        }

        /**
         * Binds one cell: either the delete toggle, or an attachment's icon, label, delete marker
         * and click handler.
         */
        private void fillData(final int position, final ViewHolder holder) {
            // The last position is the delete cell only when getCount added one for owner equal to
            // creator; otherwise the last position is a real attachment.
            if (isCreatedByMyself(mTask.mOwner, mTask.mCreator)
                    && position == getCount() - 1) {
                holder.imageView.setImageResource(R.drawable.btn_delete_attachment);
                holder.deleteText.setText(R.string.delete);
                holder.deleteText.setVisibility(View.VISIBLE);
                holder.deleteImage.setVisibility(View.GONE);
                holder.lengthText.setVisibility(View.GONE);
                holder.rootView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Flips the shared mode and redraws so every attachment cell shows or
                        // hides its delete marker at once.
                        if (mMode == MODE_NORMAL) {
                            mMode = MODE_DELETE;
                        } else {
                            mMode = MODE_NORMAL;
                        }
                        notifyDataSetChanged();
                    }
                });
            } else {
                // Positions reaching here are below the attachment count, because getCount caps
                // real cells at three and the extra cell took the branch above.
                final Attachment attachment = mAttachments.get(position);
                if (null != attachment) {
                    if (mMode == MODE_DELETE) {
                        holder.deleteImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.deleteImage.setVisibility(View.GONE);
                    }
                    holder.rootView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // In normal mode the action depends on the stored path: an empty path
                            // or a file missing on disk marks the attachment and starts a sync, an
                            // existing image opens in the picture viewer, an existing file with an
                            // audio extension toggles playback, and any other existing file goes
                            // to openAttachment.
                            if (mMode == MODE_NORMAL) {
                                if (!TextUtils.isEmpty(attachment.path)) {
                                    File file = new File(
                                            attachment.path);
                                    // The image check here uses the stored type field, while the
                                    // cell's icon further down uses the type derived from the
                                    // name.
                                    if (attachment.type.equalsIgnoreCase(
                                            Attachment.TYPE.IMAGE.toString())
                                            && file.exists()) {
                                        CommonUtil.openPicture(mContext,
                                                holder.imageView, attachment.path);
                                    } else if (!file.exists()) {
                                        // Missing locally: mark the attachment for download
                                        ContentValues cv = new ContentValues();
                                        cv.put("state", 2);
                                        attachment.update(mContext, cv);
                                        CommonUtil.syncAttachment(mContext);
                                    } else {
                                        // The extension is the text after the last dot; for
                                        // "/sd/a.MP3" it is "MP3", compared without case. A path
                                        // with no dot skips playback and falls through to
                                        // openAttachment.
                                        int index = attachment.path
                                                .lastIndexOf(".");
                                        if (index >= 0) {
                                            String postFix = attachment.path
                                                    .substring(
                                                            index + 1,
                                                            attachment.path.length());
                                            if (postFix
                                                    .equalsIgnoreCase("avi")
                                                    || postFix
                                                            .equalsIgnoreCase("wav")
                                                    || postFix
                                                            .equalsIgnoreCase("mp3")
                                                    || postFix
                                                            .equalsIgnoreCase("amr")
                                                    || postFix
                                                            .equalsIgnoreCase("ogg")
                                                    || postFix
                                                            .equalsIgnoreCase("wma")) {
                                                // Any playback in progress makes this tap a stop,
                                                // even when the tapped cell is a different
                                                // attachment: the previously playing cell's icon and
                                                // chronometer are reset and the tapped cell does not
                                                // start playing.
                                                if (mMediaPlayer != null
                                                        && mMediaPlayer
                                                                .isPlaying()) {
                                                    if (mLastPlayMusic != null) {
                                                        mLastPlayMusic
                                                                .setImageResource(R.drawable.detail_icon_annex_sound_nor);
                                                    }
                                                    mMediaPlayer.stop();
                                                    mMediaPlayer.release();
                                                    // Resumes the other players that were paused when
                                                    // this playback started.
                                                    CommonUtil
                                                            .reStartOtherPlayer(mContext);
                                                    mLastPlayLength
                                                            .stop();
                                                    holder.imageView
                                                            .setImageResource(R.drawable.detail_icon_annex_sound_nor);
                                                    // The stopped cell's label goes back to the full
                                                    // length of the file that was playing, read from
                                                    // mLastPlayPath.
                                                    mLastPlayLength
                                                            .setText(CommonUtil
                                                                    .getLengthFromSeconds(CommonUtil
                                                                            .getMusicLength(
                                                                                    mContext,
                                                                                    new File(
                                                                                            mLastPlayPath))));
                                                    // A released MediaPlayer cannot be used again, so
                                                    // clearing the field makes the next tap build a new
                                                    // one.
                                                    mMediaPlayer = null;
                                                    return;
                                                } else {
                                                    holder.imageView
                                                            .setImageResource(R.drawable.detail_icon_annex_sound_pres);
                                                    // An existing player that is not playing is reused
                                                    // rather than replaced.
                                                    if (mMediaPlayer == null) {
                                                        mMediaPlayer = new MediaPlayer();
                                                    }
                                                    // On completion the cell's chronometer stops and
                                                    // shows the file's full length again, the icon
                                                    // returns to normal, other players resume, and the
                                                    // player is released and cleared so the next tap
                                                    // creates a new one.
                                                    mMediaPlayer
                                                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                                                @Override
                                                                public void onCompletion(
                                                                        MediaPlayer mp) {
                                                                    mLastPlayMusic = null;
                                                                    holder.lengthText
                                                                            .stop();
                                                                    holder.imageView
                                                                            .setImageResource(R.drawable.detail_icon_annex_sound_nor);
                                                                    holder.lengthText
                                                                            .setText(CommonUtil
                                                                                    .getLengthFromSeconds(CommonUtil
                                                                                            .getMusicLength(
                                                                                                    mContext,
                                                                                                    new File(
                                                                                                            attachment.path))));
                                                                    CommonUtil
                                                                            .reStartOtherPlayer(mContext);
                                                                    mp.release();
                                                                    mMediaPlayer = null;
                                                                }
                                                            });

                                                    // Resets the cell the same way as completion without
                                                    // releasing the player; returning false makes
                                                    // MediaPlayer go on to call the completion listener,
                                                    // which does the release and clearing.
                                                    mMediaPlayer
                                                            .setOnErrorListener(new MediaPlayer.OnErrorListener() {

                                                                @Override
                                                                public boolean onError(
                                                                        MediaPlayer mp,
                                                                        int what,
                                                                        int extra) {
                                                                    mLastPlayMusic = null;
                                                                    holder.lengthText
                                                                            .stop();
                                                                    holder.imageView
                                                                            .setImageResource(R.drawable.detail_icon_annex_sound_nor);
                                                                    holder.lengthText
                                                                            .setText(CommonUtil
                                                                                    .getLengthFromSeconds(CommonUtil
                                                                                            .getMusicLength(
                                                                                                    mContext,
                                                                                                    new File(
                                                                                                            attachment.path))));
                                                                    CommonUtil
                                                                            .reStartOtherPlayer(mContext);
                                                                    return false;
                                                                }
                                                            });
                                                    // The chronometer counts up from now, so the label
                                                    // shows elapsed playback time while the file plays.
                                                    holder.lengthText
                                                            .setBase(SystemClock
                                                                    .elapsedRealtime());
                                                    holder.lengthText
                                                            .start();
                                                    // Remembered so that a later tap on any cell can
                                                    // reset this cell's icon and label when it stops
                                                    // playback.
                                                    mLastPlayMusic = holder.imageView;
                                                    mLastPlayLength = holder.lengthText;
                                                    mLastPlayPath = attachment.path;
                                                    // Other audio is paused before this file starts, and
                                                    // resumed on stop, completion or error.
                                                    CommonUtil
                                                            .pauseOtherPlayer(mContext);

                                                    CommonUtil
                                                            .startPlayVoice(
                                                                    mMediaPlayer,
                                                                    attachment.path,
                                                                    mContext);
                                                    return;
                                                }
                                            }
                                        }
                                        // Reached for an existing non-image file whose extension
                                        // is not one of the listed audio types, or that has no
                                        // extension at all.
                                        CommonUtil.openAttachment(mContext,
                                                file);
                                    }
                                } else {
                                    // An empty path gets the same marking and sync as a file
                                    // missing on disk.
                                    ContentValues cv = new ContentValues();
                                    cv.put("state", 2);
                                    attachment.update(mContext, cv);
                                    CommonUtil.syncAttachment(mContext);
                                }
                            } else {
                                // Only real attachment positions are deleted; the grid is redrawn
                                // and the summary count refreshed afterwards in either case.
                                if (position < mAttachments.size()) {
                                    mFragment.deleteAttachment(attachment);
                                }
                                notifyDataSetChanged();
                                refreshAttachmentRow();
                            }
                        }
                    });
                    // The cell's icon comes from the type that getAttachmentType derives from the
                    // name: an existing image file is drawn by ImageLoader with its label hidden,
                    // and every other case shows a type icon with the label visible.
                    String path = Strings.nullToEmpty(attachment.path);
                    boolean isImageType = CommonUtil.getAttachmentType(attachment.name)
                            .equals(Attachment.TYPE.IMAGE.toString());
                    boolean isFileExist = new File(path).exists();
                    // The label defaults to the name; music cells replace it with a duration
                    // below.
                    holder.lengthText.setText(attachment.name);
                    if (isFileExist && isImageType) {
                        // attachment.path is non-null here, because an existing file can only come
                        // from a non-empty path.
                        String picUri = Uri.fromFile(new File(attachment.path)).toString();
                        mImageLoader.displayImage(picUri, holder.imageView);
                        holder.lengthText.setVisibility(View.GONE);
                    } else {
                        holder.lengthText.setVisibility(View.VISIBLE);
                        // With an empty name no type icon is set, so the cell keeps whatever image
                        // the inflated layout gives it.
                        if (!TextUtils.isEmpty(attachment.name)) {
                            if (CommonUtil.getAttachmentType(attachment.name).equals(
                                    Attachment.TYPE.DOC.toString()))
                                holder.imageView.setImageResource(R.drawable.detail_icon_annex_word);
                            else if (CommonUtil.getAttachmentType(attachment.name).equals(
                                    Attachment.TYPE.XLS.toString()))
                                holder.imageView.setImageResource(R.drawable.detail_icon_annex_excel);
                            else if (CommonUtil.getAttachmentType(attachment.name).equals(
                                    Attachment.TYPE.PPT.toString()))
                                holder.imageView.setImageResource(R.drawable.detail_icon_annex_ppt);
                            else if (CommonUtil.getAttachmentType(attachment.name).equals(
                                    Attachment.TYPE.MUSIC.toString())) {
                                holder.imageView.setImageResource(R.drawable.detail_icon_annex_sound_nor);
                                // A music cell's label shows the file's length when the file is on
                                // disk, and "00:00" when it is not.
                                File audioFile = new File(Strings.nullToEmpty(attachment.path));
                                if (audioFile.exists()) {
                                    holder.lengthText.setText(CommonUtil.getLengthFromSeconds(
                                            CommonUtil.getMusicLength(mContext, audioFile)));
                                } else {
                                    holder.lengthText.setText("00:00");
                                }
                            } else if (CommonUtil.getAttachmentType(attachment.name).equals(
                                    Attachment.TYPE.PDF.toString()))
                                holder.imageView.setImageResource(R.drawable.detail_icon_annex_pdf);
                            else
                                holder.imageView.setImageResource(R.drawable.detail_icon_annex_unknown);
                            holder.deleteText.setVisibility(View.GONE);
                        }
                    }
                    // The delete text belongs only to the delete cell, so any named attachment
                    // cell hides it.
                    if (!TextUtils.isEmpty(attachment.name)) {
                        holder.deleteText.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Setting the mode it already has does nothing; a real change redraws every cell.
         */
        public void setMode(int mode) {
            if (mMode != mode) {
                mMode = mode;
                if (mTask != null) {

                }
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Holds one inflated cell's subviews, looked up once per cell and read by fillData and the
     * click handlers it installs.
     */
    public class ViewHolder {
        /** The root view. */
        public View rootView;
        /** The image view displaying attachment. */
        public ImageView imageView;
        /** The other view displaying attachment. */
        public Chronometer lengthText;
        /** The image view indicating deleting. */
        public ImageView deleteImage;
        /** The text view indicating deleting. */
        public TextView deleteText;

        public ViewHolder(View view) {
            this.rootView = view;
            this.imageView = (ImageView) view
                    .findViewById(R.id.attachment_image);
            this.deleteImage = (ImageView) view.findViewById(R.id.delete_image);
            this.lengthText = (Chronometer) view.findViewById(R.id.record_length);
            this.deleteText = (TextView) view.findViewById(R.id.delete_Text);
        }
    }

    /**
     * Records the grid's measured height first, then animates from 1 to 0: the height and alpha
     * shrink together while the arrow turns from 90 to 0 degrees. For a 400 px grid at value 0.25
     * the height is 100 px, alpha 0.25 and rotation 22.5. The flag changes as the animation
     * starts, so a second tap during it runs the opposite animation.
     */
    private void foldAttachmentLayout() {
        int duration = mContext.getResources().getInteger(
                R.integer.attachment_expand_animation_duration);
        mCatchedHeight = mGridView.getMeasuredHeight();

        ValueAnimator animator = ValueAnimator.ofFloat(1.0F, 0.0F);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentAlpha = (Float) animation.getAnimatedValue();
                setViewHeight(mGridView, (int) (mCatchedHeight * currentAlpha));
                mGridView.setAlpha(currentAlpha);
                mAttachmentArrow.setRotation(90 * currentAlpha);
            }

        });

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                mGridView.setVisibility(View.VISIBLE);
                // The container takes no clicks while the animation runs; clicking comes back on
                // end or cancel.
                mAttachmentLayout.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE at the end removes the grid from layout once its height has reached zero.
                mGridView.setVisibility(View.GONE);
                mAttachmentLayout.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAttachmentLayout.setClickable(true);
            }
        });

        animator.start();
        mAttachmentFolded = true;
    }

    /**
     * Grows the height from zero up to the height recorded by the last fold, with alpha and arrow
     * rotation following the same value, then switches to WRAP_CONTENT at the end so the grid
     * takes its natural size.
     */
    private void expandAttachmentLayout() {
        int duration = mContext.getResources().getInteger(
                R.integer.attachment_expand_animation_duration);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(
                duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentAlpha = (Float) animation.getAnimatedValue();
                mGridView.setAlpha(currentAlpha);
                setViewHeight(mGridView, (int) (mCatchedHeight * currentAlpha));
                mAttachmentArrow.setRotation(90 * currentAlpha);
            }

        });

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                mGridView.setVisibility(View.VISIBLE);
                mAttachmentLayout.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // set height to wrap_content so the grid view is no longer limited
                setViewHeight(mGridView, ViewGroup.LayoutParams.WRAP_CONTENT);
                mAttachmentLayout.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAttachmentLayout.setClickable(true);
            }
        });

        animator.start();
        mAttachmentFolded = false;
    }

    /**
     * Writes into the view's existing LayoutParams, so the view must already be in a layout that
     * gave it params.
     */
    private void setViewHeight(View target, int height) {
        ViewGroup.LayoutParams layout = target.getLayoutParams();
        layout.height = height;
        target.setLayoutParams(layout);
    }

    /**
     * Rebinds the adapter to the list the task now holds and refreshes the summary row.
     */
    public void onLoadAttachmentFinished(boolean createBySelf) {
        if (mGridViewAdapter != null) {
            mGridViewAdapter.setData(mTask.mAttachments);
        }
        refreshAttachmentRow();
    }

    public View getGridView() {
        return mGridView;
    }

    /**
     * When the task has no attachments in memory, the argument is not used and a background load
     * refills the task and adapter; otherwise the given list is bound, creating the adapter on
     * first use, and the fragment is flagged as edited. The summary refresh at the end runs at
     * once, before any background load finishes; the load refreshes it again when done.
     */
    public void dataChanged(List<Attachment> attachments) {
        if (mTask.mAttachments == null || mTask.mAttachments.size() <= 0) {
            LoadAttachmentTask task = new LoadAttachmentTask();
            // The load's onPostExecute uses mGridViewAdapter directly, so this path needs the
            // adapter to exist already, as it does when the constructor received a task.
            task.execute(mTask.mId);
        } else {
            if (mGridViewAdapter == null) {
                mGridViewAdapter = new GridViewAdapter(attachments);
                mGridView.setAdapter(mGridViewAdapter);
            }
            dirtyTask();
            mGridViewAdapter.setData(attachments);
        }
        refreshAttachmentRow();
    }

    /**
     * Flags the fragment as edited only while it is attached and its activity is alive and not
     * finishing; otherwise it only logs.
     */
    private void dirtyTask() {
        if (mFragment == null || mFragment.getActivity() == null
                || mFragment.getActivity().isFinishing() || mFragment.isDetached()) {
            LogUtils.w(TAG, "is dying or dead");
        } else {
            mFragment.setEditFlag();
        }
    }

    /**
     * Does nothing until the adapter exists.
     */
    public void setAttMode(int mode) {
        if (mGridViewAdapter != null)
            mGridViewAdapter.setMode(mode);
    }

    /**
     * trimToSize is public only from API 17; trimming to zero evicts every entry, so entryRemoved
     * recycles each cached bitmap. The field is then nulled, so SmallBitmapLoadTask must not run
     * after this.
     */
    public void onDestroy() {
        if (mBitmapCache.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mBitmapCache.trimToSize(0);
        }
        mBitmapCache = null;
    }

    /**
     * Recycles every bitmap as it leaves the cache, whether evicted, removed or replaced, so a
     * bitmap taken from the cache must not be drawn after its entry leaves.
     */
    public class BitMapLRUCache extends LruCache<String, Bitmap> {

        public BitMapLRUCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            oldValue.recycle();
        }
    }

    /**
     * Decodes the path in params[0] scaled by processBitmap with 250 by 250 off the UI thread,
     * caches it under that path unless an entry already exists, then on the UI thread shows it or
     * a generic picture icon when decoding gave nothing.
     */
    public class SmallBitmapLoadTask extends AsyncTask<String, Integer, Boolean> {

        private ImageView mImageView;
        private Bitmap smallBitmap;

        public SmallBitmapLoadTask(ImageView imageView) {
            this.mImageView = imageView;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                smallBitmap = CommonUtil.processBitmap(params[0],
                        250, 250, 0);
                // An entry already cached under the path is kept, and the new bitmap is only
                // shown, not stored.
                if (smallBitmap != null && mBitmapCache.get(params[0]) == null) {
                    mBitmapCache.put(params[0], smallBitmap);
                }
            } catch (Exception e) {
                // Any failure leaves smallBitmap null, so onPostExecute shows the fallback icon;
                // the result is always true and is not read.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (smallBitmap != null) {
                mImageView.setImageBitmap(smallBitmap);
            } else {
                mImageView.setImageResource(R.drawable.detail_icon_annex_picture);
            }

        }
    }

    /**
     * Reads every attachment of the task id in params[0] on a background thread; back on the UI
     * thread it replaces the task's list, rebinds the adapter and refreshes the summary.
     */
    public class LoadAttachmentTask extends AsyncTask<Long, Integer, Boolean> {
        private ArrayList<Attachment> data;
        @Override
        protected Boolean doInBackground(Long... params) {
            data = Task.getAllAttachments(mContext,
                    params[0]);
            return true;
        }

        @Override
        protected void onPostExecute(
                Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mTask.mAttachments = data;
            // setData already redraws, so the notify call that follows repeats that redraw.
            mGridViewAdapter.setData(data);
            mGridViewAdapter.notifyDataSetChanged();
            refreshAttachmentRow();
        }
    }

}
