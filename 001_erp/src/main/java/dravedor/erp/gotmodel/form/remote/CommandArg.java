package dravedor.erp.gotmodel.form.remote;

/**
 * 客户端命令的参数
 */
public class CommandArg
{
}
