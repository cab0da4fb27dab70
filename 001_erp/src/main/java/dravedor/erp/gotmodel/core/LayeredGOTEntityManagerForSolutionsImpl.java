/*
 * Maps GOT entities between their ids, names, Java classes, hosting layers and hosting solutions,
 * and creates layered instances of forms, form datasources, reports and data types. Entity type is
 * read either from a class's package folder or from the first two characters of an id. Solution
 * entities are recognised by a dot-qualified id or name whose prefix is the solution. GOTManager
 * supplies entity names and ids, LayerClassLocator resolves the classes, and
 * ObjectContainer.newLayeredInstance builds the objects. Form instances are kept in a per-instance
 * map keyed by form id until that map is cleared, so repeated lookups return the same object.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.report.DravedorReport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能：LayeredGOTEntityManager的实现类，支持业务方案和标准层；
 *
 */
public class LayeredGOTEntityManagerForSolutionsImpl implements LayeredGOTEntityManager {
	//key：窗体ID；value：该窗体对应的GongqiForm实例；
	private Map<String,DravedorForm> mapForms = new HashMap<String,DravedorForm>();
	
	/**
	 * Returns null for a null class, or when the last package segment (after a form's or report's
	 * own package is trimmed) is not one of the seven known folder names. For example, a class in
	 * package "...datadictionary.enums" gives Enum; Menu is never produced here.
	 */
	@Override
	public EntityType getEntityType(Class<?> entityClass) {
		if (entityClass == null) {
			return null;
		}else {
			String name = entityClass.getSimpleName();
			String packageName = entityClass.getPackage().getName();
			if(name.startsWith("Form_")){
				// A form class sits in a package named after the form, one level below "forms".
				// Cutting name.length()-4 characters removes that trailing ".<name>" segment. For
				// example, with package "dravedor.erp.layers.sys.forms.Customer" and class
				// "Form_Customer" (13 chars), 9 characters are dropped, leaving "...forms".
				packageName = packageName.substring(0, packageName.length() - name.length() + 4);
			}else if(name.startsWith("Report_")){
				// Reports get the same trimming: for "Report_Sales" (12 chars) in package
				// "...reports.Sales", 6 characters, ".Sales", are dropped.
				packageName = packageName.substring(0, packageName.length() - name.length() + 6);
			}
			
			// Keeps the text after the last dot; with no dot, lastIndexOf is -1 and the whole
			// package name is compared.
			String folder = packageName.substring(packageName.lastIndexOf(".")+1,packageName.length());
			if("tables".equals(folder)){
				return EntityType.Table;
			}
			if("classes".equals(folder)){
				return EntityType.Class;
			}
			if("forms".equals(folder)){
				return EntityType.Form;
			}
			if("reports".equals(folder)){
				return EntityType.Report;
			}
			if("datatypes".equals(folder)){
				return EntityType.DataType;
			}
			if("enums".equals(folder)){
				return EntityType.Enum;
			}
			if("menuitems".equals(folder)){
				return EntityType.MenuItem;
			}
			else {
				return null;
			}
		}
	}
	
	/**
	 * The type is coded in the first two characters of the simple id. For a solution id such as
	 * "s1.4000001", only "4000001" after the last dot is read, giving "40" and so Form. An unknown
	 * code throws a WARN-level ERPException, and an id shorter than two characters makes substring
	 * throw.
	 */
	@Override
	public EntityType getEntityType(String entityId) {
		String simpleEntityId = entityId;
		if(isSolutionEntityId(entityId)){
			simpleEntityId = entityId.substring(entityId.lastIndexOf(".")+1, entityId.length());
		}
		String typeCode = simpleEntityId.substring(0, 2);
		if("10".equals(typeCode)){
			return EntityType.Enum;
		}else if("20".equals(typeCode)){
			return EntityType.DataType;
		}else if("30".equals(typeCode)){
			return EntityType.Table;
		}else if("40".equals(typeCode)){
			return EntityType.Form;
		}else if("50".equals(typeCode)){
			return EntityType.MenuItem;
		}else if("60".equals(typeCode)){
			return EntityType.Menu;
		}
		else if("73".equals(typeCode)){
			return EntityType.Report;
		}
		else if("80".equals(typeCode)){
			return EntityType.Class;
		}else {
			throw new ERPException(ERPExceptionType.WARN,"entityId对应的EntityType不存在："+entityId);
		}
	}
	
