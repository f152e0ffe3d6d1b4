/*
 * Stand-in for another player on a server (lib/minecraft.jar).
 */
package com.mojang.minecraft.net;

import com.mojang.minecraft.Entity;

public class NetworkPlayer extends Entity {

    /** Name shown for the player. */
    public String displayName;
}
