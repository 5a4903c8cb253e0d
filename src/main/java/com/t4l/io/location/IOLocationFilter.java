package com.t4l.io.location;

import com.t4l.util.ObservableList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Decides which locations a list or a dialog shows: filter() returns the location to show in the
 * place of the one given (usually that same location), or null to leave it out.
 */
public abstract class IOLocationFilter {

	public abstract IOLocation filter(IOLocation loc);

	/**
	 * Returns a list that holds what this filter makes of each element of source, and follows
	 * source as it changes.
	 */
	public ObservableList<IOLocation> filter(final ObservableList<IOLocation> source) {
		final ObservableList<IOLocation> result = new ObservableList<IOLocation>();
		// The cast picks the private overload below; without it this call would resolve to this
		// same method and recurse.
		result.setAll(filter((List<IOLocation>) source));
		source.addSynchronizedListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}

			// Any change, whatever its interval, rebuilds the whole result from source, so the
			// result keeps source's order.
			public void contentsChanged(ListDataEvent e) {
				result.setAll(filter((List<IOLocation>) source));
			}
		}, false);
		return result;
	}

	private List<IOLocation> filter(List<IOLocation> source) {
		IOLocation[] array = source.toArray(new IOLocation[source.size()]);
		List<IOLocation> list = new ArrayList<IOLocation>();
		for (IOLocation loc : array) {
			IOLocation l = filter(loc);
			if (l != null) list.add(l);
		}
		return list;
	}
}
