/*
 * Stand-in for the game's level (lib/minecraft.jar): a box of tile ids and its entities.
 */
package com.mojang.minecraft.level;

public class Level {

    /** Size along x and z, the two axes of the map. */
    public int width, height;

    /** Size along y, the vertical axis. */
    public int depth;

    /** Entities in the level. */
    public BlockMap blockMap = new BlockMap();

    /** Tile ids, indexed by (y * height + z) * width + x. */
    private byte[] blocks;

    public Level(int width, int height, int depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.blocks = new byte[width * height * depth];
    }

    /* Get the tile id at the given position, or air (0) outside the level. */
    public int getTile(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= width || y >= depth || z >= height) return 0;
        return blocks[(y * height + z) * width + x];
    }

    /* Set the tile id at the given position. */
    public void setTile(int x, int y, int z, int id) {
        blocks[(y * height + z) * width + x] = (byte) id;
    }
}
