/*
 * Builds a small SWT dialog with a size label, a speed label, and cancel and pause buttons, then
 * shows it. open() must run createContents() before touching shell, because only that call creates
 * it. It then opens the shell and returns result once the shell is disposed.
 */
package info.dravedor.got;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * SWT加载文件框
 */
public class LoadFile extends Dialog {

	protected Object result;
	protected Shell shell;

	public LoadFile(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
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
		// Pumps events until the shell is disposed, so open() blocks the caller for the dialog's
		// whole life; sleep() avoids spinning while the queue is empty.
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
		shell.setSize(285, 277);
		shell.setText(getText());
		
		Label fileSize = new Label(shell, SWT.NONE);
		fileSize.setBounds(39, 119, 164, 17);
		fileSize.setText("New Label");
		
		Button cancel = new Button(shell, SWT.NONE);
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		cancel.setBounds(39, 213, 80, 27);
		cancel.setText("取消");
		
		Button suspend = new Button(shell, SWT.NONE);
		suspend.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		suspend.setBounds(163, 213, 80, 27);
		suspend.setText("暂停");
		
		Label speed = new Label(shell, SWT.NONE);
		speed.setBounds(39, 151, 164, 17);
		speed.setText("速度");

	}
}
