/*
 * Immutable holder of an id, title and icon resource ids, and an enabled flag; all are fixed at
 * construction, so a change means making a new item.
 */
package com.lanmetra.widgets;

/**
 * One entry of an ActionMenuDialog: its id (told to the callback), title and icon resources, and
 * whether it can be chosen.
 */
public class ActionMenuItem
{
    private final int id;
    private final int title;
    private final int icon;
    private final boolean enabled;

    public ActionMenuItem(int id, int title, int icon, boolean enabled)
    {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.enabled = enabled;
    }

    public int getId()
    {
        return id;
    }

    public int getTitle()
    {
        return title;
    }

    public int getIcon()
    {
        return icon;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
