package com.velberia.lighting.sync;

/**
 * Reply of /attachments/delete; callers only check the result code.
 */
public class AttachmentDeleteResponse {
}
