/*
 * Stand-in for the game's player (lib/minecraft.jar): the superclass of the launcher's player.
 */
package com.mojang.minecraft.player;

import com.mojang.minecraft.Entity;

public class Player extends Entity {
}
