/*
 * Stand-in for the game's entity (lib/minecraft.jar): only the members the launcher uses.
 */
package com.mojang.minecraft;

import com.mojang.minecraft.level.Level;

public class Entity {

    /** Level the entity is in. */
    public Level level;

    /** Position; y is the vertical axis, at eye height. */
    public float x, y, z;

    /** Direction the entity is facing, in degrees. */
    public float yRot;
}
