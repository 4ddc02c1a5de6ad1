package com.velberia.lighting.utils.speech;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.logger.LogUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one request: the understander is destroyed on its first callback, so a
 * later process call skips understanding and builds the task from the raw text.
 */
public class UnderstanderHelper {

    private final String TAG = "UnderstanderUtils";

    /**
     * Null when creation failed or after the first callback destroyed it; process checks it to
     * choose between understanding and the direct fallback.
     */
    private TextUnderstander mUnderstander;
    private Context mContext;
    private TaskCreateListener mListener;
    /**
     * When true, created tasks are opened in the UI; it is checked in createAndStartTask and again
     * in startTask.
     */
    private boolean mStartTask;

    /**
     * Values of the datetime slot's type field, compared ignoring case; only the basic and
     * interval types supply date and time strings.
     */
    private static final String DT_BASIC = "DT_BASIC";
    private static final String DT_INTERVAL = "DT_INTERVAL";
    private static final String DT_ORIGINAL = "DT_ORIGINAL";

    /**
     * Codes handed to the listener: ERR_NO_NONE comes with a task, ERR_NO_TEXT with a null task.
     */
    public static final int ERR_NO_NONE = 0;
    public static final int ERR_NO_TEXT = 1;

    public interface TaskCreateListener {
        public void onResult(int err, Task task);
    }

    public UnderstanderHelper(Context context, boolean startTask, TaskCreateListener listener) {
        mContext = context;
        mListener = listener;
        mStartTask = startTask;

        // The init callback only logs its code; a null return is handled in process by building
        // the task without understanding.
        mUnderstander = TextUnderstander.createTextUnderstander(mContext, new InitListener() {
            @Override
            public void onInit(int errCode) {
                LogUtils.w(TAG, "TextUnderstander init errcode: " + errCode);
            }
        });

        if (mUnderstander == null) {
            LogUtils.w(TAG, "Create text understander failed!");
        }
    }

    private void destroyUnderStander() {
        if (mUnderstander != null) {
            mUnderstander.destroy();
            mUnderstander = null;
        }
    }

    /**
     * Keeps the original text so a task can still be built from it when understanding returns no
     * result or fails.
     */
    class TodoUnderstander implements TextUnderstanderListener {

        private String mText;

        public TodoUnderstander(String text) {
            mText = text;
        }

        @Override
        public void onResult(UnderstanderResult understanderResult) {
            LogUtils.w(TAG, "understander onResult: " + understanderResult);
            // Freed before any further work so that, on every path that follows, mUnderstander is
            // null and the service is released.
            destroyUnderStander();
            if (understanderResult != null) {
                String result = understanderResult.getResultString();
                LogUtils.w(TAG, result);
                processUnderstandResult(result);
            } else {
                // A null result falls back to a task built from the raw text, with no date
                // parsing.
                createStartAndReportTask(mText);
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            destroyUnderStander();
            // Checked here because createAndStartTask on empty text would already report
            // ERR_NO_TEXT, and the report below would then add a second callback with a null task.
            if (TextUtils.isEmpty(mText)) {
                processResult(ERR_NO_TEXT, null);
            } else {
                Task t = createAndStartTask(mText);
                processResult(ERR_NO_NONE, t);
                LogUtils.w(TAG, "understander onError: " + speechError);
            }
        }
    }

    /**
     * Returns at once when understanding starts; the listener is called later from the callback,
     * or synchronously when there is no understander.
     */
    public void process(String text) {
        if (mUnderstander != null) {
            mUnderstander.understandText(text, new TodoUnderstander(text));
        } else {
            createStartAndReportTask(text);
        }
    }

    /**
     * Reports a new task as ERR_NO_NONE. Empty text has already been reported as ERR_NO_TEXT by
     * createTask, so nothing more is reported for it.
     */
    private void createStartAndReportTask(String text) {
        Task t = createAndStartTask(text);
        if (t != null) {
            processResult(ERR_NO_NONE, t);
        }
    }

    /**
     * Returns null for empty text after reporting ERR_NO_TEXT itself, so callers must not report
     * that case again. Title and content both take the full text, creator and owner are the latest
     * user server ID, and the sync flag is SYNC_ADD.
     */
    private Task createTask(String text) {
        Task task = null;
        if (TextUtils.isEmpty(text)) {
            LogUtils.w(LogUtils.TAG, "invalid context or title when calling createTask");
            processResult(ERR_NO_TEXT, null);
        } else {
            task = new Task();
            task.mCreator = MailPrefs.get(mContext).getLatestUserServerID();
            task.mCreateTime = System.currentTimeMillis();
            task.setTitle(text);
            task.mContent = text;
            task.mOwner = task.mCreator;
            task.mSyncFlag = Task.SYNC_ADD;
        }
        return task;
    }

    private Task createAndStartTask(String text) {
        Task task = createTask(text);
        // Starts the task immediately; paths that may add a reminder time first use createTask and
        // call startTask afterwards.
        if (mStartTask) {
            startTask(task);
        }
        return task;
    }

