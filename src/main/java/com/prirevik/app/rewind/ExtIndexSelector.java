package com.prirevik.app.rewind;

/** Shows which frame is chosen, from outside the rewind viewer. */
public interface ExtIndexSelector {
    void selectIndex(int index);
}
