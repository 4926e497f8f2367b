package com.galrelix.counters;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Invokes popup menu
 */
class MenuClickListener implements View.OnClickListener {

    /**
     * Parent activity
     */
    final MainActivity activity;

    /**
     * Initialize listener with menu as its parent
     *
     * @param listActivity parent activity instance
     */
    MenuClickListener(MainActivity listActivity) {
        activity = listActivity;
    }

    /**
     * Display menu under the pushed button
     * When clicked - pass control to the main activity
     * Menu content will be regenerated on each request
     *
     * @param v clicked button
     */
    @Override
    public void onClick(View v) {
        // The menu is rebuilt on each click, so the orientation check mark always reflects the
        // current portrait flag.
        PopupMenu menu = new PopupMenu(activity, v);
        // Item clicks are handled by the main activity.
        menu.setOnMenuItemClickListener(activity);
        MenuInflater inflater = menu.getMenuInflater();
        Menu contents = menu.getMenu();
        inflater.inflate(R.menu.main, contents);
        MenuItem item = contents.findItem(R.id.display_orientation);
        // Skipped when the menu resource has no orientation item.
        if (item != null) item.setChecked(MainActivity.portrait);
        menu.show();
    }
}
