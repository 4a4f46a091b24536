/*
 * Averages AWT colors channel by channel, and returns black when the argument is null or empty.
 */
package com.evdevel.util;

import java.awt.Color;

public class ColorUtils 
{
	/**
	 * Returns the average color from the specified colors
	 */
	public static Color average(Color... colors) 
	{
		Color color = Color.black;
		
		if (colors != null && colors.length > 0)
		{
			int totalRed = 0;
			int totalBlue = 0;
			int totalGreen = 0;
			
			for (Color c : colors)
			{
				totalRed += c.getRed();
				totalGreen += c.getGreen();
				totalBlue += c.getBlue();
			}
			
			// Integer division truncates, so red values 255 and 0 average to 127. Alpha is not
			// read, so the result is always opaque.
			int avgRed = totalRed / colors.length;
			int avgGreen = totalGreen / colors.length;
			int avgBlue = totalBlue / colors.length;
			
			color = new Color(avgRed, avgGreen, avgBlue);
		}
		
		return color;
	}
}
