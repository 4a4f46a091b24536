package com.evdevel.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.reporttemplate.AbstractReportTemplate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;

/**
 * Finds the style sheet of a report template. A style of the styles folder (a "new" style) is
 * stored by its name, e.g. "classic", and lives in styles/classic/classic.css; it is linked from
 * the report's style folder or embedded in the report. A template that does not use a local
 * style (a "legacy" style) names its style sheet by its stored location.
 */
public class CssFileLocator
{
	private CssFileLocator()
	{
	}

	/** The file of a style given by its name; a path is returned as it is. */
	public static String resolveStyleName(String name)
	{
		if (name == null || name.length() == 0)
			name = AbstractReportTemplate.DEFAULT_CSS_STYLE;
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.toLowerCase().endsWith(".css"))
			return name;
		String path = AbstractApplication.GetStylesFolderPath(name);
		installShippedStyle(name, new File(path));
		return path;
	}

	/** Puts a style that ships with the program (e.g. "classic") in the styles folder once. */
	private static void installShippedStyle(String name, File target)
	{
		if (target.exists())
			return;
		InputStream in = CssFileLocator.class.getResourceAsStream("styles/" + name + ".css");
		if (in == null)
			return;
		try
		{
			target.getParentFile().mkdirs();
			Files.copy(in, target.toPath());
		}
		catch (IOException e)
		{
			AbstractApplication.log(Level.INFO, "Could not install the style " + name, e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public static boolean isNewStyle(AbstractReportTemplate template)
	{
		return template.isLocalCssStyle();
	}

	public static boolean isEmbedded(AbstractReportTemplate template)
	{
		return template.isCssStyleEmbedded();
	}

	/** The style's file name without ".css", e.g. "classic". */
	public static String getCssFileName(AbstractReportTemplate template)
	{
		String name = new File(template.getLocalCssStyle()).getName();
		return name.toLowerCase().endsWith(".css") ? name.substring(0, name.length() - 4) : name;
	}

	public static String getLegacyCssPath(AbstractReportTemplate template)
	{
		String location = template.getWebCssStyle();
		return location == null || location.length() == 0 ? null : location;
	}
}
