/*
 * Filled by TaskFactoryImpl when it prepares a data-area task.
 */
package dravedor.erp.framework.task;

import java.util.List;

/**
 * 账套的后台任务清单（每个账套一个）
 */
public interface TaskManager {
	void addTask(DataAreaTask task);

	void removeTask(DataAreaTask task);

	List<DataAreaTask> getTasks();
}
