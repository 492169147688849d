/*
 * Holds a navigation entry's display data and its list of action handlers; it is observable for
 * data binding and filled by Gson from its @Expose fields. The first NavigationHandler in actions
 * serves as the item's default handler, found lazily and cached in defaultHandler.
 * setNavigationHandler replaces the whole list with that one handler. Items flagged as buttons
 * force their handler external each time it is fetched.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

public class NavigationItem extends BaseObservable implements Serializable {


    public String handlerName;

    @Expose
    public ArrayList<ActionHandler> actions;

    @Bindable
    @Expose
    public String title;

    @Expose
    public String icon;

    @Bindable
    @Expose
    public String subtitle;

    @Expose
    public ImageSet images;

    /**
     * Cache of the handler returned by getNavigationHandler; it is not cleared when actions is
     * reassigned directly.
     */
    protected NavigationHandler defaultHandler;
    private boolean isButton;
    private String priorityName;
    public Uri uri;

    /**
     * Builds a button item whose title comes from the given string resource, read through the
     * application context. Its only action is NavigationHandler.CreateHandler(handlerName, url).
     */
    public static NavigationItem createNavigationItem(int nameStringResId, String handlerName, URL url) {
        NavigationItem navigationItem = new NavigationItem(true);
        navigationItem.setName(TheChurchApp.getAppContext().getResources().getString(nameStringResId));
        navigationItem.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, url));
        return navigationItem;
    }

    /**
     * Leaves actions null, so getNavigationHandler returns null until actions is filled, for
     * example by Gson.
     */
    public NavigationItem() {
    }

    public NavigationItem(NavigationHandler navigationHandler) {
        setNavigationHandler(navigationHandler);
        isButton = false;
    }

    public NavigationItem(boolean isButton) {
        setNavigationHandler(new NavigationHandler());
        this.isButton = isButton;
    }

    /**
     * The clone shares the same handler instance rather than a copy, and its actions list holds
     * only that handler.
     */
    public NavigationItem copy() {
        NavigationItem clone = new NavigationItem(isButton);
        clone.title = title;
        clone.icon = icon;
        clone.setNavigationHandler(getNavigationHandler());
        clone.isButton = isButton;
        return clone;
    }

    public boolean hideItem() {
        NavigationHandler handler = getNavigationHandler();
        if (handler != null && handler.feedUri != null && handler.feedUri.toString().contains("itunes.apple.com")) {
            return true;
        }
        return false;
    }

    public boolean isButton() {
        return isButton;
    }

    public ArrayList<ActionHandler> getActions() {
        return actions;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
    }

    public String getName() { return title; }

    public void setName(String name) {
        title = name;
    }

    public NavigationHandler getNavigationHandler() {
        // Only the first NavigationHandler or subclass is taken and null entries are skipped;
        // later handlers are ignored.
        if (defaultHandler == null && actions != null) {
            for (ActionHandler handler : actions) {
                if (handler == null) continue;
                if (NavigationHandler.class.isAssignableFrom(handler.getClass())) {
                    defaultHandler = (NavigationHandler) handler;
                    break;
                }
            }
        }

        if (isButton() && defaultHandler != null) {
            // Runs on every call for buttons, so a handler set after construction is also forced
            // external.
            defaultHandler.forceExternal();
        }

        return defaultHandler;
    }

    public void setNavigationHandler(NavigationHandler handler) {
        actions = new ArrayList<>();
        actions.add(handler);
        defaultHandler = handler;
    }


    public ContentHandler getFirstContentHandler() {
        if (StringUtils.hasItems(actions)) {
            for (ActionHandler handler : actions) {
                if (handler != null && ContentHandler.class.isAssignableFrom(handler.getClass())) {
                    return (ContentHandler) handler;
                }
            }
        }

        return null;
    }

    /**
     * Resets only title, icon and actions; subtitle, images and the button flag keep their values.
     */
    public void reuse() {
        title = null;
        icon = null;
        setNavigationHandler(new NavigationHandler());
    }

}
