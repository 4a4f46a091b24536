package com.evdevel.util;

import java.awt.event.KeyEvent;

/**
 * Tells the keys that change no text (modifiers, arrows, function keys) from the others.
 */
public class KeyUtils
{
	public static boolean isIgnoredKey(int keyCode)
	{
		switch (keyCode)
		{
			case KeyEvent.VK_SHIFT:
			case KeyEvent.VK_CONTROL:
			case KeyEvent.VK_ALT:
			case KeyEvent.VK_ALT_GRAPH:
			case KeyEvent.VK_META:
			case KeyEvent.VK_CAPS_LOCK:
			case KeyEvent.VK_NUM_LOCK:
			case KeyEvent.VK_SCROLL_LOCK:
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_HOME:
			case KeyEvent.VK_END:
			case KeyEvent.VK_PAGE_UP:
			case KeyEvent.VK_PAGE_DOWN:
			case KeyEvent.VK_INSERT:
			case KeyEvent.VK_TAB:
			case KeyEvent.VK_PAUSE:
			case KeyEvent.VK_PRINTSCREEN:
			case KeyEvent.VK_CONTEXT_MENU:
			case KeyEvent.VK_WINDOWS:
				return true;
			default:
				return keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12;
		}
	}
}
