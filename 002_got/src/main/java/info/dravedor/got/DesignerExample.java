/*
 * Runs a small SWT window that opens designer dialogs as the designer does. Layers are resolved
 * and ComponentDataTypeService is registered before any window exists, and the main shell is
 * stored in GOTMessageDialog.shell so alerts from the dialogs have a parent. Each button runs its
 * Runnable on the UI thread, and main keeps dispatching events until the shell is closed.
 */
package info.dravedor.got;

import dravedor.designer.services.ComponentDataTypeService;
import dravedor.designer.services.ComponentDataTypeServiceImpl;
import dravedor.erp.framework.core.DravedorBootstrap;
import dravedor.erp.framework.core.ObjectContainer;

import info.dravedor.got.tool.LoadWindows;
import info.dravedor.got.tool.ModifyDim;
import info.dravedor.got.util.GOTMessageDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 示例：像设计器那样打开对话框。解析层链（-Ddravedor.home），注册ComponentDataTypeService，
 * 主窗体设为GOTMessageDialog.shell，三个按钮分别打开ModifyDim、LoadWindows（2秒后关闭）、LoadFile。
 */
public class DesignerExample {

	public static void main(String[] args) {
		DravedorBootstrap.initLayers();
		// Code that looks the service up through ObjectContainer gets this instance.
		ObjectContainer.registerInstance(ComponentDataTypeService.class, new ComponentDataTypeServiceImpl());

		Display display = Display.getDefault();
		final Shell shell = new Shell(display);
		shell.setText("Dravedor Designer");
		shell.setLayout(new RowLayout());
		shell.setSize(640, 400);
		// Must be set before any dialog opens: alert uses this shell as parent and takes its title
		// from it.
		GOTMessageDialog.shell = shell;

		addButton(shell, "修改维度", new Runnable() {
			@Override
			public void run() {
				new ModifyDim(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open();
			}
		});
		addButton(shell, "加载...", new Runnable() {
			@Override
			public void run() {
				final LoadWindows loadWindows = new LoadWindows(shell, SWT.NONE);
				// 覆盖窗体没有关闭按钮，由持有者关闭
				shell.getDisplay().timerExec(2000, new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread two seconds after the click and closes the
						// overlay's own shell.
						loadWindows.shell.dispose();
					}
				});
				// The timer is queued before open is called, so it fires two seconds after the
				// click whether or not open returns at once.
				loadWindows.open();
			}
		});
		addButton(shell, "加载文件", new Runnable() {
			@Override
			public void run() {
				new LoadFile(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL).open();
			}
		});

		shell.open();
		// Dispatch pending events, sleep when there are none, and dispose the display once the
		// main shell is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Wraps the Runnable as the button's selection handler, so each action stays a plain block of
	 * code.
	 */
	private static void addButton(Shell shell, String text, final Runnable action) {
		Button button = new Button(shell, SWT.NONE);
		button.setText(text);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
		});
	}
}
