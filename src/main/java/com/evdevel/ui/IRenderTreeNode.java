package com.evdevel.ui;

import java.awt.Color;

/** A tree or table node that gives the renderer its own text and, optionally, its colour. */
public interface IRenderTreeNode
{
    String GetDisplayString();

    /** The text colour, or null for the renderer's own. */
    Color GetForegroundColor();
}
