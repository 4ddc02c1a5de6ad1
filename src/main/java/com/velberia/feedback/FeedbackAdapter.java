/*
 * Renders the feedback conversation as chat bubbles from a cursor, building a FeedbackMessage from
 * the current row in newView, bindView and getItemViewType. The message role picks both the layout
 * and the view type, so rows from each side are recycled only among themselves. bindView shows
 * either text or a decoded image and wires taps to the FeedbackController: resend, praise,
 * re-download of a failed image, or opening the full image in an external viewer. Results come
 * back through the listener passed in, and onDestroy drops the context and listener references.
 */
package com.velberia.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.filemanager.AnswerDialog;
import com.velberia.filemanager.FileManagerUtils;
import com.velberia.lighting.R;
import com.velberia.lighting.utils.FormattedDateBuilder;
import com.velberia.lighting.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

class FeedbackAdapter extends CursorAdapter {
    /**
     * One view type per Role constant; getItemViewType returns role.ordinal(), which always falls
     * in 0..count-1 as the framework requires.
     */
    private final int mViewTypeCount = FeedbackMessage.Role.values().length;
    private final LayoutInflater mInflater;
    private final FormattedDateBuilder mFormatBuilder;
    private BitmapDrawable mUserAvatar;
    private FeedbackController mFeedbackController;
    private FeedbackModel.OnMessageUpdateListener mOnMessageUpdateListener;
    private Context mContext;
    /**
     * Pixel limit per side; larger images are subsampled by a power of two in getBitmapByPath.
     */
    public static final int MAX_BMP_WIDTH_HEIGHT = 2048;

    public FeedbackAdapter(Context context, FeedbackController controller, FeedbackModel.OnMessageUpdateListener listener) {
        // Starts with a null cursor and flags 0, so the list stays empty until a cursor is swapped
        // in, and the adapter registers no content observer of its own.
        super(context, null, 0);
        this.mContext = context;
        this.mFeedbackController = controller;
        this.mOnMessageUpdateListener = listener;
        this.mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.mFormatBuilder = new FormattedDateBuilder(context);
        createUserAvatar(context, controller);
    }

