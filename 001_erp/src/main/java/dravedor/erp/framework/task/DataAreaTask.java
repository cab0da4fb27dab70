/*
 * A background task bound to one data area, whose body runs inside DravedorSessionTemplate.
 * setDataArea has to be called first: it stores the area and generates the service id that
 * beginTask then uses as user id and session id and passes to ServiceGuard. run replaces the base
 * run sequence: it marks the task Running, updates the counters, and runs runTask in the session
 * callback. There a failure sets Error and records the message before it is rethrown. Otherwise
 * the task is marked Stopped. When a one-time task stops, it removes itself from its area's
 * TaskManager and removes the current user session.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DravedorSessionCallBack;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.List;
import java.util.UUID;

/**
 * 数据区域之内的任务，是针对GONGQI ERP数据库连接会话<code>DravedorSession</code>的任务。<br>
 * 每个数据区域必须能获得<code>DravedorSession</code>。
 */
public abstract class DataAreaTask extends DravedorTask {

	/**
	 * With this constructor taskName stays null, so getTaskName falls back to the class name.
	 */
	public DataAreaTask() {

	}

	/**
	 * 构造函数。
	 * 
	 * @param taskName
	 *            后台任务名称，执行服务的简单名称。
	 */
	public DataAreaTask(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * Counters are updated before the body runs, so failed runs are counted too. endTask, and with
	 * it the one-time cleanup, runs only if DravedorSessionTemplate.run returns normally.
	 */
	@Override
	public final void run() {
		beginTask();
		lastExecutedTime = System.currentTimeMillis();
		executedCounts++;
		DravedorSessionTemplate.run(new DravedorSessionCallBack() {

			@Override
			public Object execute() throws Throwable {
				try {
					DataAreaTask.this.runTask();
					return null;
				} catch (Throwable e) {
					// Error is not Stopped, so it is always stored, and it never triggers the
					// one-time cleanup.
					DataAreaTask.this.setTaskStatus(TaskStatus.Error);
					// Only the message is kept, and it may be null for exceptions created without
					// one.
					DataAreaTask.this.lastException = e.getMessage();
					// Rethrown so that DravedorSessionTemplate sees the failure.
					throw e;
				}
			}
		});
		endTask();
	}

	/**
	 * Null until setDataArea has run.
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * 生成后台任务的ID。
	 * 
	 */
	private synchronized void generateServiceId() {
		// Ids start as "service_" plus the simple class name. For "SyncTask" this is
		// "service_SyncTask" (16 characters); if that exists, "_1" is tried, giving 18 characters.
		// A random UUID is then appended and the result is cut.
		if (serviceId == null) {
			String className = this.getClass().getSimpleName();
			if (className == null || "".equals(className.trim()))
				className = DataAreaTask.class.getSimpleName();

			StringBuilder serviceIdBuilder = new StringBuilder("service_").append(className);
			if (serviceIdExists(serviceIdBuilder.toString())) {
				int index = 0;
				// Suffixes accumulate: the second try is "..._1_2", not "..._2".
				while (true) {
					index++;
					serviceIdBuilder.append("_").append(index);
					if (!serviceIdExists(serviceIdBuilder.toString()))
						break;
				}
			}

			// The name part is cut to 19 characters, so at least 12 characters of the UUID stay.
			serviceId = serviceIdBuilder.substring(0, Math.min(serviceIdBuilder.length(), 19));

			// 追加一个UUID，并截断过长的ID
			serviceId += UUID.randomUUID();
			// A UUID string is 36 characters, so this branch is always taken and every id ends up
			// 31 characters long: in the example, 18 from the name part plus 13 from the UUID.
			if (serviceId.length() > 32) {
				serviceId = serviceId.substring(0, 31);
			}

		}
	}

	/**
	 * 是否其他相同的ServiceId已经存在
	 * 
	 * @param serviceId
	 * @return true：该ServiceId已经存在。
	 */
	private boolean serviceIdExists(String serviceId) {
		// Looks up the TaskManager of this task's data area, which is why setDataArea assigns the
		// area before generating the id.
		List<DataAreaTask> existingTasks = ObjectContainer.getInstance(TaskManager.class, dataArea).getTasks();
		for (DataAreaTask task : existingTasks) {
			if (serviceId.equals(task.getServiceId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void beginTask() {
		// Each run gets a fresh session id in the thread-local properties.
		ThreadLocalManager.setProperty(ThreadConstants.DRAVEDOR_SESSION_ID, UUID.randomUUID().toString());
		setTaskStatus(TaskStatus.Running);
		// The service id doubles as both user id and user session id.
		setUserId(getServiceId());
		setUserSessionId(getServiceId());

		ServiceGuard.ensureFrameworkPolicy(getServiceId(), getDataArea());
	}

	@Override
	protected void endTask() {
		// Routed through setTaskStatus so that one-time tasks get their cleanup.
		setTaskStatus(TaskStatus.Stopped);
	}

	/**
	 * The id is generated only once, so a later call with another area keeps the first id.
	 */
	void setDataArea(String dataArea) {
		this.dataArea = dataArea;
		generateServiceId();
	}

	protected String getDataArea() {
		return dataArea;
	}

	private void setTaskStatus(TaskStatus taskStatus) {
		// Initializing is reserved for the field's starting value.
		if (taskStatus == TaskStatus.Initializing)
			throw new ERPException(ERPExceptionType.WARN,
					String.format("不允许手动将后台任务设置为%s状态！", TaskStatus.Initializing));

		// Stopped never overwrites Cancelled, while any other status does. For example, after
		// cancel(), endTask leaves the status at Cancelled.
		if (taskStatus != TaskStatus.Stopped
				|| (taskStatus == TaskStatus.Stopped && this.taskStatus != TaskStatus.Cancelled))
			this.taskStatus = taskStatus;

		// The cleanup below runs on every Stopped request, even when the status stayed Cancelled.
		if (taskStatus == TaskStatus.Stopped) {
			if (taskMode == TaskMode.Onetime) {
				ObjectContainer.getInstance(TaskManager.class, dataArea).removeTask(this);

				// 删除UserSession
				UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea);
				UserSession session = sessionManager.getCurrentSession();
				sessionManager.removeSession(session);
			}
		}
	}

	void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 获取后台任务的用户ID<br>
	 * 
	 * @return 用户ID
	 */
	public String getUserId() {
		return userId;
	}

	void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}

	/**
	 * 获取用户会话ID<br>
	 * 
	 * @return 用户会话ID
	 */
	public String getUserSessionId() {
		return userSessionId;
	}

	void setCallerUserId(String callerUserId) {
		this.callerUserId = callerUserId;
	}

	public String getCallerUserId() {
		return callerUserId;
	}

	void setCallerUserSessionId(String callerUserSessionId) {
		this.callerUserSessionId = callerUserSessionId;
	}

	public String getCallerUserSessionId() {
		return callerUserSessionId;
	}

	void setCallerThreadId(String callerThreadId) {
		this.callerThreadId = callerThreadId;
	}

	public String getCallerThreadId() {
		return callerThreadId;
	}

	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * 获取后台任务上一次执行的时间
	 * 
	 * @return 上一次执行的时间
	 */
	public long getLastExecutedTime() {
		return lastExecutedTime;
	}

	/**
	 * 获取后台任务执行的次数
	 * 
	 * @return 任务执行次数
	 */
	public long getExecutedCounts() {
		return executedCounts;
	}

	/**
	 * 获取后台任务的名称
	 * 
	 * @return 后台任务的名称
	 */
	public String getTaskName() {
		// The fallback is the fully qualified class name, not the simple name.
		if (taskName == null)
			return this.getClass().getName();
		else
			return taskName;
	}

	/**
	 * 获取任务最新异常
	 * 
	 * @return
	 */
	public String getLastException() {
		return lastException;
	}

	private String dataArea;

	private String serviceId;

	private String userId;

	private String userSessionId;

	private String callerUserId;

	private String callerUserSessionId;

	private String callerThreadId;

	private long startTime;

	private long lastExecutedTime;

	/**
	 * Incremented at the start of each run, before the body executes.
	 */
	private long executedCounts = 0;

	private String lastException;

	/**
	 * 后台任务名称
	 */
	private String taskName;

}
