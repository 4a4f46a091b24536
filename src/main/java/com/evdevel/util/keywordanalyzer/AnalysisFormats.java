package com.evdevel.util.keywordanalyzer;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/** The formats of the optimization report's numbers. */
public class AnalysisFormats
{
	/** A score on the 0 to 10 scale, one decimal: 7.5. */
	public static final NumberFormat SCORE_FORMAT = new DecimalFormat("0.0");
}
