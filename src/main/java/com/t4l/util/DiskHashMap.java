/*
 * Stores map values in a file while keeping only a small DiskMapEntry per key in memory; that
 * entry records the start offset, the bytes in use, and the slot's capacity. put encodes a value
 * to bytes and picks a slot in this order: the key's old slot if it is big enough, then a free
 * slot from garbage, then an append at last_used_byte. get seeks to the slot and decodes the bytes
 * back into a new object. A value that is not Serializable, or fails to encode or write, is kept
 * in the map as-is. Every get and put first calls initialize, which opens the file lazily, and
 * then locks on raf.
 */
package com.t4l.util;

import com.t4l.Closet;
import com.t4l.Tech4Learning;
import com.t4l.io.FileManager;
import com.t4l.spell.SpellCheck;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DiskHashMap extends HashMap implements Serializable
{
    private static final long serialVersionUID = 1L;
	/**
	 * This is a temporary file when no file is given.
	 */
	File file;
	/**
	 * Being transient, raf is closed in writeObject and reopened by readObject or on the next use.
	 */
	transient RandomAccessFile raf;
	/**
	 * Keys are Integer start offsets, which lets addGarbageEntry find a free slot beginning where
	 * a freed one ends.
	 */
	HashMap garbage = new HashMap();  // maps a start offset to a free entry in the file.
	/**
	 * This offset only grows; freed slots are reused through garbage, never by moving it back.
	 */
	long last_used_byte = 0;
	/**
	 * Applied when the file is first opened, and replaced by the file's length if the file already
	 * holds data; 0 skips resizing.
	 */
	long initial_filesize = 1024*1024;
	/**
	 * A value of 0 or less disables growth in put, though RandomAccessFile still extends the file
	 * when written past its end.
	 */
	long increment_filesize = 512*1024;
	
	/**
	 * This is the first byte of every record; decode treats any tag other than 0 or 2 as Java
	 * serialization.
	 */
	private static final byte OBJECT_TYPE_STRING_ARRAY = 0;
	private static final byte OBJECT_TYPE_BYTE_ARRAY = 2;
	private static final byte OBJECT_TYPE_SERIALIZABLE = 1;

	class DiskMapEntry implements Serializable
	{
        private static final long serialVersionUID = 1L;
		/**
		 * Here max is the slot's capacity and length is how many of its bytes hold the current
		 * record, tag included.
		 */
		int start, length, max;
		
		public DiskMapEntry(int start, int length)
		{
			this.start = start;
			this.length = length;
			this.max = length;  // the most available space here.
		}

		public int getLength()
		{
			return length;
		}
		
		public int getStart()
		{
			return start;
		}

		public int getMax()
		{
			return max;
		}
		
		public void setLength(int length)
		{
			this.length = length;
		}
		
		/**
		 * Writes the three ints in a fixed order, which readObject must read back identically.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.writeInt(start);
			out.writeInt(length);
			out.writeInt(max);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			start = in.readInt();
			length = in.readInt();
			max = in.readInt();
		}
	}
	
	public DiskHashMap()
	{
		this(null);
	}
	
	/**
	 * When FileManager fails to create the temporary file, the stack trace is printed and file
	 * stays null.
	 */
	public DiskHashMap(File f)
	{
		if (f != null) file = f;
		else
		{
			try
			{
				file = FileManager.createTempFile();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * These sizes take effect because raf is only opened on first use, after the constructor
	 * returns.
	 */
	public DiskHashMap(long filesize, long incrementsize)
	{
		this(null);
		initial_filesize = filesize;
		increment_filesize = incrementsize;
	}

	public DiskHashMap(File f, long filesize, long incrementsize)
	{
		this(f);
		initial_filesize = filesize;
		increment_filesize = incrementsize;
	}

	@Override
    public String toString()
	{
		return "DiskHashMap File:" + file.getAbsolutePath() + " Filesize:" + file.length() + 
				" Size:" + super.size() + " Fragmentation:" + getMapFragmentation() +
				" Garbage:" + garbage.size();
	}

	public void describeMap()
	{
		System.out.println(toString());
		Set s = keySet();
		Iterator i = s.iterator();
		while (i.hasNext())
		{
			Object key = i.next();
			Object value = super.get(key);
			System.out.println(key + "(" + key.getClass() + "): " + value + "(" + value.getClass() + ")");
		}
	}
	
	/**
	 * Opens in "rw" mode, which creates the file if absent; a file that already holds data keeps
	 * its length.
	 */
	private void initialize()
	{
		if (raf == null)
		{
			try
			{
				raf = new RandomAccessFile(file, "rw");

				if (file.length() > 0) initial_filesize = file.length();
				if (initial_filesize > 0) raf.setLength(initial_filesize);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
    public boolean containsValue(Object value)
	{
		return super.containsValue(value);
	}
	
	/**
	 * Returns the stored byte count, tag byte included, or -1 for a value held in memory or a
	 * missing key.
	 */
	public int getKeySize(Object key)
	{
		initialize();
		synchronized (raf)
		{
			Object v = super.get(key);
			if (v instanceof DiskMapEntry) return ((DiskMapEntry)v).getLength();
			else return -1;
		}
	}
	
	@Override
    public Object get(Object key)
	{
		initialize();
		// Locking on raf keeps each seek and its read or write from interleaving with another get
		// or put.
		synchronized (raf)
		{
			Object v = super.get(key);
			if (v instanceof DiskMapEntry)
			{
				try
				{
					DiskMapEntry e = (DiskMapEntry)v;
					byte[] b = new byte[e.getLength()];
					raf.seek(e.getStart());
					raf.readFully(b);
					
					return decode(b);
				}
				catch (Exception e)
				{
					if (file != null) System.err.println("file: " + file.getAbsolutePath());
					System.err.println("Error getting " + key);
					e.printStackTrace();
					// On a read or decode failure, the DiskMapEntry itself is returned in place of
					// the value.
					return v;
				}
			}
			// Values held in memory are returned as stored, and a missing key gives null.
			return v;
		}
	}
	
	@Override
    public Object put(Object key, Object value)
	{
		initialize();
		synchronized (raf)
		{
			// String[] and byte[] are Serializable, so they also reach encode and get their
			// compact formats there.
			if (value instanceof Serializable)
			{
				try
				{
					byte[] e = encode(value);
				
					DiskMapEntry entry = null;
					// The old slot is reused when its capacity fits the new record. With max 28, a
					// 20-byte record is written in place and max stays 28, while a 30-byte record
					// sends the slot to garbage.
					if (super.get(key) != null && super.get(key) instanceof DiskMapEntry)
					{
						DiskMapEntry dme = (DiskMapEntry)super.get(key);
						if (dme.getMax() >= e.length)
						{
							dme.setLength(e.length);
							entry = dme;
						}
						else
						{
							addGarbageEntry(dme);
						}
						super.remove(key);
					}
					
					// Get a new entry if we don't have one for this key.
					if (entry == null) entry = getGarbageEntry(e.length);
					
					if (entry == null)
					{
						long l = raf.length();
						// The file grows by one increment when an append would pass its end.
						// Example: a 1 MiB file with last_used_byte 1,048,570 and a 30-byte record
						// becomes 1.5 MiB.
						if (increment_filesize > 0 && last_used_byte + e.length > l)
						{
							raf.setLength(l + increment_filesize);
						}
						// An appended slot has no spare room, because its max equals its length.
						entry = new DiskMapEntry((int)last_used_byte, e.length);
						last_used_byte += e.length;
					}

					raf.seek(entry.getStart());
					raf.write(e);
					
					// Because a disk-backed key was removed above, this returns null for such a
					// key, or else the previous in-memory value.
					return super.put(key, entry);
				}
				catch(Exception e)
				{
					// fall through and keep the value in memory.
				}
			}
				
			// This is reached both for values that are not Serializable and for values whose
			// encoding or write failed.
			System.err.println("Cannot serialize object:" + value.getClass());
			// The old disk slot is freed because the new value now lives only in memory.
			if (super.get(key) != null && super.get(key) instanceof DiskMapEntry)
			{
				addGarbageEntry((DiskMapEntry)super.get(key));
			}
			return super.put(key, value);
		}
	}

	@Override
    public Object remove(Object key)
	{
		// Only the slot is marked free; its bytes stay in the file until another record overwrites
		// them.
		if (super.get(key) != null && super.get(key) instanceof DiskMapEntry)
		{
			addGarbageEntry((DiskMapEntry)super.get(key));
		}
		return super.remove(key);
	}

	// ENCODE AND DECODE METHODS
	// String arrays and byte arrays get their own encoding;
	// all other objects are saved in serialized form.

	private byte[] encode(Object obj) throws Exception
	{
		// A buffer stored under "DHMapBOS" is reset and reused when present, and put back after
		// use.
		ByteArrayOutputStream bos = (ByteArrayOutputStream) Closet.get("DHMapBOS");
		if (bos == null)
			bos = new ByteArrayOutputStream();
		else
			bos.reset();
		
		if (obj instanceof String[])
		{
			bos.write(OBJECT_TYPE_STRING_ARRAY);
			encodeStringArray(bos, (String[])obj);
		}
		else if (obj instanceof byte[])
		{
			bos.write(OBJECT_TYPE_BYTE_ARRAY);
			bos.write((byte[])obj);
		}
		else
		{
			bos.write(OBJECT_TYPE_SERIALIZABLE);
			// The serialized form follows the tag byte, and closing the stream flushes it into
			// bos.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
		}
			
		byte[] array = bos.toByteArray();
		Closet.put("DHMapBOS", bos);
		return array;
	}
	
	private Object decode(byte[] bytes) throws Exception
	{
		// encode always writes a tag byte, so every stored record has at least one byte.
		if (bytes[0] == OBJECT_TYPE_STRING_ARRAY)
		{
			return decodeStringArray(bytes);
		}
		else if (bytes[0] == OBJECT_TYPE_BYTE_ARRAY)
		{
			byte[] b = new byte[bytes.length - 1];
			for (int i = 0; i < b.length; i++)
			{
				b[i] = bytes[i + 1];
			}
			return b;
		}
		else
		{
			// Reading starts at offset 1 to skip the tag.
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes, 1, bytes.length - 1);
			ObjectInputStream ois = new ObjectInputStream(bis);
			Object obj = ois.readObject();
			ois.close();
			bis.close();

			return obj;
		}
	}
	
	/**
	 * The layout is tag, a big-endian 4-byte count, then for each string a 4-byte char count and
	 * two bytes per char. For {"Hi"} that is 00, 00 00 00 01, 00 00 00 02, 00 48 00 69.
	 */
	private String[] decodeStringArray(byte[] b)
	{
		// big endian
		int i = (((int)b[1] & 0xff) << 24) + (((int)b[2] & 0xff) << 16) + (((int)b[3] & 0xff) << 8)
				+ (((int)b[4] & 0xff) << 0);

		String[] s = new String[i];
		int ptr = 5;
		
		for (int idx = 0; idx < s.length; idx++)
		{
			i = (((int)b[ptr + 0] & 0xff) << 24) + (((int)b[ptr + 1] & 0xff) << 16) + (((int)b[ptr + 2] & 0xff) << 8)
					+ (((int)b[ptr + 3] & 0xff) << 0);

			// ptr now points at the string's first char and advances by 2 per char, ending at the
			// next string's length field.
			ptr += 4;
			char[] t = new char[i];
			for (int k = 0; k < t.length; k++)
			{
				t[k] = (char)((((int)b[ptr + 0] & 0xff) << 8) + (((int)b[ptr + 1] & 0xff) << 0));
				ptr += 2;
			}
			s[idx] = new String(t);
		}

		return s;
	}
	
	private void encodeStringArray(ByteArrayOutputStream out, String[] s) throws IOException
	{
		// big endian
		byte[] b = new byte[4];
		int i = s.length;
		
		b[0] = (byte)((i >> 24) & 0xff);
		b[1] = (byte)((i >> 16) & 0xff);
		b[2] = (byte)((i >> 8) & 0xff);
		b[3] = (byte)((i >> 0) & 0xff);
		out.write(b);
		
		for (int idx = 0; idx < s.length; idx++)
		{
			char[] c = s[idx].toCharArray();
			i = c.length; 
			
			b[0] = (byte)((i >> 24) & 0xff);
			b[1] = (byte)((i >> 16) & 0xff);
			b[2] = (byte)((i >> 8) & 0xff);
			b[3] = (byte)((i >> 0) & 0xff);
			out.write(b);

			for (int k = 0; k < i; k ++)
			{
				// Each UTF-16 unit is written high byte first, so any char value, surrogates
				// included, round-trips.
				out.write((c[k] >> 8) & 0xff);
				out.write((c[k] >> 0) & 0xff);
			}
		}
	}

	/**
	 * Merges only with a free slot that starts where this one ends. Freeing start 100, max 50
	 * while a free slot sits at 150 with max 30 leaves one free slot at 100 with max 80. A free
	 * slot just before is not merged.
	 */
	private void addGarbageEntry(DiskMapEntry entry)
	{
		Integer ends = new Integer(entry.getStart() + entry.getMax());
		if (garbage.get(ends) != null)
		{
			DiskMapEntry existing = (DiskMapEntry)garbage.get(ends);
			garbage.remove(ends);
			DiskMapEntry newEntry = new DiskMapEntry(entry.getStart(), existing.getMax() + entry.getMax());
			garbage.put(new Integer(newEntry.getStart()), newEntry);
		}
		else
		{
			garbage.put(new Integer(entry.getStart()), entry);
		}
		super.remove(entry);
	}
	
	/**
	 * Takes the first free slot that fits, in hash iteration order, and keeps its whole capacity
	 * as max, so the spare bytes stay with that key.
	 */
	private DiskMapEntry getGarbageEntry(int length)
	{
		Set keys = garbage.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			DiskMapEntry e = (DiskMapEntry)garbage.get(key);
			if (e.getMax() >= length)
			{
				e.setLength(length);
				garbage.remove(key);
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Averages two kinds of ratio over every entry: length/max for live slots and max/file length
	 * for free slots. One live slot of 30/60 and one free 512-byte slot in a 1 MiB file give (0.5
	 * + 0.0005) / 2 ≈ 0.25.
	 */
	public float getMapFragmentation()
	{
		float count = 0;
		float frag = 0;
		
		Set keys = super.keySet();
		Iterator it = keys.iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			Object value = super.get(key);
			if (value instanceof DiskMapEntry)
			{
				count++;
				DiskMapEntry e = (DiskMapEntry)value;
				frag += (float)e.getLength() / (float)e.getMax();
			}
		}
		
		keys = garbage.keySet();
		it = keys.iterator();
		// Each free slot is measured against the current file size, not against its own capacity.
		float l = (float)file.length();
		while (it.hasNext())
		{
			Object key = it.next();
			Object value = garbage.get(key);
			if (value instanceof DiskMapEntry)
			{
				count++;
				DiskMapEntry e = (DiskMapEntry)value;
				frag += (float)e.getMax() / l;
			}
		}

		if (count == 0)
			return 0;
		else
			return frag / count;
	}
	
	/**
	 * The file is closed before the fields are written. Both the fields and HashMap's entries,
	 * which hold offsets into the same file, go to the stream.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		initialize();
		raf.close();
		raf = null;
		
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The file named in the restored field is reopened right away so that restored entries can
		// be read.
		in.defaultReadObject();
		initialize();
	}

	/**
	 * Times spell-check initialization and exits. The steps after that fill 10000 keys with a
	 * string, read them, and rewrite them with longer and shorter strings to exercise slot reuse.
	 */
	public static void main(String[] args)
	{
		long st = System.currentTimeMillis();
		SpellCheck.initialize(false);
		System.out.println("SpellCheck: " + (System.currentTimeMillis() - st));
		System.exit(0);
		
		int cycles = 10000;
		DiskHashMap dmap = new DiskHashMap();
		String str = "Lorem ipsum dolor sit amet.";
		String strLong = "Lorem ipsum dolor sit amet, consectetuer adipiscing elit nullam.";

		// more complicated tests:

		long s = System.currentTimeMillis();
		for (int i = 0; i < cycles; i++)
		{
			Object key = new Integer(i);
			dmap.put(key, str);
		}
		System.out.println("dmap put: " + (System.currentTimeMillis() - s));

		s = System.currentTimeMillis();
		Set keys = dmap.keySet();
		Object[] k = keys.toArray();
		for (int i = 0; i < k.length; i++)
		{
			dmap.get(k[i]);
		}
		System.out.println("dmap get: " + (System.currentTimeMillis() - s));

		s = System.currentTimeMillis();
		keys = dmap.keySet();
		k = keys.toArray();
		for (int i = 0; i < k.length; i++)
		{
			// A longer string no longer fits, so each old slot goes to garbage and the new record
			// is appended or placed in a large enough free slot.
			dmap.put(k[i], strLong);
		}
		System.out.println("dmap put long: " + (System.currentTimeMillis() - s));
		
		s = System.currentTimeMillis();
		keys = dmap.keySet();
		k = keys.toArray();
		for (int i = 0; i < k.length; i++)
		{
			// A shorter string fits in place; length drops while max keeps the long size.
			dmap.put(k[i], str);
		}
		System.out.println("dmap put shorter: " + (System.currentTimeMillis() - s));


		BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_INT_ARGB);

		s = System.currentTimeMillis();
		keys = dmap.keySet();
		k = keys.toArray();
		for (int i = 0; i < k.length; i++)
		{
			// The long string now fits in place again, because each slot's max still holds the
			// long length.
			dmap.put(k[i], strLong);
		}
		System.out.println("dmap put long: " + (System.currentTimeMillis() - s));

		Integer n = new Integer(432);
		dmap.put("testint", n);
		Object g = dmap.get("testint");
		System.out.println(g.getClass());
		
		VisualCanvas vc = new VisualCanvas(Color.black, 800, 600);
		// The canvas goes through Java serialization, and get returns a newly decoded object, so
		// changes to it reach the file only when it is put again, as happens below.
		dmap.put("canvas", vc);
		g = dmap.get("canvas");
		System.out.println(g.getClass());
		vc = null;
		vc = (VisualCanvas)g;
		vc.hasThumbnail();
		vc.add(new VisualImage(image));
		
		// check shape:
		try
		{
			URL url = Tech4Learning.class.getResource("resources/shapes/star.snippet");
			VisualMember[] vm = VisualMember.createVisualMember(url, null);
			vc.add(vm[0]);
			
			dmap.put("shapes", vm);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		dmap.put("canvas", vc);
		
		System.out.println(dmap.toString());
	}
}
