package com.evdevel.ui;

import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.Message;

/**
 * Tells the user that page ranks are downloaded only while the program is connected to the
 * internet, when an update that needs them is asked for offline.
 */
public class PageRankDownload
{
    public static final ImageIcon kInformationImage = IconSet.load("info.png");

    private final Frame owner;

    public PageRankDownload(Frame owner)
    {
        this.owner = owner;
    }

    public void ShowDialog()
    {
        JOptionPane.showMessageDialog(owner, Message.Arg(AbstractApplication.getResourceBundle(), "pagerank.download.offline"),
                Message.Arg(AbstractApplication.getResourceBundle(), "pagerank"), JOptionPane.INFORMATION_MESSAGE,
                kInformationImage);
    }
}
