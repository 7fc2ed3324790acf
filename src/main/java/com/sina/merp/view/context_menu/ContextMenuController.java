/*
 * Holds a context-menu entry point whose create method does nothing with the menu it is given.
 */
package com.sina.merp.view.context_menu;

import android.view.Menu;

/**
 * 菜单控制中心
 */

public class ContextMenuController {

    public static void create(Menu menu) {
    }


}
