package solvafen;

import javax.microedition.lcdui.Image;

/**
 * The current level's map graphics, filled by SRenderer.loadTileset. releaseResources clears all
 * three between levels.
 */
public final class GameBuffers {
    /**
     * The whole map, drawn once from tiles and layout.
     */
    public Image image;
    /**
     * The tileset: 20 by 20 tiles side by side, tile t at x = 20 * t.
     */
    public Image tiles;
    /**
     * The tile of each cell, indexed y * width + x: the level's own cells.
     */
    public byte[] layout;
}