    private void createUserAvatar(Context context, final FeedbackController controller) {
        // displayName starts empty, so the check below always passes and the avatar tile is always
        // drawn from the me_object_pronun string.
        String displayName = "";
        if (TextUtils.isEmpty(displayName)) {
            displayName = context.getResources().getString(R.string.me_object_pronun);
        }
        // Built once here and shared by every client-side row in bindView.
        this.mUserAvatar = new BitmapDrawable(LetterTile.getMeBitmap4Chat(context, displayName));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        FeedbackMessage message = new FeedbackMessage(cursor);
        // Must agree with getItemViewType so that a recycled view always has the layout matching
        // its message's role.
        int layout = message.role == FeedbackMessage.Role.ClientSide ? R.layout.feedback_item_mime : R.layout.feedback_item_theirs;
        View view = mInflater.inflate(layout, parent, false);
        // Caching the child views in the tag avoids findViewById lookups on every bind.
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        final FeedbackMessage message = new FeedbackMessage(cursor);
        ViewHolder holder = (ViewHolder) view.getTag();

        // Image and text share one row view, so each branch hides and clears the other field;
        // otherwise a recycled row could show stale content.
        if (message.type == FeedbackMessage.Type.Image) {
            holder.image.setVisibility(View.VISIBLE);
            Bitmap imageBmp;
            // Decoded synchronously during binding from the preview path; null means the file
            // could not be opened or decoded.
            imageBmp = getBitmapByPath(message.previewImagePath);
            if (imageBmp != null) {
                holder.image.setImageBitmap(imageBmp);
                holder.image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        // The viewer gets the raw full-size image, not the preview, and the MIME
                        // type is inferred from that same path.
                        Uri uri = Uri.parse("file://" + message.rawImagePath);
                        String type = FileManagerUtils.inferMimeType(message.rawImagePath, null);
                        Utils.setIntentDataAndTypeAndNormalize(intent, uri, type);
                        ((Activity) context).startActivityForResult(intent, Integer.MAX_VALUE);
                    }
                });
            } else {
                // On a failed decode a placeholder is shown, and tapping it re-downloads only this
                // message, using the adapter's listener and a fresh FeedbackDBOperator.
                holder.image.setImageResource(R.drawable.feedback_load_img_failed);
                holder.image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<FeedbackMessage> listMsg = new ArrayList<FeedbackMessage>(1);
                        listMsg.add(message);
                        mFeedbackController.reDownloadImageAsync(listMsg, mOnMessageUpdateListener, mContext, new FeedbackDBOperator(mContext));
                    }
                });
            }
            holder.text.setVisibility(View.GONE);
            holder.text.setText(null);
        } else {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(message.content);
            holder.image.setVisibility(View.GONE);
            holder.image.setImageBitmap(null);
        }
        // Client-side rows get the local avatar and a resend slot but no praise button; the other
        // side gets the service avatar and a praise button but no resend slot.
        if (message.role == FeedbackMessage.Role.ClientSide) {
            holder.headImage.setBackgroundDrawable(mUserAvatar);
            holder.praiseImage.setVisibility(View.GONE);
            holder.praiseImage.setOnClickListener(null);
            // A sent message keeps the resend slot INVISIBLE, so the space stays reserved; an
            // unsent one shows it and opens the confirmation dialog.
            if (message.sendstate == FeedbackMessage.SendState.Send) {
                holder.resendImage.setVisibility(View.INVISIBLE);
                holder.resendImage.setOnClickListener(null);
            } else {
                holder.resendImage.setVisibility(View.VISIBLE);
                holder.resendImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resendMessage(message);
                    }
                });
            }
        } else {
            holder.headImage.setBackgroundResource(R.drawable.service_header);
            holder.praiseImage.setVisibility(View.VISIBLE);
            // An already praised message shows the pressed icon with no listener, so tapping it
            // does nothing.
            if (message.praiseState == FeedbackMessage.PraiseState.Praised) {
                holder.praiseImage.setImageResource(R.drawable.feedback_praise_press);
                holder.praiseImage.setOnClickListener(null);
            } else {
                holder.praiseImage.setImageResource(R.drawable.feedback_praise_selector);
                holder.praiseImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        praiseMessage(message);
                    }
                });
            }
            // GONE here, unlike INVISIBLE on client rows, so these rows reserve no space for the
            // button.
            holder.resendImage.setVisibility(View.GONE);
            holder.resendImage.setOnClickListener(null);
        }

        holder.time.setText(mFormatBuilder.formatShortDate(message.dateline.getTime()));
    }


    /**
     * Decodes in two passes: a bounds-only pass fills outWidth and outHeight, then the real decode
     * uses an inSampleSize that brings each side under MAX_BMP_WIDTH_HEIGHT. Any exception or
     * OutOfMemoryError is printed and yields null.
     */
    private Bitmap getBitmapByPath(String rawImagePath){
        try{
            FileInputStream fs = null;
            Bitmap bm = null;
            BitmapFactory.Options bfOptions=new BitmapFactory.Options();
            bfOptions.inDither=false;
            // These flags let older Android versions reclaim the pixel memory; newer versions
            // ignore them.
            bfOptions.inPurgeable=true;
            bfOptions.inInputShareable=true;
            // A 32 KB scratch buffer reused by both decode passes.
            bfOptions.inTempStorage=new byte[32 * 1024];
            File file=new File(rawImagePath);
            try {
                // If opening fails, fs stays null, both decodes are skipped, and null is returned.
                fs=new FileInputStream(file);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            //TODO 不处理旋转

            try {
                if(fs!=null) {
                    bfOptions.inJustDecodeBounds=true;
                    // Only reads the dimensions; the flag must be reset afterwards, or the second
                    // decode would return no pixels.
                    BitmapFactory.decodeFileDescriptor(fs.getFD(), null,bfOptions);
                    bfOptions.inJustDecodeBounds=false;
                }

                // 图片过大时按2的倍数缩小后解码
                if(bfOptions.outWidth>MAX_BMP_WIDTH_HEIGHT || bfOptions.outHeight>MAX_BMP_WIDTH_HEIGHT){
                    // Ends at the smallest power of two with sample*2048 greater than both sides.
                    // For example, 5000x3000 goes 1 to 2 (2048<=5000), then 2 to 4 (4096<=5000),
                    // then stops (8192 exceeds both), giving sample 4 and roughly 1250x750.
                    int sample = 1;
                    while (sample*MAX_BMP_WIDTH_HEIGHT<=bfOptions.outWidth
                            || sample*MAX_BMP_WIDTH_HEIGHT<=bfOptions.outHeight){
                        sample = sample<<1;
                    }
                    bfOptions.inSampleSize = sample;
                }
                // decodeFileDescriptor leaves the descriptor position unchanged, so this second
                // pass reads the file from the start again.
                if(fs!=null) bm=BitmapFactory.decodeFileDescriptor(fs.getFD(), null,bfOptions);
                return bm;

            } catch (Throwable e) {
                e.printStackTrace();
            }finally{
                // Runs on every path, including the early return above, so the stream is closed.
                if(fs!=null){
                    try {
                        fs.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            return bm;

        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Only the positive button resends: it wraps the single message in a list and passes
     * resend=true to the controller. The negative button only dismisses the dialog.
     */
    private void resendMessage(final FeedbackMessage message) {
        final AnswerDialog dialog = new AnswerDialog(mContext);
        dialog.show();
        dialog.setTitleText(R.string.feedback_resend_title);
        dialog.setContainDividerDismiss();

        dialog.setNegativeClickListener(R.string.feedback_resend_cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositveClickListener(R.string.feedback_resend_ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FeedbackMessage> listMsg = new ArrayList<FeedbackMessage>(1);
                listMsg.add(message);
                mFeedbackController.sendMessageAsync(listMsg, mOnMessageUpdateListener, true);
                dialog.dismiss();
            }
        });
    }

    private void praiseMessage(FeedbackMessage message) {
        mFeedbackController.praiseMessage(message, mOnMessageUpdateListener, true);
    }

    @Override
    public int getItemViewType(int position) {
        // getItem returns the cursor moved to this position, so FeedbackMessage reads that row.
        Cursor cursor = (Cursor) getItem(position);
        FeedbackMessage message = new FeedbackMessage(cursor);
        return message.role.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return mViewTypeCount;
    }

    private static class ViewHolder {
        public View view;
        public ImageView image;
        public TextView text;
        /**
         * A TextView whose background carries the avatar drawable set in bindView.
         */
        public TextView headImage;
        public ImageView praiseImage;
        public ImageView resendImage;
        public TextView time;

        public ViewHolder(View view) {
            this.view = view;
            headImage = (TextView) view.findViewById(R.id.head_image);
            praiseImage = (ImageView) view.findViewById(R.id.feedback_zan);
            text = (TextView) view.findViewById(R.id.feedback_text);
            time = (TextView) view.findViewById(R.id.feedback_time);
            resendImage = (ImageView) view.findViewById(R.id.feedback_resend);
            image = (ImageView) view.findViewById(R.id.feedback_image);
        }
    }

    /**
     * Clears the context and listener references so the adapter no longer holds them once its
     * owner is gone.
     */
    public void onDestroy() {
        this.mContext = null;
        this.mOnMessageUpdateListener = null;
    }
}
