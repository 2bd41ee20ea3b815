import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class T64Handler
{

public T64Handler()
  {
  findSnapshot();
  }
static byte[][] template = new byte[2][];
void findSnapshot()
  {
  }
static int MEM1 = 0xe0;
static int PC = 0x8406;

public PDBItem handle(File f)
  {
  try (FileInputStream fis = new FileInputStream(f))
    {
    byte[] b = new byte[(int) f.length()];
    fis.read(b);
    return (handle(f.getName(), b));
    } catch (Exception x)
    {
    x.printStackTrace();
    return (null);
    }
  }
public PDBItem handle(String name, byte[] c)
  {
  // Snapshot detection is tried first; otherwise the raw bytes are wrapped as they are.
  PDBItem x = trySnapshot(name, c);
  if (x != null)
    return (x);
  return (new PDBItem(name, c));
  }

PDBItem trySnapshot(String name, byte[] c)
  {
  return (null);
  }
/**
 * Wraps one PRG in a T64 tape image. data must start with its two-byte load address, and c64name
 * must hold at least 16 bytes.
 */
public PDBItem handlePRG(String origname, byte[] c64name, byte[] data)
  {
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  String hdr = "C64S tape image file";
  int i;

  // The signature is padded with zeros to 32 bytes.
  for (i = 0; i < 32; i++)
    {
    if (i < hdr.length())
      baos.write((byte) hdr.charAt(i));
    else
      baos.write(0);
    }
  baos.write(0x01);
  baos.write(0x01);
  baos.write(0x01);
  baos.write(0x00);
  baos.write(0x01);
  baos.write(0x00);
  baos.write(0x00);
  baos.write(0x00);
  // tape name, taken from the file name
  for (i = 0; i < 24; i++)
    {
    if (i < origname.length())
      baos.write((byte) origname.charAt(i));
    else
      baos.write(0);
    }
  // file type
  baos.write(0x01);
  baos.write(0x82);
  // start address set to the start address of the PRG file
  int startaddr = (data[0] & 0xff) | ((data[1] << 8) & 0xff00);

  // The load address is little-endian, so the bytes 0x01,0x08 give 0x0801.
  baos.write((byte) startaddr);
  baos.write((byte) (startaddr >> 8));
  // end addr
  int endaddr = startaddr + data.length - 3;

  // This is the last byte loaded, so start 0x0801 with 10 data bytes (8 payload bytes) gives
  // 0x0808.
  baos.write((byte) endaddr);
  baos.write((byte) (endaddr >> 8));
  // unused
  baos.write(0x00);
  baos.write(0x00);
  // offset of the file data in the image
  baos.write(0x60);
  // 0x60 (96) is the header size written here: 32+8+24 bytes plus a 32-byte entry.
  baos.write(0x00);
  baos.write(0x00);
  baos.write(0x00);
  // unused
  baos.write(0x00);
  baos.write(0x00);
  baos.write(0x00);
  baos.write(0x00);
  // C64 file name, shifted spaces written as plain spaces
  for (i = 0; i < 0x10; i++)
    {
    if (c64name[i] == (byte) 0xa0)
      baos.write(0x20);
    else
      baos.write(c64name[i]);
    }
  // actual file data, without the load address
  for (i = 2; i < data.length; i++)
    baos.write(data[i]);

  // Only a name with a four-character extension gets .t64; any other name is kept as it is.
  if (origname.length() >= 4 && origname.charAt(origname.length() - 4) == '.')
    origname = origname.substring(0, origname.length() - 4) + ".t64";
  return (handle(origname, baos.toByteArray()));
  }
}
