package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awrserver.ui.ServerUserInterface;

import javax.swing.UIManager;

public class ServerConfig
{
    public static void main(String[] args)
    {
        AbstractApplication.setApplicationClass(Server.class);
        // Runs Server's static initialiser, which sets application type 1: the default port and
        // the files the window saves for the server depend on it.
        try
        {
            Class.forName(Server.class.getName());
        } catch(ClassNotFoundException e){}
        AbstractApplication.SetTransformer();

        // Look-and-feel failures are ignored so the configuration window still opens with the
        // default look.
        String lookAndFeel=UIManager.getSystemLookAndFeelClassName();
        try
        {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch(Throwable t){}

        // Uses application type 1, matching Server's static initialiser, and the same
        // ServerDataDir key Server reads and writes.
        ServerUserInterface serverUserInterface=new ServerUserInterface(null, LinkManager.class, 1,"ServerDataDir", Server.buildDataDirPath("Link Manager User Data"), Server.GetDefaultApplicationServerPort());
        serverUserInterface.setVisible(true);
    }
}
