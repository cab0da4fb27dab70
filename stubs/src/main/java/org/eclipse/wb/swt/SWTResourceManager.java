package org.eclipse.wb.swt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for WindowBuilder's generated helper org.eclipse.wb.swt.SWTResourceManager, with only the
 * colour lookup MethodShell calls: a system colour of the current display.
 */
public class SWTResourceManager {

	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}
}
