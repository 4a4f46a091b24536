package com.evdevel.linkmanager.ui;

import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.util.CyclicComparator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Click listener that listens for click events on a table header.
 * On a click, the comparator of the HeaderRenderer is updated for the
 * clicked column and the header is repainted.
 */
public abstract class HeaderClickListener extends MouseAdapter {
    private JTable table;
    private HeaderRenderer header;
    
    public HeaderClickListener(JTable table, HeaderRenderer header) {
        this.table = table;
        this.header = header;
    }
    
	/**
	 * sectionPanel is ignored.
	 */
	public HeaderClickListener(JTable table, HeaderRenderer header, AbstractSectionPanel sectionPanel) {
		this(table, header);
	}

    @Override
    public void mouseClicked(MouseEvent e) {
        int colNr = table.getColumnModel().getColumnIndexAtX(e.getX());
        // The view column is mapped to the model. A click right of the last column gives -1 and is
        // ignored.
        int nr = table.convertColumnIndexToModel(colNr);
        if ((e.getClickCount() >= 1) && (nr != -1)) {
            CyclicComparator ch = header.GetComparator();
            // Clicking the column the comparator currently points at calls normalizeOffset, and
            // any other column calls advance with it.
            if (nr == ch.normalizedDigit(ch.getOffset())) {
                ch.normalizeOffset();
            } else {
                ch.advance(nr);
            }
            header.SetComparator(ch);
            table.getTableHeader().repaint();
            onSorted();
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent event){
    	onReleased();
    }
    
    public abstract void onReleased();

    public abstract void onSorted();
}
