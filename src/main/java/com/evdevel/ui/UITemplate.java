package com.evdevel.ui;

/**
 * A template as the screens list it (header/footer templates, report templates): its id, its
 * name, and whether it is global to all projects.
 */
public class UITemplate
{
    private int id;
    private String name;
    private boolean global;

    public UITemplate(int id, String name, boolean global)
    {
        this.id = id;
        this.name = name;
        this.global = global;
    }

    public int GetId()
    {
        return id;
    }

    public void SetId(int id)
    {
        this.id = id;
    }

    public String GetName()
    {
        return name;
    }

    public void SetName(String name)
    {
        this.name = name;
    }

    public String GetDisplayName()
    {
        return GetName();
    }

    public boolean IsGlobal()
    {
        return global;
    }

    public String toString()
    {
        return name;
    }
}
