package com.evdevel.ui.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A mouse adapter that reports the platform's popup trigger (a press on some systems, a release
 * on others) once, through handlePopup. The screens override handlePopup or one of the names
 * below it, which handlePopup hands on to in turn.
 */
public class PopupMouseAdapter extends MouseAdapter
{
    public void mousePressed(MouseEvent e)
    {
        if (e.isPopupTrigger())
            handlePopup(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        if (e.isPopupTrigger())
            handlePopup(e);
    }

    public void handlePopup(MouseEvent e)
    {
        handlePopupTrigger(e);
    }

    public void handlePopupTrigger(MouseEvent e)
    {
        showPopup(e);
    }

    public void showPopup(MouseEvent e)
    {
        popupTriggered(e);
    }

    public void popupTriggered(MouseEvent e)
    {
        checkPopup(e);
    }

    public void checkPopup(MouseEvent e)
    {
        handlePopupEvent(e);
    }

    public void handlePopupEvent(MouseEvent e)
    {
        handleMouse(e);
    }

    public void handleMouse(MouseEvent e)
    {
    }
}
