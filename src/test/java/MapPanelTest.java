/*
 * Builds a small level, opens a MapPanel on it in a packed frame, and checks two things: the
 * pixels painted into a 4 by 2 image, and the frame title, which shows mode and zoom. Clicks and
 * wheel turns are dispatched straight to the panel, and the panel is stopped and the frame
 * disposed after each test.
 */
import static org.junit.Assert.assertEquals;

import com.mojang.minecraft.level.Level;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/**
 * Draws a two-column level in the map: at x 0 water over stone, at x 1 dirt under grass at the
 * player's height; the player's feet are at y 5, away from both columns.
 */
public class MapPanelTest {

    private final CustomPlayer player = new CustomPlayer();
    private final JFrame frame = new JFrame();
    private MapPanel panel;

    /* Open the map on the level above. */
    private void open() {
        // Width 2 and height 1 give two columns, x 0 and x 1 at z 0, each 8 tiles deep.
        Level level = new Level(2, 1, 8);
        // Tile ids as in the game applet: 1 stone and 8 water, then 3 dirt and 2 grass.
        level.setTile(0, 1, 0, 1);
        level.setTile(0, 2, 0, 8);
        for (int y = 1; y < 5; y++) level.setTile(1, y, 0, 3);
        level.setTile(1, 5, 0, 2);
        player.level = level;
        // At 50 the player stands outside the level, away from both columns.
        player.x = player.z = 50;
        player.y = 6.5f;
        panel = new MapPanel(frame, player, level);
        frame.add(panel);
        frame.pack();
    }

    @After
    public void close() {
        if (panel != null) panel.stop();
        frame.dispose();
    }

    @Test
    public void drawsTheTopTileAndAClickChangesTheMode() {
        open();
        until(TileType.INFINITE_WATER.getColor(), TileType.GRASSY_SOIL.getColor());
        // Button 1 steps to the next mode; button 3 steps back, wrapping from the first mode to
        // the last.
        click(MouseEvent.BUTTON1);
        assertEquals("Mode: Solid   Zoom: 2", frame.getTitle());
    }

    @Test
    public void eachModeColoursTheColumns() {
        open();
        click(MouseEvent.BUTTON1);
        until(TileType.DARK_GRAY.getColor(), TileType.GRASSY_SOIL.getColor());
        click(MouseEvent.BUTTON1);
        // In the third mode both columns show greys, 1/8 and 5/8 of full, with 8 the depth of the
        // level.
        until(new Color(1 / 8f, 1 / 8f, 1 / 8f), new Color(5 / 8f, 5 / 8f, 5 / 8f));
        click(MouseEvent.BUTTON1);
        until(new Color(3 / 5f, 3 / 5f, 3 / 5f), new Color(1 / 5f, 1 / 5f, 1 / 5f));
        click(MouseEvent.BUTTON1);
        until(TileType.AIR.getColor(), TileType.GRASSY_SOIL.getColor());
        assertEquals("Mode: Slice   Zoom: 2", frame.getTitle());
    }

    @Test
    public void clicksWrapBothWaysAndTheWheelZoomsNotBelowOne() {
        open();
        click(MouseEvent.BUTTON3);
        assertEquals("Mode: Slice   Zoom: 2", frame.getTitle());
        click(MouseEvent.BUTTON1);
        assertEquals("Mode: Normal   Zoom: 2", frame.getTitle());
        wheel(-1);
        assertEquals("Mode: Normal   Zoom: 3", frame.getTitle());
        wheel(1);
        wheel(1);
        wheel(1);
        // Wheel up zooms in, from 2 to 3; three turns down stop at 1, not 0.
        assertEquals("Mode: Normal   Zoom: 1", frame.getTitle());
    }

    @Test
    public void aNewLevelResetsTheZoomBySize() {
        open();
        wheel(-1);
        // Painting picks up the new level: a side of 257 resets the zoom to 1, while a side of 256
        // gives 2, and the earlier zoom of 3 is dropped.
        player.level = new Level(1, 257, 8);
        render();
        assertEquals("Mode: Normal   Zoom: 1", frame.getTitle());
        player.level = new Level(256, 1, 8);
        render();
        assertEquals("Mode: Normal   Zoom: 2", frame.getTitle());
    }

    @Test
    public void tileTypesWrapBothWays() {
        // The first and last tile types are neighbours both ways.
        assertEquals(TileType.AIR, TileType.OBSIDIAN.getNext());
        assertEquals(TileType.OBSIDIAN, TileType.AIR.getPrevious());
    }

    private void click(int button) {
        // A single click at 1,1 with no modifiers, for the given button.
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, button));
    }

    private void wheel(int rotation) {
        panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 1, 1, 0, false,
                                                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
    }

    private BufferedImage render() {
        // At zoom 2 each column is 2 pixels wide, so 4 by 2 covers the level; pixel 1,1 lies in x
        // 0 and pixel 3,1 in x 1.
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        panel.paint(image.getGraphics());
        return image;
    }

    /* Wait until the map shows the given colours for the two columns, at zoom 2. */
    private void until(Color first, Color second) {
        // Repaints and compares the two pixels until they match, for up to ten seconds.
        LauncherTest.until(() -> {
            BufferedImage image = render();
            return image.getRGB(1, 1) == first.getRGB() && image.getRGB(3, 1) == second.getRGB();
        });
    }
}
