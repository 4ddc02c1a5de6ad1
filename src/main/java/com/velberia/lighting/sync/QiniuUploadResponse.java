package com.velberia.lighting.sync;

/**
 * Reply of the picture upload to the cloud store; no caller reads it yet.
 */
public class QiniuUploadResponse {
}
