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

/**
 * Method overview window. A left list sits beside a current-layer list with add, delete and edit
 * buttons, above a lower-layer list with an override button. A read-only text area is on the
 * right.
 */
public class MethodShell extends Shell {
	private List text;
	private List textDown;
	private Text textContent;
	private List treeList;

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
		// Layout uses FormAttachment throughout. A percent plus offset is measured from the shell
		// edge, e.g. (0, 10) is 10 px in and (45, 0) is 45% down. A control plus offset is
		// measured from that control.
		setLayout(new FormLayout());

		Label lblNewLabel = new Label(this, SWT.NONE);
		FormData fd_lblNewLabel = new FormData();
		fd_lblNewLabel.top = new FormAttachment(0, 10);
		fd_lblNewLabel.left = new FormAttachment(0, 10);
		lblNewLabel.setLayoutData(fd_lblNewLabel);
		lblNewLabel.setText("可覆盖方法");

		treeList = new List(this, SWT.BORDER | SWT.V_SCROLL);
		FormData fd_tree = new FormData();
		fd_tree.left = new FormAttachment(0, 10);
		// The bottom is pinned 329 px below the label, so this list keeps a fixed height instead
		// of following the shell.
		fd_tree.bottom = new FormAttachment(lblNewLabel, 329, SWT.BOTTOM);
		fd_tree.top = new FormAttachment(lblNewLabel, 6);
		// The right edge is fixed at 100 px, so the list is 90 px wide.
		fd_tree.right = new FormAttachment(0, 100);
		treeList.setLayoutData(fd_tree);

		Label label = new Label(this, SWT.NONE);
		FormData fd_label = new FormData();
		fd_label.top = new FormAttachment(lblNewLabel, 0, SWT.TOP);
		fd_label.left = new FormAttachment(lblNewLabel, 50);
		label.setLayoutData(fd_label);
		label.setText("当前层方法");

		Button btnAdd = new Button(this, SWT.NONE);
		FormData fd_btnAdd = new FormData();
		// All three buttons are raised 5 px above the label's top and chained left to right.
		fd_btnAdd.top = new FormAttachment(lblNewLabel, -5, SWT.TOP);
		fd_btnAdd.left = new FormAttachment(label, 30);
		btnAdd.setLayoutData(fd_btnAdd);
		btnAdd.setText("增加");

		Button buttonDelete = new Button(this, SWT.NONE);
		buttonDelete.setText("删除");
		FormData fd_buttonDelete = new FormData();
		fd_buttonDelete.top = new FormAttachment(lblNewLabel, -5, SWT.TOP);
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
		fd_buttonEdit.top = new FormAttachment(lblNewLabel, -5, SWT.TOP);
		fd_buttonEdit.left = new FormAttachment(buttonDelete, 12);
		buttonEdit.setLayoutData(fd_buttonEdit);
		buttonEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		});

		text = new List(this, SWT.BORDER);
		text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		FormData fd_text = new FormData();
		// 106 is treeList's right edge at 100 plus the 6 px gap used for the lower list.
		fd_text.left = new FormAttachment(0, 106);
		fd_text.top = new FormAttachment(btnAdd, 2);
		// The upper list ends at 45% of the shell height. The label, override button and lower
		// list below chain from it.
		fd_text.bottom = new FormAttachment(45, 0);
		text.setLayoutData(fd_text);

		Label lblNewLabel_1 = new Label(this, SWT.NONE);
		FormData fd_lblNewLabel_1 = new FormData();
		fd_lblNewLabel_1.left = new FormAttachment(treeList, 6);
		fd_lblNewLabel_1.top = new FormAttachment(text, 7);
		lblNewLabel_1.setLayoutData(fd_lblNewLabel_1);
		lblNewLabel_1.setText("下层方法");

		Button buttonOverRight = new Button(this, SWT.NONE);
		buttonOverRight.setText("覆盖");
		FormData fd_buttonOverRight = new FormData();
		fd_buttonOverRight.top = new FormAttachment(text, 5);
		fd_buttonOverRight.left = new FormAttachment(lblNewLabel_1, 140);
		buttonOverRight.setLayoutData(fd_buttonOverRight);
		buttonOverRight.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		});

		textDown = new List(this, SWT.BORDER);
		textDown.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		FormData fd_text_1 = new FormData();
		// The lower list stops 31 px above the shell bottom, which leaves a row for the bottom
		// buttons.
		fd_text_1.bottom = new FormAttachment(100, -31);
		fd_text_1.top = new FormAttachment(buttonOverRight, 2);
		fd_text_1.left = new FormAttachment(treeList, 6);
		textDown.setLayoutData(fd_text_1);

		Button buttonOR = new Button(this, SWT.NONE);
		buttonOR.setText("覆盖");
		FormData fd_buttonOR = new FormData();
		fd_buttonOR.left = new FormAttachment(lblNewLabel, 0, SWT.LEFT);
		fd_buttonOR.bottom = new FormAttachment(100);
		buttonOR.setLayoutData(fd_buttonOR);

		Button btnFlash = new Button(this, SWT.NONE);
		FormData fd_btnFlash = new FormData();
		fd_btnFlash.bottom = new FormAttachment(100, 0);
		fd_btnFlash.right = new FormAttachment(100, -5);
		btnFlash.setLayoutData(fd_btnFlash);
		btnFlash.setText("刷新");

		textContent = new Text(this, SWT.BORDER);
		// Both lists' right edges are set only now, because textContent must exist before it can
		// be attached to. Each stops 20 px left of it.
		fd_text_1.right = new FormAttachment(textContent, -20);
		fd_text.right = new FormAttachment(textContent, -20);
		textContent.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		textContent.setEditable(false);
		FormData fd_textContent = new FormData();
		fd_textContent.bottom = new FormAttachment(btnFlash, -4);
		fd_textContent.top = new FormAttachment(0, 33);
		// The left edge is fixed at 365, so the lists end at 345 and only this text area widens
		// with the shell.
		fd_textContent.left = new FormAttachment(0, 365);
		fd_textContent.right = new FormAttachment(100, -10);
		textContent.setLayoutData(fd_textContent);
		// This runs after the layout data is set and sets the 743 x 426 size and title.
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
	 * Without this override, SWT rejects subclassing Shell outside its own package.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
