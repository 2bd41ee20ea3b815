/*
 * Holds one database entry in one of two forms. The first is raw content split into records of at
 * most 61440 data bytes, each prefixed by a 52-byte header. The second is a pair of ready-made
 * snapshot records written unchanged. Both constructors clean the name through checkName. PDB
 * computes record offsets from elements and elementSize before calling write, so all three must
 * agree.
 */
import java.io.IOException;
import java.io.OutputStream;

public class PDBItem {
	static int PARTSIZE = 61440;
	static int HDRSIZE = 52;
	public String name;
	public byte[] content;
	
	boolean isSnap = false;
	byte[][] snapPart = new byte[2][];
	
	public PDBItem(String n, byte[] c) {
		content = c;
		name = n;
		checkName();
	}
	
	void checkName() {
		String n = name;
		int j=0, i;
		char l;
		// The first pass counts the allowed characters (letters, digits, '-', '_', '.', space) to
		// size the result array.
		for(i=0; i<n.length(); i++) {
			l = n.charAt(i);
			if((l >= 'a' && l <= 'z') || (l >= 'A' && l <= 'Z') || (l >= '0' && l <= '9') || "-_. ".indexOf(l) >= 0) j++;
		}
		
		int len = j;
		boolean abr = false;
		// More than 31 allowed characters keeps the first 25, then "...", then the original name's
		// last three characters. For example, a 40-character name becomes 31 characters.
		if(len > 31) {
			abr = true;	// File name is too long. Abbreviate
			len = 31;
		}
		char[] cs = new char[len];
		j=0;
		for(i=0; i<n.length(); i++) {
			if(abr && j >= len - 6) break;
			l = n.charAt(i);
			if((l >= 'a' && l <= 'z') || (l >= 'A' && l <= 'Z') || (l >= '0' && l <= '9') || "-_. ".indexOf(l) >= 0) cs[j++] = l;
		}
		if(abr) {
			cs[len - 6] = '.';
			cs[len - 5] = '.';
			cs[len - 4] = '.';
			cs[len - 3] = n.charAt(n.length() - 3);
			cs[len - 2] = n.charAt(n.length() - 2);
			cs[len - 1] = n.charAt(n.length() - 1);
		}
		
		// The third-last character is the first extension letter, so ".D64" and ".T64" become
		// ".d64" and ".t64".
		if(cs[len - 3] == 'D') cs[len - 3] = 'd';
		if(cs[len - 3] == 'T') cs[len - 3] = 't';
	
		name = new String(cs);
	}

	public PDBItem(String name, byte[] part0, byte[] part1) {
		isSnap = true;
		this.name = name;
		snapPart[0] = part0;
		snapPart[1] = part1;
		checkName();
	}
	
	public int elements() {
		if(isSnap) return 2;
		// For example, 61440 bytes make one element and 61441 bytes make two.
		if(content.length % PARTSIZE == 0) return content.length / PARTSIZE;
		return content.length / PARTSIZE + 1;
	}
	
	public int size() {
		if(isSnap) return snapPart[0].length + snapPart[1].length;
		return content.length + elements() * HDRSIZE;
	}
	
	public int elementSize(int i) {
		int e = elements();
		if(isSnap) return snapPart[i].length;
		if(i >= e || i < 0) return 0;
		if(i < e-1) return PARTSIZE + HDRSIZE;
		// The last record holds the remainder. With 100000 bytes there are two elements, and the
		// second holds 100000 - 61440 = 38560 data bytes plus the header.
		return (content.length - (e - 1) * PARTSIZE) + HDRSIZE;
	}
	
	/*
	Each part is written as a 4-byte tag (SPLT for the first part, PART for
	the others), a 32-byte name, the number of parts, the part index, the
	total content size and the size of this part, followed by the data.
	*/
	
	public void write(OutputStream os) throws IOException {
		int e = elements();
		int offs = 0;
		String n = name;
		int i;
		
		if(isSnap) {
			os.write(snapPart[0]);
			os.write(snapPart[1]);
			return;
		}
		
		for(i=0; i<e; i++) {
			// Write the record id
			if(i == 0) {
				os.write('S');
				os.write('P');
				os.write('L');
				os.write('T');
			}
			else {
				os.write('P');
				os.write('A');
				os.write('R');
				os.write('T');
			}
			
			// 32 bytes name

			int j;
			for(j=0; j<32; j++) if(j < n.length()) os.write((byte)n.charAt(j)); else os.write(0);

			os.write((byte)(e >> 24)); os.write((byte)(e >> 16)); os.write((byte)(e >> 8)); os.write((byte)(e)); // number of parts
			os.write((byte)(i >> 24)); os.write((byte)(i >> 16)); os.write((byte)(i >> 8)); os.write((byte)(i)); // number of the part

			int siz = content.length;
			os.write((byte)(siz >> 24)); os.write((byte)(siz >> 16)); os.write((byte)(siz >> 8)); os.write((byte)(siz));

			// This part's data length is its element size minus the header. offs advances by it,
			// so the parts are consecutive slices of content.
			siz = elementSize(i) - HDRSIZE;
			os.write((byte)(siz >> 24)); os.write((byte)(siz >> 16)); os.write((byte)(siz >> 8)); os.write((byte)(siz));
			
			os.write(content, offs, siz);
			offs += siz;
		}
	}
}
