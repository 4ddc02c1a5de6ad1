/*
 * Operations a task detail screen provides to load, remove, expand and limit its chat view.
 */
package com.velberia.lighting.ui.controller;

import android.os.Bundle;

public interface TaskDetailActivityController {
    void loadChatView(Bundle data);

    void removeChatView();

    void animateToChatFull(boolean animate);

    void showChatInputOnly(boolean showInputOnly);
}
