/*
 * Carries edits made in a data type's own file over to every table field on the layer chain that
 * extends the type. Each public method first reads what it needs from the type (its new name, one
 * arrayItem, or the item order), throwing a WARN ERPException for an unknown id, and only then
 * hands a FieldChange to changeFields. changeFields parses every table file, applies the change to
 * each field extending the type and writes back only files that had such a field. The new values
 * come from the type entity, not from the arguments, so the type must already carry the edit.
 */
package dravedor.designer.services;

import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.clientcache.GOTFinalValueHelper;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOT_Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * ComponentDataTypeService的实现：改写层链各层模型目录里的表文件。
 * 字段的arrayItem副本与类型的arrayItem同id；索引项的ArrayItem属性写的是arrayItem的名称。
 */
public class ComponentDataTypeServiceImpl implements ComponentDataTypeService {

	/**
	 * 对一个扩展了该类型的字段所做的修改
	 */
	private interface FieldChange {
		/**
		 * Called once per matching field, with the table root so a change can also reach other
		 * parts of the table, such as its indexes.
		 */
		void change(Element table, Element field);
	}

	@Override
	public void rename(String dataTypeId) {
		// The name is read once, before any table is touched; only the Value text changes, the
		// refentityid stays, so fields are still found by the type's id later.
		final String name = GOTHelper.getPropertyValue(getDataType(dataTypeId), "Name");
		changeFields(dataTypeId, new FieldChange() {
			@Override
			public void change(Element table, Element field) {
				GOT_Node.getProperty(field, "ExtendsDataType").element("Value").setText(name);
			}
		});
	}

	@Override
	public void renameItem(String dataTypeId, final String arrayItemId, final String origName) {
		// Resolving the type and item first means an unknown id throws before any table file is
		// read or written.
		final String name = GOTHelper.getPropertyValue(getArrayItem(getDataType(dataTypeId), arrayItemId), "Name");
		changeFields(dataTypeId, new FieldChange() {
			@Override
			public void change(Element table, Element field) {
				Element copy = findArrayItem(field, arrayItemId);
				// A field may lack its copy of the item; its index items are still checked below.
				if (copy != null) {
					GOT_Node.getProperty(copy, "Name").element("Value").setText(name);
				}
				// 索引项以名称指向arrayItem
				for (Object indexItem : table.selectNodes(String.format(
						"Indexes/Index/IndexItems/IndexItem[Properties/Property[Name='Field'][@refinnerid='%s']]", field.attributeValue("id")))) {
					// The XPath selects index items whose Field property refers to this field's
					// id; only those whose ArrayItem value equals origName change, e.g. Dept
					// becomes Department while Project stays.
					Element arrayItem = GOT_Node.getProperty((Element) indexItem, "ArrayItem");
					// origName has to come from the caller because the type already holds the new
					// name, so the old one cannot be read back from it.
					if (arrayItem != null && origName.equals(arrayItem.elementText("Value"))) {
						arrayItem.element("Value").setText(name);
					}
				}
			}
		});
	}

	@Override
	public void addItem(String dataTypeId, final String arrayItemId) {
		// The item is read from the type once and copied per field with createCopy, so each table
		// gets its own element with the same id.
		final Element item = getArrayItem(getDataType(dataTypeId), arrayItemId);
		changeFields(dataTypeId, new FieldChange() {
			@Override
			public void change(Element table, Element field) {
				// Fields already holding a copy with this id are skipped, so calling addItem twice
				// adds the item only once.
				if (findArrayItem(field, arrayItemId) == null) {
					Element arrayItems = field.element("ArrayItems");
					// A field with no items yet gets an ArrayItems element first.
					if (arrayItems == null) {
						arrayItems = field.addElement("ArrayItems");
					}
					arrayItems.add(item.createCopy());
				}
			}
		});
	}

	@Override
	public void changeItemOrder(String dataTypeId) {
		// Type order is read once; for a type order Project, Dept the loop moves Project then Dept
		// to the end, leaving them in that order after any field items the type does not list.
		final List<?> items = getDataType(dataTypeId).selectNodes("ArrayItems/ArrayItem");
		changeFields(dataTypeId, new FieldChange() {
			@Override
			public void change(Element table, Element field) {
				// 依类型的顺序逐个移到末尾
				for (Object item : items) {
					Element copy = findArrayItem(field, ((Element) item).attributeValue("id"));
					// Ids the field has no copy of are skipped.
					if (copy != null) {
						Element arrayItems = copy.getParent();
						arrayItems.remove(copy);
						arrayItems.add(copy);
					}
				}
			}
		});
	}

	/**
	 * 层链上id为dataTypeId的数据类型的根元素；不存在时报错
	 */
	private Element getDataType(String dataTypeId) {
		Element dataType = GOTFinalValueHelper.getEntity(EntityType.DataType, dataTypeId);
		if (dataType == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("数据类型不存在：%s", dataTypeId));
		}
		return dataType;
	}

	/**
	 * 类型里id为arrayItemId的arrayItem；不存在时报错
	 */
	private Element getArrayItem(Element dataType, String arrayItemId) {
		Element item = findArrayItem(dataType, arrayItemId);
		if (item == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("数据类型%s中不存在arrayItem：%s", dataType.attributeValue("id"), arrayItemId));
		}
		return item;
	}

	/**
	 * 节点（类型或字段）下id为arrayItemId的arrayItem，没有为null
	 */
	private static Element findArrayItem(Element node, String arrayItemId) {
		// Matches by the id the copy shares with the type's item, so name changes do not break the
		// link.
		return (Element) node.selectSingleNode(String.format("ArrayItems/ArrayItem[@id='%s']", arrayItemId));
	}

	/**
	 * 对层链上各表文件里扩展了该类型的字段做修改，并写回有改动的文件
	 */
	private void changeFields(String dataTypeId, FieldChange fieldChange) {
		// Each table file of the layer chain is parsed and handled on its own, giving at most one
		// write per file.
		for (File file : GOTFinalValueHelper.getEntityFiles(EntityType.Table)) {
			Document document = GOTFinalValueHelper.read(file);
			Element table = document.getRootElement();
			// Fields are matched by ExtendsDataType's refentityid, i.e. the type's id, not by the
			// name shown in Value.
			List<?> fields = table.selectNodes(String.format(
					"Fields/Field[Properties/Property[Name='ExtendsDataType'][@refentityid='%s']]", dataTypeId));
			for (Object field : fields) {
				fieldChange.change(table, (Element) field);
			}
			// Files with no extending field are parsed but left unwritten.
			if (!fields.isEmpty()) {
				write(file, document);
			}
		}
	}

	private void write(File file, Document document) {
		try (OutputStream out = new FileOutputStream(file)) {
			// Pretty-printed with no blank line after the XML declaration; the file is overwritten
			// in place.
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setNewLineAfterDeclaration(false);
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			// Rethrown as an ERPException naming the file; files written earlier in the loop keep
			// their changes.
			throw new ERPException("写GOT模型文件出错：" + file.getAbsolutePath(), e);
		}
	}
}
