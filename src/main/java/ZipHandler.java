/*
 * Gathers disk and tape images from a zip archive: each entry whose name ends in .d64 or .t64,
 * case ignored, is read fully into memory and passed with its name to the matching handler.
 * Non-null results are collected; null is returned when the archive can't be opened or nothing
 * usable is found.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipHandler
{

  D64Handler d64;
  T64Handler t64;
  
public ZipHandler()
  {
  d64 = new D64Handler();
  t64 = new T64Handler();
  }

public List handle(File f)
  {
  ZipFile z;
  try
    {
    z = new ZipFile(f);
    } catch (Exception x)
    {
    return (null);
    }
  List l = new ArrayList();
  Enumeration e = z.entries();
  while (e.hasMoreElements())
    {
    Object o = e.nextElement();
    if (!(o instanceof ZipEntry))
      continue;
    ZipEntry en = (ZipEntry) o;
    String n = en.getName();
    if (n == null || n.length() < 4)
      continue;
    // The last four characters, so "GAME.D64" gives ".D64"; shorter names were skipped above.
    String ext = n.substring(n.length() - 4);
    if (!ext.equalsIgnoreCase(".d64") && !ext.equalsIgnoreCase(".t64"))
      continue;

    PDBItem item = null;
    byte[] b = new byte[1024];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
      {
      InputStream is = z.getInputStream(en);
      if (is == null)
	{
	System.err.println("Couldn't get InputStream for ZipEntry " + en.getName());
	continue;
	}
      int read;
      // Copies in 1024-byte chunks until read reports no more data.
      while ((read = is.read(b)) > 0)
	baos.write(b, 0, read);
      is.close();
      // b now holds the whole entry rather than the chunk buffer.
      b = baos.toByteArray();
      } catch (Exception x)
      {
      b = null;
      x.printStackTrace();
      }
    // skip entries that couldn't be read
    if (b == null)
      continue;
    if (ext.equalsIgnoreCase(".d64"))
      item = d64.handle(n, b);
    else
      item = t64.handle(n, b);
    if (item != null)
      l.add(item);
    }
  try
    {
    z.close();
    } catch (Exception x)
    {
    x.printStackTrace();
    }
  if (l.size() == 0)
    return (null);	// no usable disk or tape images found
  return (l);
  }
}
