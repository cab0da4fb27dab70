/*
 * A mutable holder for one layer's settings, filled in through setters. Its getEntityFile method
 * turns an entity type and name into an XML file under the layer's model directory. The lower and
 * upper layer names link definitions into the chain that other classes walk, with a sentinel name
 * at each end.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

/**
 * 层定义：层链中一个层的名称、版本、上下层、部署模式及目录
 */
public class LayerDefination {

	/**
	 * Matched by LayerDefinationManagerImpl.getLayer and used by ClassLoaderManagerImpl as the key
	 * of its loader map.
	 */
	private String layerName;
	private String layerVersion;
	private String frameworkVersion;
	/** 最底层的下层为Dravedor_ERP_No_More_Layer */
	private String lowerLayer;
	private String lowerLayerVersion;
	/** 最上层的上层为Dravedor_ERP_No_More_Layer */
	private String upperLayer;
	private LayerDeploymentMode deploymentMode;
	private String layerDir;
	/**
	 * The directory whose classes and lib folders ClassLoaderManagerImpl turns into this layer's
	 * class loader.
	 */
	private String layerBinaryDir;
	/** 源码部署时为层的model目录，Package部署时为got包的解压目录 */
	private String layerModelDir;
	private boolean enableSpec;

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}

	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}

	public void setLowerLayer(String lowerLayer) {
		this.lowerLayer = lowerLayer;
	}

	public void setLowerLayerVersion(String lowerLayerVersion) {
		this.lowerLayerVersion = lowerLayerVersion;
	}

	public String getUpperLayer() {
		return upperLayer;
	}

	public void setUpperLayer(String upperLayer) {
		this.upperLayer = upperLayer;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public void setLayerDeploymentMode(LayerDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public String getLayerDir() {
		return layerDir;
	}

	public void setLayerDir(String layerDir) {
		this.layerDir = layerDir;
	}

	public String getLayerBinaryDir() {
		return layerBinaryDir;
	}

	public void setLayerBinaryDir(String layerBinaryDir) {
		this.layerBinaryDir = layerBinaryDir;
	}

	public String getLayerModelDir() {
		return layerModelDir;
	}

	public void setLayerModelDir(String layerModelDir) {
		this.layerModelDir = layerModelDir;
	}

	public void setEnableSpec(boolean enableSpec) {
		this.enableSpec = enableSpec;
	}

	/**
	 * 返回本层模型中的实体文件，本层没有该实体时返回null
	 */
	public File getEntityFile(EntityType entityType, String entityName) {
		String path;
		switch (entityType) {
		case Class:    path = "got/classes/"; break;
		case DataType: path = "got/datadictionary/datatypes/"; break;
		case Enum:     path = "got/datadictionary/enums/"; break;
		case Table:    path = "got/datadictionary/tables/"; break;
		case Form:     path = "got/forms/"; break;
		case Menu:     path = "got/menus/"; break;
		case MenuItem: path = "got/menuitems/"; break;
		case Report:   path = "got/reports/"; break;
		default:
			throw new ERPException(ERPExceptionType.WARN, String.format("不支持的GOT实体类型：%s", entityType));
		}
		// For a Table named Cust with model directory /m, this is
		// /m/got/datadictionary/tables/Cust.xml. A missing file gives null, and a type with no
		// case throws a WARN ERPException.
		File entityFile = new File(layerModelDir, path + entityName + ".xml");
		return entityFile.exists() ? entityFile : null;
	}
}
