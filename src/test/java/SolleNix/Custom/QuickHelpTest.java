/*
 * JUnit tests that drive QuickHelp end to end against the sample helpset, opening it from a
 * folder, from a class loader or through main, and then inspecting the window the help broker
 * presents. Each test reaches that window through the DefaultHelpBroker's window presentation and
 * walks its Swing tree with find and edge to check the toolbar, status label, viewer font and link
 * handling. The Preferences node for QuickHelp's package is shared state: it is cleared before
 * each test and read back to check saved bounds. Every frame is disposed after each test.
 */
package SolleNix.Custom;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.help.CSH;
import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs under a display (xvfb-run), with sample/ on the class path and stubs/ first on PATH (see pom.xml)
public class QuickHelpTest
{
	/**
	 * Relative to the working directory; it holds sample.hs, map.jhm, toc.xml, intro.html and
	 * links.html, which tree copies.
	 */
	private static final File sample = new File("sample");
	/**
	 * maximizingsavesbounds expects QuickHelp to store the window bounds here under the keys x, y,
	 * w and h.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(QuickHelp.class);

	@Before
	public void clearprefs() throws Exception
	{
		// Without this, bounds or a font stored by an earlier test would change how a new window
		// opens, and the restore checks would pass or fail by test order.
		prefs.clear();
	}

	@After
	public void closewindows()
	{
		// Disposing hides the frames, so mainopenshelpsetofmanifest, which picks frames by
		// isVisible, does not pick up a window left by another test.
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	// A folder whose subfolder holds the sample zipped, as zipped.hs, under a name that isn't .jar
	private static File tree() throws Exception
	{
		// The result of mkdirs is ignored; a second run just overwrites help.bin.
		File dir = new File("target/tree"), sub = new File(dir, "sub");
		sub.mkdirs();
		// Only the helpset file is renamed, to zipped.hs; the other entries keep their sample
		// names, which is why the tests ask QuickHelp for "zipped".
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sub, "help.bin")));
		for (String name : new String[] { "sample.hs", "map.jhm", "toc.xml", "intro.html", "links.html" })
		{
			zip.putNextEntry(new ZipEntry(name.equals("sample.hs") ? "zipped.hs" : name));
			zip.write(Files.readAllBytes(new File(sample, name).toPath()));
		}
		// Closing writes the zip's central directory; without it the archive could not be read as
		// a class path entry.
		zip.close();
		return dir;
	}

	// Waits for what the event thread has queued
	private static void settle() throws Exception
	{
		// invokeAndWait returns only after every event queued before this empty task has run.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	private static QuickHelp shown(QuickHelp qh)
	{
		qh.show();
		return qh;
	}

	private static JFrame frame(QuickHelp qh)
	{
		// The cast assumes the broker presents its help in a JFrame; a dialog would throw
		// ClassCastException here.
		return (JFrame) ((DefaultHelpBroker) qh.getHelpBroker()).getWindowPresentation().getHelpWindow();
	}

	private static Component edge(JFrame f, String where)
	{
		// Returns null when nothing occupies that region, which
		// foldersearchesbelowonlywithselfandsub asserts for PAGE_START.
		return ((BorderLayout) f.getContentPane().getLayout()).getLayoutComponent(where);
	}

	// The first component of a type below a container, depth first
	private static <T> T find(Container c, Class<T> type)
	{
		for (Component comp : c.getComponents())
		{
			// A component that matches is returned before its children are searched; a leaf that
			// does not match yields null and the loop moves on.
			T found = type.isInstance(comp) ? type.cast(comp) : comp instanceof Container ? find((Container) comp, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void mainopenshelpsetofmanifest() throws Exception
	{
		QuickHelp.main(new String[0]);
		settle();
		JFrame f = null;
		// If no visible frame has this title, f stays null and the next line fails with a
		// NullPointerException.
		for (Frame each : Frame.getFrames()) if (each.isVisible() && each.getTitle().equals("QuickHelp sample")) f = (JFrame) each;
		assertEquals("intro", find(f.getContentPane(), JHelp.class).getModel().getCurrentID().id);
		assertNotNull(find((Container) edge(f, BorderLayout.PAGE_START), JComboBox.class));
		assertNotNull(find((Container) edge(f, BorderLayout.PAGE_START), JSpinner.class));
		assertTrue(edge(f, BorderLayout.PAGE_END) instanceof JLabel);
	}

	@Test
	public void mainwithouthelpsetends() throws Exception
	{
		// The class path holds only the code sources of QuickHelp, JavaHelp and BrowserLauncher,
		// with sample/ left out, so the child JVM finds no helpset.
		String cp = "";
		for (Class<?> c : new Class<?>[] { QuickHelp.class, HelpSet.class, edu.stanford.ejalbert.BrowserLauncher.class })
			cp += new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator;
		// A separate JVM is used so that how main ends can be observed: it must exit on its own,
		// with status 0, within 60 seconds.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp, "SolleNix.Custom.QuickHelp").inheritIO().start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// This kills a child that is still running after the timeout and has no effect if it
		// already ended.
		p.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, p.exitValue());
	}

	@Test
	public void foldersearchesbelowonlywithselfandsub() throws Exception
	{
		File dir = tree();
		// Passing true lets the search reach zipped.hs in sub; with the last argument false the
		// window has no toolbar.
		JFrame f = frame(shown(new QuickHelp(dir, true, "zipped", null, false)));
		assertTrue(f.isVisible());
		assertEquals("QuickHelp sample", f.getTitle());
		assertNull(edge(f, BorderLayout.PAGE_START));
		try
		{
			new QuickHelp(dir, false, "zipped", null, false);
			fail("found a helpset below the folder without selfandsub");
		}
		catch (Exception e) { }
		// Locale.GERMAN selects the sample's German variant, whose title is "QuickHelp Beispiel".
		assertEquals("QuickHelp Beispiel", new QuickHelp(sample, false, "sample", Locale.GERMAN, false).getHelpBroker().getHelpSet().getTitle());
	}

	@Test
	public void classloaderhelpsetshows() throws Exception
	{
		// The class loader points straight at the zip file, so a name not ending in .jar still
		// serves as a class path entry.
		URLClassLoader cl = new URLClassLoader(new URL[] { new File(tree(), "sub/help.bin").toURI().toURL() });
		assertTrue(frame(shown(new QuickHelp(cl, "zipped", null, true))).isVisible());
	}

	@Test
	public void helpactionshowstopicofsource() throws Exception
	{
		QuickHelp qh = new QuickHelp(sample, false, "sample", null, true);
		JButton button = new JButton();
		CSH.setHelpIDString(button, "links");
		// The help action opens the topic named by the source component's CSH help ID, here
		// "links".
		qh.getHelpAction().actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "help"));
		assertTrue(qh.getHelpBroker().isDisplayed());
		assertEquals("links", qh.getHelpBroker().getCurrentID().id);
	}

	@Test
	public void boundsandfontrestored() throws Exception
	{
		JFrame f = frame(new QuickHelp(sample, false, "sample", null, true));
		find(f.getContentPane(), JComboBox.class).setSelectedItem("Monospaced");
		find(f.getContentPane(), JSpinner.class).setValue(20);
		assertEquals(new Font("Monospaced", Font.PLAIN, 20), find(f.getContentPane(), JHelp.class).getContentViewer().getFont());
		f.setBounds(40, 50, 700, 500);
		// Dispatching the closing event is what lets QuickHelp store the bounds and font, which
		// the second instance below must restore.
		f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		QuickHelp qh = shown(new QuickHelp(sample, false, "sample", null, true));
		assertEquals(new Rectangle(40, 50, 700, 500), frame(qh).getBounds());
		assertEquals(new Font("Monospaced", Font.PLAIN, 20), qh.getHelpBroker().getFont());
	}

	@Test
	public void maximizingsavesbounds() throws Exception
	{
		JFrame f = frame(new QuickHelp(sample, false, "sample", null, false));
		f.setBounds(30, 40, 600, 400);
		// A change from normal to maximized must save the normal bounds (30, 40, 600, 400), not
		// the maximized ones.
		f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_STATE_CHANGED, Frame.NORMAL, Frame.MAXIMIZED_BOTH));
		assertEquals(new Rectangle(30, 40, 600, 400), new Rectangle(prefs.getInt("x", 0), prefs.getInt("y", 0), prefs.getInt("w", 0), prefs.getInt("h", 0)));
	}

	@Test
	public void statusbarshowslinkunderpointer() throws Exception
	{
		JFrame f = frame(shown(new QuickHelp(sample, false, "sample", null, true)));
		JEditorPane pane = find(f.getContentPane(), JEditorPane.class);
		URL link = new URL("http://example.org/");
		pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ENTERED, link));
		assertEquals("http://example.org/", ((JLabel) edge(f, BorderLayout.PAGE_END)).getText());
		pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.EXITED, link));
		// On exit the label is reset to a single space.
		assertEquals(" ", ((JLabel) edge(f, BorderLayout.PAGE_END)).getText());
	}

	@Test
	public void externallinkgoestobrowser() throws Exception
	{
		// The stub xdg-open placed first on PATH appends each URL it receives, followed by a
		// newline, to this file.
		File log = new File(System.getenv("XDG_OPEN_LOG"));
		log.delete();
		QuickHelp qh = shown(new QuickHelp(sample, false, "sample", null, true));
		qh.getHelpBroker().setCurrentID("links");
		JHelp help = find(frame(qh).getContentPane(), JHelp.class);
		JEditorPane pane = find(help, JEditorPane.class);
		pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL("http://example.org/")));
		// The browser launch is asynchronous, so this polls for up to 100 × 100 ms = 10 s.
		for (int i = 0; i < 100 && log.length() == 0; i++) Thread.sleep(100);
		settle();
		assertEquals("http://example.org/\n", Files.readString(log.toPath()));
		// An external link must leave the viewer on links.html.
		assertTrue(help.getModel().getCurrentURL().toString().endsWith("/links.html"));
		// A local link is shown in the viewer
		pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL(help.getModel().getCurrentURL(), "intro.html")));
		// The navigation is queued on the event thread, so settle is needed before the URL is
		// checked.
		settle();
		assertTrue(help.getModel().getCurrentURL().toString().endsWith("/intro.html"));
	}
}
