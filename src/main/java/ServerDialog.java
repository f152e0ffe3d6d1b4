/*
 * Shows a modal dialog for choosing a server, then loads the chosen page's connection values into
 * the applet. The constructor fetches two pages with the login cookie, scrapes map and server
 * links into name-to-URL maps, and loads the saved bookmarks. It shows them in three
 * single-selection lists that share one selection listener, which copies the picked entry's URL
 * into the text field. The Go button, the Enter key or a double-click passes that field to
 * goForIt, which fetches the page and copies named form values into the applet. Bookmark edits
 * update the shared map, the list model and the saved store together.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog that lets the user choose which server to connect to.
 */
@SuppressWarnings("serial")
public class ServerDialog extends JDialog {
    
    /**
     * Parameters to parse from the given page.
     */
    private static final String[] PARAMETERS = new String[] {
        "username", "sessionid", "loadmap_user", "loadmap_id",
        "server", "port", "mppass"
    };
    
    /**
     * List model containing the string values of bookmarks.
     */
    private static class BookmarkListModel extends AbstractListModel {
        
        /**
         * Names of all bookmarks.
         */
        private List<String> bookmarks;
        
        /**
         * Constructs a new model containing the given bookmarks.
         * 
         * @param   bookmarks   Map of bookmark names to URLs
         */
        BookmarkListModel(Map<String, String> bookmarks) {
            // Copies the key set into a new list, so later edits here do not touch the map. The
            // initial order is the map's iteration order, and the list is only sorted once add
            // runs.
            this.bookmarks = new ArrayList<String>(bookmarks.keySet());
        }

        /* (non-Javadoc)
         * @see javax.swing.ListModel#getElementAt(int)
         */
        @Override
        public Object getElementAt(int i) {
            // Indexes the list directly, so an index outside 0 to size minus one throws
            // IndexOutOfBoundsException from List.get.
            return this.bookmarks.get(i);
        }

        /* (non-Javadoc)
         * @see javax.swing.ListModel#getSize()
         */
        @Override
        public int getSize() {
            return this.bookmarks.size();
        }
        
        /**
         * Adds a new bookmark with the given name. The list is automatically sorted.
         * 
         * @param   name    Name of the bookmark
         */
        public void add(String name) {
            // Appends the name, then sorts the whole list so the new entry lands in alphabetical
            // order.
            this.bookmarks.add(name);
            Collections.sort(this.bookmarks);
            // Sorting can move every entry, so the change is reported from the start of the list
            // rather than for one row.
            fireContentsChanged(this, 0, getSize());
        }
        
        /**
         * Removes the bookmark at the given index.
         * 
         * @param   i   Index to remove
         */
        public void remove(int i) {
            // Because the argument is an int, this calls List.remove(int) and removes by position,
            // not by value.
            this.bookmarks.remove(i);
            fireContentsChanged(this, 0, getSize());
        }
    }
    
