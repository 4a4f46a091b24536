package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * This class represents a dialog that shows info about referrers for an IP.<br>
 *         The information is presented in 2 areas. The top one is a table that has 3
 *         columns: the IP, the count of its associated referrer domains and the count
 *         of those associated links. When an IP is selected, the domains associated with it
 *         appear in the lower area. When one domain is selected, the paths of the domain
 *         appear in this lower area.
 */
public class ReferrersForIPDialog extends EscapeDialog
{
    /**
     * When true, every IP is shown by its class C block (see GetIP), so IPs sharing their first
     * three segments are merged into one row.
     */
    private boolean mShowCBlock;

    private JTable mIPTable;
    private IPTableModel mIPTableModel;
    private JTable mDomainsTable;
    private DomainsTableModel mDomainsTableModel;
    private JTable mPathsTable;
    private PathTableModel mPathsTableModel;

    private IPComparator mIPComparator;
    private DomainComparator mDomainComparator;

    public static final String[] kIPTableColumnNames = {
            UserInterface.getMessage("kw.analysis.ip"), UserInterface.getMessage("kw.analysis.domains1"), UserInterface.getMessage("chart.searchengines.links.count")
    };
    public static final String[] kDomainsTableColumnNames = {
            UserInterface.getMessage("csv.domain"), UserInterface.getMessage("referrer"), UserInterface.getMessage("chart.searchengines.links.count")
    };
    public static final String[] kPathsTableColumnNames = {
            UserInterface.getMessage("url.path"), UserInterface.getMessage("chart.searchengines.links.count")
    };

    public static final Class[] kIPTableColumnClasses = {
            String.class, Integer.class, Integer.class
    };
    public static final Class[] kDomainsTableColumnClasses = {
            String.class, Integer.class, Integer.class
    };
    public static final Class[] kPathsTableColumnClasses = {
            String.class, Integer.class
    };

    /**
     * Creates a new instance of ReferrersForIPDialog
     * 
     * @param title - the dialog title
     * @param referrersData - a list of LinkArray elements with data about referrers
     * @param showCBlock - switch that sets the current identification method (IP or C block)
     */
    public ReferrersForIPDialog(String title, ArrayList referrersData, boolean showCBlock)
    {
        // BuildDataList must run before BuildUI, because BuildUI uses mIPTableModel, mIPComparator
        // and mDomainComparator, which only BuildDataList creates.
        super(UserInterface.GetFrame(), title, true);

        mShowCBlock = showCBlock;
        BuildDataList(referrersData);
        BuildUI();
    }

    /**
     * Creates the dialog interface. It places the tables in a split pane with the first table (
     * referrers info) on top and the next 2 tables (domains and paths) at the bottom, side by side.
     */
    private void BuildUI()
    {
        // mIPTableModel and both comparators come from BuildDataList. The header renderers read
        // the same comparator objects the click listeners change, so the sort icon follows the
        // current sort.
        mIPTable = new JTable(mIPTableModel);
        UserInterface.configureTable(mIPTable);
        mIPTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(mIPComparator));

