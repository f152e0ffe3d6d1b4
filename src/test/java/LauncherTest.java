/*
 * Starts one local HTTP server for the whole class and sends the launcher's plain HTTP traffic to
 * it through the HTTP proxy settings, while HTTPS goes through a handler that reissues each
 * request as plain HTTP via the HTTPS proxy port, which normally points at a port with nothing
 * listening. Before each test the served pages, the recorded requests and the bookmarks file are
 * reset. The test thread drives the windows as a user would: modal dialogs are opened on their own
 * threads, buttons are clicked later on the event thread, and option panes are found and answered.
 * Every wait goes through until, which polls for up to ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the launcher against a local stand-in of the site, reached through the proxy settings
 * the start command uses, and drives its dialogs as a user does.
 */
public class LauncherTest {

    /**
     * Root of the site; pages are keyed by full URLs built from it, since the proxied request
     * carries the whole URL.
     */
    private static final String SITE = "http://www.minecraft.net/";
    /**
     * Play page of the first server in the list, which Go! fetches for that server.
     */
    private static final String BUILDERS = SITE + "play.jsp?server=3f6a";

    /** Pages the site answers, by URL; others are not found. */
    private static final Map<String, String> pages = new HashMap<String, String>();

    /** Each request the site got: its URL and Cookie header. */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startSite() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            // A request sent to a proxy names the absolute URL, so the URI here is the full URL
            // and can be looked up in pages directly.
            String url = exchange.getRequestURI().toString();
            // A missing Cookie header is recorded as the text null, which the cookie test compares
            // against.
            requests.add(url + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            String page = pages.get(url);
            // A length of -1 means no body, so a page that is not found answers 404 with nothing
            // after it; the pages are ASCII, so the character count equals the byte count.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length());
            if (page != null) exchange.getResponseBody().write(page.getBytes("US-ASCII"));
            exchange.close();
        });
        // This more specific context takes every path under the download folder. A length of 0
        // starts a chunked body, and the 2048 bytes are flushed before the exception leaves the
        // body without its ending, which the client reports as a premature end.
        site.createContext("/MinecraftDownload/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[2048]);
            exchange.getResponseBody().flush();
            throw new IOException("The download breaks off here.");
        });
        site.start();
        // The download host is reached through the HTTPS proxy setting, in plain HTTP.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Rebuilds the URL as http with the same host and file, and reads https.proxyPort
                // at each open, so a test that changes the property reroutes the downloads that
                // follow; any protocol other than https returns null and keeps its default
                // handler.
                return new URL("http", url.getHost(), url.getFile()).openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", Integer.getInteger("https.proxyPort"))));
            }
        });
        // Plain HTTP requests for any host are sent to the local site.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
        // Binding to port 0 and closing again yields a port with nothing listening, so HTTPS
        // requests are refused, as for a download host out of reach.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + closed.getLocalPort());
    }

    @Before
    public void resetSite() {
        pages.clear();
        requests.clear();
        // The home page lists two map links; the second name checks that entities are decoded.
        pages.put(SITE, "<a href=\"play.jsp?user=alice&id=1\">Castle</a>\n"
                + "<a href=\"play.jsp?user=alice&id=2\">Pixel &lt;art&gt;</a>\n");
        // Server list with markup inside the link and text after it, which the picker keeps in the
        // item.
        pages.put(SITE + "servers.jsp", "<a href=\"play.jsp?server=3f6a\"><b>Builders &lt;24/7&gt;</b></a> 5 players\n"
                + "<a href=\"play.jsp?server=9c1d\"><b>Freebuild</b></a>\n");
        // Parameters of the first server, read by Go! into the applet.
        pages.put(BUILDERS, "<param name=\"username\" value=\"alice\">\n<param name=\"server\" value=\"builders.example\">\n"
                + "<param name=\"port\" value=\"25565\">\n<param name=\"mppass\" value=\"7a9b\">\n");
        // The bare play page, fetched when the URL field is blank, gives only a user name.
        pages.put(SITE + "play.jsp", "<param name=\"username\" value=\"bob\">\n");
        // Same relative path as the launcher uses, so each test starts with no bookmarks.
        new File("bookmarks.properties").delete();
    }

    @After
    public void closeWindows() {
        // Disposes every window, including any a failed test left open.
        for (Window window : Window.getWindows()) window.dispose();
    }

    @Test
    public void startRunsThePickerThenTheGameAndTheMap() throws Exception {
        // Threads that exist already, so the map updater started here can be told apart from
        // earlier ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The argument is the login cookie; the update check finds HTTPS refused and goes on.
        Main.main(new String[] {"c00k1e"});
        ServerDialog picker = until(() -> showing(w -> w instanceof ServerDialog));
        select(picker, "servers", "Builders <24/7> 5 players");
        click(picker, "Go!");
        Main game = until(() -> showing(w -> w instanceof Main));
        // The game applet shows user, server and port from the parameters Go! put in.
        until(() -> find(game, c -> c instanceof Label && ((Label) c).getText().equals("alice on builders.example:25565")));
        // The map frame's title shows the starting mode and zoom.
        JFrame mapFrame = until(() -> showing(w -> w instanceof JFrame && ((JFrame) w).getTitle().equals("Mode: Normal   Zoom: 2")));
        assertTrue(find(mapFrame, c -> c instanceof MapPanel) != null);
        // Closing the map frame on the event thread runs the launcher's listener, which stops the
        // map panel.
        SwingUtilities.invokeAndWait(() -> mapFrame.dispatchEvent(new WindowEvent(mapFrame, WindowEvent.WINDOW_CLOSING)));
        // Passes once no Map Updater thread started by this test is left, so stopping the panel
        // must end that thread.
        until(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("Map Updater") && !before.contains(thread)) return false;
            }
            return true;
        });
        game.dispose();
    }

    @Test
    public void updateGoesOnWhenTheDownloadHostIsOutOfReach() throws IOException {
        File jar = new File("lib/minecraft.jar");
        jar.getParentFile().mkdirs();
        // An empty jar with a known modification time.
        new FileOutputStream(jar).close();
        long modified = jar.lastModified();
        new UpdateDialog(new Main(null));
        // An unchanged time shows that the jar was not rewritten when the host could not be
        // reached.
        assertEquals(modified, jar.lastModified());
    }

    @Test
    public void aDownloadThatBreaksOffIsReportedAndLeavesNoPartOfTheJar() throws Exception {
        File jar = new File("lib/minecraft.jar");
        jar.getParentFile().mkdirs();
        // No jar to start with, so any file left afterwards would be part of the broken download.
        jar.delete();
        String closed = System.getProperty("https.proxyPort");
        // Points HTTPS at the local site so the download reaches the handler that breaks off.
        System.setProperty("https.proxyPort", System.getProperty("http.proxyPort"));
        // The launcher quits after its message; here that quit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                // Only exit is refused; every other permission passes, since super is not called.
                if (permission.getName().startsWith("exitVM")) throw new SecurityException("quits");
            }
        });
        try {
            // On its own thread, as the error message is modal and the test thread must answer it.
            Thread thread = new Thread(() -> new UpdateDialog(new Main(null)));
            thread.start();
            assertEquals("Error downloading latest JAR version: java.io.IOException: Premature EOF\n"
                         + "The application will now quit. It will try again when restarted.", answer(null, JOptionPane.OK_OPTION));
            // Bounded so a dialog that never returns cannot hang the run.
            thread.join(10000);
            assertFalse(jar.exists());
        } finally {
            // Restored even on failure, as both the security manager and the proxy port are global
            // to the JVM.
            System.setSecurityManager(null);
            System.setProperty("https.proxyPort", closed);
        }
    }

    @Test
    public void pickerListsMapsAndServersByName() {
        ServerDialog picker = openPicker(new MainApplet());
        // Entities are decoded, so the second map reads with angle brackets.
        assertEquals(Arrays.asList("Castle", "Pixel <art>"), items(picker, "maps"));
        // Bold tags are dropped and the text after the link is kept.
        assertEquals(Arrays.asList("Builders <24/7> 5 players", "Freebuild"), items(picker, "servers"));
        picker.dispose();
    }

    @Test
    public void bookmarksAreAddedEditedAndDeletedAndKeptAcrossStarts() {
        ServerDialog picker = openPicker(new MainApplet());
        // Add asks for a name and then a URL, in two input panes.
        click(picker, "Add");
        answer("Home", JOptionPane.OK_OPTION);
        answer("http://home.example/play.jsp", JOptionPane.OK_OPTION);
        // Polled, as the bookmark is saved on the event thread after the second pane closes.
        until(() -> Main.getBookmarks().equals(Collections.singletonMap("Home", "http://home.example/play.jsp")));
        select(picker, "bookmarks", "Home");
        // Edit asks only for a new URL; the name stays.
        click(picker, "Edit");
        answer("http://home.example/new.jsp", JOptionPane.OK_OPTION);
        until(() -> Main.getBookmarks().equals(Collections.singletonMap("Home", "http://home.example/new.jsp")));
        picker.dispose();

        // A new picker reads the file again, so the edit must have reached disk.
        picker = openPicker(new MainApplet());
        select(picker, "bookmarks", "Home");
        // Selecting a bookmark fills the URL field with its URL.
        assertEquals("http://home.example/new.jsp", url(picker).getText());
        // Delete shows no pane here; it removes the bookmark at once.
        click(picker, "Delete");
        until(() -> Main.getBookmarks().isEmpty());
        picker.dispose();
    }

    @Test
    public void bookmarkNamesInUseAreRefusedEmptyOnesAddNothingAndTheListStaysSorted() {
        Main.saveBookmark("Home", "http://home.example/");
        ServerDialog picker = openPicker(new MainApplet());
        click(picker, "Add");
        answer("Home", JOptionPane.OK_OPTION);
        // A name already saved brings a message, after which the name is asked for again.
        assertEquals("That name is already in use. Please choose another.", answer(null, JOptionPane.OK_OPTION));
        // An empty name ends the add with nothing saved.
        answer("", JOptionPane.OK_OPTION);
        click(picker, "Add");
        // Cancel on the name pane also saves nothing.
        answer(null, JOptionPane.CANCEL_OPTION);
        click(picker, "Add");
        answer("Arena", JOptionPane.OK_OPTION);
        answer("http://arena.example/", JOptionPane.OK_OPTION);
        // The saved bookmarks come back sorted by name, as they are read into a sorted map.
        until(() -> new ArrayList<String>(Main.getBookmarks().keySet()).equals(Arrays.asList("Arena", "Home")));
        assertEquals(Arrays.asList("Arena", "Home"), items(picker, "bookmarks"));
        picker.dispose();
    }

    @Test
    public void goPutsTheSelectedServersParametersIntoTheApplet() {
        MainApplet applet = new MainApplet();
        ServerDialog picker = openPicker(applet);
        select(picker, "maps", "Castle");
        select(picker, "servers", "Builders <24/7> 5 players");
        // Selecting a server puts its play page in the URL field.
        assertEquals(BUILDERS, url(picker).getText());
        // Selecting in one list clears the selection in the other.
        assertEquals(-1, list(picker, "maps").getSelectedIndex());
        click(picker, "Go!");
        until(() -> !picker.isShowing());
        // Each value comes from the param tag with the same name on the server's page.
        assertEquals("alice", applet.getParameter("username"));
        assertEquals("builders.example", applet.getParameter("server"));
        assertEquals("25565", applet.getParameter("port"));
        assertEquals("7a9b", applet.getParameter("mppass"));
    }

    @Test
    public void goShowsAnErrorForAPageNotFoundSendsTheCookieToTheSiteAloneAndTakesBlankAsPlay() {
        MainApplet applet = new MainApplet();
        ServerDialog picker = openPicker(applet);
        // Two hosts outside the site, including one that only ends in the same letters, then a
        // page that is not found on the bare domain and on a subdomain.
        String[] urls = {"http://other.example/play.jsp", "http://notminecraft.net/play.jsp",
                         "http://minecraft.net/missing.jsp", "http://sub.minecraft.net/missing.jsp"};
        for (String url : urls) {
            go(picker, url);
            // Every such URL brings the same message and leaves the picker open.
            assertEquals("Could not parse the necessary parameters. Is the URL right?", answer(null, JOptionPane.OK_OPTION));
            assertTrue(picker.isShowing());
        }
        // A blank field is taken as the site's play page.
        go(picker, "  ");
        until(() -> !picker.isShowing());
        assertEquals("bob", applet.getParameter("username"));
        // The two list fetches made on opening come first. The cookie goes to the site's domain
        // and its subdomains, and the other two hosts get none.
        assertEquals(Arrays.asList(SITE + " _lgn=c00k1e", SITE + "servers.jsp _lgn=c00k1e", urls[0] + " null",
                                   urls[1] + " null", urls[2] + " _lgn=c00k1e", urls[3] + " _lgn=c00k1e",
                                   SITE + "play.jsp _lgn=c00k1e"), requests);
    }

    @Test
    public void listsThatCannotBeFetchedGoSinglePlayer() throws Exception {
        // With no pages, both list fetches get 404.
        pages.clear();
        Thread thread = new Thread(() -> new ServerDialog(new Main("c00k1e"), new MainApplet()));
        thread.start();
        // The picker reports the failure and returns, so its thread must end.
        assertEquals("Could not retrieve server list. Going single-player.", answer(null, JOptionPane.OK_OPTION));
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    /* Open the picker from another thread, as it is modal, and wait until it shows. */
    private static ServerDialog openPicker(MainApplet applet) {
        new Thread(() -> new ServerDialog(new Main("c00k1e"), applet)).start();
        return until(() -> showing(w -> w instanceof ServerDialog));
    }

    /* Type a URL in the picker and press Go!. */
    private static void go(ServerDialog picker, String url) {
        url(picker).setText(url);
        click(picker, "Go!");
    }

    /* Press a button; later, as it may open a modal option pane. */
    private static void click(Container root, String text) {
        JButton button = find(root, c -> c instanceof JButton && ((JButton) c).getText().equals(text));
        SwingUtilities.invokeLater(() -> button.doClick());
    }

    /* Answer the option pane that comes up, with the input given, and return its message. */
    private static String answer(String input, int option) {
        // Looks through every showing window for an option pane inside it.
        JOptionPane pane = until(() -> {
            for (Window window : Window.getWindows()) {
                JOptionPane found = window.isShowing() ? find(window, c -> c instanceof JOptionPane) : null;
                if (found != null) return found;
            }
            return null;
        });
        // Read before answering, as the pane goes away afterwards.
        String message = pane.getMessage().toString();
        try {
            // On the event thread; the input is set before the value, since setting the value
            // closes the pane. A null input leaves message panes as they are.
            SwingUtilities.invokeAndWait(() -> {
                if (input != null) pane.setInputValue(input);
                pane.setValue(option);
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Waits until the pane is gone so that a later answer cannot find it again.
        until(() -> !pane.isShowing());
        return message;
    }

    @SuppressWarnings("rawtypes")
    private static JList list(ServerDialog picker, String name) {
        // The picker's lists are told apart by component name.
        return find(picker, c -> c instanceof JList && name.equals(c.getName()));
    }

    private static void select(ServerDialog picker, String list, String item) {
        // Changes the selection as a user would, firing the list's selection listeners; false
        // means no scrolling.
        list(picker, list).setSelectedValue(item, false);
    }

    private static List<Object> items(ServerDialog picker, String name) {
        ListModel<?> model = list(picker, name).getModel();
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < model.getSize(); i++) items.add(model.getElementAt(i));
        return items;
    }

    private interface Match {
        boolean matches(Component component);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container root, Match match) {
        for (Component component : root.getComponents()) {
            if (match.matches(component)) return (T) component;
            if (component instanceof Container) {
                T found = find((Container) component, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Window> T showing(Match match) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && match.matches(window)) return (T) window;
        }
        return null;
    }

    private static JTextField url(ServerDialog picker) {
        // The first text field found is taken as the URL field.
        return find(picker, c -> c instanceof JTextField);
    }

    /* Wait up to ten seconds for the condition to give something other than null or false. */
    @SuppressWarnings("unchecked")
    static <T> T until(Callable<?> condition) {
        try {
            // Checks every 50 ms until the deadline; null and Boolean.FALSE keep it waiting, and
            // any other value, Boolean.TRUE included, is returned.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                Object result = condition.call();
                if (result != null && !Boolean.FALSE.equals(result)) return (T) result;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }
}
