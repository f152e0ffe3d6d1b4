/*
 * Compares a remote jar with the local copy at startup. When a download is needed, it fetches the
 * jar on a background thread while a modal dialog that cannot be closed blocks the caller, then
 * tells the user and exits. The constructor connects and sets the shared file and connection
 * fields before starting the thread. run streams the body into the file, records any failure in a
 * volatile field, and hides the dialog on the event thread, which releases the constructor's
 * blocking setVisible call. If no download is needed, or the check itself fails, the constructor
 * simply returns.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class UpdateDialog extends JDialog implements Runnable
{
    private File localFile;
    private URLConnection connection;
    /**
     * Written by the downloader thread and read by the constructor after the modal dialog returns;
     * volatile makes that write visible across the two threads.
     */
    private volatile IOException downloadError;
    
    public UpdateDialog(Main main)
    {
        super(main, "Downloading Update", true);
        
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(new JLabel("Downloading update. Please wait."));
        add(panel);
        
        pack();
        setLocationRelativeTo(main);
        // Closing is ignored so the dialog cannot be dismissed while the download is still
        // running.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        try
        {
            File leftoverDirectory = new File("com");
            URL remote = new URL("https://s3.amazonaws.com/MinecraftDownload/classic/minecraft.jar");
            connection = remote.openConnection();
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.connect();
            localFile = new File("lib/minecraft.jar");

            // A leftover "com" directory forces a download and is removed afterwards
            if (leftoverDirectory.exists() || !localFile.exists() || localFile.lastModified() < connection.getLastModified())
            {
                // The thread starts before setVisible because, on a modal dialog, that call blocks
                // until run hides it; a remote last-modified of 0 (unknown) makes the age test
                // false, so an existing local file is then kept.
                new Thread(this, "Downloader").start();
                setVisible(true);

                if (leftoverDirectory.exists())
                    deleteDirectory(leftoverDirectory);
            
                if (downloadError != null)
                    JOptionPane.showMessageDialog(this, "Error downloading latest JAR version: " + downloadError.toString() + "\nThe application will now quit. It will try again when restarted.");
                else
                    JOptionPane.showMessageDialog(this, "The application will now quit. It should pick up the updated applet version when restarted.");
                // Exits after either outcome; a failed download has already removed the partial
                // file, so the next start downloads again.
                System.exit(0);
            }            
        }
        catch (IOException ioe)
        {
            // Only logged; no dialog is shown and startup carries on.
            System.err.println("Error checking for latest JAR version: " + ioe.toString());            
        }    
    }
    
    @Override
    public void run()
    {
        try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(localFile))
        {
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1)
                out.write(buffer, 0, bytesRead);
        }
        catch (IOException ioe)
        {
            System.err.println("Error downloading latest JAR version: " + ioe.toString());            
            downloadError = ioe;
            // A partly written jar would look up to date on the next start
            localFile.delete();
        }
         
        SwingUtilities.invokeLater(new Runnable() 
        {
            @Override
            public void run()
            {
                // Hiding on the event thread ends the constructor's modal wait, and happens
                // whether or not the copy failed.
                UpdateDialog.this.setVisible(false);
            }
        });
    }
    
    private void deleteDirectory(File root) throws IOException
    {
        // Clears contents depth-first, since a directory must be empty before its own delete can
        // succeed.
        for (File file : root.listFiles())
        {
            if (file.isDirectory())
                deleteDirectory(file);
            else
                file.delete();
        }

        root.delete();
    }
}
