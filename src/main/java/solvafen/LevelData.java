package solvafen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A map file (/1.psm to /4.psm): the tileset's name, the width and the height, then one byte per
 * cell, row by row. That byte is the cell's terrain 0..6 and also the tile drawn for it.
 */
public final class LevelData {
    public String tilesetName;
    public int width;
    public int height;
    byte[] cells;

    public static LevelData load(InputStream in) {
        LevelData data = new LevelData();
        try {
            DataInputStream stream = new DataInputStream(in);
            data.tilesetName = stream.readUTF();
            data.width = stream.readUnsignedByte();
            data.height = stream.readUnsignedByte();
            data.cells = new byte[data.width * data.height];
            stream.readFully(data.cells);
            stream.close();
        } catch (IOException e) {
            System.err.println(e.toString());
        }
        return data;
    }

    public int terrainAt(int x, int y) {
        return cells[y * width + x];
    }
}
