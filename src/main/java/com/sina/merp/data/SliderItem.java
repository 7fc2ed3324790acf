/*
 * Base for list items that keep a reference to the SlideView showing them.
 */
package com.sina.merp.data;

import com.sina.merp.view.widget.common.SlideView;

public abstract class SliderItem {

	SlideView slideView;

	public SlideView getSlideView() {
		return slideView;
	}

	public void setSlideView(SlideView slideView) {
		this.slideView = slideView;
	}

}
