/*
 * Pairs a view interface with a presenter interface; the view receives its presenter through
 * setPresenter.
 */
package com.sina.merp.editapp;

public interface CityContract {

	public interface View {
		public void setPresenter(Presenter presenter);

		public void showCity();

		public void showSnackBar();
	}

	public interface Presenter {
		public void start();
	}
}
