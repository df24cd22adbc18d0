package com.solsavia.randomnumbergenerator.main.navigation;

/**
 * One row of the navigation drawer: title, icon and its index in Navigation.
 */
public class NavigationItem {

    private String title;
    private int icon;

    /**
     * The index is the item's position in Navigation; the drawer reads it from the adapter
     * position, so it is not kept here.
     */
    public NavigationItem(String title, int icon, int index) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