    /**
     * Constructs and shows a new dialog. Parses the "Your Maps" and "Servers"
     * from http://www.minecraft.net/ in addition to any bookmarks the
     * user has saved. Then shows a modal window for the user to pick a server
     * to connect to.
     * 
     * @param   main        {@link Main} object that gets the web response
     * @param   applet      {@link MainApplet} to put connection settings in
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ServerDialog(final Main main, final MainApplet applet) {
        // The true flag makes the dialog modal, so setVisible(true) at the end of this constructor
        // blocks until the dialog is hidden.
        super(main, "Select a Server", true);
        final Map<String, String> maps;
        final Map<String, String> servers;
        final Map<String, String> bookmarks;
        // An IOException from either fetch or from loading bookmarks ends construction here,
        // before any component is built, so the dialog is never shown.
        try {
            maps = parseMaps(getPage("http://www.minecraft.net/", main.getLoginCookie()));
            servers = parseServers(getPage("http://www.minecraft.net/servers.jsp", main.getLoginCookie()));
            bookmarks = Main.getBookmarks();
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Could not retrieve server list. Going single-player.");
            return;
        }
        // The keys must match the names given to the three JLists through setName, because the
        // selection listener uses a list's name to find its map.
        final Map<String, Map<String, String>> lists = new HashMap<String, Map<String, String>>();
        lists.put("maps", maps);
        lists.put("servers", servers);
        lists.put("bookmarks", bookmarks);
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        final JTextField url = new JTextField(50);
        Box horizontal = Box.createHorizontalBox();
        horizontal.add(new JLabel("Your Maps:"));
        horizontal.add(Box.createHorizontalGlue());
        contentPane.add(horizontal);
        contentPane.add(Box.createVerticalStrut(5));
        // Built once from the key array, whose entries come out of the TreeMap in sorted order.
        // This list is never updated afterwards.
        final JList mapList = new JList(maps.keySet().toArray());
        contentPane.add(new JScrollPane(mapList));
        mapList.setName("maps");
        mapList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        contentPane.add(Box.createVerticalStrut(5));
        horizontal = Box.createHorizontalBox();
        horizontal.add(new JLabel("Servers:"));
        horizontal.add(Box.createHorizontalGlue());
        contentPane.add(horizontal);
        contentPane.add(Box.createVerticalStrut(5));
        final JList serverList = new JList(servers.keySet().toArray());
        contentPane.add(new JScrollPane(serverList));
        serverList.setName("servers");
        serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        contentPane.add(Box.createVerticalStrut(5));
        horizontal = Box.createHorizontalBox();
        horizontal.add(new JLabel("Bookmarks:"));
        horizontal.add(Box.createHorizontalGlue());
        final JButton addButton = new JButton("Add");
        horizontal.add(addButton);
        horizontal.add(Box.createHorizontalStrut(5));
        final JButton editButton = new JButton("Edit");
        horizontal.add(editButton);
        horizontal.add(Box.createHorizontalStrut(5));
        final JButton deleteButton = new JButton("Delete");
        horizontal.add(deleteButton);
        contentPane.add(horizontal);
        contentPane.add(Box.createVerticalStrut(5));
        // The model holds only bookmark names, and the bookmarks map holds their URLs, so every
        // add, edit or delete must update both.
        final BookmarkListModel bookmarkListModel = new BookmarkListModel(bookmarks);
        final JList bookmarkList = new JList(bookmarkListModel);
        contentPane.add(new JScrollPane(bookmarkList));
        bookmarkList.setName("bookmarks");
        bookmarkList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        contentPane.add(Box.createVerticalStrut(5));
        horizontal = Box.createHorizontalBox();
        horizontal.add(new JLabel("<html>Choose a server above or paste a <code>play.jsp</code>" +
                                  " URL below. Leave blank to generate a level.</html>"));
        horizontal.add(Box.createHorizontalGlue());
        contentPane.add(horizontal);
        contentPane.add(Box.createVerticalStrut(5));
        horizontal = Box.createHorizontalBox();
        horizontal.add(new JLabel("URL:"));
        horizontal.add(Box.createHorizontalStrut(5));
        horizontal.add(url);
        contentPane.add(horizontal);
        contentPane.add(Box.createVerticalStrut(5));
        horizontal = Box.createHorizontalBox();
        horizontal.add(Box.createHorizontalGlue());
        final JButton ok = new JButton("Go!");
        horizontal.add(ok);
        horizontal.add(Box.createHorizontalGlue());
        contentPane.add(horizontal);
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String name;
                // Asks again while the name is already taken. Cancelling (null) or entering an
                // empty name ends the loop, and the next check returns without adding anything.
                do {
                    name = JOptionPane.showInputDialog(addButton, "Enter a name for the bookmark:");
                    if (name != null && bookmarks.containsKey(name)) {
                        JOptionPane.showMessageDialog(addButton, "That name is already in use. Please choose another.");
                    }
                } while (name != null && !name.isEmpty() && bookmarks.containsKey(name));
                if (name == null || name.isEmpty()) return;
                String nextURL;
                // Asks again on an empty URL. Cancelling returns before anything is stored, so the
                // chosen name is dropped.
                do {
                    nextURL = JOptionPane.showInputDialog(addButton, "Enter the URL for the bookmark:");
                } while (nextURL != null && nextURL.isEmpty());
                if (nextURL == null) return;
                // The map is filled before the model, so the URL is already present if the new row
                // is selected and the listener looks it up.
                bookmarks.put(name, nextURL);
                bookmarkListModel.add(name);
                bookmarkList.clearSelection();
                Main.saveBookmark(name, nextURL);
            }
        });
        editButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // getSelectedIndex returns -1 when nothing is selected, and this check then
                // returns early.
                int i = bookmarkList.getSelectedIndex();
                if (i < 0 || i >= bookmarkListModel.getSize()) return;
                String name = (String) bookmarkListModel.getElementAt(i);
                String nextURL = bookmarks.get(name);
                do {
                    // The prompt is prefilled with the current URL. Only the map changes here,
                    // because the name shown in the list stays the same.
                    nextURL = JOptionPane.showInputDialog(addButton, "Enter the URL for the bookmark:", nextURL);
                } while (nextURL != null && nextURL.isEmpty());
                if (nextURL == null) return;
                bookmarks.put(name, nextURL);
                bookmarkList.clearSelection();
                Main.saveBookmark(name, nextURL);
            }
        });
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int i = bookmarkList.getSelectedIndex();
                if (i < 0 || i >= bookmarkListModel.getSize()) return;
                String name = (String) bookmarkListModel.getElementAt(i);
                // The map entry is removed by name and the model entry by index. Both refer to the
                // same bookmark because the name was read from that index.
                bookmarks.remove(name);
                bookmarkListModel.remove(i);
                bookmarkList.clearSelection();
                // Passes null as the URL, unlike the add and edit handlers, which pass the new
                // URL.
                Main.saveBookmark(name, null);
            }
        });
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                goForIt(main, applet, url.getText());
            }
        });
        // One listener serves all three lists. Clearing the other lists' selections fires this
        // listener again for them with no selected value, and the null check below ends those
        // calls.
        ListSelectionListener listener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                JList list = (JList) evt.getSource();
                Object selected = list.getSelectedValue();
                if (selected == null) return;
                // Looks up the map by the list's component name. For example, "servers" gives the
                // servers map, so the field receives that server's play.jsp URL.
                Map<String, String> map = lists.get(list.getName());
                url.setText(map.get(selected));
                if (list != mapList) mapList.clearSelection();
                if (list != serverList) serverList.clearSelection();
                if (list != bookmarkList) bookmarkList.clearSelection();
            }
        };
        // On a double-click the first click has already selected the entry and filled the URL
        // field, so the field's text is what gets used.
        MouseListener ml = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() == 2) {
                    goForIt(main, applet, url.getText());
                }
            }
        };
        mapList.addListSelectionListener(listener);
        mapList.addMouseListener(ml);
        serverList.addListSelectionListener(listener);
        serverList.addMouseListener(ml);
        bookmarkList.addListSelectionListener(listener);
        bookmarkList.addMouseListener(ml);
        // Makes Enter anywhere in the dialog trigger the Go button.
        getRootPane().setDefaultButton(ok);
        add(contentPane);
        pack();
        // A null argument centers the dialog on the screen.
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    /* Given a URL, parse its parameters and put them in the applet. */
    private void goForIt(Main main, MainApplet applet, String text) {
        try {
            String url = text.trim();
            // A blank field falls back to the plain play page, which matches the dialog's hint
            // that leaving it blank generates a level.
            if (url.isEmpty()) url = "http://www.minecraft.net/play.jsp";
            parseParameters(applet, getPage(url, main.getLoginCookie()));
            // The dialog is hidden only after parsing succeeds, which ends the modal wait in the
            // constructor. On failure the dialog stays open so the user can try another URL.
            setVisible(false);
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Could not parse the necessary parameters. Is the URL right?");
        }
    }
    
