package com.evdevel.ui.treetable;

/** The base of the flat tree table models whose root is set after they are made. */
public abstract class BaseTreeTableModel extends AbstractTreeTableModel
{
    public BaseTreeTableModel()
    {
        super();
    }

    public BaseTreeTableModel(Object root)
    {
        super(root);
    }
}
