/*
 * Draws one legend table cell from a LegendItem. Column 0 shows the description with a small
 * bordered color swatch on the left, column 1 shows the percentage and column 2 the count, both
 * centered. A single panel instance is reused for every cell, so each call resets the label text,
 * alignment, swatch and colors before returning the panel itself. Normal and selected colors are
 * copied from the table at construction, and GetText returns the text last rendered.
 */
package com.evdevel.linkmanager.charts;

import com.evdevel.ui.TextSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class DefaultLegendRenderer extends JPanel implements 
                                          TableCellRenderer, TextSource {
    
    private Color mForeColor;
    private Color mBackColor;
    private Color mSelForeColor;
    private Color mSelBackColor;
    
    private JLabel  mColorLabel = new JLabel();
    private JLabel  mDescriptionlabel  = new JLabel();
    private JPanel mColorRender = new JPanel( new BorderLayout() );
    
    public String GetText() { return mDescriptionlabel.getText(); }
    
    /**
     * Colors are read from the table only here, so later changes to the table's colors do not
     * reach this renderer.
     */
    public DefaultLegendRenderer(JTable table) {
        super(new BorderLayout());
        
        this.mForeColor = table.getForeground();
        this.mBackColor = table.getBackground();
        
        this.mSelForeColor = table.getSelectionForeground();
        this.mSelBackColor = table.getSelectionBackground();
        
        mDescriptionlabel.setOpaque(false);
        
        mColorLabel.setOpaque(true);
        mColorLabel.setSize( new Dimension(12,12) );
        mColorLabel.setPreferredSize( new Dimension(12,12) );
    
        mColorRender.setOpaque(false);

        add(mDescriptionlabel,BorderLayout.CENTER);
    }

    /**
     * Because the panel is shared across cells, the swatch added for a column-0 cell must be taken
     * out again before a numeric cell is drawn.
     */
    private void SetNonColor() {
        remove(mColorRender);
    }

    /**
     * The swatch color fills the 12x12 label, which is framed by a black line inside a 2-pixel
     * empty margin and placed to the left of the text.
     */
    private void SetColorLabel(Color color) {
        mColorLabel.setForeground(color);
        mColorLabel.setBackground(color);
        
        mColorRender.setBorder( BorderFactory.createCompoundBorder(
                                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                                    BorderFactory.createLineBorder(Color.BLACK) )
                                );
        
        mColorRender.add(mColorLabel,BorderLayout.CENTER);
        add(mColorRender,BorderLayout.WEST);
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value,
                         boolean isSelected, boolean hasFocus, int row, int col) {
            
        String text = "";
        LegendItem item = (LegendItem)value;
        
        // Switches on the model column so the right field is shown even after the user drags
        // columns into another order.
        switch(table.convertColumnIndexToModel(col)) {
            case 0 : 
                mDescriptionlabel.setText(item.GetDescription());
                mDescriptionlabel.setHorizontalAlignment(SwingConstants.LEFT);
                SetColorLabel(item.GetColor());
                break;
            case 1 : 
                // Percent is stored as a fraction, so 0.125 times 100 formats as 12.5 in an
                // English locale, giving "12.5%".
                String percent = NumberFormat.getInstance().format( 
                                                      item.GetPercent() * 100 );
                percent += "%"; // NOI18N
                text = percent;
                mDescriptionlabel.setText(text);
                mDescriptionlabel.setHorizontalAlignment(SwingConstants.CENTER);
                SetNonColor();
                break;
            case 2 : 
                // The HTML wrapper also centers the number within the label's text.
                text = "<html><center>"+
                        Integer.toString(item.GetNumber()) + "</center></html>"; 
                mDescriptionlabel.setText(text);
                mDescriptionlabel.setHorizontalAlignment(SwingConstants.CENTER);
                SetNonColor();
                break;
                        
            default: ;     
                        
        }  
        
        // Colors are set on every call because values from a previously drawn selected cell would
        // otherwise carry over.
        if (isSelected) {
            this.setForeground(mSelForeColor);
            this.setBackground(mSelBackColor);
            
            mDescriptionlabel.setForeground(mSelForeColor);
            mDescriptionlabel.setBackground(mSelBackColor);
            mColorRender.setForeground(mSelForeColor);
            mColorRender.setBackground(mSelBackColor);
            
        } else {

            this.setForeground(mForeColor);
            this.setBackground(mBackColor);
            mDescriptionlabel.setForeground(mForeColor);
            mDescriptionlabel.setBackground(mBackColor);
            mColorRender.setForeground(mForeColor);
            mColorRender.setBackground(mBackColor);
        }
                
        return (this);
    }
}
