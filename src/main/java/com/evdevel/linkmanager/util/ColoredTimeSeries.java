/*
 * Adds to a JFreeChart time series a color that is set once in the constructor and read back
 * through GetColor.
 */
package com.evdevel.linkmanager.util;

import java.awt.Color;

import org.jfree.data.time.TimeSeries;

public class ColoredTimeSeries extends TimeSeries
{
   private Color mColor;

   public ColoredTimeSeries(String name, Class timePeriodClass, 
      Color color)
   {
       super(name, timePeriodClass);
       mColor = color;
   }
   
   public Color GetColor() { return mColor; }
}
