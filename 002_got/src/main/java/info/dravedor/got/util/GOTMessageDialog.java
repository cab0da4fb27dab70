/*
 * Keeps the designer's main shell and the open overlay shells in static fields shared by all
 * callers; alert needs shell set first, since it uses it as parent and title source.
 */
package info.dravedor.got.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * 设计器的消息框：shell是设计器主窗体，shells是打开着的覆盖窗体（如LoadWindows）
 */
public class GOTMessageDialog {

	public static Shell shell;

	public static List<Shell> shells = new ArrayList<Shell>();

	/**
	 * 在主窗体上弹出提示框，点确定后返回；message为null时显示"null"（异常的getMessage()可为null）
	 */
	public static void alert(String message) {
		MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		messageBox.setText(shell.getText());
		messageBox.setMessage(String.valueOf(message));
		messageBox.open();
	}
}
