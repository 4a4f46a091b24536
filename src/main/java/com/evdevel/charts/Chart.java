/*
 * Shows a JFreeChart plot above a sortable legend table in a vertical split pane, and handles
 * zooming, image saving and CSV export for it. The ChartModel created in the constructor owns the
 * chart, the dataset and the series styles, and most accessors simply delegate to it. buildChart
 * creates the chart panel, adds the zoom listener and popup menu, and places the chart above the
 * legend. updateLegendRows reduces each series key to a LegendRow of statistics, and
 * TableLegendModel sorts those rows with the single shared ColumnSorter. A change of row selection
 * calls clearSeries, which resets and rebuilds the chart, and applySeriesStyle fades every series
 * that is not selected. Range changes from zoom clicks, fitToPage and setRange all end in
 * setVisibleRange, which records the end in lastEnd.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.ui.TimeRangeHost;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.encoders.EncoderUtil;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.MyLegendTitle;
import org.jfree.data.Range;
import org.jfree.data.time.ChartDataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.Size2D;

public abstract class Chart extends ChartBase implements ChartSpec, ChartLegendOwner, LegendHost, TimeRangeHost {
	public final int DEFAULT_SIZE = 20;

	/**
	 * Number of legend table columns; ColumnSorter, getColumnName and Renderer each handle the
	 * indices 0 to 5.
	 */
	public static final int COLUMN_COUNT = 6;

	/**
	 * Share of the split pane given to the chart when setDividerPosition gets zero or a negative
	 * position.
	 */
	public static final double DEFAULT_DIVIDER_RATIO = 0.7d;

	// for storing the last path for extracting .csv
	public static final String LAST_PATH_KEY = "Chart.Export.CSV.Last.Path";

	/**
	 * Owns the chart, dataset, series styles and hidden-series set; most public accessors below
	 * forward to it.
	 */
	protected ChartModel model;

	/**
	 * Created once by initTable, but its table model is replaced on every refreshTableModel call.
	 */
	private JTable legendTable;

	/**
	 * End of the last range given to setVisibleRange. It starts at Long.MAX_VALUE, so fitToPage
	 * before any range passes MAX_VALUE, which setRange turns into the axis upper bound on a
	 * numeric axis.
	 */
	private long lastEnd = Long.MAX_VALUE;

	/**
	 * Null until buildChart runs; getChartSize, redraw and setRange check for that.
	 */
	protected ChartPanelWithLocale chartPanel;

	protected JPanel panel = null;

	// the character used to separate the title from the rest
	protected final static String TITLE_SEPARATOR = " - ";

	/**
	 * Set only by the constructor that takes maxHeight and maxWidth.
	 */
	protected int defaultWidth;

	protected int defaultHeight;

	/**
	 * Divider position in pixels. It is zero until setDividerPosition stores a value, and the
	 * resize listener keeps it current afterwards.
	 */
	private int dividerLocation;

	// ranges used for zoom function
	protected double primaryRange[] = new double[2];

	/**
	 * zoomInAt and zoomOutAt set index 0 to 0 and index 1 to the current upper bound of the
	 * primary or secondary range axis; zoomRange uses these as the bounds when zooming out.
	 */
	protected double secondaryRange[] = new double[2];

	// resources
	protected ResourceBundle appBundle = AbstractApplication.getResourceBundle();

	/**
	 * Supplies the labels of the zoom menu items.
	 */
	protected ResourceBundle panelBundle = ChartPanelWithLocale.GetResourceBundle();

	// Zoom In factor and zoom Out factor
	protected static final double ZOOM_IN_FACTOR = 0.9d;

	/**
	 * Factors below 1 shrink an axis with resizeRange around the clicked value. Factors above 1 go
	 * through zoomAxis, which widens the axis and keeps it within the data. A factor of exactly 1
	 * changes nothing.
	 */
	protected static final double ZOOM_OUT_FACTOR = 2.2222222222222223d;

	// the key used to store the directory where chart images were last saved
	public static final String SAVE_DIR_KEY = "savechart.dir";

	/**
	 * The chart panel's own popup menu, which addMenuItems edits in place.
	 */
	protected JPopupMenu popupMenu;

	// divides the chart from the legend table
	private JSplitPane splitPane;

	// a scrollable panel
	private JScrollPane tableScroll;

	// the component that holds this chart
	private JPanel mainPanel;

	/**
	 * Added at most once, because setDividerPosition checks it for null first.
	 */
	private ComponentListener resizeListener;

	/**
	 * When true, setRange reads the range axis as a NumberAxis and raises the start to its lower
	 * bound.
	 */
	protected boolean numericAxis = false;

	/**
	 * Day number compared with the start day of each key's last non-negative item; a match marks
	 * that legend row as highlighted.
	 */
	protected int currentDay;

	/**
	 * Legend swatch icons are 16 by 16 pixels.
	 */
	private final static int SWATCH_HEIGHT = 16;

	private final static int SWATCH_WIDTH = 16;

	/**
	 * Vertical gap between legend rows; the table hides its grid lines, so this gap is what
	 * separates the rows.
	 */
	private static final int ROW_MARGIN = 2;

	protected ArrayList seriesList;

	protected HashMap seriesMap;

	protected static final BasicStroke defaultStroke = new BasicStroke(2.5f);

	protected static final int MIN_WIDTH = 40;

	/**
	 * Alpha used by fadeColor on the 0 to 255 scale, so 50 gives about 20 percent opacity.
	 */
	protected static final int FADE_ALPHA = 50;

	/**
	 * One sorter is shared by every TableLegendModel, the header click listener and the header
	 * renderer. Its column and direction outlive each model swap, so new rows arrive already
	 * sorted by the last chosen column.
	 */
	private ColumnSorter sorter = new ColumnSorter();

	public Chart(ToolPanelBase toolPanel, boolean dataEnabled, String target) {
		// Defaults hasInfo to false.
		this(toolPanel, dataEnabled, target, false);
	}

	public Chart(ToolPanelBase toolPanel, boolean dataEnabled, String target, boolean hasInfo) {
		// Defaults legendTableEnabled to true.
		this(toolPanel, dataEnabled, target, hasInfo, true);
	}

	public Chart(ToolPanelBase toolPanel, boolean dataEnabled, String target, boolean hasInfo, boolean legendTableEnabled) {
		super(toolPanel);
		// The chart itself is not created here; buildChart or showChart does that later.
		model = new ChartModel(dataEnabled, target, hasInfo, legendTableEnabled);
		initLayout();
	}

	/**
	 * Skips initLayout, so mainPanel and splitPane stay null and the legend table is created only
	 * when buildChart calls initTable. The breaks flag goes into the fourth ChartModel argument,
	 * the slot the other constructor fills with legendTableEnabled.
	 */
	public Chart(ToolPanelBase toolPanelToolPanelBase, boolean breaks, int maxHeight, int maxWidth, String title) {
		super(toolPanelToolPanelBase);
		model = new ChartModel(false, title, false, breaks);
		defaultHeight = maxHeight;
		defaultWidth = maxWidth;
	}

	public void configure(ResourceBundle panelBundle, String target) {
		model.setResources(panelBundle, target);
	}

	public boolean isDataEnabled() {
		return model.isDataEnabled();
	}

	public JPanel getPanel() {
		return panel;
	}

	public void setSeriesMap(HashMap map) {
		model.setSeriesMap(map);
	}

	public HashMap getSeriesMap() {
		return model.getSeriesMap();
	}

	public HashSet getHiddenSeries() {
		return model.getHiddenSeries();
	}

	public ArrayList getSeriesByColor(Color type) {
		return model.getSeriesByColor(type);
	}

	public void setSeriesByColor(Color type, ArrayList series) {
		model.setSeriesByColor(type, series);
	}

	public SeriesStyle getSeriesInfo(String key) {
		return model.getSeriesInfo(key);
	}

	public void setSeriesInfo(String type, SeriesStyle series) {
		model.setSeriesInfo(type, series);
	}

	public JFreeChart getChart() {
		return model.getChart();
	}

	public ChartDataset getDataset() {
		return model.getDataset();
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * Gives 0 by 0 before buildChart. The BufferedImage that saveChartAsImage builds from this
	 * size then throws, and that method's catch logs the error.
	 */
	private Dimension getChartSize() {
		if (chartPanel == null) {
			return new Dimension(0, 0);
		}

		return chartPanel.getSize();
	}

	/**
	 * Resets the model and rebuilds first, so the chart panel exists when setRange runs. Without
	 * the reset, buildChart would return early for a chart that is already built. FireAllChanges
	 * tells listeners that the dataset has changed.
	 */
	public void updateRange(long start, long finish) {
		model.reset();
		buildChart(true);
		model.getDataset().FireAllChanges();
		setRange(start, finish);
	}

	public String getChartTitle() {
		return getToolPanel().getChartTitle();
	}

	public void saveChartAsImage(Window wnd) {
		// Without a project there are no settings to read or store the save directory, so nothing
		// happens.
		if (getToolPanel().getProject() == null) {
			return;
		}
		// must select a file
		ProjectSettings2 prop = getToolPanel().getProject().getSettings();

		// The dialog opens in the directory used for the last save, or the working directory if
		// none is stored.
		String last = prop.getString(SAVE_DIR_KEY, System.getProperty("user.dir"));

		JFileChooser fileChooser = new JFileChooser(last);

		fileChooser.setDialogTitle(Message.Arg(appBundle, "savechart.png"));

		fileChooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Directories are accepted so the user can move through folders in the dialog.
				if (f != null) {
					if (f.isDirectory() || f.getName().toLowerCase().endsWith(".png")) {
						return true;
					} else {
						return false;
					}
				}

				return false;
			}

			@Override
			public String getDescription() {
				return Message.Arg(appBundle, "pngfilter");
			}
		});

		FileFilter jpgFilter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f != null) {
					if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jpg")) {
						return true;
					} else {
						return false;
					}
				}

				return false;
			}

			@Override
			public String getDescription() {
				return Message.Arg(appBundle, "jpgfilter");
			}
		};

		fileChooser.addChoosableFileFilter(jpgFilter);

		// With the accept-all filter removed, the chosen filter is one of the two above, and JPG
		// is preselected.
		fileChooser.setAcceptAllFileFilterUsed(false);

		fileChooser.setFileFilter(jpgFilter);

		int res = fileChooser.showSaveDialog(wnd);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File outFile = null;

		File selFile = fileChooser.getSelectedFile();

		if ((selFile != null) && (!selFile.isDirectory())) {
			String filterDesc = fileChooser.getFileFilter().getDescription();

			// 0 means PNG and 1 means JPG. The choice compares the filter description with the JPG
			// label, so any other description falls back to PNG.
			int flags = 0;

			if (filterDesc.equals(Message.Arg(appBundle, "jpgfilter"))) {
				flags = 1;
			}

			String ext = null;

			switch (flags) {
			case 0:
				ext = ".png";
				break;

			case 1:
				ext = ".jpg";
				break;
			}

			// The extension is appended unless the name already ends with it, ignoring case. With
			// the JPG filter, "chart" becomes "chart.jpg", "Chart.JPG" is kept, and "chart.png"
			// becomes "chart.png.jpg".
			if (selFile.getName().toLowerCase().endsWith(ext)) {
				outFile = selFile;
			} else {
				outFile = new File(selFile.getPath() + ext);
			}

			// Any answer but Yes returns without writing the file or remembering the directory.
			if (outFile.exists()) {
				res = JOptionPane.showConfirmDialog(wnd, Message.Arg(appBundle, "prj.targetOverwriteConfirmation"),
						Message.Arg(appBundle, "prj.targetOverwriteTitle"), JOptionPane.YES_NO_OPTION);
				if (res != JOptionPane.YES_OPTION) {
					return;
				}
			}

			try {
				// Works on a clone, so the title, white background and legend added for the file
				// leave the on-screen chart unchanged.
				JFreeChart chartToUse = (JFreeChart) model.getChart().clone();

				chartToUse.setTitle(getChartTitle());
				chartToUse.setBackgroundPaint(Color.white);

				MyLegendTitle legend = new MyLegendTitle(chartToUse.getPlot());

				legend.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));

				legend.setFrame(new LineBorder());

				legend.setPosition(RectangleEdge.BOTTOM);

				chartToUse.addSubtitle(legend);

				double width = getChartSize().width;
				double height = getChartSize().height;

				// Lets the legend use at most the panel's width and height. arrange, run on a
				// throwaway image's graphics, measures the legend height, which is added to the
				// output height so the plot keeps its on-screen size. For example, a 600 by 400
				// panel with a 60-pixel legend gives a 600 by 460 file.
				RectangleConstraint constraint = new RectangleConstraint(width, new Range(0.0, width),
						LengthConstraintType.RANGE, height, new Range(0.0, height), LengthConstraintType.RANGE);

				BufferedImage image = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB);

				Graphics2D g2 = image.createGraphics();

				Size2D legendSize = legend.arrange(g2, constraint);

				switch (flags) {
				case 0:
					ChartUtilities.saveChartAsPNG(outFile, chartToUse, getChartSize().width, getChartSize().height
							+ (int) legendSize.getHeight());
					break;

				case 1:
					writeJpeg(outFile, chartToUse, getChartSize().width, getChartSize().height + (int) legendSize.getHeight());
					break;
				}
			} catch (Exception err) {
				// Write failures are only logged, with the target path.
				AbstractApplication.log(Level.WARNING, Message.Arg(appBundle, "unabletosave.chart", outFile.getPath()),
						err);
			}

			// This runs after the catch, so the directory is stored even when writing failed.
			prop.setString(SAVE_DIR_KEY, outFile.getParent());
		}
	}

	/**
	 * Renders the chart into an RGB image of the given size and encodes it as JPEG with
	 * JFreeChart's EncoderUtil. The stream is closed in the finally block and errors from close
	 * are swallowed, so only an encoding failure reaches the caller.
	 */
	private static void writeJpeg(File destination, JFreeChart chart, int width, int height) throws Exception {
		BufferedImage img = chart.createBufferedImage(width, height, BufferedImage.TYPE_INT_RGB, null);

		FileOutputStream fio = new FileOutputStream(destination);

		try {
			EncoderUtil.writeBufferedImage(img, "jpeg", fio);
		} finally {
			try {
				fio.close();
			} catch (Throwable thr) {
			}
		}
	}

	/** Draws the series of the series map again, the old ones cleared (refreshChart). */
	public void clearSeries() {
		// Same as updateRange without setting a range. The legend's selection listener calls this,
		// so every selection change rebuilds the chart.
		model.reset();
		buildChart(true);
		model.getDataset().FireAllChanges();
	}

	protected void initLayout() {
		// A single GridBag cell with BOTH fill and weight 1 makes the split pane fill the whole
		// main panel.
		mainPanel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = GridBagConstraints.BOTH;

		gbc.weightx = 1;
		gbc.weighty = 1;

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		// The table is created here but goes into the split pane only in buildChart.
		initTable();

		mainPanel.add(splitPane, gbc);
	}

	private void initTable() {
		// Makes the method safe to call more than once; buildChart calls it again.
		if (legendTable != null) {
			return;
		}
		legendTable = new JTable(new TableLegendModel(null));
		legendTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				clearSeries();
			}
		});
		// Column 0 holds the swatch and the series name, so it starts wider than the others.
		legendTable.getColumnModel().getColumn(0).setPreferredWidth(300);

		legendTable.setShowGrid(false);

		legendTable.getTableHeader().addMouseListener(new HeaderClickListener());

		legendTable.setIntercellSpacing(new Dimension(0, ROW_MARGIN));

		Renderer renderer = new Renderer();

		// One renderer registered for Object covers every column, because getColumnClass returns
		// Object for each.
		legendTable.setDefaultRenderer(Object.class, renderer);

		legendTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());

		legendTable.addMouseListener(new PopupListener());
	}

	public void showChart() {
		buildChart(true);
	}

	/** Whether the chart has been built (showChart). */
	public boolean isInitialized() {
		return model.isInitialized();
	}

	public boolean isLoaded() {
		return isInitialized();
	}

	/** Draws the chart again after its data or range changed. */
	public void redraw() {
		if (chartPanel != null)
			chartPanel.repaint();
	}

	/** Shows the legend again after the series changed. */
	public void refreshLegend() {
		if (legendTable != null) {
			legendTable.revalidate();
			legendTable.repaint();
		}
	}

	/** Shows the values from start to finish (see updateRange). */
	public void zoomDomain(long start, long finish) {
		updateRange(start, finish);
	}

	public void setTimeRange(long start, long finish) {
		setRange(start, finish);
	}

	/** The series the chart draws, by name. */
	public HashMap getParams() {
		return getSeriesMap();
	}

	public void buildChart(boolean isZoomable) {
		// Returns at once after the first build. Callers that need a rebuild call model.reset
		// first, as clearSeries and updateRange do.
		if (model.isInitialized()) {
			return;
		}
		initTable();

		model.initChart(appBundle);

		chartPanel = new ChartPanelWithLocale(model.getChart());

		// A chart without data stops here: its panel exists but goes into neither the split pane
		// nor the menu and zoom setup.
		if (!model.isDataEnabled()) {
			return;
		}

		if (isZoomable) {
			ZoomMouseListener zoomMouseListener = new ZoomMouseListener();
			chartPanel.addMouseListener(zoomMouseListener);
		}

		// Drag zooming on the panel is enabled as well, independent of the click zoom added above.
		chartPanel.setMouseZoomable(true, false);

		// Must run after chartPanel is created, because it edits that panel's popup menu.
		addMenuItems();

		tableScroll = new CustomScrollPane(legendTable);
		tableScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		setDividerPosition(dividerLocation);

		splitPane.setBottomComponent(tableScroll);
		splitPane.setTopComponent(chartPanel);

		// Applied again now that both components are in the split pane.
		setDividerPosition(dividerLocation);

		// When the split pane is resized, 80 percent of the change in size goes to the chart.
		splitPane.setResizeWeight(0.8);
	}

	public void setDividerPosition(int position) {
		// A positive value is stored as a pixel position. Zero or a negative value sets the
		// divider at 70 percent and reads the resulting pixel position back.
		if (position > 0) {
			dividerLocation = position;
		} else {
			splitPane.setDividerLocation(DEFAULT_DIVIDER_RATIO);

			dividerLocation = splitPane.getDividerLocation();
		}

		splitPane.setDividerLocation(dividerLocation);

		if (resizeListener == null) {
			// remembers the divider location on resize
			resizeListener = new ComponentListener() {
				public void componentHidden(ComponentEvent e) {
				}

				public void componentMoved(ComponentEvent e) {
				}

				public void componentResized(ComponentEvent e) {
					// Records divider changes caused by resizing, so a later buildChart restores
					// the last position.
					dividerLocation = splitPane.getDividerLocation();
				}

				public void componentShown(ComponentEvent e) {
				}
			};
			splitPane.addComponentListener(resizeListener);
		}
	}

	public int getDividerPosition() {
		return splitPane.getDividerLocation();
	}

	/**
	 * Gives a series its shape and paint in the renderer. It first sets shape type 0 and runs the
	 * model's prepare and update steps; a series with no style keeps that shape and its existing
	 * paint. When data is enabled and the legend has a selection that excludes this series, the
	 * colour's alpha becomes alphaPercentage times 255 divided by 100, so 40 gives 102. The local
	 * fadeColor is true when the series is kept at full strength.
	 */
	public void applySeriesStyle(TimeSeries series, int serieNum, int alphaPercentage) {
		// Without a hidden-series set in the model, no styling is applied.
		if (getHiddenSeries() == null) {
			return;
		}

		XYItemRenderer xyitemrenderer = model.getChart().getXYPlot().getRenderer();

		model.prepareSeries(series);
		xyitemrenderer.setSeriesShape(serieNum, ChartModel.createShape(0.0, 0.0, 5.0, 0));

		model.updateSeries(series);
		int shape;
		Color color;
		SeriesStyle box = findSeriesStyle(series);
		if (box == null) {
			return;
		}
		shape = box.getShapeType();
		color = box.getColor();
		xyitemrenderer.setSeriesShape(serieNum, ChartModel.createShape(0.0, 0.0, 5.0, shape));
		boolean fadeColor = true;
		if (isDataEnabled()) {
			fadeColor = isSeriesVisible(series);
		}
		if (!fadeColor) {
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), (alphaPercentage * 255) / 100);
		}
		xyitemrenderer.setSeriesPaint(serieNum, color);
	}

	/**
	 * Builds one legend row for each key that passes every filter. A key is skipped when it is
	 * hidden (only when data is enabled), has no style, has no or an empty series list, or has no
	 * value above zero. A null key list or a disabled legend gives an empty table. The table model
	 * is replaced only for data-enabled charts.
	 */
	public void updateLegendRows(ArrayList seriesKeys) {
		Vector data = new Vector();

		if (model.isLegendTableEnabled() && seriesKeys != null) {
			for (String key : (ArrayList<String>) seriesKeys) {
				if (!model.isDataEnabled() || (isSeriesShown(key))) {

					SeriesStyle box = model.getSeriesInfo(key);

					if (box == null) {
						continue;
					}

					Color color = box.getColor();

					// One key can map to several TimeSeries. The statistics cover all of them, and
					// the last one in the list becomes the row's series.
					ArrayList series = model.getDataset().getSeriesCollection(key);

					if (series == null || series.size() < 1) {
						continue;
					}

					TimeSeries lastSeries = (TimeSeries) series.get(series.size() - 1);

					Shape shape = ChartModel.createShape(8.0, 6.0, 8.0, box.getShapeType());

					if (!allNonPositive(series)) {
						// The row is highlighted when the last non-negative item starts on
						// currentDay. findLastNonNegative is called once for the value and again
						// for this test.
						data.add(new LegendRow(key, shape, color, findLastNonNegative(series), findMaxItem(series),
								findMinItem(series), averageValue(series), lastSeries, ((findLastNonNegative(series) == null) ? false :
									(new JulianDay(findLastNonNegative(series).getPeriod().getStart()).GetJulianDay() == currentDay))));
					}
				}
			}
		}

		if (isDataEnabled()) {

			refreshTableModel(data);
		}
	}

	/**
	 * Compares truncated int values, so 0.7 counts as 0, which is not positive. An empty list
	 * returns true.
	 */
	private boolean allNonPositive(ArrayList series) {
		TimeSeries oneSerie;

		for (int i = series.size() - 1; i >= 0; i--) {
			oneSerie = (TimeSeries) series.get(i);

			for (int j = 0; j < oneSerie.getItemCount(); j++) {
				if (oneSerie.getValue(j).intValue() > 0) {

					return false;
				}
			}
		}

		return true;
	}

	/**
	 * setModel rebuilds the table columns and so loses their widths; this copies the widths
	 * across. Both models have COLUMN_COUNT columns, so the indices line up. The new model sorts
	 * itself in its constructor.
	 */
	private void refreshTableModel(Vector data) {
		TableColumnModel oldColumnModel = legendTable.getColumnModel();
		int[] widths = new int[oldColumnModel.getColumnCount()];

		for (int i = 0; i < oldColumnModel.getColumnCount(); i++) {
			widths[i] = oldColumnModel.getColumn(i).getWidth();
		}

		legendTable.setModel(new TableLegendModel(data));

		TableColumnModel newColumnModel = legendTable.getColumnModel();

		for (int i = 0; i < newColumnModel.getColumnCount(); i++) {
			newColumnModel.getColumn(i).setWidth(widths[i]);
			newColumnModel.getColumn(i).setPreferredWidth(widths[i]);
		}
	}

	public void exportCsv() {
		// The export directory is kept in application storage rather than project settings, and
		// defaults to the user's home.
		String lastPath = AbstractApplication.GetApplicationStorage().getString(LAST_PATH_KEY,
				System.getProperty("user.home"));

		JFileChooser chooser = new JFileChooser(lastPath);

		if (chooser.showSaveDialog(legendTable) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = chooser.getSelectedFile();

		if (f == null) {
			return;
		}

		// Cancel, no selection or a directory end the export with nothing written.
		if (f.isDirectory()) {
			return;
		}

		// ".csv" is added only when the name has no dot at all: "report" becomes "report.csv",
		// while "v1.2" is kept as it is.
		if (f.getName().indexOf('.') == -1) {
			// no extension given, append the default one
			f = new File(f.getAbsolutePath() + ".csv");
		}

		if (f.exists()) {
			int rc = JOptionPane.showConfirmDialog(legendTable,

			Message.Arg(AbstractApplication.getResourceBundle(), "file.overwrite"),

			Message.Arg(AbstractApplication.getResourceBundle(), "warning"),

			JOptionPane.YES_NO_OPTION,

			JOptionPane.WARNING_MESSAGE);

			if (rc != JOptionPane.YES_OPTION) {
				return;
			}
		}

		// save the selected path
		AbstractApplication.GetApplicationStorage().setString(LAST_PATH_KEY, f.getParentFile().getAbsolutePath());

		// Writes the table as it is shown, with the application's CSV separator.
		ColorChooser.exportTable(legendTable, f, AbstractApplication.GetInstanceCSVSeparator());
	}

	/**
	 * Comparator over LegendRow values for each of the six columns. The inverted flag reverses
	 * value order, and the final asc check reverses it again.
	 */
	class ColumnSorter extends ColumnDescriptor {

		public ColumnSorter() {
			// Starts sorted by the name column.
			sortBy(0);
		}

		@Override
		protected int compareColumn(Object ob1, Object ob2, int column, boolean asc) {
			// identify compared
			LegendRow row1 = ((LegendRow) ob1);

			LegendRow row2 = ((LegendRow) ob2);

			int result = 0;

			switch (column) {
			case 0:
				// The operands are deliberately reversed: with asc true, the negation at the end
				// puts names A to Z.
				result = row2.getName().compareToIgnoreCase(row1.getName());
				break;

			case 1:
				int highlight1 = row1.getHighlightValue();
				int highlight2 = row2.getHighlightValue();
				// Rows without a highlight carry -1. In inverted mode bigger numbers rank lower,
				// so turning -1 into Integer.MAX_VALUE keeps those rows at the low-ranked end,
				// where -1 puts them in normal mode.
				if ((highlight1 == -1) && (model.isInverted())) {
					highlight1 = Integer.MAX_VALUE;
				}

				if ((highlight2 == -1) && (model.isInverted())) {
					highlight2 = Integer.MAX_VALUE;
				}

				result = highlight1 - highlight2;

				if (model.isInverted()) {
					result = -result;
				}

				break;

			case 2:
				// A plain difference of the int values, with -1 for a missing item: 5 against 9
				// gives -4, and 4 when inverted.
				result = row1.getCurrentValue() - row2.getCurrentValue();

				if (model.isInverted()) {
					result = -result;
				}

				break;

			case 3:

				result = row1.getMaxValue() - row2.getMaxValue();

				if (model.isInverted()) {
					result = -result;
				}

				break;

			case 4:
				result = row1.getMinValue() - row2.getMinValue();

				if (model.isInverted()) {
					result = -result;
				}

				break;

			case 5:
				result = row1.getAverage() - row2.getAverage();

				if (model.isInverted()) {
					result = -result;
				}

				break;
			}

			// The direction flip is applied last, after any inversion.
			return (asc) ? -result : result;
		}
	}

	class HeaderClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {

			// The view column is converted to a model column, so sorting stays correct after the
			// user drags columns around.
			int index = legendTable.columnAtPoint(event.getPoint());

			sorter.sortBy(legendTable.convertColumnIndexToModel(index));

			// The rows are re-sorted in place; no new model is built.
			resortTable();
		}
	}

	/**
	 * Every cell returns the whole LegendRow, and Renderer picks the field for each column. Rows
	 * are copied from the given vector, so null data gives an empty table.
	 */
	private class TableLegendModel extends DefaultTableModel {
		private Vector mData = new Vector();

		public TableLegendModel(Vector data) {

			if (data != null) {

				mData.addAll(data);

			}

			Collections.sort(mData, sorter);

		}

		@Override
		public int getRowCount() {

			// Java runs DefaultTableModel's constructor before mData is assigned, so a call made
			// during that constructor would find null here and gets 0.
			if (mData == null) {

				return 0;

			}

			return mData.size();

		}

		public void Resort() {
			Collections.sort(mData, sorter);
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			return Object.class;
		}

		@Override
		public int getColumnCount() {
			return COLUMN_COUNT;
		}

		/**
		 * Column 1, labelled chart.current, shows the highlight value; column 2, labelled
		 * chart.last, shows the last non-negative value.
		 */
		@Override
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return Message.Arg(AbstractApplication.getResourceBundle(), "chart.item");

			case 1:
				return Message.Arg(AbstractApplication.getResourceBundle(), "chart.current");

			case 2:
				return Message.Arg(AbstractApplication.getResourceBundle(), "chart.last");

			case 3:
				return Message.Arg(AbstractApplication.getResourceBundle(), "chart.max");

			case 4:
				return Message.Arg(AbstractApplication.getResourceBundle(), "chart.min");

			case 5:
				return Message.Arg(AbstractApplication.getResourceBundle(), "chart.avg");

			}

			return "";
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		@Override
		public Object getValueAt(int row, int col) {
			return ((LegendRow) mData.get(row));
		}

		public TimeSeries[] GetSelectedTS() {
			// Selected view rows index mData directly. That works because no RowSorter is
			// installed, so table order is the same as mData order.
			int[] selectedRows = legendTable.getSelectedRows();
			TimeSeries[] list = new TimeSeries[selectedRows.length];
			for (int i = 0; i < list.length; i++) {
				list[i] = ((LegendRow) mData.get(selectedRows[i])).getSeries();
			}
			return list;
		}
	}

	/**
	 * Copies the header's colours and font. On the sorted column it shows one of two application
	 * icons, depending on the direction. The text sits to the left of that icon.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {

		public HeaderRenderer() {
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object o, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if (table != null) {
				JTableHeader header = table.getTableHeader();

				if (header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					Font f = header.getFont();
					if (table.convertColumnIndexToModel(column) != sorter.getSortColumn()) {
						setIcon(null);
					} else {

						setIcon(sorter.isAscending() ? AbstractUserInterface.getCloseIcon()
								: AbstractUserInterface.getDeleteIcon());
					}
					setFont(f);
				}
			}

			setText((o == null) ? "" : o.toString());

			setBorder(UIManager.getBorder("TableHeader.cellBorder"));

			return this;
		}
	}

	/**
	 * Paints a legend swatch: the shape is drawn and filled in its colour with antialiasing on. x
	 * and y are ignored, so the shape is drawn at its own coordinates; updateLegendRows creates it
	 * at 8, 6 with size 8.
	 */
	private static class SwatchIcon implements Icon {

		private Shape shape;

		private Color color;

		public SwatchIcon(Shape shape, Color color) {
			this.shape = shape;
			this.color = color;
		}

		public int getIconHeight() {
			return SWATCH_HEIGHT;
		}

		public int getIconWidth() {
			return SWATCH_WIDTH;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			// The previous antialiasing hint is restored afterwards, because the Graphics object
			// is shared with the rest of the table's painting.
			Object prevHint = ((Graphics2D) g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			((Graphics2D) g).draw(shape);
			((Graphics2D) g).fill(shape);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevHint);
		}
	}

	/**
	 * Snapshot of one key's statistics when the legend was built. The int getters truncate values
	 * and give -1 for an item that is missing.
	 */
	private static class LegendRow {

		private String name;

		private Icon icon;

		private TimeSeriesDataItem currentItem;

		private TimeSeriesDataItem maxItem;

		private TimeSeriesDataItem minItem;

		private int average;

		private TimeSeries series;

		private boolean highlighted;

		public TimeSeries getSeries() {
			return series;
		}

		public LegendRow(String name, Shape shape, Color color, TimeSeriesDataItem current, TimeSeriesDataItem max,
				TimeSeriesDataItem min, int avg, TimeSeries series, boolean highlighted) {

			this.name = name;

			icon = new SwatchIcon(shape, color);

			this.currentItem = current;

			this.maxItem = max;

			this.minItem = min;

			this.average = avg;

			this.series = series;

			this.highlighted = highlighted;
		}

		public String getName() {
			return name;
		}

		public Icon getIcon() {
			return icon;
		}

		/**
		 * The current value when the row is highlighted, else -1, which Renderer shows as "-".
		 */
		public int getHighlightValue() {
			return (highlighted) ? getCurrentValue() : -1;
		}

		public int getCurrentValue() {

			if (currentItem == null) {

				return -1;

			}

			return currentItem.getValue().intValue();

		}

		public Date getCurrentDate() {

			return toDate(currentItem);

		}

		public int getMaxValue() {

			if (maxItem == null) {

				return -1;

			}

			return maxItem.getValue().intValue();

		}

		public Date getMaxDate() {

			return toDate(maxItem);

		}

		public int getMinValue() {

			if (minItem == null) {

				return -1;

			}

			return minItem.getValue().intValue();

		}

		public Date getMinDate() {

			return toDate(minItem);

		}

		public int getAverage() {

			return average;

		}

		/**
		 * A ChartTimeSeriesDataItem supplies its own tooltip date; any other item uses the start
		 * of its period.
		 */
		public Date toDate(TimeSeriesDataItem item) {
			if (item == null) {
				return null;
			}
			if (item instanceof ChartTimeSeriesDataItem) {
				return ((ChartTimeSeriesDataItem) item).GetTooltipDate();
			}
			return item.getPeriod().getStart();
		}
	}

	private static class Renderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object o, boolean isSelected, boolean hasFocus,
				int row, int column) {

			Component component = super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);

			// The renderer component is reused for every cell, so the tooltip is cleared first and
			// set again only for the date columns.
			setToolTipText(null);

			if (o == null) {
				return component;
			}

			LegendRow dat = (LegendRow) o;

			switch (column) {
			case 0:
				setText(dat.getName());
				setIcon(dat.getIcon());
				setHorizontalAlignment(LEFT);
				setToolTipText(null);
				break;

			case 1:
				if (dat.getHighlightValue() < 0) {
					setText("-");
				} else {
					setText(Integer.toString(dat.getHighlightValue()));
				}
				setIcon(null); // clear icon
				setHorizontalAlignment(CENTER);
				setToolTipText(null);
				break;

			case 2:
				setText(Integer.toString(dat.getCurrentValue()));
				setIcon(null); // clear icon
				setHorizontalAlignment(CENTER);
				Date date = dat.getCurrentDate();
				if (date != null) {
					// Columns 2 to 4 show the date of the item behind the value as a tooltip.
					setToolTipText(AbstractApplication.GetDateFormatter().format(date));
				} else {
					setToolTipText(null);
				}
				break;

			case 3:
				date = dat.getMaxDate();
				if (date != null) {
					setToolTipText(AbstractApplication.GetDateFormatter().format(date));
				} else {
					setToolTipText(null);
				}
				setText(Integer.toString(dat.getMaxValue()));
				setIcon(null); // clear icon
				setHorizontalAlignment(CENTER);
				break;

			case 4:
				setText(Integer.toString(dat.getMinValue()));
				setIcon(null); // clear icon
				setHorizontalAlignment(CENTER);
				date = dat.getMinDate();
				if (date != null) {
					setToolTipText(AbstractApplication.GetDateFormatter().format(date));
				} else {
					setToolTipText(null);
				}
				break;

			case 5:
				setText(Integer.toString(dat.getAverage()));
				setIcon(null); // clear icon
				setHorizontalAlignment(CENTER);
				setToolTipText(null);
				break;
			}

			return component;

		}
	}

	/**
	 * In normal mode this keeps the largest value, and a tie goes to the later item. In inverted
	 * mode it keeps the smallest non-negative value, and any non-negative value replaces a
	 * negative pick. The first item is taken even if negative: inverted, the values -2, 4, 1 give
	 * -2, then 4, then 1. Null is returned when there are no items.
	 */
	private TimeSeriesDataItem findMaxItem(ArrayList series) {

		TimeSeriesDataItem maxItem = null;

		for (TimeSeries oneSeries : (ArrayList<TimeSeries>) series) {

			for (int j = 0; j < oneSeries.getItemCount(); j++) {

				TimeSeriesDataItem item = oneSeries.getDataItem(j);

				if (maxItem == null) {

					maxItem = item;

				} else {

					int i = item.getValue().intValue();

					if (model.isInverted()) {

						if (i <= maxItem.getValue().intValue() && i >= 0 || i >= 0 && maxItem.getValue().intValue() < 0) {

							maxItem = item;

						}
					} else {

						if (i >= maxItem.getValue().intValue()) {

							maxItem = item;

						}
					}
				}
			}
		}

		return maxItem;
	}

	/**
	 * The mirror of findMaxItem. In normal mode it keeps the smallest non-negative value, so -1,
	 * 5, 2 gives -1, then 5, then 2. In inverted mode it keeps the largest value.
	 */
	private TimeSeriesDataItem findMinItem(ArrayList series) {

		TimeSeriesDataItem minItem = null;

		for (TimeSeries oneSeries : (ArrayList<TimeSeries>) series) {

			for (int j = 0; j < oneSeries.getItemCount(); j++) {

				TimeSeriesDataItem item = oneSeries.getDataItem(j);

				if (minItem == null) {

					minItem = item;

				} else {

					int i = oneSeries.getValue(j).intValue();

					if (model.isInverted()) {

						if (i >= minItem.getValue().intValue()) {

							minItem = item;

						}
					} else {

						if (i <= minItem.getValue().intValue() && i >= 0 || i >= 0 && minItem.getValue().intValue() < 0) {

							minItem = item;

						}

					}
				}
			}
		}

		return minItem;
	}

	/**
	 * Looks only at the final item of each series, from the last series backwards, and returns the
	 * first one that is not negative. If series A ends with 4 and series B ends with -1, it
	 * returns A's last item. Every series must hold at least one item, because getDataItem is
	 * called with count minus one.
	 */
	private static TimeSeriesDataItem findLastNonNegative(ArrayList series) {
		TimeSeries oneSeries;
		TimeSeriesDataItem item;

		for (int i = series.size() - 1; i >= 0; i--) {
			oneSeries = (TimeSeries) series.get(i);

			item = oneSeries.getDataItem(oneSeries.getItemCount() - 1);

			if (item.getValue().intValue() >= 0) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Integer mean of the non-negative truncated values across all the series, or 0 when there are
	 * none: 3, -1, 4 gives 7 / 2 = 3.
	 */
	private static int averageValue(ArrayList series) {
		TimeSeries oneSeries;
		int sum = 0;
		int count = 0;

		for (int i = 0; i < series.size(); i++) {
			oneSeries = (TimeSeries) series.get(i);

			for (int j = 0; j < oneSeries.getItemCount(); j++) {
				int val = oneSeries.getValue(j).intValue();

				if (val >= 0) {
					sum += val;

					count++;
				}
			}
		}

		return (count > 0) ? sum / count : 0;
	}

	// resort table and set changes
	private void resortTable() {

		((TableLegendModel) legendTable.getModel()).Resort();

		legendTable.revalidate();

		legendTable.repaint();

		// The header is repainted so the sort icon moves to the newly sorted column.
		legendTable.getTableHeader().repaint();

		// The selection is cleared because the old row indices now point to other series. If rows
		// were selected, this fires the selection listener and so rebuilds the chart.
		legendTable.clearSelection();

	}

	/**
	 * With nothing selected every series counts as visible; otherwise series are matched by the
	 * string form of their keys.
	 */
	private boolean isSeriesVisible(TimeSeries series) {

		if (legendTable.getSelectedRowCount() == 0) {

			return true;

		}

		TimeSeries[] selected = ((TableLegendModel) legendTable.getModel()).GetSelectedTS();

		for (int i = 0; i < selected.length; i++) {

			if (series.getKey().toString().equals(selected[i].getKey().toString())) {

				return true;

			}

		}

		return false;

	}

	/**
	 * Keeps the colour's RGB and sets alpha to FADE_ALPHA.
	 */
	public Color fadeColor(Color colorIn) {
		return new Color(colorIn.getRed(), colorIn.getGreen(), colorIn.getBlue(), FADE_ALPHA);
	}

	private void zoomInAt(Point2D dataPoint) {
		// Records 0 and the current upper bounds of the primary and secondary range axes before
		// zooming; the secondary bound is 0 when there is no second axis.
		primaryRange[0] = 0d;
		primaryRange[1] = model.getChart().getXYPlot().getRangeAxis().getUpperBound();
		secondaryRange[0] = 0d;
		ValueAxis secondaryAxis = model.getChart().getXYPlot().getRangeAxis(1);
		secondaryRange[1] = (secondaryAxis != null) ? secondaryAxis.getUpperBound() : 0d;
		zoomAt(dataPoint.getX(), dataPoint.getY(), ZOOM_IN_FACTOR);
	}

	private void zoomOutAt(Point2D dataPoint) {
		primaryRange[0] = 0d;
		primaryRange[1] = model.getChart().getXYPlot().getRangeAxis().getUpperBound();
		secondaryRange[0] = 0d;
		ValueAxis secondaryAxis = model.getChart().getXYPlot().getRangeAxis(1);
		secondaryRange[1] = (secondaryAxis != null) ? secondaryAxis.getUpperBound() : 0d;
		zoomAt(dataPoint.getX(), dataPoint.getY(), ZOOM_OUT_FACTOR);
	}

	private void zoomAt(double x, double y, double factor) {
		// The domain axis is zoomed first, then the range axes, around the same clicked point.
		zoomDomain(x, factor);
		zoomRange(y, factor);
	}

	private void zoomDomain(double x, double factor) {

		JFreeChart chart = model.getChart();
		ChartRenderingInfo info = chartPanel.getChartRenderingInfo();

		if (chart.getPlot() instanceof XYPlot) {
			XYPlot plot = (XYPlot) chart.getPlot();

			ValueAxis domainAxis = plot.getDomainAxis();

			if (domainAxis != null) {
				// Converts the pixel x into an axis value using the data area from the last
				// render, so the zoom centres on what was clicked.
				double charted = domainAxis.java2DToValue((float) x, info.getPlotInfo().getDataArea(), plot
						.getDomainAxisEdge());

				if (factor < 1) {
					// resizeRange makes the axis that fraction of its length, around the clicked
					// value: 0 to 100 clicked at 50 with 0.9 gives 5 to 95.
					domainAxis.resizeRange(factor, charted);
				} else if (factor > 1) {
					// Zooming out is bounded by the data range of the plot.
					zoomAxis(domainAxis, plot.getDataRange(domainAxis), factor, charted);
				}
			}
		}
	}

	private void zoomRange(double y, double factor) {

		JFreeChart chart = model.getChart();
		ChartRenderingInfo info = chartPanel.getChartRenderingInfo();

		if (chart.getPlot() instanceof XYPlot) {
			XYPlot plot = (XYPlot) chart.getPlot();

			ValueAxis rangeAxis = plot.getRangeAxis();

			if (rangeAxis != null) {
				double charted = rangeAxis.java2DToValue((float) y, info.getPlotInfo().getDataArea(), plot
						.getRangeAxisEdge());

				if (factor < 1) {
					rangeAxis.resizeRange(factor, charted);
				} else if (factor > 1) {
					// The primary axis is bounded by the range recorded at the click, from 0 to
					// the upper bound it had then.
					zoomAxis(rangeAxis, new Range(primaryRange[0], primaryRange[1]), factor, charted);
				}
			}
			if (chart.getPlot() instanceof XYPlot) {
				XYPlot plot2 = (XYPlot) chart.getPlot();

				ValueAxis rangeAxis2 = plot2.getRangeAxis(1);

				if (rangeAxis2 != null) {
					// The second range axis, if there is one, is zoomed the same way, using its
					// own edge and the bounds recorded for it.
					double charted2 = rangeAxis2.java2DToValue((float) y, info.getPlotInfo().getDataArea(), plot2
							.getRangeAxisEdge(1));

					if (factor < 1) {
						rangeAxis2.resizeRange(factor, charted2);
					} else if (factor > 1) {
						zoomAxis(rangeAxis2, new Range(secondaryRange[0], secondaryRange[1]), factor, charted2);
					}
				}

			}
		}
	}

	/**
	 * Widens the axis to factor times its current length around center, while keeping it inside
	 * range plus the axis margins. For data 0 to 100 with no margins, an axis at 40 to 60, factor
	 * 2 and center 10, the first result is -10 to 30. Raising the lower end to 0 moves the upper
	 * end to 40, and the axis becomes 0 to 41.
	 */
	private void zoomAxis(ValueAxis axis, Range range, double factor, double center) {
		if (axis == null || range == null) {
			return;
		}

		double lowerBound = range.getLowerBound() - (range.getLength() * axis.getLowerMargin());

		double upperBound = range.getUpperBound() + (range.getLength() * axis.getUpperMargin());

		double halfNewRange = (axis.getRange().getLength() * factor) / 2;

		double lowerDelimeter = center - halfNewRange;

		double upperDelimeter = center + halfNewRange;

		double newLowerDelimiter = lowerDelimeter;

		if (lowerDelimeter < lowerBound) {

			newLowerDelimiter = lowerBound;

			upperDelimeter += lowerBound - lowerDelimeter;

		}

		double newUpperDelimeter = upperDelimeter;

		if (upperDelimeter > upperBound) {

			newUpperDelimeter = upperBound;

			// When the upper end is clamped, the lower end moves down by the same overshoot but
			// not below the bound. This uses the unshifted lower end.
			newLowerDelimiter = Math.max(lowerDelimeter - (upperDelimeter - upperBound), lowerBound);

		}

		// The upper end is set one unit past the computed value.
		axis.setRange(new Range(newLowerDelimiter, newUpperDelimeter + 1));
	}

	public void fitToPage() {
		// Starts at 0 and ends at the last end set, or at the axis upper bound when lastEnd is
		// still Long.MAX_VALUE.
		setRange(0, lastEnd);
	}

	public void setRange(long start, long finish) {

		if (chartPanel == null)
			return;

		// Auto bounds are restored first, so the bounds read below describe the full data rather
		// than a previous zoom.
		chartPanel.restoreAutoDomainBounds();
		chartPanel.restoreAutoRangeBounds();

		if (numericAxis) {
			NumberAxis ax = (NumberAxis) chartPanel.getChart().getXYPlot().getRangeAxis();

			double lt = ax.getLowerBound();

			long rt = finish;

			// An open end, Long.MAX_VALUE, becomes the axis upper bound, truncated to int.
			if (rt == Long.MAX_VALUE) {
				rt = (int) ax.getUpperBound();
			}

			// This check comes after the auto bounds were restored, so a range with both ends at
			// or below zero leaves the chart fully zoomed out.
			if (finish <= 0 && start <= 0) {
				return;
			}

			if (finish < lt) {
				setVisibleRange(start, rt);
			} else {
				// The start is raised to the axis lower bound: with a lower bound of 10, start 0
				// and finish 50, the visible range is 10 to 50.
				if (start < lt) {
					start = (int) lt;
				}

				setVisibleRange(start, rt);
			}

		} else {
			setVisibleRange(start, finish);
		}
	}

	public void setVisibleRange(long start, long finish) {

		// Every visible-range change goes through here, so fitToPage can reuse the end.
		lastEnd = finish;

		model.setVisibleRange(start, finish);
	}

	protected class ZoomInAction extends AbstractAction {

		public ZoomInAction() {
			putValue(NAME, Message.Arg(panelBundle, "Zoom_In"));
		}

		/**
		 * Only sets a cursor named "zoomin"; the next click's handleClick recognises that name and
		 * performs the zoom.
		 */
		public void actionPerformed(ActionEvent e) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Cursor cursor = toolkit.createCustomCursor(toolkit.getImage(ClassLoader
					.getSystemResource("com/evdevel/ui/images/zoomin16.png")), new Point(0, 0), "zoomin");
			chartPanel.setCursor(cursor);
		}
	}

	protected class ZoomOutAction extends AbstractAction {

		public ZoomOutAction() {
			putValue(NAME, Message.Arg(panelBundle, "Zoom_Out"));
		}

		/**
		 * Sets the "zoomout" cursor, which the next click turns into a zoom out.
		 */
		public void actionPerformed(ActionEvent e) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Cursor cursor = toolkit.createCustomCursor(toolkit.getImage(ClassLoader
					.getSystemResource("com/evdevel/ui/images/zoomout16.png")), new Point(0, 0), "zoomout");
			chartPanel.setCursor(cursor);
		}
	}

	protected class SaveAsAction extends AbstractAction {
		public SaveAsAction() {
			putValue(NAME, Message.Arg(appBundle, "button.saveas"));
		}

		public void actionPerformed(ActionEvent e) {
			// Only data-enabled charts can be saved; the dialog is parented on the application
			// frame.
			if (model.isDataEnabled()) {
				saveChartAsImage(AbstractUserInterface.GetFrame());
			}
		}
	}

	protected class FitAction extends AbstractAction {
		public FitAction() {
			putValue(NAME, Message.Arg(appBundle, "chart.fit.to.page"));
		}

		public void actionPerformed(ActionEvent e) {
			fitToPage();
		}
	}

	protected class ExportAction extends AbstractAction {
		public ExportAction() {
			putValue(NAME, Message.Arg(appBundle, "kw.export"));
		}

		public void actionPerformed(ActionEvent e) {
			// Needs a project, because getProject is used without a null check here.
			getToolPanel().getProject().exportChart((ChartSpec) Chart.this);
		}
	}

	protected class ZoomMouseListener extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent event) {
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			// The first click of a double click still arrives here with a count of 1, so with a
			// zoom cursor set it zooms before the double click fits the page.
			if (event.getClickCount() == 2) {
				fitToPage();
			} else {
				handleClick(event);
			}
		}

		/**
		 * Zooms in or out at the clicked point, depending on the zoom cursor
		 * currently set on the chart panel, then restores the default cursor.
		 * 
		 * @param event
		 *            the mouse event
		 */
		protected void handleClick(MouseEvent event) {
			Point point = event.getPoint();
			Cursor cursor = chartPanel.getCursor();

			// An ordinary cursor has another name, so plain clicks do nothing. The cursor is reset
			// after a zoom, so each zoom needs the menu again. Both tests use the cursor read
			// before zooming, so one click never zooms both in and out.
			if (cursor.getName().equals("zoomin")) {
				zoomInAt(point);
				chartPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			if (cursor.getName().equals("zoomout")) {
				zoomOutAt(point);
				chartPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Edits the chart panel's default popup menu by position. Each index refers to the menu as
	 * earlier removals and inserts have left it, so these calls must stay in this order and depend
	 * on that menu's exact layout.
	 */
	protected void addMenuItems() {

		// replace entries of the default chart popup menu with our own actions
		popupMenu = chartPanel.getPopupMenu();

		popupMenu.remove(7);
		popupMenu.remove(7);
		popupMenu.add(new JMenuItem(new ZoomInAction()), 7);
		popupMenu.add(new JMenuItem(new ZoomOutAction()), 8);
		popupMenu.add(new JMenuItem(new FitAction()), 9);
		popupMenu.remove(10);

		popupMenu.remove(2);
		popupMenu.add(new JMenuItem(new ExportAction()), 3);

		popupMenu.remove(2);
		popupMenu.add(new JMenuItem(new SaveAsAction()), 2);

		popupMenu.remove(0);
		popupMenu.remove(0);
		// The last entry is removed after all the inserts.
		popupMenu.remove(popupMenu.getComponentCount() - 1);
	}

	public void attachDialog(TimeRangeDialog dialog) {
		// The dialog is shown on the application frame.
		dialog.ShowDialog(AbstractUserInterface.GetFrame());
	}
	protected abstract boolean isExportable();
	
	public void setCurrentDay(int currentDay) {
		// Takes effect at the next updateLegendRows, which uses it to mark highlighted rows.
		this.currentDay = currentDay;
	}

	class PopupListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent evt) {
			showPopup(evt);
		}

		@Override
		public void mousePressed(MouseEvent evt) {
			showPopup(evt);
		}

		@Override
		public void mouseReleased(MouseEvent evt) {
			showPopup(evt);
		}

		public void showPopup(MouseEvent event) {

			// Each of the three mouse events is checked, because platforms differ on which one is
			// the popup trigger. A new menu with a single CSV export item is built each time.
			if (!event.isPopupTrigger()) {

				return;

			}

			JPopupMenu popupMenu = new JPopupMenu();

			JMenuItem exportMenuItem = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "kw.export"));

			exportMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					exportCsv();
				}
			});

			popupMenu.add(exportMenuItem);

			popupMenu.show(event.getComponent(), event.getX(), event.getY());

		}
	}

	/** Whether the series of key is shown (not hidden by the legend). */
	public boolean isSeriesShown(String key) {
		HashSet hidden = getHiddenSeries();
		// A null hidden set means every series is shown.
		return hidden == null || !hidden.contains(key);
	}

	public boolean includes(String seriesKey) {
		return isSeriesShown(seriesKey);
	}

	/** The style of a series: what the chart gives for it (getSeriesStyle or createSeriesStyle). */
	protected SeriesStyle findSeriesStyle(TimeSeries series) {
		return getSeriesStyle(series);
	}

	public SeriesStyle getSeriesStyle(TimeSeries series) {
		return createSeriesStyle(series);
	}

	/**
	 * The key is turned into a string with String.valueOf, so a null key looks up "null".
	 * findSeriesStyle, getSeriesStyle and this method each pass the call down, so a subclass can
	 * override any one of them.
	 */
	public SeriesStyle createSeriesStyle(TimeSeries series) {
		return getSeriesInfo(String.valueOf(series.getKey()));
	}

	/** Styles one series of the chart: see applySeriesStyle. */
	public void setSeriesByColor(TimeSeries series, int serieNum, int alphaPercentage) {
		applySeriesStyle(series, serieNum, alphaPercentage);
	}

	/** Whether the chart has no series to draw. */
	public boolean isEmpty() {
		// Counts the dataset's series, whether or not they are hidden.
		return model.getDataset().getSeriesCount() == 0;
	}

	/** The chart as a report writes it. */
	public JFreeChart getImage() {
		return model.getChart();
	}

	/** The first and last day the chart shows. */
	public JulianDay getRangeStart() {
		return getStartDay();
	}

	public JulianDay getRangeEnd() {
		return getEndDay();
	}

	// TimeRangeHost: the keys under which the chart keeps its value and time ranges in the
	// project's settings, and the index of its value range. Charts name them as below.

	public String getTitle() {
		// These ten String getters return settings keys, not display text. For a chart whose
		// getName() gives "Load", getTitle returns "Load.ValueRangeMaxCustom" and getSuffix
		// returns "Load.LastSelectedValueRangeIndex".
		return getValueRangeMaxCustomKey();
	}

	public String getFromLabel() {
		return getValueRangeMinCustomKey();
	}

	public String getToLabel() {
		return getValueRangeStartKey();
	}

	public String getOkCaption() {
		return getValueRangeEndKey();
	}

	public String getCancelCaption() {
		return getTimeRangeStartKey();
	}

	public String getHelpCaption() {
		return getTimeRangeEndKey();
	}

	public String getDateFormat() {
		return getTimeRangeCustomStartKey();
	}

	public String getTimeFormat() {
		return getTimeRangeCustomEndKey();
	}

	public String getPrefix() {
		return getTimeRangeIndexKey();
	}

	public String getSuffix() {
		return getValueRangeIndexKey();
	}

	public int getPrecision() {
		// Gives the value range index, which is 0 unless a subclass overrides it.
		return getValueRangeIndex();
	}

	public String getValueRangeMaxCustomKey() {
		// Keys are getName() plus a fixed suffix, so two charts with the same name share their
		// stored ranges.
		return getName() + ".ValueRangeMaxCustom";
	}

	public String getValueRangeMinCustomKey() {
		return getName() + ".ValueRangeMinCustom";
	}

	public String getValueRangeStartKey() {
		return getName() + ".ValueRangeStart";
	}

	public String getValueRangeEndKey() {
		return getName() + ".ValueRangeEnd";
	}

	public String getTimeRangeStartKey() {
		return getName() + ".TimeRangeStart";
	}

	public String getTimeRangeEndKey() {
		return getName() + ".TimeRangeEnd";
	}

	public String getTimeRangeCustomStartKey() {
		return getName() + ".TimeRangeCustomStart";
	}

	public String getTimeRangeCustomEndKey() {
		return getName() + ".TimeRangeCustomEnd";
	}

	public String getTimeRangeIndexKey() {
		return getLastTimeRangeIndexKey();
	}

	public String getLastTimeRangeIndexKey() {
		return getName() + ".LastSelectedTimeRangeIndex";
	}

	public String getValueRangeIndexKey() {
		return getLastValueRangeIndexKey();
	}

	public String getLastValueRangeIndexKey() {
		return getName() + ".LastSelectedValueRangeIndex";
	}

	public int getValueRangeIndex() {
		return getLastValueRangeIndex();
	}

	public int getLastValueRangeIndex() {
		// The value range index is 0 here; subclasses can override it.
		return 0;
	}
}
