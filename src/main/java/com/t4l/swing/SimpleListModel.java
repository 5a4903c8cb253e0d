package com.t4l.swing;

import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** A view of another ListModel that can present its elements in reverse order.
 *Listeners are registered with the underlying model through a wrapper that gives
 *event indices in this view's order, and are moved over and notified when the
 *model is replaced.
 */
 class SimpleListModel implements ListModel
{
	/**
	 * Listeners are kept here as well as on the model, so they can be moved to a replacement
	 * model.
	 */
	ListModel model;
	boolean inverted = false;
	Vector listeners;

	public SimpleListModel(ListModel newModel)
	{
		this(newModel, false);
	}

	public SimpleListModel(ListModel newModel, boolean inverted)
	{ this.inverted = inverted;
	setModel(newModel);
	}

	public boolean isInverted()
	{	return inverted;
	}

	public void setInverted(boolean b)
	{	inverted = b;
	if(listeners == null) return;
	int size = getSize();
	for(int i = 0; i < listeners.size(); i ++)
		((ListDataListener)listeners.get(i)).contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED,0,size-1));
	}

	public void setModel(ListModel newModel)
	{
		// Replacing a model with itself does nothing; a null new model throws at getSize.
		if(newModel == model) return;
		
		// The change range covers the larger of the old and new sizes, so listeners repaint rows
		// that disappeared as well.
		int max = newModel.getSize();
		if(model != null) max = Math.max(newModel.getSize(),model.getSize());

		if(model != null && listeners != null) //remove refs
		{
			for(int i = 0; i < listeners.size(); i ++)			
			model.removeListDataListener(new ViewListener((ListDataListener)listeners.get(i)));
		}

		model = newModel;

		if(listeners != null)
			{
			for(int i = 0; i < listeners.size(); i ++)
			{	ListDataListener listener = (ListDataListener)listeners.get(i);
			model.addListDataListener(new ViewListener(listener));
			// Each listener is notified separately, so one listener that throws does not stop the
			// rest.
			try //keep notifying the others if one listener fails
			{
				listener.contentsChanged(new ListDataEvent(model, ListDataEvent.CONTENTS_CHANGED,0,max));
			} catch(Exception e)
			{	e.printStackTrace();
			}
		}
	}

}

public void addListDataListener(ListDataListener listener)
{	if(listeners == null) listeners = new Vector();
	listeners.add(listener);
	if(model != null) model.addListDataListener(new ViewListener(listener));
}

public void removeListDataListener(ListDataListener listener)
{	if(listeners == null) return;
	listeners.remove(listener);
	if(model != null) model.removeListDataListener(new ViewListener(listener));
}


/** Passes the model's events on to one listener, with the indices turned into this view's order
 * while it is inverted. Equal to any other wrapper of the same listener, so it can be removed.
 */
class ViewListener implements ListDataListener
{	final ListDataListener listener;

	ViewListener(ListDataListener listener)
	{	this.listener = listener;
	}

	// removed is the number of rows the event took away: they were still counted in the old size.
	ListDataEvent toView(ListDataEvent e, int removed)
	{	if(!inverted || e.getIndex0() < 0) return e;
		int last = getSize() + removed - 1;
		return new ListDataEvent(e.getSource(), e.getType(), last - e.getIndex1(), last - e.getIndex0());
	}

	public void intervalAdded(ListDataEvent e)
	{	listener.intervalAdded(toView(e, 0));
	}

	public void intervalRemoved(ListDataEvent e)
	{	listener.intervalRemoved(toView(e, e.getIndex1() - e.getIndex0() + 1));
	}

	public void contentsChanged(ListDataEvent e)
	{	listener.contentsChanged(toView(e, 0));
	}

	public boolean equals(Object o)
	{	return o instanceof ViewListener && ((ViewListener)o).listener == listener;
	}

	public int hashCode()
	{	return listener.hashCode();
	}
}

public int getSize()
{if(model == null) return 0;	
	// Locks the model so the size and the inverted index are read together.
	synchronized(model)
	{	return model.getSize();
	}
}

public Object getElementAt(int index)
{if(model == null) return null;
	synchronized(model)
	{if(inverted) return model.getElementAt(model.getSize()-index-1);
		else return model.getElementAt(index);
	}
}

}
