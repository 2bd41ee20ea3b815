/*
 * Accepts directories and files ending in .d64, .t64 or .zip in any letter case, for both Swing
 * file choosers and File.listFiles.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class C64FileFilter extends FileFilter implements java.io.FileFilter {
	public String getDescription() {
		return ".d64, .t64, .zip, dir";
	}
	
	public boolean accept(File f) {
		if(f.isDirectory()) return true;
		
		String n = f.getName();
		if(n == null) return false;
		// Names shorter than four characters can't hold one of the extensions, so they are
		// rejected.
		if(n.length() >= 4) {
			n = n.substring(n.length() - 4);
			if(n.equalsIgnoreCase(".d64") || n.equalsIgnoreCase(".t64") || n.equalsIgnoreCase(".zip")) return true;
		}
		return false;
	}
}
