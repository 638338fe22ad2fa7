/*
 * A Point subclass, so camera sizes fit anywhere a Point is taken.
 */
package app.rules;

import android.graphics.Point;

/**
 * A camera size: x is the width, y the height.
 */
public class PointSize extends Point {
    public PointSize(int width, int height) {
        super(width, height);
    }
}
