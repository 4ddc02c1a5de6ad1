/*
 * One feedback message as it is kept in a row of the feedback table. It can be built with defaults
 * for a new message from the client, or from a cursor row. Enum fields are stored and read back by
 * ordinal. The order of the constants in each enum therefore has to stay as it is, or stored rows
 * will change their meaning.
 */
package com.velberia.feedback;

import android.database.Cursor;

import java.util.Date;

/**
 * One message of the feedback conversation, as kept in the feedback table.
 */
public class FeedbackMessage {

    public enum Role {
        ClientSide, ServerSide
    }

    public enum Type {
        Text, Image
    }

    public enum SendState {
        Unsend, Send
    }

    public enum PraiseState {
        Unpraised, Praised
    }

    /**
     * -1 until FeedbackDBOperator.insert writes the row id back into it.
     */
    public long id = -1;
    /**
     * Null until the server has accepted the message or it was fetched from the server; null
     * values don't clash with the unique column.
     */
    public String serverId;
    public Role role = Role.ClientSide;
    public Type type = Type.Text;
    public String content;
    public String rawImagePath;
    public String previewImagePath;
    public String imageUrl;
    public SendState sendstate = SendState.Unsend;
    public PraiseState praiseState = PraiseState.Unpraised;
    /**
     * The time the object was made, in milliseconds; it is stored as is, and sent along with the
     * message.
     */
    public Date dateline = new Date();
    /**
     * Own messages count as read; fetched server messages are set to false.
     */
    public boolean read = true;

    public FeedbackMessage() {
    }

    /**
     * The cursor must be placed on a row and have every column of the table, as the one from
     * queryAll does. A missing column throws, and so does an ordinal outside an enum's range.
     */
    public FeedbackMessage(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_ID));
        serverId = cursor.getString(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_SERVER_ID));
        // Ordinal 0 is ClientSide and 1 is ServerSide, the same numbers toValues writes.
        role = Role.values()[cursor.getInt(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_ROLE))];
        type = Type.values()[cursor.getInt(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_TYPE))];
        content = cursor.getString(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_CONTENT));
        rawImagePath = cursor.getString(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_RAW_PATH));
        previewImagePath = cursor.getString(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_PREVIEW_PATH));
        imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_IMAGE_URL));
        sendstate = SendState.values()[cursor.getInt(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_SEND_STATE))];
        praiseState = PraiseState.values()[cursor.getInt(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_PRAISE_STATE))];
        dateline = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_DATELINE)));
        // Any value other than 0 counts as read.
        read = cursor.getInt(cursor.getColumnIndexOrThrow(FeedbackDBOperator.COLUMN_READ)) != 0;
    }
}
