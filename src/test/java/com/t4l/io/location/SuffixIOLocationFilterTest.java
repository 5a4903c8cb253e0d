/*
 * Checks SuffixIOLocationFilter on single locations and on an ObservableList it filters. The test
 * uses proxy locations whose answers are set for each method.
 */
package com.t4l.io.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.t4l.util.ObservableList;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

public class SuffixIOLocationFilterTest {

	/**
	 * The proxy returns the name for getName and toString, the directory flag for isDirectory and
	 * isNavigable, and the hidden flag for isHidden. It uses identity for equals and hashCode, so
	 * list comparisons and assertSame match exact objects, and it returns null for any other
	 * method.
	 */
	static IOLocation location(final String name, final boolean directory, final boolean hidden) {
		return (IOLocation) Proxy.newProxyInstance(IOLocation.class.getClassLoader(), new Class<?>[] { IOLocation.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
					case "toString":
						return name;
					case "isDirectory":
					case "isNavigable":
						return directory;
					case "isHidden":
						return hidden;
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return null;
					}
				});
	}

	/** A document list shows folders and the files of its types, whatever the case of their names. */
	@Test
	public void acceptsFoldersAndMatchingSuffixes() {
		// The suffixes are given as "PNG" and ".jpg", with and without a dot and in different
		// cases, and "Cat.png" must still pass. The second argument, true, lets folders through.
		SuffixIOLocationFilter filter = new SuffixIOLocationFilter(new String[] { "PNG", ".jpg" }, true, false);
		IOLocation picture = location("Cat.png", false, false);
		IOLocation folder = location("Pictures", true, false);
		assertSame(picture, filter.filter(picture));
		assertSame(folder, filter.filter(folder));
		assertNull(filter.filter(location("notes.txt", false, false)));
		// A hidden file is rejected even though its suffix matches.
		assertNull(filter.filter(location(".hidden.jpg", false, true)));
		// With the second argument false, the same folder is rejected.
		assertNull(new SuffixIOLocationFilter(new String[] { "png" }, false, false).filter(folder));
	}

	/** The filtered children of a section follow the children as they are listed. */
	@Test
	public void filteredListFollowsItsSource() {
		SuffixIOLocationFilter filter = new SuffixIOLocationFilter(new String[] { "png" }, false, false);
		ObservableList<IOLocation> children = new ObservableList<IOLocation>();
		// The filtered list is made while the source is empty, so it has to follow the additions
		// and removals made after it.
		ObservableList<IOLocation> filtered = filter.filter(children);
		IOLocation a = location("a.png", false, false), b = location("b.txt", false, false), c = location("c.PNG", false, false);
		children.addAll(Arrays.asList(a, b, c));
		// "c.PNG" is kept despite its upper-case suffix, and "b.txt" is dropped.
		assertEquals(Arrays.asList(a, c), filtered);
		children.remove(a);
		assertEquals(Arrays.asList(c), filtered);
	}
}
