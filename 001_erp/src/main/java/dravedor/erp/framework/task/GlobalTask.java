/*
 * A task not tied to a data area. Its final run uses the base sequence, with Running set before
 * runTask and Stopped set after it.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 跨数据区域的全局任务。
 */
public abstract class GlobalTask extends DravedorTask {

	@Override
	protected void beginTask() {
		setTaskStatus(TaskStatus.Running);
	}

	@Override
	protected void endTask() {
		setTaskStatus(TaskStatus.Stopped);
	}

	protected void setTaskStatus(TaskStatus taskStatus) {
		if (taskStatus == TaskStatus.Initializing)
			throw new ERPException(ERPExceptionType.WARN,
					String.format("不允许手动将后台任务设置为%s状态！", TaskStatus.Initializing));

		// Stopped does not replace Cancelled; any other status is stored.
		if (taskStatus != TaskStatus.Stopped
				|| (taskStatus == TaskStatus.Stopped && this.taskStatus != TaskStatus.Cancelled))
			this.taskStatus = taskStatus;
	}

	/**
	 * 框架将该方法实现为final方法，继承类应当重写runTask()方法
	 */
	@Override
	public final void run() {
		super.run();
	}

}
