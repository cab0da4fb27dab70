/*
 * Offers four edits on a component data type through ComponentDataTypeService, which is fetched
 * from ObjectContainer on each click: rename the type, rename an array item, add an array item,
 * and reorder its items. Each button reads the text fields it needs. On success it alerts and
 * closes the dialog, which ends the event loop in open(). On an exception it prints the trace,
 * alerts the message and stays open so the user can retry. The dialog centres itself on its
 * monitor.
 */
package info.dravedor.got.tool;

import dravedor.designer.services.ComponentDataTypeService;
import dravedor.erp.framework.core.ObjectContainer;

import info.dravedor.got.util.GOTMessageDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ModifyDim extends Dialog {

	protected Object result;
	protected Shell shell;
	private Text text_dataType;
	private Text text_arrayItem;
	private Text text_origName;

	public ModifyDim(Shell parent, int style) {
		super(parent, style);
		setText("修改维度");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// The style bits given to the constructor become the shell's style.
		shell = new Shell(getParent(), getStyle());
		shell.setSize(306, 269);
		shell.setText(getText());

		Monitor monitor = shell.getMonitor();
		Rectangle bounds = monitor.getBounds();
		// Read after setSize, so rect is 306 x 269.
		Rectangle rect = shell.getBounds();

		// Centres the shell on its monitor, offset by the monitor's origin. On a 1920 x 1080
		// monitor at 0,0, x = (1920 - 306) / 2 = 807 and y = (1080 - 269) / 2 = 405, with integer
		// division dropping the half pixel.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);

		// With no layout, every control below keeps the absolute bounds set on it.
		shell.setLayout(null);

		Label lblDataTypeId = new Label(shell, SWT.NONE);
		lblDataTypeId.setBounds(21, 21, 84, 17);
		lblDataTypeId.setText("dataTypeId：");

		text_dataType = new Text(shell, SWT.BORDER);
		// The fields start empty, and each handler passes their text on exactly as typed, empty
		// strings included.
		text_dataType.setText("");
		text_dataType.setBounds(111, 18, 111, 23);

		Label lblArrayitemid = new Label(shell, SWT.NONE);
		lblArrayitemid.setText("arrayItemId：");
		lblArrayitemid.setBounds(21, 58, 84, 17);

		Label lblOrigname = new Label(shell, SWT.NONE);
		lblOrigname.setText("origName：");
		lblOrigname.setBounds(21, 93, 84, 17);

		text_arrayItem = new Text(shell, SWT.BORDER);
		text_arrayItem.setText("");
		text_arrayItem.setBounds(111, 55, 111, 23);

		text_origName = new Text(shell, SWT.BORDER);
		text_origName.setText("");
		text_origName.setBounds(111, 90, 111, 23);

		Button btnRename = new Button(shell, SWT.NONE);
		btnRename.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					ComponentDataTypeService componentDataTypeService = ObjectContainer.getInstance(ComponentDataTypeService.class);
					// Renaming the type uses only the dataTypeId field.
					componentDataTypeService.rename(text_dataType.getText());
					GOTMessageDialog.alert("已处理");
					// Closing disposes the shell, so open() leaves its loop and returns.
					shell.close();
				} catch (Exception e1) {
					e1.printStackTrace();
					GOTMessageDialog.alert(e1.getMessage());
				}
			}
		});
		btnRename.setBounds(20, 146, 111, 27);
		btnRename.setText("重命名");

		Button btnRenameArrayItem = new Button(shell, SWT.NONE);
		btnRenameArrayItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					ComponentDataTypeService componentDataTypeService = ObjectContainer.getInstance(ComponentDataTypeService.class);
					// The arguments go in the order dataTypeId, arrayItemId, origName.
					componentDataTypeService.renameItem(text_dataType.getText(), text_arrayItem.getText(),
							text_origName.getText());
					GOTMessageDialog.alert("已处理");
					shell.close();
				} catch (Exception e1) {
					e1.printStackTrace();
					GOTMessageDialog.alert(e1.getMessage());
				}
			}
		});
		btnRenameArrayItem.setText("重命名arrayItem");
		btnRenameArrayItem.setBounds(179, 146, 111, 27);

		Button btnAddArrayItem = new Button(shell, SWT.NONE);
		btnAddArrayItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					ComponentDataTypeService componentDataTypeService = ObjectContainer.getInstance(ComponentDataTypeService.class);
					// Adding uses dataTypeId and arrayItemId; origName is ignored.
					componentDataTypeService.addItem(text_dataType.getText(), text_arrayItem.getText());
					GOTMessageDialog.alert("已处理");
					shell.close();
				} catch (Exception e1) {
					e1.printStackTrace();
					GOTMessageDialog.alert(e1.getMessage());
				}
			}
		});
		btnAddArrayItem.setText("增加arrayItem");
		btnAddArrayItem.setBounds(20, 192, 111, 27);

		Button btnChangeArrayItemOrder = new Button(shell, SWT.NONE);
		btnChangeArrayItemOrder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					ComponentDataTypeService componentDataTypeService = ObjectContainer.getInstance(ComponentDataTypeService.class);
					// Reordering needs only dataTypeId.
					componentDataTypeService.changeItemOrder(text_dataType.getText());
					GOTMessageDialog.alert("已处理");
					shell.close();
				} catch (Exception e1) {
					e1.printStackTrace();
					GOTMessageDialog.alert(e1.getMessage());

				}
			}
		});
		btnChangeArrayItemOrder.setText("改变arrayItem顺序");
		btnChangeArrayItemOrder.setBounds(179, 192, 111, 27);
	}
}
