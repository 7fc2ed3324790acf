/*
 * Callback told that the check state changed at a given index.
 */
package com.sina.merp.editapp;

public interface CheckListener {

	public void check(int index, boolean isChecked);
}
