package org.eclipse.swt.internal.win32;

/**
 * Stand-in for the Win32 SWT internal class org.eclipse.swt.internal.win32.OS (only in the Windows SWT
 * fragment). It holds just the calls LoadWindows makes, for the gtk SWT used here: none of them has a
 * Win32 effect; LoadLibrary answers 0, so LoadWindows skips the layered-window call.
 */
public class OS {

	public static final int GWL_EXSTYLE = -20;

	public static final int WS_EX_LAYERED = 0x80000;

	public static boolean SetWindowPos(long hWnd, long hWndInsertAfter, int X, int Y, int cx, int cy, int uFlags) {
		return true;
	}

	public static int SetWindowLong(long hWnd, int nIndex, int dwNewLong) {
		return 0;
	}

	public static int GetWindowLong(long hWnd, int nIndex) {
		return 0;
	}

	public static long LoadLibrary(TCHAR lpLibFileName) {
		return 0;
	}

	public static long GetProcAddress(long hModule, byte[] lpProcName) {
		return 0;
	}

	public static long CallWindowProc(long lpPrevWndFunc, long hWnd, int Msg, long wParam, long lParam) {
		return 0;
	}

	public static boolean FreeLibrary(long hLibModule) {
		return true;
	}
}
