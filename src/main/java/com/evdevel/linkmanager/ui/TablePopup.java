package com.evdevel.linkmanager.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Context menu support for the tables and tree tables of the views.
 */
public class TablePopup {

    /**
     * Shows the given popup menu where the popup trigger happened (pressed on some platforms,
     * released on others).
     */
    public static class PopupMouseListener extends MouseAdapter {

        private final JPopupMenu popup;

        public PopupMouseListener(JPopupMenu popup) {
            this.popup = popup;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger() && popup != null) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
