/*
 * Fills the space its parent offers with a blue background. It shows the logo image, on a red
 * background, in its top-left corner at 98 by 24 density-independent pixels.
 */
package com.melvolix.game20160908092000;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

public class GLUILauncherView extends ViewGroup {
	protected ImageView _logoImageView = null;
	///////////////////////////////////////////////////////////////////////////////////
	public	GLUILauncherView(Context context){
		super(context);
		{
			this.setBackgroundColor(Color.BLUE);
		}
		{
			_logoImageView = new ImageView(context);
			_logoImageView.setBackgroundColor(Color.RED);
			_logoImageView.setImageResource(R.mipmap.melvolix_logo_98x24);
			addView(_logoImageView);
		}
	}
	///////////////////////////////////////////////////////////////////////////////////
	@Override  
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes as they are, whatever the mode, so the view is as large as its
		// parent allows. The logo child is not measured here.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(width, height);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			// Converts dp to pixels, rounding to the nearest pixel: at density 1.5 the logo is
			// (int)147.5 = 147 by (int)36.5 = 36 pixels.
			float density = getResources().getDisplayMetrics().density;
			int logoImageWidth = (int) (98 * density + 0.5);
			int logoImageHeight = (int) (24 * density + 0.5);
			int frameLeft = 0;
			int frameTop = 0;
			_logoImageView.layout(frameLeft, frameTop, frameLeft+logoImageWidth, frameTop+logoImageHeight);
		}
	}
	///////////////////////////////////////////////////////////////////////////////////
}
