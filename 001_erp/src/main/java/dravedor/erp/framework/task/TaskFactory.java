package dravedor.erp.framework.task;

import java.util.Date;

/**
 * 任务管理接口，提供对任务插入的接口
 * 
 * 
 */
public interface TaskFactory {

	/**
	 * 获取一个新的任务
	 * 
	 * @param taskClass
	 *            指定后台任务类的Class对象
	 * @param delay
	 *            表示延迟多久之后执行，毫秒单位数
	 */
	<T extends DravedorTask> void newTask(TaskScope taskScope, Class<T> taskClass, long delay);

	/**
	 * 获取一个新的“一次性”任务
	 * 
	 * @param taskClass
	 *            指定后台任务类的Class对象
	 * @param firstTime
	 *            任务第一次执行的时间
	 */
	<T extends DravedorTask> void newTask(TaskScope taskScope, Class<T> taskClass, Date firstTime);

	/**
	 * 获取一个新的重复调度任务
	 * 
	 * @param taskClass
	 *            指定后台任务类的Class对象
	 * @param delay
	 *            表示延迟多久之后重复执行任务的延迟时间，
	 * @param period
	 *            重复执行的间隔时间
	 */
	<T extends DravedorTask> void newTask(TaskScope taskScope, Class<T> taskClass, long delay, long period);

	/**
	 * 获取一个新的重复调度任务
	 * 
	 * @param taskClass
	 *            指定后台任务类的Class对象
	 * @param firstTime
	 *            任务第一次执行的时间
	 */
	<T extends DravedorTask> void newTask(TaskScope taskScope, Class<T> taskClass, Date firstTime, long period);

	/**
	 * 获取一个新的“一次性”任务
	 * 
	 * @param task
	 *            指定后台任务的实例
	 * @param delay
	 *            表示延迟多久之后重复执行任务的延迟时间，单位为毫秒
	 */
	void newTask(DataAreaTask task, long delay);

	/**
	 * 获取一个新的重复调度任务
	 * 
	 * @param task
	 *            指定后台任务类的的实例
	 * @param delay
	 *            表示延迟多久之后重复执行任务的延迟时间，单位为毫秒
	 * @param period
	 *            重复执行的间隔时间，单位为毫秒
	 */
	void newTask(DataAreaTask task, long delay, long period);

	/**
	 * 获取一个新的“一次性”任务
	 * 
	 * @param task
	 *            指定后台任务的实例
	 * @param firstTime
	 *            任务第一次执行的时间
	 */
	void newTask(DataAreaTask task, Date firstTime);

	/**
	 * 获取一个新的重复调度任务
	 * 
	 * @param task
	 *            指定后台任务类的的实例
	 * @param firstTime
	 *            任务第一次执行的时间
	 * @param period
	 *            重复执行的间隔时间，单位为毫秒
	 */
	void newTask(DataAreaTask task, Date firstTime, long period);
}
