/*
 * Holds one report row's values so that a list of rows can be handed to ReportOutput.writeRows,
 * which unpacks each row back into a writeRow call.
 */
package com.evdevel.linkmanager.reports.output;

import java.awt.Color;
import java.util.ArrayList;

public class ReportRow
{
	private int pageNumber;
	private String name;
	private String url;
	private Color color;
	private ArrayList items;	
	private boolean highlighted;
    private boolean colored;
	
	public ReportRow(int pageNumber, String name, String url, Color color, boolean isColored, ArrayList items,	boolean markRow)
	{
		this.pageNumber = pageNumber;
		this.name = name;
		this.url = url;
		this.color = color;
        this.colored = isColored;
		this.items = items;
		this.highlighted = markRow;
	}
	
	/**
	 * When the row is not colored, black is returned instead of the stored color, so callers need
	 * no separate flag check.
	 */
	public Color getColor()
	{
        return colored ? color : Color.BLACK;
	}
	
	public boolean isHighlighted()
	{
		return highlighted;
	}
	
	public int getPageNumber()
	{
		return pageNumber;
	}
	
	public ArrayList getItems()
	{
		return items;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getUrl()
	{
		return url;
	}
}