    private void startTask(Task task) {
        if (mStartTask && task != null) {
            UiUtilities.startNewTask(mContext, task);
        }
    }

    /**
     * A null listener turns every report into a no-op.
     */
    private void processResult(int err, Task task) {
        if (mListener != null) {
            mListener.onResult(err, task);
        }
    }

    /**
     * Expects a JSON object with "text" and "rc", and "semantic.slots.datetime" when rc is 0.
     * Without semantic or slots the task goes on without a reminder time; a result without text
     * or rc is reported as ERR_NO_TEXT.
     */
    private void processUnderstandResult(String result) {
        String text;
        if (TextUtils.isEmpty(result)) {
            processResult(ERR_NO_TEXT, null);
        } else {
            try {
                JSONObject obj = new JSONObject(result);
                // getString and getInt throw when a key is missing, which lands in the outer catch
                // and reports ERR_NO_TEXT.
                text = obj.getString("text");
                if (TextUtils.isEmpty(text)) {
                    processResult(ERR_NO_TEXT, null);
                } else {
                    int rc = obj.getInt("rc");
                    Task t = null;
                    // Any nonzero rc skips the semantic part: the task is built from the returned
                    // text, started at once and reported.
                    if (rc != 0) {
                        t = createAndStartTask(text);
                        processResult(ERR_NO_NONE, t);
                    } else {
                        t = createTask(text);
                        if (t == null) {
                            processResult(ERR_NO_TEXT, null);
                        } else {
                            JSONObject semantic = obj.optJSONObject("semantic");
                            if (semantic == null) {
                                LogUtils.w(TAG, "no semantic");
                                processResult(ERR_NO_NONE, t);
                            } else {

                                JSONObject slots = semantic.optJSONObject("slots");
                                if (slots == null) {
                                    LogUtils.w(TAG, "no slots");
                                    processResult(ERR_NO_NONE, t);
                                } else {

                                    String srcDateStr = null;
                                    String srcTimeStr = null;

                                    try {
                                        // getJSONObject throws when datetime is absent, and
                                        // getString throws when date or time is missing, even for
                                        // a basic type that has a date. The inner catch then
                                        // leaves the task without a reminder, and it is still
                                        // started and reported below.
                                        JSONObject dt = slots.getJSONObject("datetime");
                                        if (dt != null) {
                                            String type = dt.getString("type");
                                            if (DT_BASIC.equalsIgnoreCase(type)) {
                                                srcDateStr = dt.getString("date");
                                                srcTimeStr = dt.getString("time");
                                            } else if (DT_INTERVAL.equalsIgnoreCase(type)) {
                                                srcDateStr = dt.getString("date");
                                                srcTimeStr = dt.getString("time");
                                            } else if (DT_ORIGINAL.equalsIgnoreCase(type)) {
                                                // no date information is taken from this type
                                            } else {
                                                LogUtils.w(TAG, "unknown date time type:" + type);
                                            }

                                            StringBuilder dateTimeStr = new StringBuilder();
                                            // Reached for DT_ORIGINAL, unknown types or an empty
                                            // date; the task is started and reported with no
                                            // reminder time, and the early return keeps the shared
                                            // start and report below from running a second time.
                                            if (TextUtils.isEmpty(srcDateStr)) {
                                                LogUtils.w(TAG, "no date");
                                                startTask(t);
                                                processResult(ERR_NO_NONE, t);
                                                return;
                                            } else {
                                                dateTimeStr.append(srcDateStr);
                                            }

                                            // With a time the string reads date, space, time, and
                                            // must match the yyyy-MM-dd HH:mm:ss pattern below to
                                            // parse.
                                            if (!TextUtils.isEmpty(srcTimeStr)) {
                                                dateTimeStr.append(" ").append(srcTimeStr);
                                            }

                                            ParsePosition pp = new ParsePosition(0);
                                            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            // parse with a ParsePosition returns null instead of
                                            // throwing when the text does not match. A date with
                                            // no time part fails at the missing space, so no
                                            // reminder is set, while extra text after the seconds
                                            // is ignored.
                                            Date bDate = fmt.parse(dateTimeStr.toString(), pp);
                                            LogUtils.w(TAG, "START DATE: " + bDate);
                                            if (bDate != null) {
                                                // Reminder and end time are set to the same instant
                                                // in epoch milliseconds.
                                                t.mRemindTime = bDate.getTime();
                                                t.mEndTime = bDate.getTime();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    startTask(t);
                                    processResult(ERR_NO_NONE, t);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                processResult(ERR_NO_TEXT, null);
            }
        }
    }

    /**
     * Builds a new helper for every call, matching its single-request use.
     */
    public static void createTaskByUnderstander(Context context, String text,
                                                boolean startTask, TaskCreateListener listener) {
        UnderstanderHelper core = new UnderstanderHelper(context, startTask, listener);
        core.process(text);
    }
}
