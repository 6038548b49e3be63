package solvafen;

/**
 * One frame of a sprite sheet: the rectangle at (x, y) of width by height pixels.
 */
public final class SpriteFrame {
    public int x;
    public int y;
    public int width;
    public int height;

    public SpriteFrame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
