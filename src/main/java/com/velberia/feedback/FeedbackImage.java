package com.velberia.feedback;

/**
 * A picture picked for feedback: the original and the smaller copy that is sent and shown.
 */
public class FeedbackImage {
    public final String rawPath;
    public final String previewPath;

    public FeedbackImage(String rawPath, String previewPath) {
        this.rawPath = rawPath;
        this.previewPath = previewPath;
    }
}