	/**
	 * Walks down from the current layer through each layer's lower layer and returns the first
	 * layer whose definition has a file for the entity. If the chain reaches
	 * "Dravedor_ERP_No_More_Layer" without a match, that sentinel is returned in place of a layer
	 * name.
	 */
	@Override
	public String getEntityHostingLayer(EntityType entityType, String entityName) {
			LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			LayerDefination         currentLayer = layerManager.getCurrentLayer();
			while(currentLayer != null){
				if(currentLayer.getEntityFile(entityType, entityName) != null){
					return currentLayer.getLayerName();
				}else {
					String lowerLayerName = currentLayer.getLowerLayer();
					if(lowerLayerName.equals("Dravedor_ERP_No_More_Layer")){
						break;
					}
					currentLayer = layerManager.getLayer(lowerLayerName);
				}
			}
			return "Dravedor_ERP_No_More_Layer";
	}
	
	/**
	 * 判断entityName指定的实体是否在layer层存在；
	 */
	@SuppressWarnings("unused")
	private boolean isEntityInLayer(EntityType entityType,String entityName,String layer){
		LayerDefinationManager     layerDefinitionManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefinition = layerDefinitionManager.getLayer(layer);
		File       entityFile   = null;	
		// Class files are expected under got/classes, while tables, enums and data types sit under
		// got/datadictionary; the path is relative to the layer's model directory.
		switch(entityType){
		case Class:      entityFile = new File(layerDefinition.getLayerModelDir()+"/got/classes/"+entityName+".xml");        	break;
		case DataType :  entityFile = new File(layerDefinition.getLayerModelDir()+"/got/datadictionary/datatypes/"+entityName+".xml"); break;
		case Enum     :  entityFile = new File(layerDefinition.getLayerModelDir()+"/got/datadictionary/enums/"+entityName+".xml");        break;
		case Table    :  entityFile = new File(layerDefinition.getLayerModelDir()+"/got/datadictionary/tables/"+entityName+".xml");      break;
		case Form     :  entityFile = new File(layerDefinition.getLayerModelDir()+"/got/forms/"+entityName+".xml");              	break;
		case Menu     :  entityFile = new File(layerDefinition.getLayerModelDir()+"/got/menus/"+entityName+".xml");               break;
		case MenuItem :  entityFile = new File(layerDefinition.getLayerModelDir()+"/got/menuitems/"+entityName+".xml");           break;
		case Report   :  entityFile = new File(layerDefinition.getLayerModelDir()+"/got/reports/"+entityName+".xml"); 		 	break;
		default:
			throw new ERPException(ERPExceptionType.WARN,String.format("不支持的GOT实体类型：%s", entityType));
		}
		
		// False both when the file is absent and when any directory on the path is missing.
		return entityFile.exists();
	}
	
	@Override
	public DravedorForm getFormById(String formId) {
		return getFormById(formId,false);
	}
	
	@Override
	public DravedorForm getFormById(String formId, boolean ignoreCache) {
		// With ignoreCache true, a new instance is built and replaces any cached one under the
		// same id, so later cached calls return that new object.
		if(!ignoreCache && mapForms.containsKey(formId)){
			return mapForms.get(formId);
		}
		else {
			GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			// The id is resolved to a form name through GOTManager, and that name picks the
			// layered Form class.
			String formName = gotManager.getForm(formId).getName(); 
			LayerClassLocator classLocator = ObjectContainer.getInstance(LayerClassLocator.class);
			Class<?> formClass  = classLocator.getLayerClass(LayerClassType.Form, formName);
			DravedorForm form = (DravedorForm)ObjectContainer.newLayeredInstance(formClass);
			mapForms.put(formId, form);
			return form;
		}
	}
	
	@Override
	public <T extends DravedorForm> T getFormById(Class<T> cls,String formId) {
		// cls.cast throws ClassCastException when the cached or newly built form is not a T.
		return cls.cast(getFormById(formId));
	}
	
