/*
 * Lays out a standalone method-management window with FormLayout. It has a list of overridable
 * methods on the left, a current-layer list with add, delete and edit buttons, a lower-layer list
 * with an override button, a read-only text pane on the right, and override and refresh buttons
 * along the bottom. main() creates it on the default display and pumps events until it is closed.
 * The constructor places the widgets in an order where each attachment points at a control that
 * already exists, then calls createContents() for the title and fixed size.
 */
package info.dravedor.got.tool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class MethodShell extends Shell {
	private List currentLayerList;
	private List lowerLayerList;
	private Text textContent;
	private List overridableList;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			MethodShell shell = new MethodShell(display);
			shell.open();
			shell.layout();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the shell.
	 */
	public MethodShell(Display display) {
		super(display, SWT.SHELL_TRIM);
		setLayout(new FormLayout());

		Label lblOverridable = new Label(this, SWT.NONE);
		FormData fd_lblOverridable = new FormData();
		fd_lblOverridable.top = new FormAttachment(0, 10);
		fd_lblOverridable.left = new FormAttachment(0, 10);
		lblOverridable.setLayoutData(fd_lblOverridable);
		lblOverridable.setText("可覆盖方法");

		overridableList = new List(this, SWT.BORDER | SWT.V_SCROLL);
		FormData fd_overridableList = new FormData();
		fd_overridableList.left = new FormAttachment(0, 10);
		// Top is the label's bottom plus 6 and bottom is the label's bottom plus 329, so the list
		// keeps a fixed height of 323 px whatever the window size.
		fd_overridableList.bottom = new FormAttachment(lblOverridable, 329, SWT.BOTTOM);
		fd_overridableList.top = new FormAttachment(lblOverridable, 6);
		// The right edge sits at 0% plus 100 px, so the list spans x 10 to 100 and is 90 px wide.
		fd_overridableList.right = new FormAttachment(0, 100);
		overridableList.setLayoutData(fd_overridableList);

		Label lblCurrentLayer = new Label(this, SWT.NONE);
		FormData fd_lblCurrentLayer = new FormData();
		fd_lblCurrentLayer.top = new FormAttachment(lblOverridable, 0, SWT.TOP);
		fd_lblCurrentLayer.left = new FormAttachment(lblOverridable, 50);
		lblCurrentLayer.setLayoutData(fd_lblCurrentLayer);
		lblCurrentLayer.setText("当前层方法");

		Button btnAdd = new Button(this, SWT.NONE);
		FormData fd_btnAdd = new FormData();
		// All three top buttons share one rule: their top is 5 px above the labels' top.
		fd_btnAdd.top = new FormAttachment(lblOverridable, -5, SWT.TOP);
		fd_btnAdd.left = new FormAttachment(lblCurrentLayer, 30);
		btnAdd.setLayoutData(fd_btnAdd);
		btnAdd.setText("增加");

		Button buttonDelete = new Button(this, SWT.NONE);
		buttonDelete.setText("删除");
		FormData fd_buttonDelete = new FormData();
		fd_buttonDelete.top = new FormAttachment(lblOverridable, -5, SWT.TOP);
		fd_buttonDelete.left = new FormAttachment(btnAdd, 15);
		buttonDelete.setLayoutData(fd_buttonDelete);
		buttonDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		});

		Button buttonEdit = new Button(this, SWT.NONE);
		buttonEdit.setText("编辑");
		FormData fd_buttonEdit = new FormData();
		fd_buttonEdit.top = new FormAttachment(lblOverridable, -5, SWT.TOP);
		fd_buttonEdit.left = new FormAttachment(buttonDelete, 12);
		buttonEdit.setLayoutData(fd_buttonEdit);
		buttonEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		});

		currentLayerList = new List(this, SWT.BORDER);
		currentLayerList.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		FormData fd_currentLayerList = new FormData();
		// 106 is overridableList's right edge at 100 plus the 6 px gap used for the lower list.
		fd_currentLayerList.left = new FormAttachment(0, 106);
		fd_currentLayerList.top = new FormAttachment(btnAdd, 2);
		// The bottom is at 45% of the client height, so this list stretches with the window while
		// the lower list takes the rest.
		fd_currentLayerList.bottom = new FormAttachment(45, 0);
		currentLayerList.setLayoutData(fd_currentLayerList);

		Label lblLowerLayer = new Label(this, SWT.NONE);
		FormData fd_lblLowerLayer = new FormData();
		fd_lblLowerLayer.left = new FormAttachment(overridableList, 6);
		fd_lblLowerLayer.top = new FormAttachment(currentLayerList, 7);
		lblLowerLayer.setLayoutData(fd_lblLowerLayer);
		lblLowerLayer.setText("下层方法");

		Button buttonOverride = new Button(this, SWT.NONE);
		buttonOverride.setText("覆盖");
		FormData fd_buttonOverride = new FormData();
		fd_buttonOverride.top = new FormAttachment(currentLayerList, 5);
		fd_buttonOverride.left = new FormAttachment(lblLowerLayer, 140);
		buttonOverride.setLayoutData(fd_buttonOverride);
		buttonOverride.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		});

		lowerLayerList = new List(this, SWT.BORDER);
		lowerLayerList.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		FormData fd_lowerLayerList = new FormData();
		// Stopping 31 px above the bottom edge leaves a strip for the bottom-row buttons.
		fd_lowerLayerList.bottom = new FormAttachment(100, -31);
		fd_lowerLayerList.top = new FormAttachment(buttonOverride, 2);
		fd_lowerLayerList.left = new FormAttachment(overridableList, 6);
		lowerLayerList.setLayoutData(fd_lowerLayerList);

		Button buttonOR = new Button(this, SWT.NONE);
		buttonOR.setText("覆盖");
		FormData fd_buttonOR = new FormData();
		fd_buttonOR.left = new FormAttachment(lblOverridable, 0, SWT.LEFT);
		// Anchored to the bottom edge and aligned with the first label's left side, at x 10.
		fd_buttonOR.bottom = new FormAttachment(100);
		buttonOR.setLayoutData(fd_buttonOR);

		Button btnRefresh = new Button(this, SWT.NONE);
		FormData fd_btnRefresh = new FormData();
		fd_btnRefresh.bottom = new FormAttachment(100, 0);
		fd_btnRefresh.right = new FormAttachment(100, -5);
		btnRefresh.setLayoutData(fd_btnRefresh);
		btnRefresh.setText("刷新");

		textContent = new Text(this, SWT.BORDER);
		// Both middle lists get their right edges only now, 20 px left of the text pane, because
		// an attachment to a control needs that control to exist first.
		fd_lowerLayerList.right = new FormAttachment(textContent, -20);
		fd_currentLayerList.right = new FormAttachment(textContent, -20);
		textContent.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		textContent.setEditable(false);
		FormData fd_textContent = new FormData();
		fd_textContent.bottom = new FormAttachment(btnRefresh, -4);
		fd_textContent.top = new FormAttachment(0, 33);
		// The pane's left edge is fixed at x 365 and its right edge stays 10 px from the window
		// edge, so the pane alone absorbs changes in width.
		fd_textContent.left = new FormAttachment(0, 365);
		fd_textContent.right = new FormAttachment(100, -10);
		textContent.setLayoutData(fd_textContent);
		// Called last, so the 743 x 426 size is applied after every control has its layout data.
		createContents();
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("SWT Application");
		setSize(743, 426);

	}

	/**
	 * Without this override, SWT refuses a subclass of Shell and the constructor fails with an
	 * invalid-subclass error.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
