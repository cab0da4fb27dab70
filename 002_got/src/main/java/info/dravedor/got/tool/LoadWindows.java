/*
 * Shows a semi-transparent black loading overlay with an indeterminate progress bar over the
 * bounds of GOTMessageDialog.shell, and adds it to GOTMessageDialog.shells. open() builds the
 * overlay and then blocks in the event loop until the shell is disposed, which other code can do
 * through the public shell field. The translucency relies on SWT's Windows-only internal OS calls.
 */
package info.dravedor.got.tool;

import info.dravedor.got.util.GOTMessageDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * 加载窗体
 */
public class LoadWindows extends Dialog {

	protected Object result;
	public Shell shell;


	public LoadWindows(Shell parent, int style) {
		super(parent, style);
		setText("加载...");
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
		shell = new Shell(getParent(), SWT.BORDER | SWT.TITLE);
		shell.setText("加载...");
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		shell.setMaximized(false);

		// GOTMessageDialog.shell must already exist here; the overlay copies its bounds exactly.
		Rectangle rectangle = GOTMessageDialog.shell.getBounds();
		shell.setBounds(rectangle);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

		// The display's own cursor, which it releases itself.
		composite.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT));

		shell.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

		ProgressBar progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);

		// An insert-after handle of -1 is HWND_TOPMOST, which keeps the overlay above other
		// windows while re-applying the same bounds.
		OS.SetWindowPos(shell.handle, -1, rectangle.x, rectangle.y, rectangle.width, rectangle.height, 0);

		// XOR flips WS_EX_LAYERED, so the style ends up set only when the window did not have it
		// yet; the alpha call below needs it set.
		OS.SetWindowLong(shell.handle, OS.GWL_EXSTYLE,
				OS.GetWindowLong(shell.handle, OS.GWL_EXSTYLE) ^ OS.WS_EX_LAYERED);
		TCHAR lpLibFileName = new TCHAR(0, "User32.dll", true);
		long hInst = OS.LoadLibrary(lpLibFileName);
		if (hInst != 0) {
			// The trailing NUL makes the byte array a C string, and every character is ASCII, so
			// the byte cast keeps it intact.
			String name = "SetLayeredWindowAttributes\0";
			byte[] lpProcName = new byte[name.length()];
			for (int i = 0; i < lpProcName.length; i++) {
				lpProcName[i] = (byte) name.charAt(i);
			}
			long fun = OS.GetProcAddress(hInst, lpProcName);
			if (fun != 0) {
				// SetLayeredWindowAttributes(hwnd, 0, 50, 2): flag 2 (LWA_ALPHA) applies alpha 50
				OS.CallWindowProc(fun, shell.handle, 0, 50, 2);
			}
			OS.FreeLibrary(hInst);
		}
		GOTMessageDialog.shells.add(shell);

	}
}
