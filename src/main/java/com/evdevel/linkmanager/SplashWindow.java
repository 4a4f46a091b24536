/*
 * Shows an undecorated dialog sized to the image and centred on the screen. splash() shows the
 * window and, when not on the event thread, blocks until the first paint has drawn the image.
 * paintCalled is the flag, with wait and notifyAll on the window's own monitor.
 */
package com.evdevel.linkmanager;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;

public class SplashWindow
        extends JDialog
{
    private Image splashImage;
    private boolean paintCalled = false;

    public SplashWindow(Image image)
    {
        splashImage = image;
        setUndecorated(true);
        // The tracker waits until the image is fully loaded, so getWidth and getHeight return its
        // real size rather than -1. An interrupt is ignored.
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(splashImage, 0);
        try
        {
            mt.waitForID(0);
        }
        catch (InterruptedException ie)
        {
        }
        int w = splashImage.getWidth(this);
        int h = splashImage.getHeight(this);
        setSize(w, h);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring example: on a 1920x1080 screen, a 600x400 image is placed at (660, 340).
        setLocation((screenSize.width - w)/2, (screenSize.height - h)/2);
    }

    /**
     * Calls paint directly instead of clearing the background first.
     */
    public void update(Graphics g)
    {
        g.setColor(getForeground());
        paint(g);
    }

    public void paint(Graphics g)
    {
        g.drawImage(splashImage, 0, 0, this);
        // Only the first paint sets the flag and wakes the thread waiting in splash(); later
        // repaints just draw the image.
        if (!paintCalled)
        {
            paintCalled = true;
            synchronized (this)
            {
                notifyAll();
            }
        }
    }
    public static Window splash(Image img) {
        SplashWindow sp=new SplashWindow(img);
        sp.toFront();
        sp.setVisible(true);
        // On the event dispatch thread, waiting would block the very paint that sets the flag, so
        // the wait is skipped there.
        if (!EventQueue.isDispatchThread()) {
            synchronized (sp) {
                // The loop rechecks the flag after each wake-up. If paint already happened before
                // the lock was taken, it does not wait at all.
                while (!sp.paintCalled){
                    try {
                        sp.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return sp;
    }
}
