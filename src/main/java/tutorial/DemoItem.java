package tutorial;

import android.content.Context;

import java.io.Serializable;

/**
 * One tip of the first-run tour: a text shown at a point of the screen. x and y are fractions of
 * the screen width and height (0 = left/top, 1 = right/bottom).
 */
public class DemoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final float x;
    private final float y;
    private final String text;

    public DemoItem(Context context, float x, float y, String text) {
        this.x = x;
        this.y = y;
        this.text = text;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public String getText() {
        return text;
    }
}