        mDomainsTableModel = new DomainsTableModel();
        mDomainsTable = new JTable(mDomainsTableModel);
        UserInterface.configureTable(mDomainsTable);
        mDomainsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(mDomainComparator));

        mPathsTableModel = new PathTableModel();
        mPathsTable = new JTable(mPathsTableModel);
        UserInterface.configureTable(mPathsTable);
        // The paths table has no comparator, so its header never shows a sort icon and has no
        // click listener.
        mPathsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(null));

        // Counts are centered, and a count of -1 is shown as "0" (see IntegerRenderer).
        mIPTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
        mDomainsTable.setDefaultRenderer(Integer.class, new IntegerRenderer());
        mPathsTable.setDefaultRenderer(Integer.class, new IntegerRenderer());

        mIPTable.setShowVerticalLines(false);
        mDomainsTable.setShowVerticalLines(false);
        mPathsTable.setShowVerticalLines(false);

        // No horizontal gap between cells and a 1-pixel gap between rows, which goes with hiding
        // the vertical grid lines.
        mIPTable.setIntercellSpacing(new Dimension(0, 1));
        mDomainsTable.setIntercellSpacing(new Dimension(0, 1));
        mPathsTable.setIntercellSpacing(new Dimension(0, 1));

        /*
         * Listen for IP selection change event
         */
        mIPTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt)
            {
                int selectedRow = mIPTable.getSelectedRow();
                if (selectedRow == -1) // no selection
                    mDomainsTableModel.SetData(new ArrayList()); // clear domains table
                else
                {
                    // The selected row is used directly as an index into the model's list, so rows
                    // must be shown in list order.
                    IPGroup ipGroup = (IPGroup) mIPTableModel.GetData().get(selectedRow); // get the IP group corresponding to
                    // selection
                    ArrayList domains = new ArrayList(ipGroup.getDomains());
                    // Uses the current domain column and direction, so the new rows match the
                    // header's sort icon.
                    Collections.sort(domains, mDomainComparator);
                    // Replacing the data clears the domain selection. That fires the listener
                    // below with no selection, which empties the paths table.
                    mDomainsTableModel.SetData(domains); // insert domains in domains table
                }
            }
        });

        /*
         * Listen for domain selection change event
         */
        mDomainsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt)
            {
                int selectedRow = mDomainsTable.getSelectedRow();
                if (selectedRow == -1) // no selection
                    mPathsTableModel.SetData(new ArrayList()); // clear paths table
                else
                {
                    ReferrerDomainGroup referrerDomainGroup =
                            (ReferrerDomainGroup) mDomainsTableModel.GetData().get(selectedRow); // get the domainGroup
                                                                                                 // corresponding to
                    // selection
                    ArrayList paths = new ArrayList(referrerDomainGroup.getLinks());
                    Collections.sort(paths, new StringComparator());
                    mPathsTableModel.SetData(paths); // insert links in paths table
                }
            }
        });

        /*
         * Listen for mouse click on the domain table header
         */
        mDomainsTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                JTableHeader h = (JTableHeader) e.getSource();
                // This is -1 when the click is not over a column. The comparator then returns 0
                // for every pair, so the sort keeps the current order and no header shows the
                // icon.
                int i = h.columnAtPoint(e.getPoint());

                // Clicking the sorted column again reverses the direction. Clicking another column
                // only changes the column index here.
                if (mDomainComparator.getColumnIndex() == i)
                    mDomainComparator.setAscending(!mDomainComparator.isAscending());
                else
                {
                    mDomainComparator.setColumnIndex(i);
                }

                // The model's live list is sorted in place. SetData is still needed to fire the
                // change event, which also clears the selection and, through the selection
                // listener, the paths table.
                ArrayList domains = mDomainsTableModel.GetData();
                Collections.sort(domains, mDomainComparator);
                mDomainsTableModel.SetData(domains);
                // Repaint so the sort icon moves to the clicked column.
                h.repaint();
            }
        });

        /*
         * Listen for clicks on the IP table header
         */
        mIPTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                JTableHeader h = (JTableHeader) e.getSource();
                int i = h.columnAtPoint(e.getPoint());

                if (mIPComparator.getColumnIndex() == i)
                    mIPComparator.setAscending(!mIPComparator.isAscending());
                else
                {
                    mIPComparator.setColumnIndex(i);
                }

                // Same as for the domains table: sort the live list in place, then notify the
                // table and clear the selection.
                ArrayList ips = mIPTableModel.GetData();
                Collections.sort(ips, mIPComparator);
                mIPTableModel.SetData(ips);
                h.repaint();
            }
        });

        // ###### Dialog layout #############
        JPanel dialogContentPane = (JPanel) this.getContentPane();
        dialogContentPane.setLayout(new BorderLayout(5, 5));

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        // create scroll panes
        CustomScrollPane topComponent = new CustomScrollPane(mIPTable);
        splitPane.setTopComponent(topComponent);

        // domains and pages panel
        JPanel bottomPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        CustomScrollPane domainsTableScroll = new CustomScrollPane(mDomainsTable);
        bottomPanel.add(domainsTableScroll);
        CustomScrollPane pathsTableScroll = new CustomScrollPane(mPathsTable);
        bottomPanel.add(pathsTableScroll);
        splitPane.setBottomComponent(bottomPanel);
        // The initial divider is at 300 pixels. A resize weight of 0.5 shares any extra height
        // equally between the top and bottom areas.
        splitPane.setDividerLocation(300);
        splitPane.setResizeWeight(0.5);

        dialogContentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        dialogContentPane.add(splitPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton closeBtn = new JButton(UserInterface.getMessage("button.close"));
        closeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // The dialog is only hidden, not disposed.
                ReferrersForIPDialog.this.setVisible(false);
            }
        });
        buttonPanel.add(closeBtn);
        dialogContentPane.add(buttonPanel, BorderLayout.SOUTH);

        // The size is set before centering on the main frame, because centering uses the dialog's
        // size.
        this.setSize(1000, 700);
        this.setLocationRelativeTo(UserInterface.GetFrame());
        this.setVisible(true);
    }

    /**
     * Groups the received links by referrer domain, then groups the domains by IP, and builds
     * the sorted model of the IP table.
     * @param referrersData a list of LinkArray elements
     */
    private void BuildDataList(ArrayList referrersData)
    {
        // prepare the domain tables (a set of links organized in groups by domain )
        Hashtable domainGroupsTable = new Hashtable();

        // First pass: group links by domain. All links must be in their groups before the second
        // pass, because IPGroup adds up each group's link total only once, when the group is
        // added.
        for (int i = 0; i < referrersData.size(); i++)
        {
            LinkArray link = (LinkArray) referrersData.get(i);
            ReferrerDomain referrerDomain = link.GetReferrerDomain();

            // if the ip is not a real IP (-1 = no IP) don't add it to the table
            if (GetIP(referrerDomain.GetIP()).equals("-1"))
                continue;

            // Groups are keyed by domain name. The first ReferrerDomain seen for a domain is kept
            // in the group, and its IP decides the group's row in the IP table.
            ReferrerDomainGroup referrerDomainGroup = (ReferrerDomainGroup) domainGroupsTable.get(referrerDomain.GetDomain());
            if (referrerDomainGroup == null)
            {
                referrerDomainGroup = new ReferrerDomainGroup(referrerDomain);
                domainGroupsTable.put(referrerDomain.GetDomain(), referrerDomainGroup);
            }

            referrerDomainGroup.addLink(link);
        }

        // prepare the IP table
        Hashtable ipTable = new Hashtable();

        Iterator iter = domainGroupsTable.values().iterator();
        while (iter.hasNext())
        {
            ReferrerDomainGroup referrerDomainGroup = (ReferrerDomainGroup) iter.next();
            String ip = GetIP(referrerDomainGroup.getReferrerDomain().GetIP());

            // if the ip is not a real IP (-1 = no IP) don't add it to the table
            if (ip.equals("-1"))
                continue;

            IPGroup ipGroup = (IPGroup) ipTable.get(ip);
            if (ipGroup == null)
            {
                ipGroup = new IPGroup(ip);
                ipTable.put(ip, ipGroup);
            }
            ipGroup.addDomain(referrerDomainGroup);
        }

        // create the comparators
        mIPComparator = new IPComparator();
        // Column 1 with ascending = true. The comparators compute o2 - o1 for counts, so the rows
        // with the most domains (or links) come first.
        mIPComparator.setColumnIndex(1);
        mIPComparator.setAscending(true);
        mDomainComparator = new DomainComparator();
        mDomainComparator.setColumnIndex(1);
        mDomainComparator.setAscending(true);

        // sort all the lists and create the models
        Collection ipData = ipTable.values();
        ArrayList ipList = null;
        if (ipData != null)
            ipList = new ArrayList(ipData);
        else
            ipList = new ArrayList();

        Collections.sort(ipList, mIPComparator);
        // IPTableModel copies the list into its own ArrayList.
        mIPTableModel = new IPTableModel(ipList);
    }

    /**
     * Returns the IP to place in the first table.
     * @param ip IP address
     * @return if the Class C Block option is turned on, the ip is transformed in the class C
     *         block(last segment removed) + ".*" ; else the received IP is returned unchanged.
     */
    public String GetIP(String ip)
    {
        if (!mShowCBlock)
            return ip;

        // Class C block search
        int index = ip.lastIndexOf(".");
        if (index == -1)
            return ip;

        return ip.substring(0, index) + ".*";
    }

    // inner models and renderers

    /**
     * The model for the domains table, which contains data about referrer domains
     */
    class DomainsTableModel extends AbstractTableModel
    {
        /**
         * This is the live list returned by GetData. Callers that sort it change the row order
         * before SetData notifies the table.
         */
        private ArrayList mData;

        public DomainsTableModel()
        {
            mData = new ArrayList(); // the initial data will be an empty list
        }

        @Override
        public String getColumnName(int column)
        {
            return kDomainsTableColumnNames[column];
        }

        @Override
        public Class getColumnClass(int column)
        {
            return kDomainsTableColumnClasses[column];
        }

        public synchronized int getRowCount()
        {
            if (mData == null)
                return 0;
            return mData.size();
        }

        public int getColumnCount()
        {
            // The column count comes from the classes array, so the names and classes arrays must
            // keep the same length.
            return kDomainsTableColumnClasses.length;
        }

        public synchronized Object getValueAt(int rowIndex, int columnIndex)
        {
            if (mData == null)
                return null;

            ReferrerDomainGroup referrerDomainGroup = (ReferrerDomainGroup) mData.get(rowIndex);

            switch (columnIndex)
            {
                case 0:
                    return referrerDomainGroup.getReferrerDomain().GetDomain();

                case 1:
                    // Number of link entries in the domain group. Column 2 is the sum of normal
                    // plus added links over those entries.
                    return referrerDomainGroup.getLinkCount();

                case 2:
                    return referrerDomainGroup.getLinkTotal();

                default:
                    return null;
            }
        }

        public ArrayList GetData()
        {
            return mData;
        }

        public synchronized void SetData(ArrayList data)
        {
            mData = data;
            this.fireTableDataChanged();
        }
    }

    /**
     * The model for the first table, which contains info about ip's.
     */
    class IPTableModel extends AbstractTableModel
    {
        private ArrayList mData;

        public IPTableModel(Collection data)
        {
            // Copied, so later changes to the caller's collection do not affect the rows.
            mData = new ArrayList(data);
        }

        @Override
        public String getColumnName(int column)
        {
            return kIPTableColumnNames[column];
        }

        @Override
        public Class getColumnClass(int column)
        {
            return kIPTableColumnClasses[column];
        }

        public synchronized int getRowCount()
        {
            if (mData == null)
                return 0;
            return mData.size();
        }

        public int getColumnCount()
        {
            return kIPTableColumnNames.length;
        }

        public synchronized Object getValueAt(int rowIndex, int columnIndex)
        {
            if (mData == null)
                return null;

            IPGroup theIPGroup = (IPGroup) mData.get(rowIndex);

            switch (columnIndex)
            {
                case 0:
                    return theIPGroup.getIp();

                case 1:
                    return new Integer(theIPGroup.getDomainCount());

                case 2:
                    return new Integer(theIPGroup.getLinkTotal());

                default:
                    return null;
            }
        }

        public ArrayList GetData()
        {
            return mData;
        }

        public synchronized void SetData(ArrayList data)
        {
            mData = data;
            this.fireTableDataChanged();
        }
    }

    /**
     * The model for the paths table, which contains the links of the selected domain
     */
    class PathTableModel extends AbstractTableModel
    {
        private ArrayList mData;

        public PathTableModel()
        {
            mData = new ArrayList(); // the initial data will be an empty list
        }

        @Override
        public String getColumnName(int column)
        {
            return kPathsTableColumnNames[column];
        }

        @Override
        public Class getColumnClass(int column)
        {
            return kPathsTableColumnClasses[column];
        }

        public synchronized int getRowCount()
        {
            if (mData == null)
                return 0;
            return mData.size();
        }

        public int getColumnCount()
        {
            return kPathsTableColumnClasses.length;
        }

        public synchronized Object getValueAt(int rowIndex, int columnIndex)
        {
            if (mData == null)
                return null;

            LinkArray linkArray = (LinkArray) mData.get(rowIndex);

            switch (columnIndex)
            {
                case 0: // link paths
                    return linkArray.GetReferrerURLInfo().GetURLPath();

                case 1: // link count
                    // This is the same normal + added sum that ReferrerDomainGroup accumulates, so
                    // a domain's link total equals the sum of this column over its paths.
                    return new Integer(linkArray.GetNormal() + linkArray.GetAdded());

                default:
                    return null;
            }
        }

        public ArrayList GetData()
        {
            return mData;
        }

        public synchronized void SetData(ArrayList data)
        {
            mData = data;
            this.fireTableDataChanged();
        }
    }

    /**
     * The renderer used for the tables headers.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {

        private ColumnDescriptor mComparator;

        public HeaderRenderer(ColumnDescriptor comparator)
        {
            mComparator = comparator;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            Component rend = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            JTableHeader th = table.getTableHeader();

            setHorizontalAlignment(SwingConstants.CENTER);
            // The header text is placed to the left of the sort icon.
            setHorizontalTextPosition(SwingConstants.LEFT);
            setForeground(th.getForeground());
            setBackground(th.getBackground());

            // The comparator holds a model column index, which is converted to the view index so
            // the icon stays on the right column if columns are moved.
            if (mComparator != null && column == table.convertColumnIndexToView(mComparator.getColumnIndex()))
            {
                if (mComparator.isAscending())
                    setIcon(IconSet.SORT_ASCENDING_ICON);
                else
                    setIcon(IconSet.SORT_DESCENDING_ICON);
            }
            else
                setIcon(null);

            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            // The tooltip shows the full header text when the column is too narrow to display it.
            setToolTipText(getText());

            // DefaultTableCellRenderer returns itself, so the settings above apply to the returned
            // component.
            return rend;
        }
    }

    /**
     * The renderer for the Integer values in the tables.
     */
    class IntegerRenderer extends DefaultTableCellRenderer
    {
        public IntegerRenderer()
        {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            Component rend = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            setHorizontalAlignment(SwingConstants.CENTER);

            // The value must be a non-null Integer. Any column whose class is Integer has to
            // return one.
            if (((Integer) value).intValue() == -1)
                setText("0");

            return rend;
        }
    }
}
