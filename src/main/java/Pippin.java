/*
 * Main window for collecting C64 images and saving them as one database. Users add files or
 * folders through the Open menu or by dropping them onto the input list. Each added name appears
 * on the left, and the names of the items it produced appear on the right. Every addition goes
 * through addInputFile, which copies the smart-conversion check box into the disk-image handlers
 * and passes the file to the shared PDB. Save As and the Make PDB button write everything
 * collected so far. Clear empties both lists and the PDB together, keeping them in step.
 */
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class Pippin extends JFrame implements ActionListener, DropTargetListener {
   private Font             font = new Font("serif", Font.BOLD | Font.ITALIC, 36);

   // the window itself
   static JFrame theWindow;
   
   // Resource related elements
   protected ResourceBundle resbundle;
   /**
    * Created once in the constructor and reused; its OK button only hides it.
    */
   protected AboutBox       aboutBox;

   // The menu bar for the application
    static final JMenuBar mainMenuBar = new JMenuBar();

    // The File menu items	
    protected JMenu fileMenu;
        protected JMenuItem miOpen;
        protected JMenuItem miClear;
        protected JMenuItem miSaveAs;
        /**
         * These two stay null when the desktop supplies About and Quit handlers. actionPerformed
         * reaches them only after the Open, Clear, Save As and button checks, which cover the
         * remaining sources.
         */
        protected JMenuItem miAbout;
        protected JMenuItem miQuit;
		
	/**
	 * List model behind both JLists. add fires an event for the single new index; clear fires one
	 * for the whole old range, so the views repaint.
	 */
	static class MyListModel extends AbstractListModel {
    	ArrayList items;
    	private final Pippin owner;

    	MyListModel(Pippin owner){
    		this.owner = owner;
    		items = new ArrayList();
    	}
    	/* (non-Javadoc)
    	 * @see javax.swing.ListModel#getSize()
    	 */
    	public int getSize() {
    		return items.size();
    	}

    	/* (non-Javadoc)
    	 * @see javax.swing.ListModel#getElementAt(int)
    	 */
    	public Object getElementAt(int i) {
    		return items.get(i);
    	}
    	
    	public void add(Object o) {
    		items.add(o);
    		fireIntervalAdded(this, items.size()-1, items.size()-1);
    	}
    	
    	public void clear() {
    		int s = items.size();
            try {
                items.clear();
            }
            catch(Exception x) {}
    		// The range uses the size taken before clearing; nothing is fired if the list was
    		// already empty.
    		if(s > 0) fireIntervalRemoved(this, 0, s-1);
    	}
    
    }
    
    /**
     * The input model holds one display string per added file or folder. The output model holds
     * the name of each PDB item produced.
     */
    MyListModel inputFiles = new MyListModel(this);
    MyListModel outputFiles = new MyListModel(this);
	
    public void addFileMenuItems() {
       miOpen = new JMenuItem(resbundle.getString("openItem"));
       // Uses the platform's menu shortcut modifier together with O.
       miOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
       fileMenu.add(miOpen).setEnabled(true);
        miOpen.addActionListener(this);

       miClear = new JMenuItem(resbundle.getString("clearItem"));
       fileMenu.add(miClear).setEnabled(true);
        miClear.addActionListener(this);
		
       miSaveAs = new JMenuItem(resbundle.getString("saveasItem"));
       fileMenu.add(miSaveAs).setEnabled(true);
        miSaveAs.addActionListener(this);

       // Where the platform has an application menu, About and Quit are there; elsewhere they end
       // the File menu.
       Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
       // Both actions must be supported; otherwise About and Quit are both added to the menu.
       if(desktop != null && desktop.isSupported(Desktop.Action.APP_ABOUT) && desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
          desktop.setAboutHandler(e -> handleAbout());
          // handleQuit always throws after scheduling its question. Cancelling the platform quit
          // leaves the exit decision to that dialog.
          desktop.setQuitHandler((e, response) -> {
             try { handleQuit(); }
             catch(IllegalStateException x) { response.cancelQuit(); }
          });
       }
       else {
          miAbout = new JMenuItem(resbundle.getString("aboutItem"));
          fileMenu.add(miAbout).setEnabled(true);
           miAbout.addActionListener(this);

          miQuit = new JMenuItem(resbundle.getString("quitItem"));
          fileMenu.add(miQuit).setEnabled(true);
           miQuit.addActionListener(this);
       }
		
       // mainMenuBar is static, so every window built adds its File menu to the same bar.
       mainMenuBar.add(fileMenu);
    }

    public void addMenus() {
        fileMenu = new JMenu(resbundle.getString("fileMenu"));
        addFileMenuItems();
        setJMenuBar(mainMenuBar);
    }

    JPanel topPanel = new JPanel();
    JLabel usageLabel = new JLabel();
    JCheckBox smartCheckBox = new JCheckBox();
    JPanel middlePanel = new JPanel();
    JPanel leftPanel = new JPanel();
    JPanel rightPanel = new JPanel();
    JLabel leftLabel = new JLabel();
    JLabel rightLabel = new JLabel();
    JScrollPane leftScrollPane = new JScrollPane();
    JScrollPane rightScrollPane = new JScrollPane();
    JList inputList = new JList();
    JList outputList = new JList();
    JPanel bottomPanel = new JPanel();
    JButton makePdbButton = new JButton();
	
	DropTarget drop = new DropTarget();
	PDB pdb = new PDB();
	JFileChooser fc = new JFileChooser();
	
   /**
    * The main GUI is kept simple
    */
	public Pippin() {
      super("");
      theWindow = this;
      // Closing the window exits directly, without the confirmation that Quit asks for.
      setDefaultCloseOperation(EXIT_ON_CLOSE);
      // Any failure while building the UI, such as a missing bundle key, is only printed. The
      // window is still shown, possibly incomplete.
      try {
         // Set the resource bundle from a file named after the class
         resbundle = ResourceBundle.getBundle("Pippinstrings", Locale.getDefault());
         addMenus();
         aboutBox = new AboutBox();
         
         Toolkit.getDefaultToolkit();
         
         setTitle(resbundle.getString("appTitle"));
         getContentPane().setLayout(new BorderLayout());

         // top panel with check box
         topPanel.setLayout(new FlowLayout());
         usageLabel.setText(resbundle.getString("usageHint"));
         smartCheckBox.setText(resbundle.getString("smartConversion"));
         // Checked by default to match D64Handler's default. addInputFile reads the box on each
         // addition, so toggling it affects only files added afterwards.
         smartCheckBox.setSelected(true);
         topPanel.add(smartCheckBox);
         getContentPane().add(topPanel, BorderLayout.NORTH);

         // input and output panel are in the middle
         middlePanel.setLayout(new GridLayout(1,2));

         inputList.setToolTipText(resbundle.getString("usageHint"));
         outputList.setToolTipText(resbundle.getString("usageHint"));
         // Only the input list accepts drops.
         drop.setComponent(inputList);
         drop.addDropTargetListener(this);
         
         inputList.setModel(inputFiles);
         outputList.setModel(outputFiles);
        
         leftScrollPane.getViewport().setView(inputList);
            rightScrollPane.getViewport().setView(outputList);
            leftScrollPane.setPreferredSize(new Dimension(100,300));
         
         leftLabel.setText("Input");
         rightLabel.setText("Output");
         leftPanel.setLayout(new BorderLayout());
         rightPanel.setLayout(new BorderLayout());
         leftPanel.add(leftLabel, BorderLayout.NORTH);
         leftPanel.add(leftScrollPane, BorderLayout.CENTER);
         rightPanel.add(rightLabel, BorderLayout.NORTH);
         rightPanel.add(rightScrollPane, BorderLayout.CENTER);

         middlePanel.add(leftPanel);
         middlePanel.add(rightPanel);
 		
         getContentPane().add(middlePanel, BorderLayout.CENTER);
         
         // and the convert button is at the bottom.
         bottomPanel.setLayout(new FlowLayout());
         makePdbButton.setText(resbundle.getString("makePDB"));
         bottomPanel.add(makePdbButton);
         getContentPane().add(bottomPanel, BorderLayout.SOUTH);
         
         makePdbButton.addActionListener(this);
         pack();
      } catch(Exception x) {
         x.printStackTrace();
      }
      setVisible(true);
   }

   /**
    * Displays the about dialog.
    */
   public void handleAbout() {
      aboutBox.setResizable(false);
      aboutBox.setVisible(true);
      aboutBox.show();
   }

   /**
	* Confirms if the user really wants to quit.
	*/
   public void handleQuit() {
      // The question runs later on the event thread so the caller returns at once through the
      // exception below. Yes exits; No leaves everything as it was.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            int result = JOptionPane.showConfirmDialog(null, "Do you really want to quit?", "Really Quit?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
	            System.exit(0);
            } 
         }
      });
      // Always thrown to signal that quitting is pending. The platform handler cancels its quit on
      // it, and the menu path swallows it.
      throw new IllegalStateException("Quit Pending User Confirmation");
   }

    /**
	 * Handles GUI actions
	 */ 
 	public void actionPerformed(ActionEvent newEvent) {
 		// Sources are told apart by action command, which defaults to their text, and the first
 		// match wins. Save As and Make PDB both save.
 		if(newEvent.getActionCommand().equals(miOpen.getActionCommand())) doOpen();
 		else if(newEvent.getActionCommand().equals(miClear.getActionCommand())) doClear();
 		else if(newEvent.getActionCommand().equals(miSaveAs.getActionCommand())) doSaveAs();
 		else if(newEvent.getActionCommand().equals(makePdbButton.getActionCommand())) doSaveAs();
 		else if(newEvent.getActionCommand().equals(miAbout.getActionCommand())) handleAbout();
 		else if(newEvent.getActionCommand().equals(miQuit.getActionCommand())) {
 			// The exception is the signal for a platform quit handler; here the question is enough.
 			try { handleQuit(); } catch(IllegalStateException x) {}
 		}
 	}


   /**
    * Executed when the "open" menu item was chosen
    */
 	public void doOpen() {
      // Allows several files and folders to be selected at once; each goes through addInputFile.
      FileFilter ff = new C64FileFilter();
      fc.setFileFilter(ff);
      fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      fc.setMultiSelectionEnabled(true);
      if(JFileChooser.CANCEL_OPTION == fc.showOpenDialog(this)) return;
      File[] files = fc.getSelectedFiles();
      if(files == null) return;
      for(int i=0; i<files.length; i++) addInputFile(files[i]);
 	}

 	public void doClear() {
        inputFiles.clear();
        outputFiles.clear();
        pdb.clear();
 	}

 	public void doSaveAs() {
      // The shared chooser is reset to single-file mode because doOpen left it in multi-select
      // files-and-directories mode.
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fc.setMultiSelectionEnabled(false);
      if(JFileChooser.CANCEL_OPTION == fc.showSaveDialog(this)) return;
      File file = fc.getSelectedFile();
      if(file == null) return;
      
      String name = file.getName();
      // Adds .pdb unless the name already ends with it in any case. For example, "games" becomes
      // "games.pdb", while "x.PDB" is kept.
      if(name.length() < 4 || !name.substring(name.length()-4).equalsIgnoreCase(".pdb"))
        file = new File(file.getParent(), name + ".pdb");
      
      try {
      	// Saves whatever PDB holds; with no items, only the header with a record count of 0 is
      	// written.
      	pdb.saveAs(file);
      }
		   catch(Exception x) {
		      x.printStackTrace();
		      // A failed save is both printed and shown to the user.
		      JOptionPane.showMessageDialog(this, x.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
		   }
 	}

   /**
    * Main method to start up the program
    */
   public static void main(String[] args) {
		// Constructing the window builds and shows the whole UI.
		new Pippin();
   }

	void addInputFile(File f) {
		if(f.isDirectory()) {
			// A folder is listed once with a "Folder " prefix; the files found inside it appear
			// only in the output list.
			inputFiles.add("Folder " + f.getName());
		}
		else inputFiles.add(f.getName());
		// Sets both D64 handlers, the direct one and the one inside the zip handler, from the
		// current box state before each addition.
		pdb.d64.smart = pdb.zip.d64.smart = smartCheckBox.isSelected();
		// addFile returns only the items this file produced, so the output list grows by exactly
		// those.
		List l = pdb.addFile(f);
		Iterator i = l.iterator();
		while(i.hasNext()) {
			PDBItem itm = (PDBItem)i.next();
			outputFiles.add(itm.name);
		}
	}

	/**
	 * Drag callbacks do nothing; the data flavor is checked only when the drop happens.
	 */
	public void dragEnter(DropTargetDragEvent e) {
	}

	public void dragExit(DropTargetEvent e) {
	}

	public void dragOver(DropTargetDragEvent e) {
	}

	public void dropActionChanged(DropTargetDragEvent e) {
	}

	/**
	 * Accepts only Java file-list drops. Each dropped File goes through addInputFile, the same
	 * path as Open.
	 */
	public void drop(DropTargetDropEvent e) {
		Transferable t = e.getTransferable();
		if(!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.rejectDrop();
			return;
		}
		// A drop from another program hands its data only once the drop is accepted.
		e.acceptDrop(DnDConstants.ACTION_COPY);
		Object data;
		try {
			data = t.getTransferData(DataFlavor.javaFileListFlavor);
		}
		catch(Exception x) {
			System.err.println("Flavor refused?!");
			e.rejectDrop();
			return;
		}
		
		if(!(data instanceof List)) {
			System.err.println("Data not a List?!");
			e.rejectDrop();
			return;
		}
		List l = (List)data;
		// Completion is reported before conversion. The files are then converted inside this
		// callback on the event thread.
		e.dropComplete(true);
		
		Iterator i = l.iterator();
		while(i.hasNext()) {
			Object item = i.next();
			// Entries that aren't File objects are logged and skipped.
			if(item instanceof File) addInputFile((File)item);
			else System.err.println("Not a file!");
		}
	}
}
