/*
 * Panel with three mutually exclusive radio buttons, stacked in one column, for choosing the
 * direct-connection option. The choice is read and set as an index from 0 to 2, in the order the
 * buttons are created.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ProxySettingsDirectConnectionComponent
        extends JPanel
{
    private JRadioButton[] mDirectOptions;            
    
    public ProxySettingsDirectConnectionComponent()
    {
        super(new GridLayout(3, 1));
        
        setBorder(BorderFactory.createTitledBorder
                (Message.Arg( AbstractApplication.getResourceBundle(), "direct.connection.settings" )));        
        
        // The array order sets both the on-screen order and the index that GetSelection and
        // SetSelection use.
        mDirectOptions = new JRadioButton[3];
        
        mDirectOptions[0] = new JRadioButton(
                                     Message.Arg(AbstractApplication.getResourceBundle(),
                                                        "direct.do.not.use"));
        
        mDirectOptions[1] = new JRadioButton(
                                   Message.Arg(AbstractApplication.getResourceBundle(),
                                                        "proxy.fails.direct"));
            
        mDirectOptions[2] = new JRadioButton(
                                     Message.Arg(AbstractApplication.getResourceBundle(),
                                                        "proxy.add.direct"));
        
        ButtonGroup directGroup = new ButtonGroup();
        // Each button goes both into the panel for layout and into the ButtonGroup, so selecting
        // one clears the others.
        for (JRadioButton button : mDirectOptions)
        {
            add(button);
            directGroup.add(button);
        }        
    }
    
    public int GetSelection()
    {
        for (int ef = 0; ef < mDirectOptions.length; ef++)
        {
            if (mDirectOptions[ef].isSelected())
                return ef;
        }
        
        // No selection reads the same as option 0, so a fresh panel reports the first option.
        return 0;
    }
    
    public void SetSelection(int index)
    {
        // Indexes outside 0 to 2 throw ArrayIndexOutOfBoundsException; the ButtonGroup clears the
        // previously selected button.
        mDirectOptions[index].setSelected(true);
    }
    
}
