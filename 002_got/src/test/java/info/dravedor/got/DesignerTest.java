/*
 * Tests the designer's property help, displayed property values and ComponentDataTypeService
 * against a copy of the test home in target/designer-home. Layers are initialised once per class
 * on that copy, and before each test the layer files are copied back over it, so edits one test
 * writes are not what the next one reads. Each service test changes the Dimension data type file
 * as the designer would, saves it, calls the service, then rereads the sys table DimBudget and the
 * cus table DimTrans to check that both layers got the change.
 */
package info.dravedor.got;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dravedor.designer.services.ComponentDataTypeService;
import dravedor.designer.services.ComponentDataTypeServiceImpl;
import dravedor.erp.framework.core.DravedorBootstrap;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.help.GOTPPHelpUtil;
import info.dravedor.got.tool.GetPropertieValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 设计器的属性帮助、属性显示值和组件数据类型服务，在测试home（层sys、cus）的模型文件上
 */
public class DesignerTest {

	/**
	 * Working copy of the test home; the constants name the Dimension type and two tables in
	 * different layers whose fields extend it.
	 */
	private static final File HOME = new File("target/designer-home");
	private static final File DIMENSION = new File(HOME, "layers/sys/model/got/datadictionary/datatypes/Dimension.xml");
	private static final File BUDGET = new File(HOME, "layers/sys/model/got/datadictionary/tables/DimBudget.xml");
	private static final File TRANS = new File(HOME, "layers/cus/model/got/datadictionary/tables/DimTrans.xml");

	private ComponentDataTypeService service;

	@BeforeClass
	public static void initLayers() throws Exception {
		// Starting from an empty copy keeps files from an earlier run out.
		FileUtils.deleteDirectory(HOME);
		FileUtils.copyDirectory(new File("src/test/resources/home"), HOME);
		// dravedor.home must point at the copy before initLayers, so the layer chain is read from
		// it.
		System.setProperty("dravedor.home", HOME.getAbsolutePath());
		DravedorBootstrap.initLayers();
		// Registered once for the class; each test gets it back through ObjectContainer.
		ObjectContainer.registerInstance(ComponentDataTypeService.class, new ComponentDataTypeServiceImpl());
	}

	@Before
	public void restoreModel() throws Exception {
		// Only the layers folder is restored, which is all the tests change.
		FileUtils.copyDirectory(new File("src/test/resources/home/layers"), new File(HOME, "layers"));
		service = ObjectContainer.getInstance(ComponentDataTypeService.class);
	}

	@Test
	public void helpText() {
		// Help is looked up by entity type, node kind path and property name.
		assertEquals("枚举字段所用的枚举", GOTPPHelpUtil.getPPHelpText("Table", "Field/Property", "EnumType"));
		assertEquals("枚举项的值，存入数据库的整数", GOTPPHelpUtil.getPPHelpText("Enum", "EnumItem/Property", "Value"));
	}

	@Test
	public void displayValue() throws Exception {
		Element trans = read(TRANS).getRootElement();
		assertEquals("维度交易", GetPropertieValue.getValue(property(trans, "Label")));
		// 空属性显示继承的值：沿扩展数据类型、沿枚举
		assertEquals("【维度】", GetPropertieValue.getValue(property(field(trans, "30002101"), "Label")));
		// Field 30002102 is the enum field: its empty Label shows the label inherited through its
		// enum.
		assertEquals("【状态】", GetPropertieValue.getValue(property(field(trans, "30002102"), "Label")));
		// 枚举字段的Default显示枚举项的标签
		assertEquals("关闭", GetPropertieValue.getValue(property(field(trans, "30002102"), "Default")));
		// 报表项沿数据字段
		Element report = read(new File(HOME, "layers/cus/model/got/reports/DimReport.xml")).getRootElement();
		// Report item 73001101 shows the same label as the status field it is tied to.
		assertEquals("【状态】", GetPropertieValue.getValue(property(field(report, "73001101"), "Label")));
	}

	@Test
	public void rename() throws Exception {
		Document dimension = read(DIMENSION);
		// Only the type's Name changes; its id 20001 stays, and that id is how the service finds
		// the fields.
		property(dimension.getRootElement(), "Name").element("Value").setText("Dimen");
		write(DIMENSION, dimension);

		// Both the sys and the cus table must pick up the new name.
		service.rename("20001");

		assertEquals("Dimen", property(field(read(BUDGET).getRootElement(), "30001101"), "ExtendsDataType").elementText("Value"));
		assertEquals("Dimen", property(field(read(TRANS).getRootElement(), "30002101"), "ExtendsDataType").elementText("Value"));
	}

