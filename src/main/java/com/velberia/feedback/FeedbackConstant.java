/*
 * Holds the shared "account" key string for feedback code.
 */
package com.velberia.feedback;

public class FeedbackConstant {
    public static final String EXTRA_ACCOUNT = "account";
}
