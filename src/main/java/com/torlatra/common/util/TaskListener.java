package com.torlatra.common.util;

/*
	Interface is used to notify listener
	about task execution state.
 */
public interface TaskListener {
	/**
	 * Both callbacks carry no data; a listener learns only when the task starts and ends.
	 */
	void onTaskStarted();
	void onTaskFinished();
}