    /* Retrieve the page with the given url. This is used for getting maps,
     * servers, and the final "play.jsp" page.
     */
    private String getPage(String url, String loginCookie) throws IOException {
        StringBuilder page = new StringBuilder();
        URL pageURL = new URL(url);
        URLConnection con = pageURL.openConnection();
        // The login cookie is attached only when the host is minecraft.net or one of its
        // subdomains.
        if (isLoginHost(pageURL)) {
            con.addRequestProperty("Cookie", "_lgn=" + loginCookie);
        }
        con.setDoInput(true);
        con.connect();
        // Try-with-resources closes the reader even if a read fails. The page is read in chunks of
        // up to 4096 characters, using the platform's default charset because no charset is given.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                                                    con.getInputStream()))) {
            char[] buffer = new char[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                page.append(buffer, 0, read);
            }
        }
        return page.toString();
    }
    
    /* Whether the login cookie belongs to the host of the given url. */
    private static boolean isLoginHost(URL url) {
        // Lower-cases with a fixed locale so that the comparison does not change under locales
        // with special casing rules. The dot in the suffix test keeps a host such as
        // "xminecraft.net" from matching.
        String host = url.getHost().toLowerCase(Locale.ENGLISH);
        return host.equals("minecraft.net") || host.endsWith(".minecraft.net");
    }
    
    /* Decode a server's name from the server JSP. */
    private String decodeServerName(String encodedName) {
        // Only the two entities for angle brackets are decoded, so any other entity stays as
        // written. These patterns contain no regex metacharacters, so replaceAll treats them
        // literally.
        return encodedName.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
    }
    
    /* Parse "Your Maps" from http://www.minecraft.net/ */
    private Map<String, String> parseMaps(String text) {
        Map<String, String> servers = new TreeMap<String, String>();
        int index = text.indexOf("<a href=\"");
        while (index != -1) {
            // Each pass searches from the previous position, so every link is read once. The loop
            // ends when no further play.jsp?user= link exists.
            index = text.indexOf("play.jsp?user=", index);
            if (index == -1) break;
            // The URL runs from "play.jsp" up to the closing quote. If that quote or the later
            // "</a>" is missing, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            String serverURL = text.substring(index, text.indexOf("\"", index));
            // Moves past the end of the anchor tag, so the name is the link text up to "</a>".
            index = text.indexOf(">", index) + ">".length();
            String serverName = text.substring(index, text.indexOf("</a>", index));
            // Keyed by the decoded name, so a repeated name keeps the URL that appears later in
            // the page.
            servers.put(decodeServerName(serverName),
                        "http://www.minecraft.net/" + serverURL);
        }
        return servers;
    }
    
    /* Parse "Servers" from http://www.minecraft.net/servers.jsp */
    private Map<String, String> parseServers(String text) {
        Map<String, String> servers = new TreeMap<String, String>();
        int index = text.indexOf("<a href=\"");
        while (index != -1) {
            index = text.indexOf("play.jsp?server=", index);
            if (index == -1) break;
            String serverURL = text.substring(index, text.indexOf("\"", index));
            index = text.indexOf("<b>", index) + "<b>".length();
            // The name starts as the bold text inside the link. For example, '<a
            // href="play.jsp?server=abc"><b>Cave</b></a> 3/20' followed by a newline gives "Cave
            // 3/20" mapped to the site root plus "play.jsp?server=abc".
            String serverName = text.substring(index, text.indexOf("</b>", index));
            index = text.indexOf("</a>", index) + "</a>".length();
            // Appends whatever follows the link up to the end of its line, so the text after the
            // link becomes part of the key.
            serverName += text.substring(index, text.indexOf('\n', index));
            servers.put(decodeServerName(serverName),
                        "http://www.minecraft.net/" + serverURL);
        }
        return servers;
    }
    
    /* Parse the parameters like username and sessionid from a page. */
    private void parseParameters(MainApplet applet, String text) {
        // For each known parameter, finds its first name="..." attribute and then the next
        // value="..." after it. Parameters not found in the page are skipped, so the applet
        // receives no value for them from this page.
        for (String parameter : PARAMETERS) {
            int index = text.indexOf("name=\"" + parameter + "\"");
            if (index != -1) {
                index = text.indexOf("value=\"", index) + "value=\"".length();
                String value = text.substring(index, text.indexOf("\"", index));
                // Values include session ids and passes, so only the name is logged.
                System.out.println(parameter);
                applet.putParameter(parameter, value);
            }
        }
    }
}
