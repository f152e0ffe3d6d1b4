import com.mojang.minecraft.Entity;
import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.net.NetworkPlayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class MapPanel extends JPanel {
    
    /**
     * Period at which to repaint the map window.
     */
    private static final long PERIOD_REPAINT = 200L;
    
    /**
     * Map types the user can browse through.
     */
    private static enum MapType {
         NORMAL("Normal"),
         SOLID("Solid"),
         ELEVATION("Height"),
         RADAR("Radar"),
         SLICE("Slice");
        
        private String name;
        
        MapType(String name) {
            this.name = name;
        }
        
        /* Return the name of this type of map. */
        public String toString() {
            return this.name;
        }
        
        /* Get the next enum value, or the first one if this is the last. */
        private MapType getNext() {
            int ordinal = ordinal() + 1;
            if (ordinal >= MapType.values().length) ordinal = 0;
            return MapType.values()[ordinal];
        }
        
        /* Get the previous enum value, or the last one if this is the first. */
        private MapType getPrevious() {
            int ordinal = ordinal() - 1;
            if (ordinal < 0) ordinal = MapType.values().length - 1;
            return MapType.values()[ordinal];
        }
        
        /* Get the highest non-air block at the given x,z coordinates. */
        private int getHighest(Level level, int x, int z) {
            TileType[] tiles = TileType.values();
            for (int y = level.depth - 1; y > 0; y--) {
                TileType tile = tiles[level.getTile(x, y, z)];
                if (tile != TileType.AIR && tile != TileType.GLASS) {
                    if (this == NORMAL || this == RADAR || this == SLICE) return y;
                    if (tile != TileType.INFINITE_WATER && tile != TileType.FINITE_WATER &&
                        tile != TileType.INFINITE_LAVA && tile != TileType.FINITE_LAVA) {
                        return y;
                    }
                }
            }
            return 0;
        }
        
        /* Get the color to use to display this column of the map. */
        private Color getColor(Level level, int x, int playerY, int z) {
            switch (this) {
                case NORMAL:
                case SOLID:
                    int y = getHighest(level, x, z);
                    return TileType.values()[level.getTile(x, y, z)].getColor();
                case ELEVATION:
                    y = getHighest(level, x, z);
                    float grey = (float) y / level.depth;
                    return new Color(grey, grey, grey);
                case RADAR:
                    int air = 0;
                    for (y = 0; y < playerY; y++) {
                        if (TileType.values()[level.getTile(x, y, z)] == TileType.AIR) {
                            air++;
                        }
                    }
                    grey = (float) air / playerY;
                    return new Color(grey, grey, grey);
                case SLICE:
                    return TileType.values()[level.getTile(x, playerY, z)].getColor();
            }
            return null;
        }
    }
    
    /**
     * Color to use when drawing entities on the map.
     */
    private static final Color COLOR_ENTITY = new Color(128, 64, 64);
    
    /**
     * Color to use when drawing players on the map.
     */
    private static final Color COLOR_PLAYER = Color.RED;
    
    /**
     * Color to use when drawing the "eye" of entities on the map representing the direction
     * they're looking.
     */
    private static final Color COLOR_EYE = Color.WHITE;
    
    /**
     * Number of degrees in a circle.
     */
    private static final int DEGREES = 360;
    
    /**
     * Size of map at which the default zoom decreases.
     */
    private static final int ZOOM_THRESHHOLD = 256;
    
    /**
     * Format of window title with zoom and map type.
     */
    private static final String FORMAT_TITLE = "Mode: %s   Zoom: %d";
    
    /**
     * Minimum size of entity on map.
     */
    private static final int MIN_ENTITY_SIZE = 4;
    
    /**
     * Minimum size of entity's eye.
     */
    private static final int MIN_EYE_SIZE = 2;
    
    /**
     * Parent window containing this panel.
     */
    private JFrame frame;
    
    /**
     * Player that's playing on this level.
     */
    private CustomPlayer player;
    
    /**
     * Image containing the map to draw.
     */
    private BufferedImage image;
    
    /**
     * Font to use when drawing map.
     */
    private Font font;
    
    /**
     * Mode to draw the map in.
     */
    private MapType mapType = MapType.NORMAL;
    
    /**
     * Previous level since last redraw.
     */
    private Level oldLevel;
    
    /**
     * Timer to use when repainting the panel; executes {@link #repaint()} every
     * {@link MapPanel#PERIOD_REPAINT} milliseconds.
     */
    private Timer repaintTimer;
    
    /**
     * Whether the map is currently being drawn.
     */
    private volatile boolean updatingMap;
    
    /**
     * Whether to fully redraw the map on the next pass.
     */
    private boolean resetMap;
    
    /**
     * Current zoom level. Each block is this many pixels.
     */
    private int zoom;
    
    /**
     * Current size of an "entity" on the map. This is anything that "walks around",
     * like players and mobs.
     */
    private int entitySize;
    
    /**
     * Current size of the "eye" indicating the direction an entity is looking.
     */
    private int eyeSize;
    
    /**
     * Constructs a new map panel that can display the given level.
     * 
     * @param   level   Level to display
     */
    MapPanel(JFrame frame, CustomPlayer player, Level level) {
        this.frame = frame;
        this.player = player;
        this.oldLevel = level;
        this.zoom = getDefaultZoom(level);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateMap();
            }
        }, "Map Updater");
        thread.setDaemon(true);
        this.updatingMap = true;
        thread.start();
        this.repaintTimer = new Timer("Repaint", true);
        this.repaintTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                repaint();
            }
        }, 0L, PERIOD_REPAINT);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                mapType = evt.getButton() == MouseEvent.BUTTON1 ? mapType.getNext() : mapType.getPrevious();
                updateTitle();
            }
        });
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent evt) {
                if (evt.getWheelRotation() < 0) {
                    zoom++;
                    resize(false);
                } else if (zoom > 1) {
                    zoom--;
                    resize(false);
                }
            }
        });
        resize(false);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    protected void paintComponent(Graphics g) {
        Level level = this.player.getLevel();
        if (level != oldLevel) {
            oldLevel = level;
            resize(true);
        }
        BufferedImage img = image;
        Color oldColor = g.getColor();
        if (this.font == null) {
            this.font = g.getFont().deriveFont(Font.BOLD);
        }
        g.setFont(this.font);
        if (img == null) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Color.WHITE);
            g.drawString("Updating map...", 10, getHeight() / 2);
        } else {
            g.drawImage(img, 0, 0, this);
        }
        for (Object o : this.player.getLevel().blockMap.all) {
            Entity entity = (Entity) o;
            boolean player = entity instanceof NetworkPlayer;
            g.setColor(COLOR_ENTITY);
            drawEntity(g, entity.x, entity.z, entity.yRot, player, true);
            if (player) {
                drawEntityName(g, ((NetworkPlayer) entity).displayName, entity.x, entity.z);
            }
        }
        g.setColor(COLOR_PLAYER);
        drawEntity(g, this.player.x, this.player.z, this.player.yRot, true, false);
        drawEntityName(g, "You", this.player.x, this.player.z);
        g.setColor(oldColor);
    }
    
    /* Draw an entity on the map. */
    private void drawEntity(Graphics g, float entityX, float entityY, float angle, boolean player, boolean offset) {
        int x = (int) (entityX * this.zoom - this.zoom / 2);
        int y = (int) (entityY * this.zoom - this.zoom / 2);
        g.fillRect(x, y, this.entitySize, this.entitySize);
        if (player) {
            int a = (int) angle % DEGREES;
            if (a < 0) a += DEGREES;
            if (offset) a = DEGREES - a;
            switch (a / 30) {
                case  0: x += this.eyeSize; y -= this.eyeSize; break;
                case  1: x += this.eyeSize * 2; y -= this.eyeSize; break;
                case  2: x += this.eyeSize * 2; break;
                case  3: x += this.eyeSize * 2; y += this.eyeSize; break;
                case  4: x += this.eyeSize * 2; y += this.eyeSize * 2; break;
                case  5: x += this.eyeSize; y += this.eyeSize * 2; break;
                case  6: y += this.eyeSize * 2; break;
                case  7: x -= this.eyeSize; y += this.eyeSize * 2; break;
                case  8: x -= this.eyeSize; y += this.eyeSize; break;
                case  9: x -= this.eyeSize; break;
                case 10: x -= this.eyeSize; y -= this.eyeSize; break;
                case 11: y -= this.eyeSize; break;
            }
            g.setColor(COLOR_EYE);
            g.fillRect(x, y, this.eyeSize, this.eyeSize);
        }
    }
    
    /* Draw the name of an entity on the map. */
    private void drawEntityName(Graphics g, String name, float x, float y) {
        g.setColor(Color.BLACK);
        g.drawString(name, (int)(x * this.zoom) + this.entitySize + 3 + 1, (int)(y * this.zoom) + this.entitySize + 1);
        g.setColor(Color.WHITE);
        g.drawString(name, (int)(x * this.zoom) + this.entitySize + 3, (int)(y * this.zoom) + this.entitySize);
    }
    
    /* Update the map display. Runs in a separate thread. */
    private void updateMap() {
        MapType oldType = null;
        Graphics g = null;
        while (this.updatingMap) {
            Level level = this.player.getLevel();
            if (oldType != this.mapType || this.resetMap) {
                oldType = this.mapType;
                this.resetMap = false;
                if (g != null) g.dispose();
                this.image = new BufferedImage(level.width * this.zoom, level.height * this.zoom,
                                               BufferedImage.TYPE_INT_RGB);
                g = this.image.createGraphics();
                g.setColor(TileType.ADMIN.getColor());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            int playerY = (int) this.player.y - 1;
            for (int x = 0; x < level.width; x++) {
                for (int y = 0; y < level.height; y++) {
                    g.setColor(oldType.getColor(level, x, playerY, y));
                    g.fillRect(x * this.zoom, y * this.zoom, this.zoom, this.zoom);
                    Thread.yield();
                }
                if (oldType != this.mapType || this.resetMap) {
                    break;
                }
            }
        }
        if (g != null) g.dispose();
    }
    
    /**
     * Stop the map from updating and kill the repaint timer.
     */
    void stop() {
        this.updatingMap = false;
        if (this.repaintTimer != null) {
            this.repaintTimer.cancel();
        }
    }
    
    /* Get the default zoom factor for the given level. */
    private int getDefaultZoom(Level level) {
        return level.width <= ZOOM_THRESHHOLD && level.height <= ZOOM_THRESHHOLD ? 2 : 1;
    }
    
    /* Resize the map panel to match the current settings. */
    private void resize(boolean rezoom) {
        if (rezoom) this.zoom = getDefaultZoom(this.oldLevel);
        this.entitySize = this.zoom * 2;
        if (this.entitySize < MIN_ENTITY_SIZE) this.entitySize = MIN_ENTITY_SIZE;
        this.eyeSize = this.entitySize / 2;
        if (this.eyeSize < MIN_EYE_SIZE) this.eyeSize = MIN_EYE_SIZE;
        Dimension size = new Dimension(this.oldLevel.width * this.zoom,
                                       this.oldLevel.height * this.zoom);
        setMinimumSize(size);
        setPreferredSize(size);
        this.frame.pack();
        this.image = null;
        this.resetMap = true;
        updateTitle();
    }
    
    /* Update the title of the window. */
    private void updateTitle() {
        this.frame.setTitle(String.format(FORMAT_TITLE, this.mapType.toString(), this.zoom));
    }
}
