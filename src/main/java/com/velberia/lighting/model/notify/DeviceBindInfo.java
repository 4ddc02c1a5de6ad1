package com.velberia.lighting.model.notify;

/**
 * Reply of /notify/bind; callers only log the result.
 */
public class DeviceBindInfo {
}
