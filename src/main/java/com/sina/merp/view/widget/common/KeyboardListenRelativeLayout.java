/*
 * An empty class: it declares no fields or methods.
 */
package com.sina.merp.view.widget.common;

public class KeyboardListenRelativeLayout {

}
