import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.player.Player;

/**
 * The game's player, as the launcher gives it to the game, so the map can follow it.
 */
public class CustomPlayer extends Player {
    
    /**
     * Gets the level the player is in.
     * 
     * @return  The player's level
     */
    public Level getLevel() {
        return this.level;
    }
}
