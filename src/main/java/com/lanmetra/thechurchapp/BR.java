/*
 * Gives each binding variable a fixed int id: _all is 0, and the other names follow in
 * alphabetical order from 1 to 20. Bindings and observable objects pass these ids to say which
 * variable changed. The numbers must stay unique, and a renumbered id must match what
 * DataBinderMapperImpl uses.
 */
package com.lanmetra.thechurchapp;

/**
 * Data-binding variable ids of the app's layouts, as DataBinderMapperImpl names them (written by
 * hand; no data-binding compiler).
 */
public class BR
{
    public static final int _all = 0;
    public static final int captionsEnabled = 1;
    public static final int connectionBarData = 2;
    public static final int expandable = 3;
    public static final int expanded = 4;
    public static final int hasSubtitle = 5;
    public static final int headerItem = 6;
    public static final int isPopupMenuActive = 7;
    public static final int isScrubbing = 8;
    public static final int mediaPlayback = 9;
    public static final int palette = 10;
    public static final int pictureInPictureActive = 11;
    public static final int requestsVideo = 12;
    public static final int sdwRelativeMargin = 13;
    public static final int speed = 14;
    public static final int state = 15;
    public static final int subtitle = 16;
    public static final int systemUIInsets = 17;
    public static final int text = 18;
    public static final int title = 19;
    public static final int visible = 20;
}
