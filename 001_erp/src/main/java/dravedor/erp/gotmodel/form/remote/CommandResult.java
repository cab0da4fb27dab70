/*
 * Collects the tasks a command sends back for the client to run. A new result starts with none.
 */
package dravedor.erp.gotmodel.form.remote;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端命令的结果：交给客户端执行的任务
 */
public class CommandResult
{
	public List<CommandTask> tasks = new ArrayList<CommandTask>();
}
