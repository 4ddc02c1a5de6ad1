/*
 * Tracks the currently playing task through a lazily created shared instance; addPlayingTask
 * replaces any earlier id, so hasTaskId is true for at most one id at a time.
 */
package com.velberia.lighting.controller;

import com.google.common.collect.Sets;

import java.util.Set;

public class PlayingTaskManager {
	private Set<Long> mTaskIds = Sets.newConcurrentHashSet();
	private static PlayingTaskManager sManager;
	
	public static PlayingTaskManager getInstance() {
		if (sManager == null) {
			sManager = new PlayingTaskManager();
		}
		return sManager;
	}
	
	public void addPlayingTask(long taskId) {
		mTaskIds.clear();
		mTaskIds.add(taskId);
	}
	
	public void removePlaingTask(long taskId) {
		mTaskIds.remove(taskId);
	}
	
	public boolean hasTaskId(long taskId) {
		return mTaskIds.contains(taskId);
	} 
	
	public void clearTaskId() {
		mTaskIds.clear();
	}
}
