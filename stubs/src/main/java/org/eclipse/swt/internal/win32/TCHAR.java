package org.eclipse.swt.internal.win32;

/**
 * Stand-in for the Win32 SWT internal string buffer org.eclipse.swt.internal.win32.TCHAR (only in the
 * Windows SWT fragment), with the one constructor LoadWindows calls; on gtk it is passed to the OS
 * stand-in, which ignores it.
 */
public class TCHAR {

	public TCHAR(int codePage, String string, boolean terminate) {
	}
}
