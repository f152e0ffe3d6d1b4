/*
 * Stand-in for the game's entity index of a level (lib/minecraft.jar).
 */
package com.mojang.minecraft.level;

import java.util.ArrayList;
import java.util.List;

public class BlockMap {

    /** All entities in the level. */
    public List all = new ArrayList();
}
