/*
 * One client-side task, identified by its command name.
 */
package dravedor.erp.gotmodel.form.remote;

/**
 * 交给客户端执行的一个任务，如"alert"、"openForm"、"executeQuery"
 */
public class CommandTask
{
	public String cmd;
}
