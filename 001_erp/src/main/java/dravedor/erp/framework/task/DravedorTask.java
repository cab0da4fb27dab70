/*
 * Base of background tasks scheduled by java.util.Timer. run calls beginTask, runTask and endTask
 * in that order; any throwable sets status Error, is logged, and is rethrown as an ERPException,
 * wrapping it if needed.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.util.TimerTask;

public abstract class DravedorTask extends TimerTask {
	private static Logger log = Logger.getLogger(DravedorTask.class);

	@Override
	public boolean cancel() {
		boolean isSuccess = super.cancel();
		// Cancelled is recorded even when super.cancel returns false, for example when the task
		// was already cancelled.
		taskStatus = TaskStatus.Cancelled;
		return isSuccess;
	}

	@Override
	public long scheduledExecutionTime() {
		return super.scheduledExecutionTime();
	}

	@Override
	public void run() {
		try {
			beginTask();
			runTask();
			endTask();
		} catch (Throwable e) {
			// Set directly on the field, bypassing any subclass status rules.
			taskStatus = TaskStatus.Error;
			log.error(e.getMessage(), e);
			if (e instanceof ERPException) {
				throw (ERPException) e;
			} else {
				throw new ERPException(e);
			}
		}
	}

	/**
	 * 该方法调用任务开始时在有些子类中需要完成的任务，如：事务处理的标记和初始化
	 * 
	 */
	protected abstract void beginTask();

	/**
	 * 该方法是当子类需要在任务结束后完成一些特殊处理必须做的操作
	 * 
	 */
	protected abstract void endTask();

	/**
	 * 
	 * 该方法是需要子类重写的方法，用于实现需要后台操作的功能
	 */
	protected abstract void runTask();

	public TaskMode getTaskMode() {
		return taskMode;
	}

	public TaskStatus getTaskStatus() {
		return taskStatus;
	}

	public long getPeriod() {
		return period;
	}

	void setTaskMode(TaskMode taskMode) {
		this.taskMode = taskMode;
	}

	// 任务模式
	TaskMode taskMode;

	// 任务状态
	TaskStatus taskStatus = TaskStatus.Initializing;

	// 任务执行时间间隔
	long period;
}
