package com.t4l.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.t4l.util.concurrent.NamedThreadFactory;

/**
 * A File whose existence check can be bounded in time, so that a folder on a slow or unreachable
 * volume does not block the caller. Files it hands out (parent, children) are BetterFiles too.
 */
public class BetterFile extends File {
	private static final long serialVersionUID = 1L;

	/** The time limit of exists(true), in milliseconds. */
	private static final long DEFAULT_TIMEOUT = 2000;

	/**
	 * The pool grows as needed; a check stuck on an unreachable volume keeps its thread, and later
	 * checks get new ones.
	 */
	private static final ExecutorService checker = Executors.newCachedThreadPool(new NamedThreadFactory("BetterFile.exists"));

	public BetterFile(String pathname) {
		super(pathname);
	}

	public BetterFile(String parent, String child) {
		super(parent, child);
	}

	public BetterFile(File parent, String child) {
		super(parent, child);
	}

	public BetterFile(File file) {
		// Only the path is taken from the file.
		super(file.getPath());
	}

	/**
	 * @return f itself when it is a BetterFile already, null for null.
	 */
	public static BetterFile getBetterFile(File f) {
		if (f == null || f instanceof BetterFile) return (BetterFile) f;
		return new BetterFile(f);
	}

	/**
	 * @param bounded whether the check gives up (and answers false) after a time limit.
	 */
	public boolean exists(boolean bounded) {
		return exists(this, bounded, DEFAULT_TIMEOUT);
	}

	/**
	 * @param bounded whether the check gives up after timeout milliseconds; a check that doesn't
	 *            answer in time counts as false.
	 */
	public static boolean exists(final File f, boolean bounded, long timeout) {
		// The check goes through a plain File with the same path, so an override of exists in f's
		// class is not used.
		if (!bounded) return new File(f.getPath()).exists();
		Future<Boolean> result = checker.submit(() -> Boolean.valueOf(new File(f.getPath()).exists()));
		try {
			return result.get(timeout, TimeUnit.MILLISECONDS).booleanValue();
		} catch (TimeoutException e) {
			// The check is interrupted, though a blocked file system call may not return; the
			// caller gets false without waiting.
			result.cancel(true);
			return false;
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it.
			Thread.currentThread().interrupt();
			return false;
		} catch (ExecutionException e) {
			// An exception inside the check counts as not existing.
			return false;
		}
	}

	@Override
	public BetterFile getParentFile() {
		File p = super.getParentFile();
		// Keeps the BetterFile type; a file with no parent gives null.
		return p == null ? null : new BetterFile(p);
	}

	@Override
	public BetterFile getAbsoluteFile() {
		return new BetterFile(getAbsolutePath());
	}

	@Override
	public File[] listFiles() {
		return wrap(super.listFiles());
	}

	@Override
	public File[] listFiles(FilenameFilter filter) {
		return wrap(super.listFiles(filter));
	}

	@Override
	public File[] listFiles(FileFilter filter) {
		return wrap(super.listFiles(filter));
	}

	private static File[] wrap(File[] files) {
		// listFiles gives null when this is not a folder or listing fails, and that null is passed
		// on.
		if (files == null) return null;
		File[] r = new File[files.length];
		for (int i = 0; i < files.length; i++) {
			r[i] = new BetterFile(files[i]);
		}
		return r;
	}
}
