package solvafen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reads the sprite table file, draws sheet regions and the level map, and measures text.
 */
public final class SRenderer {
    /**
     * Set by SolvafenCanvas.init; the renderer reads the sprite tables, the level and the view
     * height from it.
     */
    static SolvafenCanvas canvas;

    public String readString(DataInputStream stream) throws IOException {
        return stream.readUTF();
    }

    public int readInt(DataInputStream stream) throws IOException {
        return stream.readInt();
    }

    /**
     * Puts each frame of the table stored for path at its id in frames.
     */
    public void loadFrames(String path, SpriteFrame[] frames) {
        Hashtable table = (Hashtable) canvas.spriteTables.get(path);
        for (Enumeration ids = table.keys(); ids.hasMoreElements();) {
            Integer id = (Integer) ids.nextElement();
            frames[id.intValue()] = (SpriteFrame) table.get(id);
        }
    }

    public void drawRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Width in the font drawText uses.
     */
    public int stringWidth(String text) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text);
    }

    /**
     * Loads the tileset at path for the level just loaded and draws the whole map once into
     * buffers.image.
     */
    public void loadTileset(String path, GameBuffers buffers) {
        LevelData level = canvas.levelData;
        buffers.tiles = canvas.getImage(path);
        buffers.layout = level.cells;
        buffers.image = Image.createImage(level.width * 20, level.height * 20);
        Graphics graphics = buffers.image.getGraphics();
        for (int y = 0; y < level.height; y++) {
            for (int x = 0; x < level.width; x++) {
                drawRegion(graphics, buffers.tiles, x * 20, y * 20, level.terrainAt(x, y) * 20, 0, 20, 20);
            }
        }
    }

    /**
     * Draws the map from pixel (x, y) into the screen rectangle at (destX, destY), no lower than
     * the canvas's viewHeight, so the HUD below the map stays.
     */
    public void drawMap(GameBuffers buffers, int x, int y, int destX, int destY, int width, int height,
            Graphics graphics) {
        graphics.setClip(destX, destY, width, Math.min(height, canvas.viewHeight - destY));
        graphics.drawImage(buffers.image, destX - x, destY - y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }
}
