/*
 * Schedules tasks through the task factory on demo and polls for their results. The tasks are a
 * one-time task writing a row, a periodic task that cancels itself, a global task, a task that
 * throws, and two instances of one class. Tasks store themselves in static volatile fields, so the
 * test thread sees them once a pool thread has run them.
 */
package dravedor.erp.framework.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerTestSupport;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSessionManager;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

public class TaskFactoryTest {
	@BeforeClass
	public static void start() {
		ServerTestSupport.start();
		// task_row is emptied in a committed transaction, so the insert test finds exactly its own
		// row.
		ServerTestSupport.inDataArea("demo", () -> DravedorSessionTemplate.run(() -> {
			session().getSQLQuery("create table if not exists task_row (name varchar(40))").executeUpdate();
			DravedorSession.ttsbegin();
			session().getSQLQuery("delete from task_row").executeUpdate();
			return DravedorSession.ttscommit();
		}));
	}

	static DravedorSession session() {
		return ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is polled up to 200 times at 50 ms each, about ten seconds, and then
		// asserted, so a timeout fails the test instead of hanging.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	public static class InsertTask extends DataAreaTask {
		static volatile InsertTask ran;

		@Override
		protected void runTask() {
			DravedorSession.ttsbegin();
			// The inserted row holds the task's service id, which the test then expects as the
			// table's only row.
			session().getSQLQuery("insert into task_row (name) values (?)").setParameter(0, getServiceId()).executeUpdate();
			DravedorSession.ttscommit();
			ran = this;
		}
	}

	public static class CountTask extends DataAreaTask {
		@Override
		protected void runTask() {
			// The task cancels itself on its third execution.
			if (getExecutedCounts() == 3)
				cancel();
		}
	}

	public static class MarkTask extends GlobalTask {
		static volatile MarkTask ran;

		@Override
		protected void runTask() {
			ran = this;
		}
	}

	@Test
	public void runsOneTimeRepeatingAndGlobalTasks() throws Exception {
		TaskManager taskManager = ObjectContainer.getInstance(TaskManager.class, "demo");
		TaskFactory taskFactory = ObjectContainer.getInstance(TaskFactory.class);
		ServerTestSupport.inDataArea("demo", () -> {
			// The one-time insert has a delay of 100, the count task a delay of 0 with a period of
			// 20, and the global mark a delay of 0.
			taskFactory.newTask(TaskScope.DataArea, InsertTask.class, 100);
			taskFactory.newTask(TaskScope.DataArea, CountTask.class, 0, 20);
			taskFactory.newTask(TaskScope.Global, MarkTask.class, 0);
		});
		// The 100 ms delay leaves the insert task still listed right after scheduling.
		assertTrue(taskManager.getTasks().stream().anyMatch(task -> task instanceof InsertTask));

		// The insert is done once it has run, left the task list, and its user session under its
		// service id is gone.
		waitFor(() -> InsertTask.ran != null && !taskManager.getTasks().contains(InsertTask.ran)
				&& ObjectContainer.getInstance(UserSessionManager.class, "demo").getSession(InsertTask.ran.getServiceId()) == null);
		assertEquals(TaskStatus.Stopped, InsertTask.ran.getTaskStatus());
		ServerTestSupport.inDataArea("demo", () -> assertEquals(Arrays.asList(InsertTask.ran.getServiceId()),
				DravedorSessionTemplate.run(() -> session().getSQLQuery("select name from task_row").list())));

		DataAreaTask countTask = taskManager.getTasks().stream().filter(task -> task instanceof CountTask).findFirst().get();
		waitFor(() -> countTask.getTaskStatus() == TaskStatus.Cancelled);
		// The extra 100 ms spans several periods of 20, so a count still at 3 shows the cancelled
		// task ran no more.
		Thread.sleep(100);
		assertEquals(3, countTask.getExecutedCounts());
		assertEquals(TaskMode.Periodic, countTask.getTaskMode());
		assertEquals(20, countTask.getPeriod());

		waitFor(() -> MarkTask.ran != null && MarkTask.ran.getTaskStatus() == TaskStatus.Stopped);
		assertEquals(TaskMode.Onetime, MarkTask.ran.getTaskMode());
	}

	@Test
	public void aTaskWhoseBodyThrowsEndsInErrorWithItsMessage() throws Exception {
		DataAreaTask task = new DataAreaTask() {
			@Override
			protected void runTask() {
				throw new ERPException("task failed");
			}
		};
		ServerTestSupport.inDataArea("demo", () -> ObjectContainer.getInstance(TaskFactory.class).newTask(task, 0));
		waitFor(() -> task.getLastException() != null);
		assertEquals(TaskStatus.Error, task.getTaskStatus());
		// The last exception is kept as its message text.
		assertEquals("task failed", task.getLastException());
	}

	public static class HousekeepingOfTheDemoDataArea extends DataAreaTask {
		@Override
		protected void runTask() {
		}
	}

	@Test
	public void tasksOfALongNamedClassGetTheirOwnServiceIds() {
		DataAreaTask first = new HousekeepingOfTheDemoDataArea();
		DataAreaTask second = new HousekeepingOfTheDemoDataArea();
		ServerTestSupport.inDataArea("demo", () -> {
			// A delay of 600000 ms, ten minutes, keeps both tasks from running before they are
			// cancelled.
			ObjectContainer.getInstance(TaskFactory.class).newTask(first, 600000);
			ObjectContainer.getInstance(TaskFactory.class).newTask(second, 600000);
		});
		first.cancel();
		second.cancel();
		// Two instances of the same long-named class still get distinct service ids.
		assertNotEquals(first.getServiceId(), second.getServiceId());
	}
}
