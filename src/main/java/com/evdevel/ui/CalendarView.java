/*
 * Shows a modal month calendar of scheduler templates, where each day cell lists the templates
 * whose isDueOn accepts that day, sorted by time, and lets the user pick one to edit or a day on
 * which to create a new one. BuildPanel lays out the navigation bar, weekday header, month grid
 * and legend once. BuildMonthPanel rebuilds only the grid each time DoNext or DoPrevious moves
 * mCurrentMonth. Every DayComponent registers its JList in mRegisteredLists so that SelectLists
 * can keep at most one selection across the whole grid. Choosing Edit or Create stores the
 * template or day and hides the dialog, after which the caller reads GetEditedTemplate or
 * GetCreateJulianDay.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.util.LabelColorizer;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CalendarView extends JDialog {
	/**
	 * Every template shown in the calendar; each cell keeps only those whose isDueOn accepts its
	 * day.
	 */
	private ArrayList mTemplates;
	/**
	 * Month being displayed. After DoNext or DoPrevious it holds the month's first day, which
	 * BuildMonthPanel and the +32 step in DoNext rely on.
	 */
	private JulianDay mCurrentMonth;
	private JDialog mParentDialog;
	private JButton mClose;
	private JPanel mMonthPanel;
	
	private JPanel mNavigationPanel;
	private JButton mPreviousMonth;
	private JButton mNextMonth;
	private JLabel mMonthDisplay;

	private ProjectResultSet mProjectResultSet;
	
	/**
	 * Captured once at construction; every passed, future and today test compares day numbers
	 * against it.
	 */
	private JulianDay mToday;
	
	private static ResourceBundle mStrBundle = AbstractApplication.GetStringBundle();
	private static final String kWidth = "CalendarView.Width";
	private static final String kHeight = "CalendarView.Height";
	
	/**
	 * JList of every day cell in the current grid, used by SelectLists; cleared at each rebuild so
	 * that lists from the previous month are dropped.
	 */
	private Vector mRegisteredLists = new Vector();

	
	/**
	 * Monday comes first, matching the shift of Calendar.DAY_OF_WEEK that BuildMonthPanel uses to
	 * place the first day of the month.
	 */
	private static final String [] kDayNames = {
													"scheduler.update.weekly.monday", 
													"scheduler.update.weekly.tuesday",
													"scheduler.update.weekly.wednesday",
													"scheduler.update.weekly.thursday",
													"scheduler.update.weekly.friday",
													"scheduler.update.weekly.saturday",
													"scheduler.update.weekly.sunday"	
												};
	
	
	/**
	 * Indexed by the zero-based Calendar.MONTH; February holds 28 here, and GetMonthDaysCount adds
	 * the leap day.
	 */
	private static final int [] kMonthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	
    private static final String kMonths[] = {
       										"scheduler.update.monthly.jan",
											"scheduler.update.monthly.feb",
											"scheduler.update.monthly.mar",
											"scheduler.update.monthly.apr",
											"scheduler.update.monthly.may",
											"scheduler.update.monthly.jun",
											"scheduler.update.monthly.jul",
											"scheduler.update.monthly.aug",
											"scheduler.update.monthly.sep",
											"scheduler.update.monthly.oct",
											"scheduler.update.monthly.nov",
											"scheduler.update.monthly.dec"
											};
	
	private static final Color kNotCurrentMonthColor = Color.LIGHT_GRAY;
	private static final Color kCurrentMonthDayPassedColor = Color.GRAY;
	private static final Color kCurrentMonthDayNotPassedColor = Color.BLUE.darker();
	   
	private static final Color kDailyColor = Color.RED.darker();
	private static final Color kWeeklyColor = Color.GREEN.darker();
	private static final Color kMonthlyColor = Color.BLUE.darker();
	private static final Color kOneTimeColor = Color.BLACK;		 
	
	private final String kEnableStr = Message.Arg(AbstractApplication.GetStringBundle(), "item.enabled");
	private final String kDisableStr = Message.Arg(AbstractApplication.GetStringBundle(), "item.disabled");
	/**
	 * Suffix added to the enabled status in tooltips while a template is locked.
	 */
	private final String kIsRunningStr = " (" + Message.Arg(AbstractApplication.GetStringBundle(), "is.running") + ")"; 
	
	/**
	 * Results handed back to the caller once the modal dialog closes; at most one is set by a menu
	 * action, and both stay null if the user just closes.
	 */
	private JulianDay mCreateNewDay;
	private SchedulerTemplate mEditedTemplate;
	
	public CalendarView(JDialog parentDialog, ArrayList templates, JulianDay currentMonth, ProjectResultSet projectResultSet) {
		
		// The true argument makes the dialog modal, so setVisible(true) in Show blocks until
		// DoEdit, DoCreateNew or Close hides it.
		super(parentDialog, Message.Arg(mStrBundle, "calendar.view"), true);
		
		mTemplates = templates;
		mCurrentMonth = currentMonth;
		mParentDialog = parentDialog;
		mProjectResultSet = projectResultSet;

		mToday = new JulianDay();
		
		// Saves the window size when it is closed from the title bar; the Close button saves it
		// separately before hiding.
		addWindowListener(
				new WindowAdapter() {
					public void windowClosing(WindowEvent wEvent) {
						SavePrefs();
					}
				});
		BuildPanel();		
	}
		
	
	public void Show(){
		// Restores the last saved size, defaulting to 1000 by 800 on first use.
		setSize(AbstractApplication.GetApplicationStorage().getInt(kWidth, 1000), AbstractApplication.GetApplicationStorage().getInt(kHeight, 800));
		setLocationRelativeTo(mParentDialog);
		setVisible(true);
	}
	
	
	private void SavePrefs(){		
		AbstractApplication.GetApplicationStorage().putInt(kWidth, getWidth());
		AbstractApplication.GetApplicationStorage().putInt(kHeight, getHeight());		
	}
	
	
	/**
	 * Builds the fixed frame once; only mMonthPanel is refilled later, by BuildMonthPanel.
	 */
	public void BuildPanel(){
		
		mClose = new JButton(Message.Arg(mStrBundle, "button.close"));
		mClose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				SavePrefs();
				setVisible(false);
			}
		});
		
		mMonthPanel = new JPanel(new BorderLayout());
		mNavigationPanel = new JPanel(new BorderLayout(3, 3));
	
		JPanel content = ((JPanel) getContentPane());
		content.setLayout(new BorderLayout());
		
		// BuildDayNamesPanel must run before BuildMonthPanel fills the grid so that the header
		// columns line up with the seven grid columns.
		mNavigationPanel.add(BuildDayNamesPanel(), BorderLayout.SOUTH);
		mNavigationPanel.add(BuildNavControls(), BorderLayout.NORTH);
		
		content.add(mNavigationPanel, BorderLayout.NORTH);
		content.add(mMonthPanel, BorderLayout.CENTER);
		
		JPanel closePanel = new JPanel(new FlowLayout());
		closePanel.add(mClose);
		
		JPanel legendAndClose = new JPanel(new BorderLayout());
		legendAndClose.add(GetLegendPanel(), BorderLayout.NORTH);
		legendAndClose.add(closePanel, BorderLayout.SOUTH);
		
		content.add(legendAndClose, BorderLayout.SOUTH);
		
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		BuildMonthPanel();
	}

	
	private JPanel BuildNavControls(){
		JPanel result = new JPanel(new FlowLayout());
		
		mPreviousMonth = new JButton("<<");
		mPreviousMonth.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				DoPrevious();
			}
		});
		
		mNextMonth = new JButton(">>");
		mNextMonth.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				DoNext();
			}
		});
		
		mMonthDisplay = new JLabel(GetDisplayForYearButton());
				
		result.add(mPreviousMonth);
		result.add(mMonthDisplay);
		result.add(mNextMonth);
		
		return result;
	}


	/**
	 * Month name from the bundle plus the year, so a label updated after navigation reads the new
	 * month.
	 */
	private String GetDisplayForYearButton() {
		String result = Message.Arg(mStrBundle, kMonths[mCurrentMonth.GetGregorianCalendar().get(Calendar.MONTH)]) + " - " 
						+ String.valueOf(mCurrentMonth.GetGregorianCalendar().get(Calendar.YEAR));
		return result;
	}

	
    private void DoNext(){
    	// Once mCurrentMonth holds a month's first day, adding 32 always lands inside the next
    	// month, for example the first of a 31-day month plus 32 is the second of the next month;
    	// GetJulianMonth then snaps back to that month's first day.
    	mCurrentMonth = new JulianDay(new JulianDay(mCurrentMonth.mDay + 32).GetJulianMonth());
    	mMonthDisplay.setText(GetDisplayForYearButton());
        BuildMonthPanel();
    }

    
    private void DoPrevious(){
    	// One day before the first of the month falls in the previous month, and GetJulianMonth
    	// snaps it to that month's first day.
    	mCurrentMonth = new JulianDay(new JulianDay(mCurrentMonth.mDay - 1).GetJulianMonth());
    	mMonthDisplay.setText(GetDisplayForYearButton());
        BuildMonthPanel();
    }
    
    
	private JPanel BuildDayNamesPanel(){	
		JPanel result = new JPanel(new GridLayout(1, 7, 3, 3));
		
		for (int i = 0; i < kDayNames.length; i++){
			JLabel dayName = new JLabel(Message.Arg(mStrBundle, kDayNames[i]));	
			dayName.setFont(dayName.getFont().deriveFont(Font.BOLD));
			result.add(dayName);
		}

		return result;
	}
	
	
	/**
	 * Refills the grid with whole weeks. Leading days from the previous month and trailing days
	 * from the next month pad the grid to a multiple of seven, and each cell gets its own
	 * templates and flags.
	 */
	private void BuildMonthPanel(){
		// Clearing first keeps SelectLists from touching lists of cells that are no longer shown.
		mRegisteredLists.clear();
		mMonthPanel.removeAll();
		
		int daysCount = GetMonthDaysCount(mCurrentMonth);
		
		int selectedMonthFirstDay = mCurrentMonth.GetJulianMonth();

		// Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting 2 gives Monday =
		// 0, and Sunday's -1 wraps to 6, matching the Monday-first header; a month starting on
		// Wednesday (4) gets 2 leading cells. The offset is read from mCurrentMonth itself, so it
		// must be the month's first day.
		int offsetSelectedMonthFirstDay = mCurrentMonth.GetGregorianCalendar().get(Calendar.DAY_OF_WEEK);
		offsetSelectedMonthFirstDay--;
		offsetSelectedMonthFirstDay--;
		
		if (offsetSelectedMonthFirstDay < 0){
			offsetSelectedMonthFirstDay += 7;
		}
		
		// Trailing cells needed to finish the last week: 31 days with offset 2 gives 33 % 7 = 5,
		// so 2 extra cells and 35 in all. When the remainder is 0 the result is 7, which the check
		// below treats as none.
		int missingDays = 7 - ((daysCount + offsetSelectedMonthFirstDay) % 7);		
		
		ArrayList dayComponents = new ArrayList();
		
		// first: days of the previous month that fill the first week
		for (int i = 0; i < offsetSelectedMonthFirstDay; i++){
			// Counts back from the first day, so i = 0 gives the earliest leading day; these cells
			// are flagged as passed and never as today.
			JulianDay day = new JulianDay(selectedMonthFirstDay - (offsetSelectedMonthFirstDay - i));		
			ArrayList templates = GetSchedulerTemplatesForDay(day);
			dayComponents.add(new DayComponent(day, templates, false, true, false));
		}
		
		// second: days of the current month
		for (int i = 0; i < daysCount; i++){
			JulianDay day = new JulianDay(selectedMonthFirstDay + i);		
			ArrayList templates = GetSchedulerTemplatesForDay(day);
			// Passed and today are decided by comparing day numbers with mToday.
			dayComponents.add(new DayComponent(day, templates, true, day.mDay < mToday.mDay, day.mDay == mToday.mDay));
		}
		
		// third: days of the next month that fill the last week
		if (missingDays < 7){
			for (int i = 0; i < missingDays; i++){
				JulianDay day = new JulianDay(selectedMonthFirstDay + daysCount + i);
				ArrayList templates = GetSchedulerTemplatesForDay(day);		
				// Days of the next month are also flagged as passed, so they draw with the past
				// icon; the popup menu still offers Create on them when they lie after today.
				dayComponents.add(new DayComponent(day, templates, false, true, false));
			}
		}
		
		// The cell count is always a multiple of seven, so the division gives the exact number of
		// rows, for example 35 / 7 = 5.
		JPanel grid = new JPanel(new GridLayout(dayComponents.size() / 7, 7, 3, 3));
		
		// forth: ......Add all comps to the panel
		for(Iterator iter = dayComponents.iterator(); iter.hasNext();){			
			JComponent item = (JComponent) iter.next();
			grid.add(item);		
		}
		
		mMonthPanel.add(grid, BorderLayout.CENTER);
	}
		
	
	/**
	 * Returns a new list on every call, which DayComponent then sorts in place without affecting
	 * other cells.
	 */
	private ArrayList GetSchedulerTemplatesForDay(JulianDay day){
		ArrayList result = new ArrayList();
		
		for(Iterator iter = mTemplates.iterator(); iter.hasNext();){
			SchedulerTemplate	template = (SchedulerTemplate) iter.next();
			if (template.isDueOn(day)){
				result.add(template);		
			}
		}
		
		return result;
	}
	
	
	/**
	 * Keeps a single selection across all day lists by clearing every other list. Returning on a
	 * null selection also stops the chain, because clearSelection fires the other list's listener,
	 * which then sees null and returns.
	 */
	private void SelectLists(JList selected){
		if (selected.getSelectedValue() == null){
			return;
		}
		
		for(Iterator iter = mRegisteredLists.iterator(); iter.hasNext();){
			JList item = (JList) iter.next();
			if (selected != item){
				if (item.getSelectedValue() != null){
					item.clearSelection();
				}
			} else {
				continue;
			}
		}
	}
	
	
	/**
	 * Orders templates by hour, then minute; it accepts pairs of TemplateWrapper or pairs of plain
	 * SchedulerTemplate. For 9:45 against 10:05 the hour difference -1 decides; on equal hours the
	 * minutes decide.
	 */
	class TimeComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			SchedulerTemplate template1 = null;
			SchedulerTemplate template2 = null;
			
			if ((o1 instanceof SchedulerDialog.TemplateWrapper) && (o2 instanceof SchedulerDialog.TemplateWrapper)) {
				template1 = ((SchedulerDialog.TemplateWrapper)o1).getTemplate();
				template2 = ((SchedulerDialog.TemplateWrapper)o2).getTemplate();
			} else {
				template1 = ((SchedulerTemplate)o1);
				template2 = ((SchedulerTemplate)o2);
			}
			
			// Null templates, for example from wrappers without one, compare as equal rather than
			// failing.
			if (template1 == null || template2 == null) {
				return 0;
			}
			
			return compareTimes(template1.getHour(),template1.getMinute(),
					template2.getHour(), template2.getMinute());
		}
		
		private int compareTimes(int h1, int m1, int h2, int m2) {
			if ((h1 - h2) != 0) {
				return (h1 - h2);
			}
			
			return (m1-m2);
		}
	}
	
	/**
	 * Display name for a template. An index other than -1 names a single project in the result
	 * set. Otherwise the project list with the template's project id is used, falling back to the
	 * template's own name when no such list is stored. Returns null when there is no template or
	 * no execute action.
	 */
	private String GetProjects(SchedulerTemplate template){
		if (template == null){
			return null;
		}
		
		if (template.getExecuteAction() == null){
			return null;
		}
			
		if (template.getIndex() != -1) {
			return mProjectResultSet.GetProjectName(template.getIndex());
		}
		
		ProjectList projectList = AbstractApplication.GetApplicationStorage().getProjectList(template.getProjectId());
		if (projectList == null) {
			return template.getName();
		}
		
		return projectList.GetName();
	}	
	
	
	/**
	 * Null becomes empty. A longer name keeps length - 3 characters plus "...", so with 30 a long
	 * name becomes 27 characters and the ellipsis, exactly 30.
	 */
	private static String TrimToLength(String name, int length){
		if (name == null){
			return "";
		}
		if (name.length() > length){
			return name.substring(0, length - 3) + "...";
		} else {
			return name;
		}
	}

	
	/**
	 * Calendar.MONTH index 1 is February, the only month that gets the extra leap day.
	 */
	private int GetMonthDaysCount(JulianDay day){
		int result = 0;
		
		int monthNo = day.GetGregorianCalendar().get(Calendar.MONTH);
		
		if (monthNo == 1 && IsYearBisect(day)){
			result = kMonthDays[monthNo] + 1;
		} else {
			result = kMonthDays[monthNo];
		}
		
		return result;
	}
	
	
	/**
	 * Gregorian leap-year rule: divisible by 4, except years divisible by 100 unless they are also
	 * divisible by 400.
	 */
	private boolean IsYearBisect(JulianDay day){
		int year = day.GetGregorianCalendar().get(Calendar.YEAR);
		
		if ((year % 4) == 0){
			if (((year % 100) == 0) && ((year % 400) != 0)){
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	
	/**
	 * Scheduler choices 0 to 3 are daily, weekly, monthly and one-time, the same mapping that
	 * GetSchedulerRepeat and the legend use; any other value draws black.
	 */
	private Color GetForegroundFor(SchedulerTemplate template){
		Color result = null;
		
		switch (template.getSchedulerChoice()) {
			case 0:
				result = kDailyColor;
				break;
				
			case 1:
				result = kWeeklyColor;
				break;
	
			case 2:
				result = kMonthlyColor;
				break;
	
			case 3:
				result = kOneTimeColor;
				break;
				
			default:
				result = Color.black;
				break;
		}

		return result;
	}	
	
	
	/**
	 * Legend colours use the same constants as GetForegroundFor, so the list text matches them.
	 * weightx on the last entry soaks up spare width so that the entries stay packed to the left.
	 */
	private JPanel GetLegendPanel(){
		JPanel panel = new JPanel();
		
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL; 
		c.gridx = 0; 
		c.gridy = 0; 
		c.anchor = GridBagConstraints.WEST; 
		c.insets = new Insets(4, 4, 0, 4);
		
		panel.add(GetColorPanel(kDailyColor, Message.Arg(mStrBundle, "scheduler.update.daily")), c);
		c.gridx++;
		panel.add(GetColorPanel(kWeeklyColor, Message.Arg(mStrBundle, "scheduler.update.weekly")), c);
		c.gridx++;
		panel.add(GetColorPanel(kMonthlyColor, Message.Arg(mStrBundle, "scheduler.update.monthly")), c);
		c.gridx++;
		c.weightx = 1.0;
		panel.add(GetColorPanel(kOneTimeColor, Message.Arg(mStrBundle, "scheduler.update.onetime")), c);
		
		panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(mStrBundle, "kw.analysis.legend")));
		
		return panel;
	}
	
	
	/**
	 * HTML tooltip for one list entry: the name in its repeat colour, then status, type, kind,
	 * repeat, start date, next run date and time, one per line.
	 */
	private String GetTooltipForSchedulerTemplate(SchedulerTemplate template){
		StringBuffer result = new StringBuffer("<html>");

		result.append("<b style='color:").append(ReportHtmlBuilder.toHtmlColor(GetForegroundFor(template))).append(";'>").
		append(GetProjects(template)).append("</b><br>");
		result.append(GetSchedulerStatus(template)).append("<br>");
		result.append(GetSchedulerType(template)).append("<br>");
		result.append(GetSchedulerKind(template)).append("<br>");
		result.append(GetSchedulerRepeat(template.getSchedulerChoice())).append("<br>");
		result.append(GetStartDate(template)).append("<br>");
		result.append(GetNextRunDate(template)).append("<br>");
		result.append(GetTime(template));
		result.append("</html>");
		
		return result.toString();
	}
	
	
	public String GetTime(SchedulerTemplate schedulerTemplate) {
		StringBuffer buff = new StringBuffer("<b>");
		buff.append(Message.Arg(mStrBundle , "time"));
		buff.append("</b>:&nbsp;");
		buff.append(GetFormatedTime(schedulerTemplate));
		return buff.toString();
	}
	
	
	/**
	 * Only the hour and minute are formatted, so the placeholder date fields do not matter; hour 7
	 * and minute 5 give "07:05".
	 */
	public String GetFormatedTime(SchedulerTemplate schedulerTemplate) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.set(0, 0, 0, schedulerTemplate.getHour(), schedulerTemplate.getMinute());
		
		Date date = calendar.getTime();
		
		SimpleDateFormat format =  new SimpleDateFormat("HH:mm");
		
		return format.format(date);	
	}


	public String GetStartDate(SchedulerTemplate schedulerTemplate) {
		StringBuffer buff = new StringBuffer("<b>");
		buff.append(Message.Arg(mStrBundle , "scheduler.startdate"));
		buff.append("</b>:&nbsp;");		
		buff.append(SchedulerTemplate.formatDateOrNever(schedulerTemplate.getStartDate()));
		
		return buff.toString();
	}
	
	
	public String GetNextRunDate(SchedulerTemplate schedulerTemplate) {
		StringBuffer buff = new StringBuffer("<b>");
		buff.append(Message.Arg(mStrBundle , "next.run.date"));
		buff.append("</b>:&nbsp;");		
		// The next run is computed by the template each time the tooltip is built.
		buff.append(SchedulerTemplate.formatDateOrNever(schedulerTemplate.computeNextRunDay()));
		
		return buff.toString();
	}	

	
	public String GetSchedulerRepeat(int type) {
		StringBuffer buff = new StringBuffer("<b>");
		String repeat = "";
		buff.append(Message.Arg(mStrBundle , "repeat"));
		buff.append("</b>:&nbsp;");
		
		// An unknown type leaves the value after the label empty.
		switch (type) {
			case 0:
				repeat = Message.Arg(mStrBundle , "scheduler.update.daily");
				break;
			case 1:
				repeat = Message.Arg(mStrBundle , "scheduler.update.weekly");
				break;
			case 2:
				repeat = Message.Arg(mStrBundle , "scheduler.update.monthly");
				break;
			case 3:
				repeat = Message.Arg(mStrBundle , "scheduler.update.onetime");
				break;
		}
		buff.append(repeat);
		
		return buff.toString();
	}
	
	
	private String GetSchedulerKind(SchedulerTemplate schedulerTemplate) {
		StringBuffer buff = new StringBuffer("<b>");
		String kind = "";
		buff.append(Message.Arg(mStrBundle , "kind"));
		buff.append("</b>:&nbsp;");
		
		// An index of -1 marks a template over several projects, the same case in which
		// GetProjects looks up a project list.
		kind = (schedulerTemplate.getIndex() == -1) ? Message.Arg(AbstractApplication.GetStringBundle(), "multiple") : Message.Arg(AbstractApplication.GetStringBundle(), "simple");
		buff.append(kind);

		return buff.toString();
	}
	
	
	private String GetSchedulerType(SchedulerTemplate schedulerTemplate) {
		StringBuffer buff = new StringBuffer();
		buff.append("<b>").append(Message.Arg(mStrBundle, "type")).append("</b>:&nbsp;");
		
		// Mapped types 0 and 1 get their own titles; every other value falls to the third label.
		if (schedulerTemplate.getMappedType() == 0) {
			buff.append(Message.Arg(mStrBundle , "dg.title"));
		} else if (schedulerTemplate.getMappedType() == 1) { 
			buff.append(Message.Arg(mStrBundle , "backup.title"));
		} else {
			buff.append(Message.Arg(mStrBundle , "button.generate"));
		}
		
		return buff.toString();
	}		
	
	
	private String GetSchedulerStatus(SchedulerTemplate schedulerTemplate) {
		StringBuffer buff = new StringBuffer();
		String status = null;
		Color color = null;
		// A null template is reported as disabled. An enabled template that is locked also gets
		// the running suffix.
		if (schedulerTemplate != null && schedulerTemplate.isEnabled()) {
			if (schedulerTemplate.isLocked()) {
				status = kEnableStr + kIsRunningStr;
			} else {
				status = kEnableStr;
			}
			color = Color.GREEN.darker();
		} else {
			status = kDisableStr;
			color = Color.RED.darker();
		}

		buff.append("<b>").append(Message.Arg(mStrBundle, "status"));
		buff.append("</b>:&nbsp;<font color='" + ReportHtmlBuilder.toHtmlColor(color)  + "'>");
		buff.append(status).append("</font>");
		
		return buff.toString();
	}
	
	
	private JLabel GetColorPanel(Color color, String text){
		JLabel result = new JLabel(text);
		
		LabelColorizer.colorize(result, color);
		
		return result;
	}	
	
	
	/**
	 * One cell of the month grid: a day label above a scrolling list of that day's templates. Its
	 * flags drive the colours, icons, border and which popup entries are offered.
	 */
	class DayComponent extends JPanel{
		private JulianDay mDay;
		private ArrayList mScheduledTemplates;
		private boolean mIsInSelectedMonth;
		private boolean mDayPassed;
		private boolean mIsToday;
		/**
		 * Latest template before noon after sorting; the renderer draws a line under it to split
		 * morning from afternoon entries.
		 */
		private SchedulerTemplate mLastTill12; 
		
		public DayComponent(JulianDay day, ArrayList scheduledTemplates, boolean isInSelectedMonth, boolean dayPassed, boolean isToday) {
			super(new BorderLayout());
			mDay = day;
			mScheduledTemplates = scheduledTemplates;
			// The sort must come before ComputeLastTill12, which depends on time order to end on
			// the latest morning entry.
			Collections.sort(mScheduledTemplates, new CalendarView.TimeComparator());
			ComputeLastTill12();
			mIsInSelectedMonth = isInSelectedMonth;
			mDayPassed = dayPassed;
			mIsToday = isToday;
			Build();
		}
		

		/**
		 * Because the list is sorted, the last template seen with an hour below 12 is the latest
		 * morning one; it stays null when every entry is at noon or later.
		 */
		private void ComputeLastTill12() {
			for (Iterator iter = mScheduledTemplates.iterator(); iter.hasNext();) {
				SchedulerTemplate template = (SchedulerTemplate) iter.next();
				if (template.getHour() < 12){
					mLastTill12 = template;
				}				
			}
		}
		
		
		public SchedulerTemplate GetLastTill12(){
			return mLastTill12;
		}

		
		private void Build(){
			int day = mDay.GetGregorianCalendar().get(Calendar.DAY_OF_MONTH);
			int month = mDay.GetGregorianCalendar().get(Calendar.MONTH);
			
			JLabel dayLabel = new JLabel();
			dayLabel.setFont(dayLabel.getFont().deriveFont(Font.BOLD));
			
			if (mIsInSelectedMonth){
				dayLabel.setForeground((mDayPassed) ? kCurrentMonthDayPassedColor : kCurrentMonthDayNotPassedColor);
				dayLabel.setText(String.valueOf(day));
				
			} else {
				dayLabel.setForeground(kNotCurrentMonthColor);
				// Days outside the displayed month also show their month's name, so padding cells
				// cannot be mistaken for current days.
				dayLabel.setText(String.valueOf(day) + " - " + Message.Arg(mStrBundle, kMonths[month]));
			}
			
			// The list gets its own Vector copy of the sorted templates; with single selection and
			// the shared SelectLists listener, at most one entry is selected in the grid.
			final JList list = new JList(new Vector(mScheduledTemplates));
			list.setBorder(BorderFactory.createEmptyBorder());
			list.setCellRenderer(new ListRenderer(this));
			list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent lse){
					JList source = (JList) lse.getSource();					
					SelectLists(source);
				}
			});
			
			MouseAdapter mouseHandler = new MouseAdapter(){
				// Both press and release are checked because platforms differ on which of them is
				// the popup trigger.
				public void mousePressed (MouseEvent e) {showPopup (e);}
				public void mouseReleased(MouseEvent e) { showPopup (e); }
				
				private void showPopup (final MouseEvent e) {
					if (e.isPopupTrigger()) {

						JPopupMenu menu = new JPopupMenu();

						Object selectedObject = list.getSelectedValue();					
						
						// With nothing selected, the entry under the mouse is selected, or the
						// first one when no index is found, so that Edit has a target.
						if (selectedObject == null){
							if (list.getModel().getSize() > 0){
								// nothing selected yet: select the entry under the mouse, or the first one
								int index = list.locationToIndex(e.getPoint());
								
								if (index != -1){
									list.setSelectedIndex(index);
								} else {
									list.setSelectedIndex(0);
								}
								
								selectedObject = list.getSelectedValue();
							}							
						}
					
						final SchedulerTemplate target = (SchedulerTemplate) selectedObject;
						
						// An empty cell before today offers nothing, so no menu is shown.
						if (target == null && mDayPassed && mDay.mDay < mToday.mDay){
							return;
						}
						
						JMenuItem edit = new JMenuItem(Message.Arg(mStrBundle, "calendar.edit"));
						edit.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent ae){
								DoEdit(target);
							}
						});
							
						if (target != null) {
							menu.add(edit);
						}
						
						JMenuItem createNew = new JMenuItem(Message.Arg(mStrBundle, "calendar.create"));
						createNew.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent ae){
								DoCreateNew(mDay);
							}
						});
						
						// Create is offered for days not flagged as passed and for flagged days
						// that still lie after today, such as next-month padding cells.
						if (!(mDayPassed) || mDay.mDay > mToday.mDay){
							menu.add(createNew);
						}
						menu.show(e.getComponent (), e.getX (), e.getY ());
					}
				}				
			};
			
			list.addMouseListener(mouseHandler);
			dayLabel.addMouseListener(mouseHandler);

			// clicking on the day label selects the first entry of the cell's list
			dayLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}
					
					if (list.getModel().getSize() > 0) {
						list.setSelectedIndex(0);
					}
				}
			});
			
			// Registered so that SelectLists can clear this list when another cell gets a
			// selection.
			mRegisteredLists.add(list);
			
			add(dayLabel, BorderLayout.NORTH);
			
			JScrollPane scrollPane = new JScrollPane(list);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			
			add(scrollPane, BorderLayout.CENTER);
			
			if (mIsInSelectedMonth){
				// Today's cell gets a 3-pixel border and other days 1 pixel, in the passed or
				// not-passed colour.
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder((mDayPassed) ? kCurrentMonthDayPassedColor : kCurrentMonthDayNotPassedColor, (mIsToday) ? 3 : 1), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			} else {
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(kNotCurrentMonthColor), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			}
			
			// Matching the list background makes the cell look like one surface around its list.
			setBackground(list.getBackground());
		}
		
		
		/**
		 * Renders a template entry as small time text plus a name trimmed to 30 characters, italic
		 * when disabled, with a status icon and tooltip.
		 */
		class ListRenderer extends DefaultListCellRenderer{
			private DayComponent mComponent;
			
			public ListRenderer(DayComponent comp) {
				super();
				mComponent = comp;
			}

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
				Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				SchedulerTemplate template = (SchedulerTemplate) value;
				
				if (template.isEnabled()){
					setText("<html><font size='-2'>" + GetFormatedTime(template) + "</font>&nbsp;" + TrimToLength(GetProjects(template), 30) + "</html>");
				} else {
					setText("<html><font size='-2'>" + GetFormatedTime(template) + "</font>&nbsp;<i>" + TrimToLength(GetProjects(template), 30) + "</i></html>");
				}
				
				// The repeat colour is only applied when the entry is not selected, so selection
				// colours stay readable.
				if (!isSelected){
					setForeground(GetForegroundFor(template));
				}

				ImageIcon icon = null;
				// Passed days always show the past icon. Otherwise running shows only for locked
				// templates on today's cell, then enabled, then disabled.
				if (mComponent.mDayPassed){
					icon = IconSet.PAST_ICON;
				} else if (template.isEnabled()){
					if (mIsToday && template.isLocked()){
						icon = IconSet.RUNNING_ICON;
					} else {
						icon = IconSet.ENABLED_ICON;
					}
				} else{
					icon = IconSet.DISABLED_ICON;
				}
				
				setIcon(icon);
				
				// Identity comparison with the cell's latest morning entry; only that one gets the
				// bottom separator line.
				if (template == mComponent.GetLastTill12()) {
					setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
				} else {
					setBorder(BorderFactory.createEmptyBorder());
				}
				
				String toolTip = GetTooltipForSchedulerTemplate(template);
				
				setToolTipText(toolTip);
				
				return result;
			}
			
		}
	}	
	
	
	/**
	 * Hiding the modal dialog returns control to whoever called Show, which then reads
	 * GetEditedTemplate.
	 */
	private void DoEdit(SchedulerTemplate template){
		mEditedTemplate = template;
		setVisible(false);
	}
	
	
	/**
	 * As with DoEdit, the chosen day is kept for GetCreateJulianDay and the dialog closes.
	 */
	private void DoCreateNew(JulianDay day){
		mCreateNewDay = day;
		setVisible(false);
	}
	
	
	public SchedulerTemplate GetEditedTemplate(){
		return mEditedTemplate;
	}
	
	
	public JulianDay GetCreateJulianDay(){
		return mCreateNewDay;
	}
}
