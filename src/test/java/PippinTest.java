/*
 * Builds a fresh Pippin on the event thread before each test and disposes of it after. Files are
 * added through addInputFile or a simulated drop, and the tests then compare the input list, the
 * output list and pdb.items. The menu items are clicked on the event thread.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's jobs, through Pippin as main builds it; needs a display (Xvfb). */
public class PippinTest {
	@TempDir Path dir;
	Pippin p;

	@BeforeEach
	void start() throws Exception {
		SwingUtilities.invokeAndWait(() -> p = new Pippin());
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> p.dispose());
	}

	@Test
	void startsWithMenuAndLabelsFromTheBundle() {
		ResourceBundle r = ResourceBundle.getBundle("Pippinstrings");
		assertEquals(r.getString("appTitle"), p.getTitle());
		// The File menu must be the last one in the menu bar.
		assertSame(p.fileMenu, p.getJMenuBar().getMenu(p.getJMenuBar().getMenuCount() - 1));
		assertEquals("File", p.fileMenu.getText());
		String[] items = { "Open...", "Clear", "Save As...", "About", "Quit" };
		for(int i = 0; i < items.length; i++) assertEquals(items[i], p.fileMenu.getItem(i).getText());
		assertEquals("Smart conversion", p.smartCheckBox.getText());
		assertTrue(p.smartCheckBox.isSelected());
		assertEquals("Make PDB", p.makePdbButton.getText());
		assertTrue(p.isVisible());
	}

	@Test
	void addsFoldersThroughTheFilter() throws Exception {
		ConversionTest.write(dir, "disks/one.d64", ConversionTest.d64(ConversionTest.prg(300)));
		ConversionTest.write(dir, "disks/sub/inner.t64", new byte[100]);
		ConversionTest.write(dir, "disks/sub/notes.txt", new byte[100]);
		p.addInputFile(dir.resolve("disks").toFile());
		p.addInputFile(ConversionTest.write(dir, "tape.t64", new byte[100]));
		// A folder shows as one input line, but it is searched into subfolders, and notes.txt is
		// skipped.
		assertEquals(Arrays.asList("Folder disks", "tape.t64"), p.inputFiles.items);
		List out = p.outputFiles.items;
		assertEquals(3, out.size());
		// containsAll, because the order of a folder listing is not fixed.
		assertTrue(out.containsAll(Arrays.asList("one.t64", "inner.t64", "tape.t64")), out.toString());
		assertEquals(3, p.pdb.items.size());
	}

	@Test
	void smartConversionBoxDecides() throws Exception {
		byte[] img = ConversionTest.d64(ConversionTest.prg(300));
		File f = ConversionTest.write(dir, "one.d64", img);
		p.smartCheckBox.setSelected(false);
		p.addInputFile(f);
		p.addInputFile(ConversionTest.zip(dir));
		p.smartCheckBox.setSelected(true);
		p.addInputFile(f);
		// With the box off, the d64 and the zip entries go in unchanged. With it on, the same disk
		// becomes one.t64.
		assertEquals(Arrays.asList("one.d64", "one.d64", "TAPE.t64", "one.t64"), p.outputFiles.items);
		// Equal, not the same array, because the content is read back from the file.
		assertArrayEquals(img, ((PDBItem)p.pdb.items.get(0)).content);
	}

	@Test
	void clearEmptiesEverything() throws Exception {
		// Clearing empty lists must not fail.
		SwingUtilities.invokeAndWait(() -> p.miClear.doClick());
		// The fresh temporary folder is empty, yet it still makes an input line.
		p.addInputFile(dir.toFile());
		assertEquals(1, p.inputFiles.getSize());
		SwingUtilities.invokeAndWait(() -> p.miClear.doClick());
		assertEquals(0, p.inputFiles.getSize());
		assertEquals(0, p.outputFiles.getSize());
		assertEquals(0, p.pdb.items.size());
	}

	@Test
	void dropFromAnotherProgram() throws Exception {
		File f = ConversionTest.write(dir, "tape.t64", new byte[100]);
		boolean[] accepted = { false };
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor d) { return DataFlavor.javaFileListFlavor.equals(d); }
			public Object getTransferData(DataFlavor d) {
				// Reading data before acceptDrop fails, so the drop must accept first.
				if(!accepted[0]) throw new InvalidDnDOperationException("No drop current");
				return Arrays.asList(f, dir.toFile());
			}
		};
		// The overridden event methods let drop run without a real drag session.
		p.drop(new DropTargetDropEvent(p.drop.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() { return t; }
			public void acceptDrop(int a) { accepted[0] = true; }
			public void rejectDrop() {}
			public void dropComplete(boolean ok) {}
		});
		assertEquals(Arrays.asList("tape.t64", "Folder " + dir.toFile().getName()), p.inputFiles.items);
		// The second tape.t64 comes from inside the dropped folder.
		assertEquals(Arrays.asList("tape.t64", "tape.t64"), p.outputFiles.items);
	}

	@Test
	void aboutShowsAndOkHides() throws Exception {
		SwingUtilities.invokeAndWait(() -> p.miAbout.doClick());
		assertTrue(p.aboutBox.isVisible());
		SwingUtilities.invokeAndWait(() -> p.aboutBox.okButton.doClick());
		assertFalse(p.aboutBox.isVisible());
	}

	@Test
	void quitAsksAndNoKeepsRunning() throws Exception {
		SwingUtilities.invokeAndWait(() -> p.miQuit.doClick());
		JDialog d = null;
		// Polls for up to 5 seconds, 100 times 50 ms, for the showing question dialog.
		for(int i = 0; i < 100 && d == null; i++) {
			Thread.sleep(50);
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle().equals("Really Quit?")) d = (JDialog)w;
		}
		assertNotNull(d, "no question");
		JOptionPane q = (JOptionPane)d.getContentPane().getComponent(0);
		assertEquals("Do you really want to quit?", q.getMessage());
		// The No button is the second button in the option pane's button row.
		AbstractButton no = (AbstractButton)((java.awt.Container)q.getComponent(1)).getComponent(1);
		assertEquals("No", no.getText());
		SwingUtilities.invokeAndWait(() -> no.doClick());
		// Lets queued events run before the checks.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(d.isShowing());
		// After No the frame is still displayable and keeps EXIT_ON_CLOSE.
		assertTrue(p.isDisplayable());
		assertEquals(JFrame.EXIT_ON_CLOSE, p.getDefaultCloseOperation());
	}
}
