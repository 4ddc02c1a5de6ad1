package com.velberia.lighting.sync;

/**
 * Body of the callback form of POST /tasks/query; no caller fills it yet.
 */
public class TaskRequestInfo {
}
