package com.mojang.minecraft.player;

import com.mojang.minecraft.Entity;

/**
 * Stand-in for the game's player (lib/minecraft.jar): the superclass of the launcher's player.
 */
public class Player extends Entity {
}
