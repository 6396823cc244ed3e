/*
 * Builds a disabled button, centred in this frame, as a placeholder. The constructor takes its
 * background from getDrawableSource, passing the size code to a(). It takes the button's pixel
 * size from getButtonSize, which turns that same code into dp and then into pixels. The drawable
 * sources are tried in a fixed order: e, then f, then d.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

public class PlaceholderButtonView extends FrameLayout {

  public PlaceholderButtonView(Context context, int size) {
    super(context);

    Button button = new Button(getContext());
    button.setEnabled(false);
    button.setBackgroundDrawable(getDrawableSource().a(size));

    Point p = getButtonSize(size);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(p.x, p.y, Gravity.CENTER);
    addView(button, params);
  }

  /**
   * Codes 0, 1 and 2 choose their own dp sizes, and any other code keeps the 38 by 24 default.
   * Adding 0.5 before the int cast rounds to the nearest pixel. For example, code 1 at density 1.5
   * gives 32 dp = 48.0 px and 20 dp = 30.0 px.
   */
  private Point getButtonSize(int size) {
    // Width and height in dp for the requested size
    int w = 38;
    int h = 24;

    switch (size) {
      case 0:
        w = 24;
        h = 14;
        break;
      case 1:
        w = 32;
        h = 20;
        break;
      case 2:
        w = 50;
        h = 20;
    }

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // At density 2.0, 38 dp gives 76 px.
    float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, metrics);
    float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, metrics);

    Point p = new Point();
    p.x = (int)(0.5 + width);
    p.y = (int)(0.5 + height);

    return p;
  }

  /**
   * Moves from e to f, then from f to d, each time a() returns false. The d source is returned
   * without calling its a().
   */
  private g getDrawableSource() {
    g source = new e(getContext());
    if (!source.a()) {
      source = new f(getContext());
    }
    if (!source.a()) {
      source = new d(getContext());
    }
    return source;
  }
}
