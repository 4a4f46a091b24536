package com.evdevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Window;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The main window's log handler (as UserInterface.SetLogHandler sets it up, for warnings and
 * worse): a warning goes to the status line in its bundle's text, and only an error opens the
 * error dialog (titled as an error, not with the status line's resting text), one at a time.
 */
public class ErrorDialogHandlerTest
{
    private static final ResourceBundle BUNDLE = new ListResourceBundle()
    {
        protected Object[][] getContents()
        {
            return new Object[][] { { "proxy.error", "The proxy {0} does not answer." }, { "error", "Error" } };
        }
    };

    @After
    public void tearDown() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
    }

    @Test(timeout = 20000)
    public void warningsGoToTheStatusLineAndErrorsToTheDialog() throws Exception
    {
        JLabel status = new JLabel();
        // as the main window gives it: the status label and its resting text
        ErrorDialogHandler handler = new ErrorDialogHandler(null, status, "Ready", BUNDLE);
        handler.setLevel(Level.WARNING);

        LogRecord warning = new LogRecord(Level.WARNING, "proxy.error");
        warning.setResourceBundle(BUNDLE);
        warning.setParameters(new Object[] { "127.0.0.1:1" });
        handler.publish(warning);
        handler.publish(new LogRecord(Level.INFO, "not shown"));
        flush();
        assertEquals("The proxy 127.0.0.1:1 does not answer.", status.getText());
        assertNull("a warning opens no dialog", shownDialog());

        handler.publish(new LogRecord(Level.SEVERE, "The project database is damaged."));
        JDialog dialog = null;
        long end = System.currentTimeMillis() + 10000;
        while (dialog == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            dialog = shownDialog();
        }
        assertNotNull("an error opens the error dialog", dialog);
        assertEquals("Error", dialog.getTitle());

        // errors while that dialog is open (a registry missing many plug-ins) open no more dialogs
        handler.publish(new LogRecord(Level.SEVERE, "Class not found Aardvark"));
        flush();
        assertEquals("Class not found Aardvark", status.getText());
        int dialogs = 0;
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isVisible())
                dialogs++;
        assertEquals(1, dialogs);
    }

    private static void flush() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    private static JDialog shownDialog()
    {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getContentPane().getComponentCount() > 0
                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                return (JDialog) w;
        return null;
    }
}
