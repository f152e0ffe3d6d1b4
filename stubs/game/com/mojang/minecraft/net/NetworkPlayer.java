package com.mojang.minecraft.net;

import com.mojang.minecraft.Entity;

/**
 * Stand-in for another player on a server (lib/minecraft.jar).
 */
public class NetworkPlayer extends Entity {

    /** Name shown for the player. */
    public String displayName;
}
