package com.sina.merp.editapp;

import com.sina.merp.sub_activity.MoreAppActivity;

/**
 * Presenter of the catalogue list: the list is shown when the catalogue holds any category
 * besides "my apps"; otherwise the view tells the user there is nothing to show.
 */
public class CityPresenter implements CityContract.Presenter {
    private final CityContract.View mView;

    public CityPresenter(CityContract.View view) {
        mView = view;
        view.setPresenter(this);
    }

    @Override
    public void start() {
        // Row 0 of the catalogue is the "my apps" title; anything after it is a category.
        if (MoreAppActivity.AppTitleList.size() > 1) {
            mView.showCity();
        } else {
            mView.showSnackBar();
        }
    }
}
