/*
 * An Ad whose display and rotation calls are passed on to an AppWallHelper built around this same
 * instance in the constructor.
 */
package com.obderen.sdk;

import android.content.Context;

public class AppWall extends Ad {
	protected AppWallHelper appWallHelper;

	public AppWall() {
		super();
		appWallHelper = new AppWallHelper(this);
	}

	public void display(Context context, Obderen.WallDisplayType wallDisplayType) {
		appWallHelper.display(context, wallDisplayType);
	}

	@Override
	public void willRotateToInterfaceOrientation(int orientation, double duration) {
		appWallHelper.willRotateToInterfaceOrientation(orientation, duration);
	}
}
