/*
 * Reads screen facts from the context's current configuration and display metrics.
 */
package com.dravatec;

import android.content.Context;

/**
 * Facts about the screen the app is shown on.
 */
public class DisplayUtils
{
	/**
	 * True when the smallest screen width is 600 dp or more.
	 */
	public static boolean isTablet(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The screen width in pixels.
	 */
	public static int getScreenWidth(Context context)
	{
		// The width for the current orientation, so it changes when the device rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
