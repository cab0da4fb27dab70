/*
 * Resolves GOT entities by id, name or generated class across layers and solutions, and builds
 * layered instances of forms, form data sources, reports and data types. FormDataSources calls
 * getFormByName and getFormDataSource for each data source node. The FormDataSource constructor
 * calls getEntityHostingSolution(Class) and treats a non-null result as a solution prefix for the
 * form name.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.report.DravedorReport;

/**
 * 按层（含业务方案）解析GOT实体的类型、名称、所在层与方案，并构造窗体、数据源、报表和数据类型的层控制类实例。
 */
public interface LayeredGOTEntityManager {

	EntityType getEntityType(Class<?> entityClass);

	EntityType getEntityType(String entityId);

	String getEntityHostingLayer(EntityType entityType, String entityName);

	DravedorForm getFormById(String formId);

	/**
	 * The extra flag lets a caller bypass whatever the one-argument overload reuses.
	 * clearFormsCache and clearFormCache clear that cache for all forms or for one form.
	 */
	DravedorForm getFormById(String formId, boolean ignoreCache);

	<T extends DravedorForm> T getFormById(Class<T> cls, String formId);

	DravedorForm getFormByName(String formName);

	void clearFormsCache();

	/**
	 * FormDataSources calls this with the form name and each node's name, then keys the result by
	 * the node's id.
	 */
	FormDataSource getFormDataSource(String formName, String datasourceName);

	DravedorReport getReport(String reportName);

	DravedorString getStringDataType(String dataTypeName);

	DravedorDecimal getDecimalDataType(String dataTypeName);

	DravedorComponent getComponentDataType(String dataTypeName);

	void clearFormCache(String formId);

	boolean isSolutionEntityId(String entityId);

	boolean isSolutionEntityName(String entityName);

	String getEntitySimpleName(EntityType entityType, String entityId);

	String getEntitySimpleName(String entityName);

	String getEntityHostingSolution(String entityId);

	String getEntityHostingSolutionByName(String entityName);

	String getEntityHostingSolution(Class<?> entityClass);

	String getEntityName(Class<?> entityClass);
}
