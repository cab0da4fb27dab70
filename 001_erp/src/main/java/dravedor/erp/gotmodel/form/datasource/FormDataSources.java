/*
 * Builds every data source of one form and sorts them into groups. The constructor works in a
 * fixed order. First it instantiates each source and indexes it by node id. Then it links join
 * sources, so grouping can read joinSource. Next it creates one group per root or Passive, Delayed
 * or Active join, and sets each group's link group before initializing its query. Parent relations
 * and alias lists are fixed only after every group's query is initialized.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个窗体的全部数据源及其分组。
 * 根数据源和以Passive、Delayed、Active连接的数据源各为一组的主数据源，
 * 以InnerJoin、ExistJoin、NotExistJoin、LeftJoin连接的数据源在其连接源的组中。
 */
public class FormDataSources
{
	public DravedorForm form;
	public ArrayList<FormDataSource> sources = new ArrayList<FormDataSource>();
	public ArrayList<FormDataSourceGroup> groups = new ArrayList<FormDataSourceGroup>();

	public FormDataSources(String formName)
	{
		LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		form = entityManager.getFormByName(formName);
		GOT_Form gotForm = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formName);

		Map<String, FormDataSource> sourcesById = new HashMap<String, FormDataSource>();
		for (GOT_Form.FormDataSource node : gotForm.getFormDataSources())
		{
			// Instances come from the layered entity manager, so each subclass constructor reads
			// its own node again.
			FormDataSource source = entityManager.getFormDataSource(formName, node.getName());
			sources.add(source);
			sourcesById.put(node.getId(), source);
		}
		for (GOT_Form.FormDataSource node : gotForm.getFormDataSources())
		{
			// Only join nodes have a join source. The root keeps null, which later marks it as a
			// group head.
			if (node instanceof GOT_Form.FormDataSourceJoin)
				sourcesById.get(node.getId()).joinSource = sourcesById.get(((GOT_Form.FormDataSourceJoin) node).getJoinSource().getId());
		}

		for (FormDataSource source : sources)
		{
			if (source.joinSource == null || "Passive".equals(source.joinType) || "Delayed".equals(source.joinType)
					|| "Active".equals(source.joinType))
			{
				FormDataSourceGroup group = new FormDataSourceGroup();
				group.mainSource = source;
				// Every group shares the same full list of the form's sources, not just its own
				// members.
				group.sources = sources;
				group.groupAlias = source.alias;
				// The root group gets "" as its link type, from the root's join type.
				group.linkType = source.joinType;
				group.formDataSources = this;
				groups.add(group);
			}
		}
		for (FormDataSourceGroup group : groups)
		{
			if (group.mainSource.joinSource != null)
				group.linkGroup = getGroup(group.mainSource.joinSource);
			group.initQueryTable();
		}
		for (FormDataSourceGroup group : groups)
		{
			// This second pass runs only after every group's query table has been initialized by
			// the loop above.
			group.fixRelationParent();
			group.initAliasList();
		}
	}

	public FormDataSourceGroup getGroup(String groupAlias)
	{
		for (FormDataSourceGroup group : groups)
		{
			// Aliases are compared exactly. An unknown alias yields null.
			if (group.groupAlias.equals(groupAlias))
				return group;
		}
		return null;
	}

	/**
	 * 数据源所在的组
	 */
	private FormDataSourceGroup getGroup(FormDataSource source)
	{
		// The loop walks up joinSource until it reaches some group's main source. For root A, B
		// InnerJoin A and C Active B, the search for B moves on to A and returns A's group. Every
		// source with a null joinSource heads a group, so a chain reaching a root stops there.
		while (true)
		{
			for (FormDataSourceGroup group : groups)
			{
				if (group.mainSource == source)
					return group;
			}
			source = source.joinSource;
		}
	}
}
