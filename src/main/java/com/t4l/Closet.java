/*
 * Keeps a process-wide cache of objects that expire after a lifespan in milliseconds, mostly used
 * to pool arrays and images. Each entry in data pairs its value with an ExpirationStamp that is
 * also held in expirationStamps, which is sorted by expiry, and a daemon timer drops entries whose
 * stamp has passed. get hands an entry out and removes it, so a caller owns a taken array until it
 * puts it back, while peek leaves the entry cached and restarts its lifespan. While the debugger's
 * timer-disable mask is active, puts store nothing and get and peek return null.
 */
package com.t4l;

import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Closet {
	/**
	 * Stamps sort by expiry time, and ties go to the per-instance counter, so two stamps expiring
	 * in the same millisecond both stay in the TreeSet. For example, two stamps at 1000 with
	 * uniqueIDs MIN_VALUE and MIN_VALUE+1 sort in creation order.
	 */
	private static class ExpirationStamp implements Comparable<ExpirationStamp> {
		final long expireTime;
		final long lifespan;
		final Object key;
		static long idCtr = Long.MIN_VALUE;
		final long uniqueID = idCtr++;
		ExpirationStamp(long expireTime, Object key, long lifespan) {
			this.expireTime = expireTime;
			this.key = key;
			this.lifespan = lifespan;
		}
		/**
		 * Stamps are immutable, so renewal builds a new stamp that starts from now and gets a new
		 * uniqueID. The caller must remove the old stamp from the sorted set before adding this
		 * one.
		 */
		ExpirationStamp renew(long newLifespan) {
			return new ExpirationStamp(System.currentTimeMillis() + newLifespan, key, newLifespan);
		}
		public boolean equals(Object obj) { return obj == this; }
		public int compareTo(ExpirationStamp other) {
			if (this == other) return 0;
			else if (expireTime < other.expireTime) return -1;
			else if (expireTime > other.expireTime) return 1;
			else if (uniqueID < other.uniqueID) return -1;
			else if (uniqueID > other.uniqueID) return 1;
			else throw new IllegalStateException();		
		}
		public String toString() {
			return Long.toString(expireTime);
		}
	}
	
	private static class DataStampPair {
		final Object value;
		/**
		 * This field is not final because peek swaps in a renewed stamp.
		 */
		ExpirationStamp stamp;
		DataStampPair(Object value, ExpirationStamp stamp) {
			this.value = value;
			this.stamp = stamp;
		}
	}
	
	/**
	 * This is the lifespan in milliseconds used by the two-argument put.
	 */
	public static long DEFAULT_LIFESPAN = 3000L;


	/**
	 * put, get, peek and the sweep keep two rules together: each entry's stamp is in
	 * expirationStamps, and each stamp there names a key in data.
	 */
	private static Hashtable<Object,DataStampPair> data = new Hashtable<Object,DataStampPair>();
	private static SortedSet<ExpirationStamp> expirationStamps = new TreeSet<ExpirationStamp>();
	private static boolean disableTimer;
	
	static {
		initialize();
		disableTimer = false;
	}
	
	
	
	/**
	 * Tracks the debugger mask and schedules a daemon Timer that sweeps every 500 ms, starting 500
	 * ms after class load. Because the Timer is a daemon, it does not keep the JVM alive.
	 */
	private static void initialize() {
		synchronized (data) {
			Debugger.Mask.DISABLE_CLOSET_TIMER.addStaticChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					disableTimer = Debugger.Mask.DISABLE_CLOSET_TIMER.isActive();
				}
			});
			disableTimer = Debugger.Mask.DISABLE_CLOSET_TIMER.isActive();
			TimerTask task = new TimerTask() {
				public void run() {
					// While the cache is disabled, each tick empties it entirely.
					if (disableTimer) clear();
					synchronized (data) {
						int size = data.size();
						if (size > 0) {
							long now = System.currentTimeMillis();
							for(Iterator<ExpirationStamp> iter = expirationStamps.iterator();iter.hasNext();) {
								ExpirationStamp stamp = iter.next();
								// The set is in expiry order, so the first stamp still in the
								// future ends the sweep. Removing through the iterator keeps the
								// set valid during the loop.
								if (stamp.expireTime > now) break;
								data.remove(stamp.key);
								iter.remove();
							}
						}
					}
				}
			};
			Timer timer = new Timer(true);
			timer.schedule(task,500,500);
		}
	}
	
	
			
	public static void clear() {
		data.clear();
		expirationStamps.clear();
	}
	public static void put(Object key, Object value) {
		put(key,value,DEFAULT_LIFESPAN,true);
	}
	
	public static void put(Object key, Object value, long lifespan, boolean createSoftReference) {
		// A zero or negative lifespan, or the disabled mode, stores nothing.
		if (lifespan <= 0 || disableTimer) return;
		synchronized(data) {
			// The old stamp must leave the sorted set as well. Otherwise the sweep would later
			// remove the new entry by the same key when the old stamp expires.
			DataStampPair oldDSP = data.remove(key);
			if (oldDSP != null) {
				expirationStamps.remove(oldDSP.stamp); 
			}
			long expiration = System.currentTimeMillis() + lifespan;
			ExpirationStamp stamp = new ExpirationStamp(expiration,key,lifespan);
			DataStampPair newDSP = new DataStampPair(value,stamp);
			data.put(key,newDSP);
			expirationStamps.add(stamp);		
		}
	}
	
	
	public static int[] getIntArray(int size) {
		return getIntArray(size,false);
	}
	/**
	 * When a cached array exists under this size's key, it is taken out of the cache. Cached
	 * arrays keep their old contents unless zeroOut is set.
	 */
	public static int[] getIntArray(int size, boolean zeroOut) {
		if (disableTimer) {
			int[] result = new int[size];
			if (zeroOut) Arrays.fill(result,0);
			return result;
		}
		IntArrayKey key = new IntArrayKey(size);
		int[] array = null;
		array = (int[])get(key);
		if (array == null) {
			try {
				array = new int[size];
			} catch (Error e) {
				System.err.println("requested size: " + size);
				throw e;
			}
		}
		if (zeroOut) Arrays.fill(array,0);
		return array;
	}

	/**
	 * Picks the smallest cached int array whose size is at least minSize. For example, with cached
	 * sizes 50, 120 and 200 and a minSize of 100, it takes the 120 array, so the result can be
	 * longer than requested. With no fit, it allocates exactly minSize.
	 */
	public static int[] getSmallestIntArray(int minSize) {
		synchronized(data) {
			IntArrayKey winningKey = null;
			int winningKeySize = 0;
			for(Enumeration e = data.keys();e.hasMoreElements();) {
				Object key = e.nextElement();
				if (key instanceof IntArrayKey) {
					int size = ((IntArrayKey)key).size;
					if (size >= minSize) {
						if (winningKey == null || size < winningKeySize) {
							winningKey = (IntArrayKey)key;
							winningKeySize = size;
						}
					}
				}
			}
			if (winningKey != null) {
				return (int[])get(winningKey);
			}
		}
		return new int[minSize];
		
	}

	public static double[] getSmallestDoubleArray(int minSize) {
		synchronized(data) {
			DoubleArrayKey winningKey = null;
			int winningKeySize = 0;
			for(Enumeration e = data.keys();e.hasMoreElements();) {
				Object key = e.nextElement();
				if (key instanceof DoubleArrayKey) {
					int size = ((DoubleArrayKey)key).size;
					if (size >= minSize) {
						if (winningKey == null || size < winningKeySize) {
							winningKey = (DoubleArrayKey)key;
							winningKeySize = size;
						}
					}
				}
			}
			if (winningKey != null) {
				return (double[])get(winningKey);
			}
		}
		return new double[minSize];
		
	}

	public static byte[] getByteArray(int size) {
		return getByteArray(size,false);
	}
	/**
	 * Here zeroOut fills every byte with 0x80 rather than 0, in both the disabled path and the
	 * cached path.
	 */
	public static byte[] getByteArray(int size, boolean zeroOut) {
		if (disableTimer) {
			byte[] result = new byte[size];
			if (zeroOut) Arrays.fill(result, (byte)0x80);
			return result;
		}
		ByteArrayKey key = new ByteArrayKey(size);
		byte[] array = null;
		array = (byte[])get(key);
		if (array == null) array = new byte[size];
		if (zeroOut) Arrays.fill(array, (byte)0x80);
		return array;
	}


	public static void putIntArray(int[] array) {
		if (disableTimer) return;
		IntArrayKey key = new IntArrayKey(array.length);
		put(key,array);
	}
	public static void putIntArray(int[] array, long lifetime) {
		if (disableTimer) return;
		IntArrayKey key = new IntArrayKey(array.length);
		put(key,array,lifetime,false);
	}
	
	public static void putByteArray(byte[] array) {
		if (disableTimer) return;
		ByteArrayKey key = new ByteArrayKey(array.length);
		put(key,array);
	}
	
	public static void putDoubleArray(double[] array) {
		if (disableTimer) return;
		DoubleArrayKey key = new DoubleArrayKey(array.length);
		put(key,array);
	}

	
	
	public static void putByteArray(byte[] array, long lifetime) {
		if (disableTimer) return;
		ByteArrayKey key = new ByteArrayKey(array.length);
		put(key,array,lifetime,false);
	}
	
	/**
	 * The key is the width, the height, the type and an optional string, and a hit removes the
	 * image from the cache. On a miss, ImageUtilities builds a new image.
	 */
	public static BufferedImage getBufferedImage(int width, int height, int type, String key) {
		
		if (disableTimer) {
			return ImageUtilities.createBufferedImage(width, height, type, true);
		}
		ImageDescriptor d = new ImageDescriptor(width,height,type,key);
		BufferedImage bi = (BufferedImage)get(d);
		if (bi == null) {
			bi = ImageUtilities.createBufferedImage(width, height, type, true);
		}
		return bi;
	}
	public static BufferedImage getBufferedImage(int width, int height, int type) {
		return getBufferedImage(width,height,type,null);
	}
	
	/**
	 * Unlike get, this leaves the entry cached and restarts its lifespan from now by swapping
	 * stamps in the sorted set.
	 */
	public static Object peek(Object key) {
		Object obj = null;
		if (!disableTimer) {
			synchronized(data) {
				DataStampPair dsp = data.get(key);
				if (dsp != null) {
					expirationStamps.remove(dsp.stamp);
					ExpirationStamp newStamp = dsp.stamp.renew(dsp.stamp.lifespan);
					expirationStamps.add(newStamp);
					dsp.stamp = newStamp;
					obj = dsp.value;
				}
			}
		}
		return obj;
	}
		
	/**
	 * Removes both the entry and its stamp, so a second get for the same key returns null until
	 * the key is put again.
	 */
	public static Object get(Object key) {
		Object obj = null;
		if (!disableTimer) {
			synchronized(data) {
				DataStampPair dsp = data.remove(key);
				if (dsp != null) {
					expirationStamps.remove(dsp.stamp);
					obj = dsp.value;
				}
			}
		}
		return obj;
	}
		
}
