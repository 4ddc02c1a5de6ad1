package com.velberia.lighting.sync;

/**
 * An operation banner from /tasks/operations: the picture to show and the page it opens.
 */
public class Operation {
    private String bannerUrl;
    private String url;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getUrl() {
        return url;
    }
}
