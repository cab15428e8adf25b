/*
 * Wraps a JavaHelp help set in a frame that remembers its bounds, window state and font between
 * runs through user preferences. Each constructor ends up with a class loader and hands it to
 * finishInit, which finds the help set, registers the nested viewer UI class before the broker is
 * built, and then calls customize to restore bounds and, optionally, add font controls and a
 * status bar. The status label reaches the viewer UI through a "statusbar" client property, read
 * at construction or picked up later by a property listener. Activated links whose protocol is not
 * file, jar or ejar open in the system browser rather than in the viewer.
 */
package SolleNix.Custom;

import com.apple.eio.FileManager;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import java.util.zip.ZipFile;

import javax.help.CSH;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.help.JHelpContentViewer;
import javax.help.SwingHelpUtilities;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.ComponentUI;

public class QuickHelp
{
	
	// Preference keys
	private static final String helpx = "x", helpy = "y", helpw = "w", helph = "h", helpstate = "helpstate", helpfont = "helpfont", helpfontsize = "helpfontsize";
	
	// Defaults
	private static final int defaultx = 0, defaulty = 0, defaultw = 0, defaulth = 0, defaultwindowstate = Frame.NORMAL;
	
	// Help windows and the like
	private JFrame helpwindow;
	/**
	 * Created in finishInit; every public method and listener depends on it being set.
	 */
	private HelpBroker hb;
	/**
	 * Per-package user node shared by the window monitor and the font listeners, so values persist
	 * across runs.
	 */
	private Preferences helpprefs;
	
	// Statusbar
	private JLabel status;

