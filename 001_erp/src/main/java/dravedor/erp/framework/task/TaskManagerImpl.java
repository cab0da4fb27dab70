package dravedor.erp.framework.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tasks end on their timer threads while others are added, so the list is copy-on-write.
 */
public class TaskManagerImpl implements TaskManager {
	private List<DataAreaTask> tasks = new CopyOnWriteArrayList<DataAreaTask>();

	@Override
	public void addTask(DataAreaTask task) {
		tasks.add(task);
	}

	@Override
	public void removeTask(DataAreaTask task) {
		tasks.remove(task);
	}

	@Override
	public List<DataAreaTask> getTasks() {
		return tasks;
	}
}
