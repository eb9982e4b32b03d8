/*
 * Holds an immutable float rectangle. scaled multiplies position and size alike, so Insets(10, 20,
 * 100, 50).scaled(2) gives (20, 40, 200, 100).
 */
package jsv.layout;

/**
 * A rectangle in float coordinates: its left and top corner and its size.
 */
public class Insets {
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public Insets(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Insets scaled(float scale) {
        return new Insets(x * scale, y * scale, width * scale, height * scale);
    }
}
