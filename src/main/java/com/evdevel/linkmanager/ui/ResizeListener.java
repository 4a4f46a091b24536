package com.evdevel.linkmanager.ui;

/** Notified when a component is resized. */
public interface ResizeListener {
	/**
	 * The offsets arrive as an int array, one call per resize.
	 */
	public void ComponentResized(int resizeOffset[]);
}
