package com.evdevel.linkmanager.ui;

/**
 * Another name of TablePopup, whose PopupMouseListener it hands on.
 */
public class PopupHandlers extends TablePopup {
}
