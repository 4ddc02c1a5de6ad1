/*
 * Renders a cursor of comments as a chat-style list, choosing one of sixteen declared row kinds
 * per row and filling it from named cursor columns. getItemViewType reads the row's file_type,
 * type and authorId columns to pick a kind. createView inflates the matching layout once and
 * caches its child views in a ViewHolder tag, and initView fills that holder from the current
 * cursor row. getView depends on getItemViewType having already moved the cursor to the requested
 * position. The adapter is also the playback callback for audio rows, and it refreshes the list on
 * playback events.
 */
package com.velberia.lighting.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.PlayStateCallback;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.DBAsyncLoader;
import com.velberia.logger.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends SimpleCursorAdapter implements PlayStateCallback {
    private static final String TAG = "CommentAdapter";

    /**
     * Received-row kinds run from 0 to 7. A row written by the current user adds
     * COMMENT_TYPE_COUNT, so sent kinds run from 8 to 15.
     */
    private static final int COMMENT_TYPE_TEXT = 0;// 普通文本
    private static final int COMMENT_TYPE_IMAGE = 1;// 图片
    private static final int COMMENT_TYPE_VIDEO = 2;// 视频
    private static final int COMMENT_TYPE_AUDIO = 3;// 语音
    private static final int COMMENT_TYPE_LOCATION = 4;// 地理位置
    private static final int COMMENT_TYPE_BUSINESS_CARD = 5;// 名片
    private static final int COMMENT_TYPE_FILE = 6;// 附件
    private static final int COMMENT_TYPE_STATUS = 7;// 状态
    /**
     * Offset between received and sent kinds; getViewTypeCount doubles it to 16.
     */
    private static final int COMMENT_TYPE_COUNT = COMMENT_TYPE_STATUS + 1;

    private static final String MIME_IMAGE = "image";
    private static final String MIME_AUDIO = "audio";
    private static final String MIME_VIDEO = "video";


    /**
     * Current user's server id, read once at construction. It is compared with authors by parsing
     * it as a long, so a null or non-numeric value makes every row count as received.
     */
    private String mMe;
    private Context mContext;


    public CommentAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.mContext = context;
        mMe = MailPrefs.get(context).getLatestUserServerID();
    }

    @Override
    public int getItemViewType(int position) {
        // Stays the text kind when neither file_type nor type gives a match, including when type
        // is null or empty.
        int type = COMMENT_TYPE_TEXT;

        Cursor c = getCursor();
        // Positions the shared cursor. getView reads this same row afterwards without moving the
        // cursor again, so this call must come first.
        c.moveToPosition(position);

        int typeIndex = -1;
        typeIndex = c.getColumnIndex("file_type");
        // A file_type of 1 marks a status row. It skips the MIME check and the sent offset, so
        // status rows are kind 7 whoever wrote them.
        if (typeIndex != -1 && c.getInt(typeIndex) == 1) {
            type = COMMENT_TYPE_STATUS;
        } else {
            typeIndex = c.getColumnIndex("type");
            if (typeIndex != -1) {
                // 检测type字段
                String typeString = c.getString(typeIndex);
                if (!TextUtils.isEmpty(typeString)) {
                    // Matches by MIME prefix after lowercasing. For example, "Image/JPEG" becomes
                    // "image/jpeg" and maps to COMMENT_TYPE_IMAGE, while any other non-empty value
                    // such as "application/pdf" becomes COMMENT_TYPE_FILE.
                    typeString = typeString.toLowerCase();
                    if (typeString.startsWith(MIME_IMAGE)) {
                        type = COMMENT_TYPE_IMAGE;
                    } else if (typeString.startsWith(MIME_AUDIO)) {
                        type = COMMENT_TYPE_AUDIO;
                    } else if (typeString.startsWith(MIME_VIDEO)) {
                        type = COMMENT_TYPE_VIDEO;
                    } else {
                        type = COMMENT_TYPE_FILE;
                    }

                }
            }

            boolean fromMe = isFromMe(c);
            // Example: an audio comment by the current user yields 3 + 8 = 11, and the same
            // comment from someone else stays 3.
            type = fromMe ? type + COMMENT_TYPE_COUNT : type;
        }
        return type;
    }

    private boolean isFromMe(Cursor c) {
        boolean fromMe = false;
        long authorId = 0L;
        // Without an authorId column the author id stays 0, so the row counts as sent only if mMe
        // parses to 0.
        int uIdIndex = c.getColumnIndex("authorId");
        if (uIdIndex != -1) {
            authorId = c.getLong(uIdIndex);
        }
        try {
            // Long.valueOf throws for a null or non-numeric mMe. The catch logs it and leaves
            // fromMe false.
            Long myId = Long.valueOf(mMe);
            fromMe = myId.longValue() == authorId;
        } catch (Exception e) {
            LogUtils.w(TAG, "Who are you?");
        }
        return fromMe;
    }

    /**
     * Same comparison against an author id that is already known; status rows use it with the
     * from_user value taken from their JSON content.
     */
    private boolean isFromMe(long id) {
        boolean fromMe = false;
        try {
            Long myId = Long.valueOf(mMe);
            fromMe = myId.longValue() == id;
        } catch (Exception e) {
            LogUtils.w(TAG, "Who are you?");
        }
        return fromMe;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the highest kind getItemViewType can return, 15, so that ListView hands back
        // a recycled view of the same kind.
        return COMMENT_TYPE_COUNT * 2;
    }

    private View createView(int type) {
        // Kinds with no case in the switch below, such as file (6) and sent file (14), keep this
        // received text layout.
        int laytoutId = R.layout.row_received_message;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (type) {
            case COMMENT_TYPE_TEXT:
                laytoutId = R.layout.row_received_message;
                break;
            case COMMENT_TYPE_IMAGE:
                laytoutId = R.layout.row_received_picture;
                break;
            case COMMENT_TYPE_VIDEO:
                laytoutId = R.layout.row_received_video;
                break;
            case COMMENT_TYPE_AUDIO:
                laytoutId = R.layout.row_received_voice;
                break;
            case COMMENT_TYPE_LOCATION:
                laytoutId = R.layout.row_received_location;
                break;
            case COMMENT_TYPE_BUSINESS_CARD:
                laytoutId = R.layout.row_received_business_card;
                break;
            case COMMENT_TYPE_STATUS:
            case COMMENT_TYPE_COUNT + COMMENT_TYPE_STATUS:
                laytoutId = R.layout.row_task_status_notification;
                break;
            case COMMENT_TYPE_TEXT + COMMENT_TYPE_COUNT:// 自己发的普通消息
                laytoutId = R.layout.row_sent_message;
                break;
            case COMMENT_TYPE_IMAGE + COMMENT_TYPE_COUNT:// 自己发的图片消息
                laytoutId = R.layout.row_sent_picture;
                break;
            case COMMENT_TYPE_VIDEO + COMMENT_TYPE_COUNT:// 自己发的视频消息
                laytoutId = R.layout.row_sent_video;
                break;
            case COMMENT_TYPE_AUDIO + COMMENT_TYPE_COUNT:// 自己发的语音消息
                laytoutId = R.layout.row_sent_voice;
                break;
            case COMMENT_TYPE_LOCATION + COMMENT_TYPE_COUNT:// 发送地理位置
                laytoutId = R.layout.row_sent_location;
                break;
            case COMMENT_TYPE_BUSINESS_CARD + COMMENT_TYPE_COUNT:// 自己发的名片
                laytoutId = R.layout.row_sent_business_card;
                break;
        }

        // 通过inflater获得item布局
        View v = inflater.inflate(laytoutId, null);
        ViewHolder holder = new ViewHolder();
        // The holder is stored as the view's tag so that recycled rows skip findViewById; getView
        // reads it back on every bind.
        v.setTag(holder);

        // 找到item中各个控件
        switch (type) {
            case COMMENT_TYPE_TEXT:
            case COMMENT_TYPE_COUNT + COMMENT_TYPE_TEXT:
                holder.mTextView = (TextView) v.findViewById(R.id.tv_chatcontent);
                holder.mDate = (TextView) v.findViewById(R.id.timestamp);
                holder.mAvatar = (ImageView) v.findViewById(R.id.iv_userhead);
                holder.mStatus = (ImageView) v.findViewById(R.id.msg_status);
                holder.mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
                break;
            case COMMENT_TYPE_IMAGE:
            case COMMENT_TYPE_COUNT + COMMENT_TYPE_IMAGE:
                holder.mImage = (ImageView) v.findViewById(R.id.image);
                holder.mDate = (TextView) v.findViewById(R.id.timestamp);
                holder.mAvatar = (ImageView) v.findViewById(R.id.iv_userhead);
                holder.mStatus = (ImageView) v.findViewById(R.id.msg_status);
                holder.mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
                break;
            case COMMENT_TYPE_AUDIO:
            case COMMENT_TYPE_COUNT + COMMENT_TYPE_AUDIO:
                holder.mImage = (ImageView) v.findViewById(R.id.iv_voice);
                holder.mVoiceViewLayout = v.findViewById(R.id.voice_layout);
                holder.mDate = (TextView) v.findViewById(R.id.timestamp);
                holder.mAvatar = (ImageView) v.findViewById(R.id.iv_userhead);
                holder.mStatus = (ImageView) v.findViewById(R.id.msg_status);
                holder.mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
                holder.mTextView = (TextView) v.findViewById(R.id.tv_length);
                holder.mUnreadFlag = (ImageView) v.findViewById(R.id.msg_status);
                break;
            case COMMENT_TYPE_STATUS:
            case COMMENT_TYPE_COUNT + COMMENT_TYPE_STATUS:
                holder.mTextView = (TextView) v.findViewById(R.id.tv_chatcontent);
                holder.mDate = (TextView) v.findViewById(R.id.timestamp);
                break;
            default:
                break;
        }

        return v;
    }

    private void initView(ViewHolder holder, Cursor c, int type) {
        // Sent and received kinds share one binder per content type. For audio, isSent is true
        // only for kind 11.
        switch (type) {
            case COMMENT_TYPE_TEXT:
            case COMMENT_TYPE_COUNT + COMMENT_TYPE_TEXT:
                initTextView(holder, c);
                break;
            case COMMENT_TYPE_IMAGE:
            case COMMENT_TYPE_COUNT + COMMENT_TYPE_IMAGE:
                initImageView(holder, c);
                break;
            case COMMENT_TYPE_AUDIO:
            case COMMENT_TYPE_COUNT + COMMENT_TYPE_AUDIO:
                initAudioView(holder, c, COMMENT_TYPE_AUDIO != type);
                break;
            case COMMENT_TYPE_STATUS:
            case COMMENT_TYPE_COUNT + COMMENT_TYPE_STATUS:
                initStatusView(holder, c);
                break;
            default:
                break;
        }
    }

    private void initImageView(ViewHolder holder, Cursor c) {
        int localPathIndex = c.getColumnIndex("local_path");

        final String fileLocalPath;
        if (localPathIndex != -1) {
            fileLocalPath = c.getString(localPathIndex);
        } else {
            fileLocalPath = "";
        }

        // 检查本地文件是否存在
        File localFile = new File(Strings.nullToEmpty(fileLocalPath));
        if (localFile.exists()) {
            String fileLocation = Uri.fromFile(localFile).toString();
            ImageLoader.getInstance().displayImage(fileLocation, holder.mImage,
                    CommonUtil.getCommentImageOption(R.drawable.chat_icon_picture));
        } else {
            int thumbIndex = c.getColumnIndex("thumbnail_url");
            if (thumbIndex != -1) {
                String fileUrlThumbnail = c.getString(thumbIndex);
                ImageLoader.getInstance().displayImage(fileUrlThumbnail, holder.mImage,
                        CommonUtil.getCommentImageOption(R.drawable.chat_icon_picture));
            }
        }

        int indexId = c.getColumnIndex("comment_server_id");
        // Captured for the click listener; it is 0 when the column is missing.
        final long serverId;
        if (indexId != -1) {
            serverId = c.getLong(indexId);
        } else {
            serverId = 0;
        }

        // A new listener is set on every bind, replacing the one from whatever row this recycled
        // view showed before.
        holder.mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Existence is checked again at click time, so a file downloaded after binding
                // opens directly instead of starting another download.
                File image = new File(Strings.nullToEmpty(fileLocalPath));
                if (image.exists()) {
                    CommonUtil.openPicture(mContext, holder.mImage, fileLocalPath);
                } else {
                    CommonUtil.downloadCommentWithServerId(mContext, serverId);
                }
            }
        });

        int avatarIndex = c.getColumnIndex("avatar");
        if (avatarIndex != -1) {
            String avatarUrl = c.getString(avatarIndex);
            ImageLoader.getInstance().displayImage(avatarUrl, holder.mAvatar,
                    CommonUtil.getImageOption(R.drawable.chat_list_avatar_man));
        }

        int stateIndex = c.getColumnIndex("state");
        if (stateIndex != -1) {
            int progressState = c.getInt(stateIndex);
            // States 1 and 3 show the progress bar and every other state hides it. A missing state
            // column leaves the visibility from the previous bind.
            if (progressState == 1 || progressState == 3) {
                holder.mProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    private void initAudioView(ViewHolder holder, Cursor c, boolean isSent) {
        int avatarIndex = c.getColumnIndex("avatar");
        if (avatarIndex != -1) {
            String avatarUrl = c.getString(avatarIndex);
            ImageLoader.getInstance().displayImage(avatarUrl, holder.mAvatar,
                    CommonUtil.getImageOption(R.drawable.chat_list_avatar_man));
        }

        int indexId = c.getColumnIndex("comment_server_id");
        final long id;
        if (indexId != -1) {
            id = c.getLong(indexId);
        } else {
            id = 0L;
        }

        int localPathIndex = c.getColumnIndex("local_path");
        // If the row has no local_path column, the length label and click listener are not set for
        // this row.
        if (localPathIndex != -1) {
            final String fileLocalPath = Strings.nullToEmpty(c.getString(localPathIndex));
            // 检查本地文件是否存在
            File audio = new File(fileLocalPath);
            if (audio.exists()) {
                long audioLength = CommonUtil.getMusicLength(mContext, audio);
                holder.mTextView.setVisibility(View.VISIBLE);
                // The length gets a '' suffix, so 12 shows as 12''. When the file is absent the
                // label is made INVISIBLE rather than GONE, so it keeps its space.
                holder.mTextView.setText(String.valueOf(audioLength) + "\'\'");
            } else {
                holder.mTextView.setVisibility(View.INVISIBLE);
            }

            holder.mVoiceViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes this adapter as the callback, so playback events refresh the list and
                    // onAudioError can request a download by the same id.
                    CommonUtil.playAudio(mContext, id, fileLocalPath, CommentAdapter.this);
                }
            });
        }

        // Sent rows never show the unread flag. Received rows show it only when read_flag is 0,
        // and they keep the earlier state if that column is missing.
        if (isSent) {
            holder.mUnreadFlag.setVisibility(View.GONE);
        } else {
            int readFlagIndex = c.getColumnIndex("read_flag");
            if (readFlagIndex != -1) {
                int readFlag = c.getInt(readFlagIndex);
                if (readFlag == 0) {
                    holder.mUnreadFlag.setVisibility(View.VISIBLE);
                } else {
                    holder.mUnreadFlag.setVisibility(View.GONE);
                }
            }
        }

        int stateIndex = c.getColumnIndex("state");
        if (stateIndex != -1) {
            int progressState = c.getInt(stateIndex);
            if (progressState == 1 || progressState == 3) {
                holder.mProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a status event. content must be JSON with event_type and from_user, or the
     * JSONException is caught and the text is cleared.
     */
    private void initStatusView(ViewHolder holder, Cursor c) {
        int index = c.getColumnIndex("content");
        if (index != -1) {
            String content = c.getString(index);
            try {
                final JSONObject o = new JSONObject(content);
                // The result is unused; the call only requires event_type to be present, because a
                // missing key throws JSONException and the row text is cleared.
                o.getString("event_type");
                long from = o.getLong("from_user");

                // 用户名称
                String name = "轻醒用户";
                index = c.getColumnIndex("name");
                if (index != -1) {
                    name = c.getString(index);
                }
                // When the previous value is empty, the name falls back to phone and then to
                // server_id. A current-user author then overrides all of these with R.string.you.
                if (TextUtils.isEmpty(name)) {
                    index = c.getColumnIndex("phone");
                    name = c.getString(index);
                }
                if (TextUtils.isEmpty(name)) {
                    index = c.getColumnIndex("server_id");
                    name = c.getString(index);
                }

                boolean fromMe = isFromMe(from);
                if (fromMe) {
                    name = mContext.getString(R.string.you);
                }

                // 评论内容
                String s = o.getString("comment");

                String fromServerId = String.valueOf(from);

                // The text is filled through DBAsyncLoader instead of being set here, using the
                // author's server id, the resolved name and the comment text.
                DBAsyncLoader.loadTextFromDB(fromServerId, name, s, holder.mTextView, mContext);
            } catch (JSONException e) {
                e.printStackTrace();
                // Drops a pending load for the row this view showed before, so it cannot write
                // that row's text back over the cleared text.
                holder.mTextView.setTag(null);
                holder.mTextView.setText("");
            } catch (IllegalArgumentException e) {
                // Only logged, so the view keeps whatever text it held before.
                e.printStackTrace();
            }
        } else {
            // With no content column, the text is cleared so a recycled view shows nothing from
            // its previous row.
            holder.mTextView.setText("");
        }
    }

    private void initTextView(ViewHolder holder, Cursor c) {
        int index = c.getColumnIndex("content");
        if (index != -1) {
            String content = c.getString(index);
            // A null content shows as an empty text view.
            holder.mTextView.setText(content);
        }

        index = c.getColumnIndex("avatar");
        if (index != -1) {
            String avatarUrl = c.getString(index);
            ImageLoader.getInstance().displayImage(avatarUrl, holder.mAvatar,
                    CommonUtil.getImageOption(R.drawable.chat_list_avatar_man));
        }

        int stateIndex = c.getColumnIndex("state");
        if (stateIndex != -1) {
            int progressState = c.getInt(stateIndex);
            if (progressState == 1 || progressState == 3) {
                holder.mProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Besides choosing the layout, this call moves the cursor to position, and initView below
        // relies on that.
        int type = getItemViewType(position);
        // A non-null convertView already has this kind, because ListView recycles views per
        // getItemViewType.
        if (convertView == null) {
            convertView = createView(type);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Cursor cursor = getCursor();
        initView(holder, cursor, type);

        return convertView;
    }

    /**
     * Per-row cache of child views; any field that a kind's layout does not fill stays null.
     */
    static class ViewHolder {
        TextView mTextView;
        TextView mDate;
        ImageView mImage;
        ImageView mAvatar;
        ImageView mStatus;
        ProgressBar mProgressBar;
        View mVoiceViewLayout;
        ImageView mUnreadFlag;
    }

    @Override
    public void onPlaying() {
        // Each playback event rebinds the visible rows, so audio rows redraw with current data.
        notifyDataSetChanged();
    }

    @Override
    public void onComplete() {
        notifyDataSetChanged();
    }

    @Override
    public void onError() {
        notifyDataSetChanged();
    }

    @Override
    public void onPlayed() {
        notifyDataSetChanged();
    }

    @Override
    public void onAudioError(long id) {
        // Reacts to an audio error by requesting a download of the comment with that server id.
        CommonUtil.downloadCommentWithServerId(mContext, id);
    }
}
