/*
 * Single-method callback that is handed a SwipeMenu through create.
 */
package com.ralvador.hk.tools.xlistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
