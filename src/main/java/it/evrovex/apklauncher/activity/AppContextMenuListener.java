package it.evrovex.apklauncher.activity;

import android.widget.ImageView;

import it.evrovex.apklauncher.db.AppItem;

/**
 * Define the interface to implement in order the application can handle long menu pressure
 */
public interface AppContextMenuListener {
    /**
     * Implementers supply the long-press menu resource and handle the chosen entry.
     */
    int getContextMenuResourceId();
    void onAppContextMenuSelected(int menuId, AppItem selectedItem, ImageView imgView);
}
