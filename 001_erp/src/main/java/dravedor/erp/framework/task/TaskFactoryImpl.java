/*
 * Turns a task class or a ready DataAreaTask into a scheduled TimerTask: createTask instantiates
 * the class, prepareDataAreaTask binds data-area tasks to the caller's current data area and
 * registers them, and each newTask overload hands the result to a fresh daemon Timer. The calling
 * thread must therefore have a current data area whenever a data-area task is created.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;

import java.util.Date;
import java.util.Timer;

/**
 * 创建后台任务并以java.util.Timer调度。账套任务属于当前账套，并记入该账套的TaskManager。
 * <p />
 * Each task gets its own Timer: a task that throws ends its Timer's thread, which must not stop the
 * other tasks.
 */
public class TaskFactoryImpl implements TaskFactory {

	@Override
	public <T extends DravedorTask> void newTask(TaskScope taskScope, Class<T> taskClass, long delay) {
		// Daemon timers do not keep the JVM alive; one-time tasks record period 0.
		new Timer(true).schedule(createTask(taskScope, taskClass, TaskMode.Onetime, 0), delay);
	}

	@Override
	public <T extends DravedorTask> void newTask(TaskScope taskScope, Class<T> taskClass, Date firstTime) {
		new Timer(true).schedule(createTask(taskScope, taskClass, TaskMode.Onetime, 0), firstTime);
	}

	@Override
	public <T extends DravedorTask> void newTask(TaskScope taskScope, Class<T> taskClass, long delay, long period) {
		// java.util.Timer runs these with fixed delay: with delay 1000 and period 60000, the first
		// run starts after one second and each later one 60 seconds after the previous run
		// started.
		new Timer(true).schedule(createTask(taskScope, taskClass, TaskMode.Periodic, period), delay, period);
	}

	@Override
	public <T extends DravedorTask> void newTask(TaskScope taskScope, Class<T> taskClass, Date firstTime, long period) {
		new Timer(true).schedule(createTask(taskScope, taskClass, TaskMode.Periodic, period), firstTime, period);
	}

	@Override
	public void newTask(DataAreaTask task, long delay) {
		new Timer(true).schedule(prepareDataAreaTask(task, TaskMode.Onetime, 0), delay);
	}

	@Override
	public void newTask(DataAreaTask task, long delay, long period) {
		new Timer(true).schedule(prepareDataAreaTask(task, TaskMode.Periodic, period), delay, period);
	}

	@Override
	public void newTask(DataAreaTask task, Date firstTime) {
		new Timer(true).schedule(prepareDataAreaTask(task, TaskMode.Onetime, 0), firstTime);
	}

	@Override
	public void newTask(DataAreaTask task, Date firstTime, long period) {
		new Timer(true).schedule(prepareDataAreaTask(task, TaskMode.Periodic, period), firstTime, period);
	}

	private <T extends DravedorTask> DravedorTask createTask(TaskScope taskScope, Class<T> taskClass, TaskMode taskMode, long period) {
		T task;
		try {
			// Needs an accessible no-argument constructor; any failure is wrapped in ERPException
			// naming the class.
			task = taskClass.newInstance();
		} catch (Exception e) {
			throw new ERPException("创建后台任务失败：" + taskClass.getName(), e);
		}

		// With DataArea scope the class must be a DataAreaTask, or the cast throws
		// ClassCastException.
		if (taskScope == TaskScope.DataArea)
			return prepareDataAreaTask((DataAreaTask) task, taskMode, period);

		task.setTaskMode(taskMode);
		task.period = period;
		return task;
	}

	/**
	 * 将任务放入当前账套（由此生成其服务ID），并记入该账套的TaskManager
	 */
	private DataAreaTask prepareDataAreaTask(DataAreaTask task, TaskMode taskMode, long period) {
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		task.setDataArea(dataArea);
		task.setTaskMode(taskMode);
		task.period = period;
		// The task is listed in the TaskManager before any timer runs it.
		ObjectContainer.getInstance(TaskManager.class, dataArea).addTask(task);
		return task;
	}
}