	@Override
	public DravedorForm getFormByName(String formName) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Form form = gotManager.getEntityByName(GOT_Form.class, formName);
		// The name is turned into an id so that by-name lookups share the same id-keyed cache as
		// getFormById.
		String formId = form.getId();
		return getFormById(formId);
	}
	
	@Override
	public void clearFormsCache() {
		// Drops every cached form; clearFormCache removes just one id.
		mapForms.clear();
	}
	
	@Override
	public FormDataSource getFormDataSource(String formName,String datasourceName) {
		
		// Each name is reduced to its last dot segment, or has a Form_, DataType_ or Report_
		// prefix stripped.
		String formSimpleName = getEntitySimpleName(formName);
		String datasourceSimpleName = getEntitySimpleName(datasourceName);
		// If no layer holds the form, the sentinel layer name ends up inside the class name built
		// below.
		String formHostingLayer = getEntityHostingLayer(EntityType.Form, formName);
		
		String formDataSourceFullClassName = null;
		if(isSolutionEntityName(formName)){
			GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			GOT_Form form = gotManager.getEntityByName(GOT_Form.class, formName);
			String formId = form.getId();
			// The solution is the form id's text before its last dot. So form "s1.Customer" with
			// id "s1.4000001" in layer "sys" and datasource "Lines" gives
			// "s1.layers.sys.forms.Customer.datasource.Form_Customer_DataSource_Lines".
			String solution = getEntityHostingSolution(formId);
			// A solution form resolves under its solution's package instead of "dravedor.erp". For
			// example, a standard form "Customer" with datasource "Lines" in layer "sys" gives
			// "dravedor.erp.layers.sys.forms.Customer.datasource.Form_Customer_DataSource_Lines".
			formDataSourceFullClassName = String.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", solution,formHostingLayer,formSimpleName,formSimpleName,datasourceSimpleName);
		}else {
			formDataSourceFullClassName = String.format("dravedor.erp.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",formHostingLayer,formSimpleName,formSimpleName,datasourceSimpleName);
		}
		LayerClassLocator classLocator = ObjectContainer.getInstance(LayerClassLocator.class);
		// The datasource is located by its full class name rather than by a type and entity name.
		Class<?> datasourceClass = classLocator.getLayerClass(formDataSourceFullClassName);
		return (FormDataSource)ObjectContainer.newLayeredInstance(datasourceClass);
	}
	
	@Override
	public DravedorReport getReport(String reportName) {
		LayerClassLocator classLocator = ObjectContainer.getInstance(LayerClassLocator.class);
		Class<?>        reportClass   = classLocator.getLayerClass(LayerClassType.Report, reportName);
		return (DravedorReport)ObjectContainer.newLayeredInstance(reportClass);
	}
	
	@Override
	public DravedorString getStringDataType(String dataTypeName) {
		// Each typed getter casts the layered instance, so asking getStringDataType for a data
		// type whose class is not a DravedorString throws ClassCastException.
		Class<?> cls = getDataTypeClass(dataTypeName);
		return (DravedorString)ObjectContainer.newLayeredInstance(cls);
	}

	@Override
	public DravedorDecimal getDecimalDataType(String dataTypeName) {
		Class<?> cls = getDataTypeClass(dataTypeName);
		return (DravedorDecimal)ObjectContainer.newLayeredInstance(cls);
	}

	@Override
	public DravedorComponent getComponentDataType(String dataTypeName) {
		Class<?> cls = getDataTypeClass(dataTypeName);
		return (DravedorComponent)ObjectContainer.newLayeredInstance(cls);
	}

	private Class<?> getDataTypeClass(String dataTypeName){
		LayerClassLocator classLocator = ObjectContainer.getInstance(LayerClassLocator.class);
		return classLocator.getLayerClass(LayerClassType.DataType, dataTypeName);
	}

	@Override
	public void clearFormCache(String formId) {
		mapForms.remove(formId);
	}

	@Override
	public boolean isSolutionEntityId(String entityId) {
		// Only ids longer than 8 characters that also hold a dot count: "s1.4000001" qualifies,
		// while a dotted id of 8 or fewer characters does not.
		if(entityId.length() > 8 && entityId.contains(".")){
			return true;
		}
		return false;
	}

	@Override
	public boolean isSolutionEntityName(String entityName) {
		// Any dot marks a solution name, whereas ids also need a length above 8.
		if(entityName.contains(".")){
			return true;
		}
		return false;
	}

	@Override
	public String getEntitySimpleName(EntityType entityType, String entityId) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// When the id is a solution id, the solution prefix is cut from the stored name, so
		// "s1.Customer" becomes "Customer".
		GOT_Entity entity = gotManager.getEntity(entityId);
		String entityName = entity.getName();
		if(isSolutionEntityId(entityId)){
			return entityName.substring(entityName.lastIndexOf(".")+1,entityName.length());
		}else {
			return entityName;
		}
	}
	
	@Override
	public String getEntitySimpleName(String entityName) {
		// A dot after the first character means a qualified name, and only the last segment is
		// kept without prefix stripping, so "s1.Form_X" gives "Form_X". Otherwise a class-style
		// prefix is removed, so "DataType_Amount" gives "Amount"; MenuItem_ is not stripped here.
		if(entityName.indexOf(".") > 0){
			return entityName.substring(entityName.lastIndexOf(".")+1,entityName.length());
		}else {
			if(entityName.startsWith("DataType_")){
				entityName = entityName.substring(9);
			}else if(entityName.startsWith("Form_")){
				entityName = entityName.substring(5);
			}else if(entityName.startsWith("Report_")){
				entityName = entityName.substring(7);
			}
			return entityName;
		}
	}

	@Override
	public String getEntityHostingSolution(String entityId) {
		// Returns the text before the last dot, so "s1.4000001" gives "s1"; an id with no dot
		// makes substring(0, -1) throw StringIndexOutOfBoundsException.
		return entityId.substring(0, entityId.lastIndexOf("."));
	}

	@Override
	public String getEntityHostingSolutionByName(String entityName) {
		// Same cut applied to a name: "s1.Customer" gives "s1", and a name without a dot throws.
		return entityName.substring(0, entityName.lastIndexOf("."));
	}
	
	@Override
	public String getEntityHostingSolution(Class<?> entityClass) {
		String packageName = entityClass.getPackage().getName();
		// The package must contain ".layers.", or substring throws. Classes under "dravedor.erp"
		// yield null; any other prefix must be a registered solution, or an ERPException is
		// thrown.
		String solution    = packageName.substring(0, packageName.indexOf(".layers."));
		
		// The standard package prefix means the class belongs to no solution, so null is returned.
		if("dravedor.erp".equals(solution)){
			solution = null;
		}
		else {
			// Any other prefix is checked against the registered solutions before it is accepted.
			SolutionDefinitionManager solutionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
			if(solutionManager.solutionExists(solution)){
				return solution;
			}else {
				throw new ERPException(String.format("无效的方案实体类：%s", entityClass.getName()));
			}
		}
		return solution;
	}

	@Override
	public String getEntityName(Class<?> entityClass) {
		// The solution is resolved first, so a class from an unregistered solution throws before
		// its name is examined.
		String solution = getEntityHostingSolution(entityClass);
		String entityClassName = entityClass.getSimpleName();
		String entitySimpleName = null;
		// Unlike getEntitySimpleName(String), this also strips "MenuItem_"; both DataType_ and
		// MenuItem_ are 9 characters long.
		if(entityClassName.startsWith("DataType_")){
			entitySimpleName = entityClassName.substring(9);
		}else if(entityClassName.startsWith("Form_")){
			entitySimpleName = entityClassName.substring(5);
		}else if(entityClassName.startsWith("Report_")){
			entitySimpleName = entityClassName.substring(7);
		}else if(entityClassName.startsWith("MenuItem_")){
			entitySimpleName = entityClassName.substring(9);
		}else {
			entitySimpleName = entityClassName;
		}
		
		String entityName = null;
		if(solution == null){
			entityName = entitySimpleName;
		}else {
			// For example, class "Form_Customer" in package "s1.layers.sys.forms.Customer" gives
			// "s1.Customer"; under "dravedor.erp" it stays "Customer".
			entityName = solution+"."+entitySimpleName;
		}
		// The result is the same form that getFormByName and getFormDataSource accept, qualified
		// with the solution prefix only for solution classes.
		return entityName;
	}

}
