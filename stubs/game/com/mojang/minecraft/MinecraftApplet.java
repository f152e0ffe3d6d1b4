/*
 * Stand-in for the game's applet (lib/minecraft.jar). It reads its parameters, generates a
 * level and stands the player on it, and shows one line saying what it got. It renders no
 * world and has no physics or networking.
 */
package com.mojang.minecraft;

import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.player.Player;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;

@SuppressWarnings("serial")
public class MinecraftApplet extends Applet {

    /** Tile ids used by the generated level. */
    private static final int STONE = 1, GRASS = 2, DIRT = 3, BEDROCK = 7, WATER = 8, SAND = 12;

    /** Height of the player's eyes above its feet. */
    private static final float EYE_HEIGHT = 1.62f;

    /** The player; one set before init() is used as it is. */
    public Player player;

    public void init() {
        String user = getParameter("username");
        String server = getParameter("server");
        String mapUser = getParameter("loadmap_user");
        String text;
        if (server != null) {
            text = user + " on " + server + ":" + getParameter("port");
        } else if (mapUser != null) {
            text = user + ": generated level in place of map " + getParameter("loadmap_id") + " of " + mapUser;
        } else {
            text = (user != null ? user + ": " : "") + "generated level";
        }
        Level level = generateLevel(256, 256, 64);
        if (player == null) player = new Player();
        player.level = level;
        player.x = level.width / 2 + 0.5f;
        player.z = level.height / 2 + 0.5f;
        int y = level.depth - 1;
        while (y > 0 && level.getTile((int) player.x, y, (int) player.z) == 0) y--;
        player.y = y + 1 + EYE_HEIGHT;
        setLayout(new BorderLayout());
        add(new Label(text), BorderLayout.CENTER);
        validate();
    }

    /* Plain terrain: bedrock floor, stone, dirt and grass over gentle hills, sand and water below the sea. */
    private static Level generateLevel(int width, int height, int depth) {
        Level level = new Level(width, height, depth);
        int sea = depth / 2;
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < height; z++) {
                int top = sea + (int) (4 * Math.sin(x / 16.0) + 4 * Math.cos(z / 20.0));
                level.setTile(x, 0, z, BEDROCK);
                for (int y = 1; y <= top; y++) {
                    int tile = y < top - 3 ? STONE : y < top ? DIRT : GRASS;
                    if (top <= sea && y >= top - 1) tile = SAND;
                    level.setTile(x, y, z, tile);
                }
                for (int y = top + 1; y <= sea; y++) level.setTile(x, y, z, WATER);
            }
        }
        return level;
    }
}
