/*
 * Result of a data source group command: the rows read, the aliases they belong to, and the client
 * tasks to run.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据源分组命令（新建、保存、删除、恢复、查询、字段修改）的结果
 */
public class FormDataSourceGroupResult
{
	public String groupAlias;
	// 数据源的回调向其中添加客户端任务
	public CommandResult commandResult = new CommandResult();
	public Object dataResult;
	public ArrayList<String> aliasList;
	public int recordCounts;
	/**
	 * Starts true. Nothing in this class reads or changes it.
	 */
	public boolean autoSaveRecord = true;

	/**
	 * 执行查询，dataResult为读取的行，recordCounts为其行数。
	 * 分页时读取从startIndex起的pageSize行，fromFirst时读取从第一行到该页末的全部行；不分页时读取全部行。
	 * flag：调用方均传false，未使用。
	 */
	public void fillResultByExecuteQuery(QueryHqlObject qho, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst, boolean flag)
	{
		// For startIndex 40 and pageSize 20: with fromFirst it reads from row 0 with up to 60
		// rows, otherwise from row 40 with up to 20 rows. Without paging it reads from row 0 with
		// no limit.
		int firstResult = 0;
		int maxResults = Integer.MAX_VALUE;
		if (dataPaging)
		{
			if (fromFirst)
				maxResults = startIndex + pageSize;
			else
			{
				firstResult = startIndex;
				maxResults = pageSize;
			}
		}
		List<?> list = (List<?>) DAOHelper.getList(qho.hql, qho.params, firstResult, maxResults);
		dataResult = list;
		// This is the number of rows read, not the total number of matching rows.
		recordCounts = list.size();
	}
}
