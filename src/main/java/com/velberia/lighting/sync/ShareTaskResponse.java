/*
 * Wraps the ShareTask list returned for shared tasks, read and written through one accessor pair.
 */
package com.velberia.lighting.sync;

import java.util.List;

public class ShareTaskResponse {
    private List<ShareTask> shares;

    public List<ShareTask> getShares() {
        return shares;
    }

    public void setShares(List<ShareTask> shares) {
        this.shares = shares;
    }
}
