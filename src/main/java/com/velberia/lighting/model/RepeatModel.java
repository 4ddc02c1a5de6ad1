/*
 * Lists task repeat options and converts between stored names, constants and localized labels.
 * Labels are read from the remind_loop_options array by ordinal, so the array order must follow
 * the constant order. Unknown names fall back to no or to an empty label.
 */
package com.velberia.lighting.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.velberia.lighting.R;

public enum RepeatModel {
	no,
    everyDay,
    everyWorkDay,
    everyWeek,
    everyMonth,
    everyYear,
	memoryMode;

	/**
	 * 86,400,000 ms, which fits in int before widening. The memory mode steps are 3, 7 and 15
	 * days: 259,200,000, 604,800,000 and 1,296,000,000 ms.
	 */
	private static final long ONE_DAY = 24*60*60*1000;
    public static final long MEMORY_MODE_TIME_1 = ONE_DAY * 3;
    public static final long MEMORY_MODE_TIME_2 = ONE_DAY * 7;
    public static final long MEMORY_MODE_TIME_3 = ONE_DAY * 15;

    public static String[] getDisplayNames(Context context){
        Resources res = context.getResources();
        return res.getStringArray(R.array.remind_loop_options);
    }

    public String getDisplayName(Context context){
        return getDisplayNames(context)[this.ordinal()];
    }

    public static String getDisplayName(Context context,int index){
        return getDisplayNames(context)[index];
    }

    public static String getDisplayName(Context context,RepeatModel model){
        return getDisplayName(context,model.ordinal());
    }

    /**
     * valueOf throws for a null or unknown name; both cases map to no.
     */
    public static RepeatModel getEnum(String value){
        RepeatModel repeatModel;
        try {
            repeatModel = RepeatModel.valueOf(value);
        }catch (Exception ex) {
            repeatModel = no;
        }
        return repeatModel;
    }

    /**
     * Returns "" for empty, unknown or no names; otherwise it returns the label with its line
     * breaks removed.
     */
    public static String getDisplayName(Context context, String repeatModel) {
        String displayString = "";
        try {
            if (!TextUtils.isEmpty(repeatModel)&&RepeatModel.valueOf(repeatModel) != no) {
                displayString = getDisplayName(context, RepeatModel.valueOf(repeatModel).ordinal()).replace("\n", "");
            }
        } catch(Exception ex) {

        }
        return displayString;
    }
}
