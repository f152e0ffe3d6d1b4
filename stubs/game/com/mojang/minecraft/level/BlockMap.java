package com.mojang.minecraft.level;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's entity index of a level (lib/minecraft.jar).
 */
public class BlockMap {

    /** All entities in the level. */
    public List all = new ArrayList();
}