	// Convenience main method
	// Looks up the Helpset attribute in the jar manifests and launches that helpset with font customization
	public static void main(String[] argv)
	{
		// Runs on the event dispatch thread because the whole help frame is built and shown from
		// here.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					ClassLoader cl = QuickHelp.class.getClassLoader();
					String helpsetname = null;
					// Every manifest on the class path is scanned, and the first one carrying a
					// Helpset attribute wins; if none has it, helpsetname stays null and is passed
					// on as the view name.
					Enumeration<URL> manifests = cl.getResources("META-INF/MANIFEST.MF");
					while (manifests.hasMoreElements())
					{
						InputStream in = manifests.nextElement().openStream();
						Manifest man = new Manifest(in);
						in.close();
						if ((helpsetname = man.getMainAttributes().getValue("Helpset")) != null) break;
					}
					// Any failure is printed, and then no window appears.
					new QuickHelp(cl, helpsetname, null, true).show();
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		});
	}
	
	public QuickHelp(File path, boolean selfandsub, String viewname, Locale locale, boolean customize) throws MalformedURLException, HelpSetException
	{
		// Set up a URL list
		ArrayList<URL> urllist = new ArrayList<URL>();
		// The given path is always on the search path, even when it is a plain file or selfandsub
		// is false.
		urllist.add(path.toURI().toURL());
		
		// If it's a directory, enumerate recursively and add all subdirectories and zip/jar files to the mix
		// We don't check that the directory only contains help jars
		if (selfandsub && path.isDirectory()) recurse(path, new FileFilter()
		{
			// A file counts as an archive only if ZipFile can open it; it is closed again at once,
			// so no handle is kept.
			public boolean accept(File test)
			{
				if (test.isDirectory()) return true;
				try { new ZipFile(test).close(); return true; }
				catch (Exception e) { }
				return false;
			}
		}, urllist);
		
		// Directories are added before their contents, so they are searched first.
		finishInit(URLClassLoader.newInstance(urllist.toArray(new URL[urllist.size()])), viewname, locale, customize);
	}

	public QuickHelp(ClassLoader classloader, String viewname, Locale locale, boolean customize) throws MalformedURLException, HelpSetException
	{
		finishInit(classloader, viewname, locale, customize);
	}
	
	// Finish construction
	private void finishInit(ClassLoader classloader, String viewname, Locale locale, boolean customize) throws MalformedURLException, HelpSetException
	{
		URL hsURL;
		// Without a locale, the default-locale lookup is used.
		if (locale != null) hsURL = HelpSet.findHelpSet(classloader, viewname, locale); else hsURL = HelpSet.findHelpSet(classloader, viewname);

		// Use our custom content viewer UI
		SwingHelpUtilities.setContentViewerUI("SolleNix.Custom.QuickHelp$ExternalLinkContentViewerUI");
		hb = new HelpSet(classloader, hsURL).createHelpBroker();
		
		// initPresentation builds the window, so getHelpWindow is not empty afterwards; the cast
		// expects the default broker to present a JFrame.
		hb.initPresentation();
		helpwindow = (JFrame) ((DefaultHelpBroker) hb).getWindowPresentation().getHelpWindow();
		// The icon is loaded through QuickHelp's own class loader, not the help set's loader.
		helpwindow.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getClassLoader().getResource("SolleNix/Custom/QuickHelp/quickhelp.png")));
		
		// Get our preferences
		helpprefs = Preferences.userNodeForPackage(getClass());
		
		// Restore window bounds and optionally add font controls and a status bar
		customize(customize);
	}
	
	// Recursive listing and filtering
	private void recurse(File dir, FileFilter filter, ArrayList<URL> list) throws MalformedURLException
	{
		// Depth-first: each entry is added before its own children, so a directory containing sub/
		// with y.jar inside yields sub, then y.jar.
		File[] files = dir.listFiles(filter);
		// An unreadable directory lists as null and is skipped
		if (files == null) return;
		for (int i = 0; i < files.length; i++)
		{
			list.add(files[i].toURI().toURL());
			if (files[i].isDirectory()) recurse(files[i], filter, list);
		}
	}
	
	// Return the HelpBroker so that various presentations and features can be attached
	public HelpBroker getHelpBroker()
	{
		return hb;
	}
	
	// Convenience action listener for context sensitive help
	public ActionListener getHelpAction()
	{
		return new CSH.DisplayHelpFromSource(hb);
	}
	
	public void show()
	{
		hb.setDisplayed(true);
	}
	
	// Customize help window sizing and layout and toolbar
	private void customize(boolean customize)
	{
		// Dispose on close
		helpwindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		// Monitor window and save the position so we can remember it
		WindowAdapter monitor = new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				// While maximized, the bounds are not overwritten, so the normal-size values
				// recorded earlier survive; only the state is saved.
				if (helpwindow.getExtendedState() != Frame.MAXIMIZED_BOTH)
				{
					helpprefs.putInt(helpx, helpwindow.getX());
					helpprefs.putInt(helpy, helpwindow.getY());
					helpprefs.putInt(helpw, helpwindow.getWidth());
					helpprefs.putInt(helph, helpwindow.getHeight());
				}
				helpprefs.putInt(helpstate, helpwindow.getExtendedState());
			}
			public void windowStateChanged(WindowEvent we)
			{
				// Records the bounds at the moment the window becomes maximized, giving
				// windowClosing values to keep.
				if (we.getNewState() == Frame.MAXIMIZED_BOTH)
				{
					helpprefs.putInt(helpx, helpwindow.getX());
					helpprefs.putInt(helpy, helpwindow.getY());
					helpprefs.putInt(helpw, helpwindow.getWidth());
					helpprefs.putInt(helph, helpwindow.getHeight());
				}
			}			
		};
		helpwindow.addWindowListener(monitor);
		helpwindow.addWindowStateListener(monitor);
		
		// Set window size and location from last time
		int tempx = helpprefs.getInt(helpx, defaultx);
		int tempy = helpprefs.getInt(helpy, defaulty);
		int tempw = helpprefs.getInt(helpw, defaultw);
		int temph = helpprefs.getInt(helph, defaulth);
		// If all four values are zero, JavaHelp's own size is kept; a stored 0,0,0,0 is treated
		// the same way.
		if (!(tempx == defaultx && tempy == defaulty && tempw == defaultw && temph == defaulth))
		{
			helpwindow.setBounds(tempx, tempy, tempw, temph);
			helpwindow.validate();
		}
		// Applied after setBounds so that leaving the maximized state returns to the restored
		// bounds.
		helpwindow.setExtendedState(helpprefs.getInt(helpstate, defaultwindowstate));
		
		// Everything past here is optional
		if (!customize) return;
		
		// Remember font
		Font f = hb.getFont();
		// The stored family and size override the broker's, while the broker's style is kept.
		hb.setFont(new Font(helpprefs.get(helpfont, f.getFamily()), f.getStyle(), helpprefs.getInt(helpfontsize, f.getSize())));
		
		// Create font customization controls
		final JComboBox fontcombobox = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		fontcombobox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie)
			{
				String fontname = (String) ie.getItem();
				if (ie.getStateChange() == ItemEvent.SELECTED)
				{
					Font f = hb.getFont();
					hb.setFont(new Font(fontname, f.getStyle(), f.getSize()));
					helpprefs.put(helpfont, fontname);
				}
			}
		});
		// Selecting the current family fires the item listener, which re-applies the font and
		// writes the family to the preferences.
		fontcombobox.setSelectedItem(hb.getFont().getFamily());
		
		// Sizes range from 0 to 128 in steps of 1, starting from the font size just restored.
		final JSpinner fontsize = new JSpinner(new SpinnerNumberModel(hb.getFont().getSize(), 0, 128, 1));
		fontsize.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				int size = ((Integer) fontsize.getValue()).intValue();
				// deriveFont keeps the current family and style and changes only the point size.
				hb.setFont(hb.getFont().deriveFont((float) size));
				helpprefs.putInt(helpfontsize, size);
			}
		});

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		// The combo box takes a relative cell and the spinner ends the row; weightx 1.0 gives the
		// spinner all spare width, and both cells stay anchored top-left.
		gbc.gridwidth = GridBagConstraints.RELATIVE; gbl.setConstraints(fontcombobox, gbc);
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER; gbl.setConstraints(fontsize, gbc);

		JPanel fontpanel = new JPanel(gbl);
		fontpanel.add(fontcombobox);
		fontpanel.add(fontsize);
		
		helpwindow.getContentPane().add(fontpanel, BorderLayout.PAGE_START);
		
		// Add a status label to the frame and hand it to the content viewer
		status = new JLabel(" ");
		status.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 5)));
		helpwindow.getContentPane().add(status, BorderLayout.PAGE_END);
		// Setting the property on the JHelp's content viewer fires the listener the viewer UI
		// registered, which hands it the label; only the first JHelp found gets it.
		for (Component comp : helpwindow.getContentPane().getComponents())
		{
			if (comp instanceof JHelp)
			{
				((JHelp) comp).getContentViewer().putClientProperty("statusbar", status);
				break;
			}
		}
	}
	
	// Global and external link support
	public static class ExternalLinkContentViewerUI extends BasicContentViewerUI
	{
		/**
		 * Stays null when customize is off, and then hover text is skipped.
		 */
		private JLabel status;
		
		// Factory method used to create the content viewer UI
		public static ComponentUI createUI(JComponent c)
		{
			// Called by Swing's UI lookup with the viewer component being built.
			return new ExternalLinkContentViewerUI((JHelpContentViewer) c);
		}
		
		public ExternalLinkContentViewerUI(JHelpContentViewer jhcv)
		{
			super(jhcv);
					
			// The label may already be attached or arrive later, so both cases are covered.
			if (jhcv.getClientProperty("statusbar") != null)
			{
				status = (JLabel) jhcv.getClientProperty("statusbar");
			}
			else
			{
				jhcv.addPropertyChangeListener("statusbar", new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent pce)
					{
						status = (JLabel) pce.getNewValue();
					}
				});
			}
		}
		
		public void hyperlinkUpdate(HyperlinkEvent he)
		{
			// ENTERED shows the link's URL; EXITED resets the label to a single space, which keeps
			// its height.
			if (status != null && he.getEventType() == HyperlinkEvent.EventType.ENTERED && he.getURL() != null)
				status.setText(he.getURL().toString());
			if (status != null && he.getEventType() == HyperlinkEvent.EventType.EXITED)
				status.setText(" ");
			
			// For external links, launch the desktop environment if possible
			if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			{
				if (status != null) status.setText(" ");
			
				final URL url = he.getURL();
				// Local help pages (file, jar, ejar) fall through to super for normal display; for
				// example, an http link goes external while jar:file:... stays in the viewer.
				if (url != null && !url.getProtocol().equalsIgnoreCase("file") && !url.getProtocol().equalsIgnoreCase("jar") && !url.getProtocol().equalsIgnoreCase("ejar"))
				{
					// Check for OSX
					if (System.getProperty("os.name").toLowerCase().startsWith("mac os x"))
					{
						try
						{
							FileManager.openURL(url.toString());
							return;
						}
						catch (Throwable t) { }
					}
					
					// Otherwise open the link with BrowserLauncher on a daemon thread
					try
					{
						// The BrowserLauncher field is built on the calling thread, so a failure
						// there is caught below and the link goes to super.
						Thread launcher = new Thread()
						{
							BrowserLauncher bl = new BrowserLauncher(null);
							public void run()
							{
								try { bl.openURLinBrowser(url.toString()); }
								catch (Throwable t) { }
							}
						};
						// Daemon so a slow or hung browser launch does not keep the JVM alive.
						launcher.setDaemon(true);
						launcher.start();
						return;
					}
					catch (Throwable t) { }
				}
			}
			// Reached by hover events, local links, and external links whose launcher could not be
			// started.
			super.hyperlinkUpdate(he);
		}
	}
	
}
