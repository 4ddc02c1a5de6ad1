package com.velberia.lighting.sync;

/**
 * A holiday or shifted working day as /weekends/ sends it.
 */
public class HolidayInfo {
    public String id;
    public String name;
    public String content;
    public String location;
    public String time;
    public String updateTime;
    public int version;
    public int invalid;
    public int state;
}
