/*
 * Models how long before a deadline a reminder fires. getGapTime turns a type into milliseconds,
 * getRemindTime subtracts that from a deadline, and getRemindeType goes the other way, snapping
 * any gap to the nearest type. Display names are read by index from the remind_type_array
 * resource.
 */
package com.velberia.lighting.model;

import android.content.Context;
import android.content.res.Resources;

import com.velberia.lighting.R;

public enum RemindTypeModel {
    inTime,
    early5Minute,
    early30Minute,
    early1Hour,
    early1Day,
    early3Day;


    private static final long error = (long)1000;
    public static String[] getDisplayNames(Context context){
        Resources res = context.getResources();
        return res.getStringArray(R.array.remind_type_array);
    }

    public static String getDisplayName(Context context,int index) {
        return getDisplayNames(context)[index];
    }

    /**
     * The fall-through multiplies on the way down. early1Hour is 1×2×6×300,000 = 3,600,000,
     * early1Day is 86,400,000, early3Day is 259,200,000, and inTime is 0.
     */
    public long getGapTime(){
        long tmp = (long)1;
        // cases fall through to accumulate the multiplier down to five minutes
        switch (this){
            case inTime:
                tmp = 0;
                break;
            case early3Day:
                tmp*=3;
            case early1Day:
                tmp*=24;
            case early1Hour:
                tmp*=2;
            case early30Minute:
                tmp*=6;
            case early5Minute:
                tmp*=5*60*1000;
            default:
                break;
        }
        return tmp;
    }

    /**
     * Maps the distance between remind time and deadline to a type. The windows overlap, so the
     * check order decides the result. Example: a 20 minute gap (1,200,000 ms) is within 600,000
     * of 1,800,000, so it gives early30Minute.
     */
    public static RemindTypeModel getRemindeType(long remindTime ,long deadLine){
        long gapTime = Math.abs(deadLine - remindTime);
        RemindTypeModel remindType = null;
        // A non-positive time, or a remind time equal to the deadline, gives inTime.
        if (remindTime <= 0 || deadLine <=0 || gapTime<=0)
        {
            remindType = inTime;
        }else if (Math.abs(gapTime) <= early5Minute.getGapTime() / 2){
            remindType = inTime;
        }else if (Math.abs(gapTime - early5Minute.getGapTime())
                <= (early30Minute.getGapTime()-early5Minute.getGapTime()) / 2){
            remindType = early5Minute;
        }else if (Math.abs(gapTime - early30Minute.getGapTime()) <= (early1Hour.getGapTime()-early30Minute.getGapTime()) /2){
            remindType = early30Minute;
        }else if (Math.abs(gapTime - early1Hour.getGapTime()) <= (early1Day.getGapTime()-early1Hour.getGapTime()) /2){
            remindType = early1Hour;
        }else if (Math.abs(gapTime - early1Day.getGapTime()) <= (early3Day.getGapTime()-early1Day.getGapTime()) /2){
            remindType = early1Day;
        }else {
            remindType = early3Day;
        }

        return remindType;
    }

    /**
     * A non-positive deadline gives 0 and a null type gives the deadline itself. Example:
     * early30Minute gives deadline − 1,800,000.
     */
    public static long getRemindTime(long deadLine,RemindTypeModel remindType){
        long nRemind = 0;
        if (deadLine <= 0){
            nRemind = 0;
        }else {
            nRemind = remindType != null ? deadLine - remindType.getGapTime() : deadLine;
        }
        return nRemind;
    }



}