	@Test
	public void addItem() throws Exception {
		Document dimension = read(DIMENSION);
		// Area is cloned from Dept and given a fresh id, so it has the same properties under a new
		// identity.
		Element area = ((Element) dimension.selectSingleNode("//ArrayItem[@id='20001001']")).createCopy();
		area.addAttribute("id", "20001003");
		property(area, "Name").element("Value").setText("Area");
		dimension.getRootElement().element("ArrayItems").add(area);
		write(DIMENSION, dimension);

		service.addItem("20001", "20001003");
		// The second call must add no duplicate, so each list still ends with a single Area.
		service.addItem("20001", "20001003");

		assertEquals("Dept,Project,Area", itemNames(BUDGET, "30001101"));
		assertEquals("Dept,Project,Area", itemNames(TRANS, "30002101"));
	}

	@Test
	public void renameItem() throws Exception {
		Document dimension = read(DIMENSION);
		property((Element) dimension.selectSingleNode("//ArrayItem[@id='20001001']"), "Name").element("Value").setText("Department");
		write(DIMENSION, dimension);

		// origName Dept is passed because the type already says Department.
		service.renameItem("20001", "20001001", "Dept");

		assertEquals("Department,Project", itemNames(BUDGET, "30001101"));
		assertEquals("Department,Project", itemNames(TRANS, "30002101"));
		// field searches the whole document by id, so it also finds index item 30002211, whose
		// ArrayItem must follow the rename.
		Element indexItem = field(read(TRANS).getRootElement(), "30002211");
		assertEquals("Department", property(indexItem, "ArrayItem").elementText("Value"));
	}

	@Test
	public void changeItemOrder() throws Exception {
		Document dimension = read(DIMENSION);
		Element arrayItems = dimension.getRootElement().element("ArrayItems");
		Element dept = (Element) arrayItems.selectSingleNode("ArrayItem[@id='20001001']");
		// Removing and re-adding moves Dept to the end, giving the type order Project, Dept.
		arrayItems.remove(dept);
		arrayItems.add(dept);
		write(DIMENSION, dimension);

		service.changeItemOrder("20001");

		assertEquals("Project,Dept", itemNames(BUDGET, "30001101"));
		assertEquals("Project,Dept", itemNames(TRANS, "30002101"));
	}

	@Test
	public void unknownIdsAreRefused() {
		try {
			// An unknown type id must throw, with the id in the message.
			service.rename("20999");
			fail();
		} catch (ERPException e) {
			assertEquals("数据类型不存在：20999", e.getMessage());
		}
		try {
			// A known type with an unknown item id fails on the item lookup instead.
			service.renameItem("20001", "20001999", "Dept");
			fail();
		} catch (ERPException e) {
			assertEquals("数据类型20001中不存在arrayItem：20001999", e.getMessage());
		}
	}

	private static Document read(File file) throws Exception {
		return new SAXReader().read(file);
	}

	private static void write(File file, Document document) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			// Plain XMLWriter output without pretty printing, unlike the service's own writer.
			new XMLWriter(out).write(document);
		}
	}

	private static Element field(Element entity, String id) {
		// Searches all descendants for the id, so it finds fields, report items and index items
		// alike.
		return (Element) entity.selectSingleNode(String.format("//*[@id='%s']", id));
	}

	private static Element property(Element item, String name) {
		// Returns the Property element itself, not its value, so tests can both read and edit
		// Value.
		return (Element) item.selectSingleNode(String.format("Properties/Property[Name='%s']", name));
	}

	/**
	 * Joins the field's arrayItem names in document order, e.g. Dept,Project,Area.
	 */
	private static String itemNames(File table, String fieldId) throws Exception {
		StringBuilder names = new StringBuilder();
		for (Object item : field(read(table).getRootElement(), fieldId).selectNodes("ArrayItems/ArrayItem")) {
			// A comma goes before every name but the first.
			names.append(names.length() == 0 ? "" : ",").append(property((Element) item, "Name").elementText("Value"));
		}
		return names.toString();
	}
}
