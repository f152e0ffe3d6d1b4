import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JFrame;

/**
 * The game window, and the launcher's start: update check, server picker, game and map.
 */
@SuppressWarnings("serial")
public class Main extends JFrame {
    
    /**
     * File in the launcher's folder holding the bookmarks, name=URL.
     */
    private static final File BOOKMARKS = new File("bookmarks.properties");
    
    /**
     * Value of the site's login cookie, "_lgn", or null.
     */
    private String loginCookie;
    
    /**
     * Constructs the game window.
     * 
     * @param   loginCookie Value of the login cookie, or null
     */
    Main(String loginCookie) {
        super("Minecraft");
        this.loginCookie = loginCookie;
    }
    
    /**
     * Starts the launcher. The first argument, if any, is the value of the login cookie.
     * 
     * @param   args    Command line arguments
     */
    public static void main(String[] args) {
        final Main main = new Main(args.length > 0 ? args[0] : null);
        new UpdateDialog(main);
        // The game's classes come from lib/minecraft.jar, so they are used only after the check.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainApplet applet = new MainApplet();
                new ServerDialog(main, applet);
                CustomPlayer player = new CustomPlayer();
                applet.player = player;
                main.add(applet);
                main.setDefaultCloseOperation(EXIT_ON_CLOSE);
                main.setSize(854, 480);
                main.setVisible(true);
                applet.init();
                applet.start();
                JFrame mapFrame = new JFrame();
                final MapPanel mapPanel = new MapPanel(mapFrame, player, player.getLevel());
                mapFrame.add(mapPanel);
                mapFrame.pack();
                mapFrame.setLocation(main.getX() + main.getWidth(), main.getY());
                mapFrame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                mapFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent evt) {
                        mapPanel.stop();
                    }
                });
                mapFrame.setVisible(true);
            }
        });
    }
    
    /**
     * Gets the value of the site's login cookie.
     * 
     * @return  The cookie's value, or null
     */
    String getLoginCookie() {
        return this.loginCookie;
    }
    
    /**
     * Gets the saved bookmarks.
     * 
     * @return  Map of bookmark names to URLs, sorted by name
     */
    static Map<String, String> getBookmarks() {
        Properties saved = loadBookmarks();
        Map<String, String> bookmarks = new TreeMap<String, String>();
        for (String name : saved.stringPropertyNames()) {
            bookmarks.put(name, saved.getProperty(name));
        }
        return bookmarks;
    }
    
    /**
     * Saves a bookmark, or deletes it.
     * 
     * @param   name    Name of the bookmark
     * @param   url     Its URL, or null to delete it
     */
    static void saveBookmark(String name, String url) {
        Properties saved = loadBookmarks();
        if (url == null) {
            saved.remove(name);
        } else {
            saved.setProperty(name, url);
        }
        try (OutputStream out = new FileOutputStream(BOOKMARKS)) {
            saved.store(out, "Bookmarks: name=URL");
        } catch (IOException ioe) {
            System.err.println("Error saving bookmarks: " + ioe.toString());
        }
    }
    
    /* Read the bookmarks file; none when there is none yet. */
    private static Properties loadBookmarks() {
        Properties saved = new Properties();
        if (!BOOKMARKS.exists()) return saved;
        try (InputStream in = new FileInputStream(BOOKMARKS)) {
            saved.load(in);
        } catch (IOException ioe) {
            System.err.println("Error reading bookmarks: " + ioe.toString());
        }
        return saved;
    }
}
