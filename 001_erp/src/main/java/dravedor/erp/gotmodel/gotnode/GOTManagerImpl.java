/*
 * Loads all GOT entity files of the layer chain once, on first use, into two in-memory maps, one
 * by id and one by root element name plus entity name. Layers are read bottom to top, so a later
 * put from an upper layer replaces a lower layer's entity with the same id or name. Every lookup
 * calls load first. After the first load the maps are only read. Tables, forms, enums and decimal
 * data types get dedicated node classes; all other entities use the generic GOT_Entity.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 首次使用时读入层链各层model/got下的实体文件，自下而上，上层的同id、同名实体覆盖下层的。
 */
public class GOTManagerImpl implements GOTManager {

	// key：实体id
	private Map<String, GOT_Entity> entitiesById;
	// key：根元素名（实体类型）/实体名
	private Map<String, GOT_Entity> entitiesByName;

	/**
	 * Synchronized so that concurrent first callers can't load twice. Later calls leave as soon as
	 * they see the loaded marker.
	 */
	private synchronized void load() {
		// A non-null entitiesById is the marker that loading has finished.
		if (entitiesById != null) {
			return;
		}
		Map<String, GOT_Entity> byId = new HashMap<String, GOT_Entity>();
		Map<String, GOT_Entity> byName = new HashMap<String, GOT_Entity>();

		List<LayerDefination> layers = new ArrayList<LayerDefination>(
				ObjectContainer.getInstance(LayerDefinationManager.class).getLayersFromCurrent());
		// Layers arrive current-first, so reversing them makes upper layers overwrite lower ones
		// in the puts below.
		Collections.reverse(layers);

		for (LayerDefination definition : layers) {
			File gotDir = new File(definition.getLayerModelDir(), "got");
			if (!gotDir.isDirectory()) {
				continue;
			}
			// Subfolders are searched too, so datatypes, enums and tables under datadictionary are
			// all found.
			for (File file : FileUtils.listFiles(gotDir, new String[] { "xml" }, true)) {
				Element root = readRoot(file);
				// Files whose root has no id attribute are not entities and are skipped.
				if (root.attributeValue("id") == null) {
					continue;
				}
				GOT_Entity entity = newEntity(root);
				byId.put(entity.getId(), entity);
				// The key combines type and name, e.g. "Table/CustTable", so a table and a form
				// may share a name.
				byName.put(root.getName() + "/" + entity.getName(), entity);
			}
		}
		entitiesByName = byName;
		// entitiesById is set last because it is the loaded marker. Setting it earlier would let a
		// lookup skip loading before entitiesByName is set.
		entitiesById = byId;
	}

	private static Element readRoot(File file) {
		try {
			// The plain reader keeps whitespace text, unlike GOTFinalValueHelper.read.
			return new SAXReader().read(file).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取GOT实体文件出错：%s", file.getAbsolutePath()), e);
		}
	}

	private static GOT_Entity newEntity(Element root) {
		String type = root.getName();
		if ("Table".equals(type)) {
			return new GOT_Table(root);
		} else if ("Form".equals(type)) {
			return new GOT_Form(root);
		} else if ("Enum".equals(type)) {
			return new GOT_Enum(root);
		} else if ("DataType".equals(type) && "TypeDecimal".equals(GOT_Node.getPropertyValue(root, "DataType"))) {
			return new GOT_DataTypeDecimal(root);
		}
		return new GOT_Entity(root);
	}

	@Override
	public <T> T getEntityByName(Class<T> entityClass, String entityName) {
		load();
		// Type prefixes are tried in EntityType order, and the first entry that is an instance of
		// entityClass is returned. A missing key gives null, which isInstance rejects.
		for (EntityType entityType : EntityType.values()) {
			GOT_Entity entity = entitiesByName.get(entityType.name() + "/" + entityName);
			if (entityClass.isInstance(entity)) {
				return entityClass.cast(entity);
			}
		}
		return null;
	}

	@Override
	public <T> T getEntity(Class<T> entityClass, String entityId) {
		// Class.cast returns null for null, but throws ClassCastException when the id belongs to
		// another type.
		return entityClass.cast(getEntity(entityId));
	}

	@Override
	public GOT_Entity getEntity(String entityId) {
		load();
		return entitiesById.get(entityId);
	}

	@Override
	public GOT_Form getForm(String formId) {
		return getEntity(GOT_Form.class, formId);
	}

	@Override
	public GOT_Table getTable(String tableId) {
		return getEntity(GOT_Table.class, tableId);
	}

	@Override
	public List<GOT_Table> getTables() {
		load();
		// A new list is built on each call, in HashMap iteration order.
		List<GOT_Table> tables = new ArrayList<GOT_Table>();
		for (GOT_Entity entity : entitiesById.values()) {
			if (entity instanceof GOT_Table) {
				tables.add((GOT_Table) entity);
			}
		}
		return tables;
	}
}
