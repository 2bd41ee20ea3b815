/*
 * Collects converted items from .d64, .t64 and .zip inputs and writes them out as one Palm
 * database file. addFile routes each file by its extension to a handler and appends the results to
 * the shared items list. saveAs walks that list in insertion order: a 78-byte header, then an
 * 8-byte entry per record, then every item's records. clear empties the list.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class PDB {
	ArrayList items = new ArrayList();
	D64Handler d64 = new D64Handler();
	T64Handler t64 = new T64Handler();
	ZipHandler zip = new ZipHandler();
	
	public PDB() {
		clear();
	}

	List addFile(File f) {
		ArrayList al = new ArrayList();
		
		// Directories are walked recursively with the same filter, depth-first. An unreadable
		// directory makes listFiles return null, which adds nothing.
		if(f.isDirectory()) {
			File[] files = f.listFiles(new C64FileFilter());
			if(files == null) return al;
			for(int i=0; i<files.length; i++) al.addAll(addFile(files[i]));
			return al;
		}
		
		String n = f.getName();
		if(n == null) return al;
		if(n.length() < 4) return al;
		
		String ext = n.substring(n.length() - 4);
		if(ext.equalsIgnoreCase(".zip")) {
			// Each item the zip handler returns goes into items; a null list adds nothing.
			List zl = zip.handle(f);
			if(zl == null) return al;
			Iterator i = zl.iterator();
			while(i.hasNext()) {
				PDBItem p = (PDBItem)i.next();
				items.add(p);
				al.add(p);
			}
			return al;
		}
		
		PDBItem it = null;
			
		if(ext.equalsIgnoreCase(".d64")) {
			it = d64.handle(f);
		}
		else if(ext.equalsIgnoreCase(".t64")) {
			it = t64.handle(f);
		}
		
		if(it != null) {
			items.add(it);
			al.add(it);
		}
		return al;
	}
	
	void clear() {
		items.clear();
	}
	
	void saveAs(File f) throws IOException {
		Random r = new Random();
		// A random number from 0 to 999999 is appended to the name; only its first 32 characters
		// are written.
		String name = "Frodo import DB" + r.nextInt(1000000);
		
		FileOutputStream fos = new FileOutputStream(f);
		int i;

		// Write the header
		for(i=0; i<32; i++) if(i < name.length()) fos.write((byte)name.charAt(i)); else fos.write(0);	// 32 bytes...
		fos.write(0);
		fos.write(0x08); // Attributes
		fos.write(0x01);
		fos.write(0x00); // Version
		
		// Creation time counts seconds from 1 January 1904, 00:00 (months count from 0)
		GregorianCalendar epoch = new GregorianCalendar(1904, 0, 1, 0, 0, 0);
		GregorianCalendar now = new GregorianCalendar();
		// Dividing the milliseconds by 1000 gives seconds since 1904. The int cast keeps the low
		// 32 bits, which are exactly what the four big-endian writes emit.
		long millis = now.getTime().getTime() - epoch.getTime().getTime();
		int sec = (int)(millis/1000);

		// Creation Time (4):
		fos.write(sec >> 24); fos.write(sec >> 16); fos.write(sec >> 8); fos.write(sec);
		// Modification Time (4):
		fos.write(sec >> 24); fos.write(sec >> 16); fos.write(sec >> 8); fos.write(sec);
		
		fos.write(0);
		fos.write(0);
		fos.write(0);
		fos.write(0); // Backup Time
		fos.write(0);
		fos.write(0);
		fos.write(0);
		fos.write(1); // Modification Number
		fos.write(0);
		fos.write(0);
		fos.write(0);
		fos.write(0); // App Info
		fos.write(0);
		fos.write(0);
		fos.write(0);
		fos.write(0); // Sort Info

		fos.write('D'); fos.write('A'); fos.write('T'); fos.write('A'); // Type
		fos.write('F'); fos.write('r'); fos.write('o'); fos.write('d'); // Creator
		fos.write(0); fos.write(0); fos.write(0); fos.write(0);  // Unique ID
		
		// Write the record IDs
		PDBItem[] l = new PDBItem[items.size()];
		items.toArray(l);
		
		int parts = 0;
		for(i=0; i<l.length; i++) parts += l[i].elements();
		int[] size = new int[parts];
		int[] offset = new int[parts];
		
		// The fixed header ends with the 2-byte record count at 78 bytes, followed by 8 bytes per
		// entry. For example, 3 records put the first record at 78 + 24 = 102.
		int hdrSize = 78 + parts * 8;

		int k=0;
		for(i=0; i<l.length; i++) for(int j=0; j<l[i].elements(); j++, k++) {
			size[k] = l[i].elementSize(j);
			// Offsets are a running sum, so each record starts where the previous one ends.
			if(k==0) offset[k] = hdrSize; else offset[k] = offset[k-1] + size[k-1];
		}
		
		fos.write(0);
		fos.write(0);
		fos.write(0);
		fos.write(0); // Next Record List
 		
		fos.write((parts >> 8) & 0xff);
		fos.write(parts & 0xff); // Record Count
		
		for(i=0; i<parts; i++) {
			fos.write((offset[i] >> 24) & 0xff);
			fos.write((offset[i] >> 16) & 0xff);
			fos.write((offset[i] >> 8) & 0xff);
			fos.write(offset[i] & 0xff); // Record Offset
			fos.write(0); // Attributes
			fos.write(i & 0xff);
			fos.write((i >> 8) & 0xff);
			fos.write(i & 0xff); // Unique ID
		}
		
		// Items write their records in the same order the offsets were summed, so each item's
		// write output must match its elementSize values.
		for(i=0; i<l.length; i++) l[i].write(fos);
		
		fos.close();
	}
}
