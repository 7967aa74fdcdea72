/*
 * Extends the support SearchView with a white background and a `close` call that collapses it back
 * to its icon. It also stores a menu item id and has a helper for a view's horizontal centre on
 * screen.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SearchView;

public class CustomSearchView extends SearchView {
	public CustomSearchView(Context context) {
	      this(context, null);
	  }

	  public CustomSearchView(Context context, AttributeSet attrs) {
	      this(context, attrs, 0);
	  }

	  public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	      this.setBackgroundColor(Color.WHITE);
	  }

	  /**
	   * -1 means no menu item id has been given through setMenuItemId.
	   */
	  int mMenuItemId = -1;

	  /**
	   * Returns the view's on-screen left edge plus half its width; a view at x 100 with width 50
	   * gives 125.
	   */
	  private int getViewCenterX(View v) {
	     final int[] screenPos = new int[2];
	     v.getLocationOnScreen(screenPos);
	     int centerX = screenPos[0] + v.getWidth()/2;

	     return centerX;
	  }
	  
	  public void close() {
		  // Iconifying collapses the field back to the search icon.
		  super.setIconified(true);
	  }
	  
	  public void setMenuItemId(int menuItemId) {
		  mMenuItemId = menuItemId;
	  }
}
