package com.prirevik.app.ui;

/**
 * Listener of index-specific events, in particular: focus change and selection. This listener can
 * be associated with a specific widget, with each event carrying the index of that widget.
 */
public interface IndexListener {
    /**
     * Called whenever the specified widget is in focus.
     *
     * @param widget a reference to a widget
     * @param index the index of the widget
     */
    public void onItemFocused(Widget widget, int index);

    /**
     * Called whenever the widget is selected through touch events.
     *
     * @param widget a reference to a widget
     * @param index the index of the widget
     */
    public void onItemSelected(Widget widget, int index);
}
