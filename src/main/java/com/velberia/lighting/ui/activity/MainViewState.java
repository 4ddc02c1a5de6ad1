/*
 * Holds one process-wide int naming the active main mode, read and written through a single
 * instance created on first use.
 */
package com.velberia.lighting.ui.activity;

public class MainViewState {
    public static final int MODE_COMMON_TASK = 0;
    public static final int MODE_CARE_TASK = 1;
    public static final int MODE_CHAT = 2;
    public static final int MODE_CONFERENCE = 3;

    private static MainViewState instance;
    /**
     * Starts at 0, MODE_COMMON_TASK. setState accepts any int, not only the four constants.
     */
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    private MainViewState(){
    }

    public static MainViewState getInstance(){
        if(instance == null){
            instance = new MainViewState();
        }
        return instance;
    }
}
