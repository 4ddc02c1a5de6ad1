/*
 * A plain holder for one package-visible content string with its accessors.
 */
package com.velberia.lighting.sync;

/**
 * 同步子项
 */
public class TaskItemSyncInfo {
    String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
