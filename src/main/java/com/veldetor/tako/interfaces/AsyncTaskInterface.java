/*
 * Callbacks for a background task: beforeExecute, and publishResult, which receives the task's
 * untyped result.
 */
package com.veldetor.tako.interfaces;

public interface AsyncTaskInterface {
	public void beforeExecute();
	/**
	 * 任务执行完毕后，处理结果
	 */
	public void publishResult(Object obj);
}
