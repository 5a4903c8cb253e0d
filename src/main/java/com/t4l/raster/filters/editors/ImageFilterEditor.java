/*
 * Base for the filter editors: it holds the edited filter and declares the panel and sync methods
 * each editor supplies. It also keeps a list of change listeners that subclasses notify when a
 * control changes the filter.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.raster.filters.ImageFilter;

import java.awt.Insets;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ImageFilterEditor
  implements Localizable
{
  protected ImageFilter filter;

  protected ImageFilterEditor(ImageFilter filter)
  {
    this.filter=filter;
  }

  public ImageFilter getImageFilter()
  {
    return filter;
  }

  public void updateLocale(Locale l)
  {
    if (getPanel()!=null)
    {
      Localization.update(getPanel(),l);
    }
  }

  public abstract JPanel getPanel();

  public abstract void updatePanel();

  public abstract void setImageFilter(ImageFilter filter);

  public static final Insets normalInsets = new Insets(3,3,3,3);
  public static final Insets indentInsets = new Insets(3,13,3,3);

  //change listener list
  Vector listeners=new Vector();
  /**
   * Duplicates are skipped through contains, so a listener registered twice is still notified only
   * once per event.
   */
  public void addChangeListener(ChangeListener c)
  {
    if (!listeners.contains(c))
      listeners.add(c);
  }
  public void fireChangeListener(ChangeEvent e)
  {
    // size is read again on each pass, so a listener added during firing is also called for the
    // current event.
    for (int i=0; i<listeners.size(); i++)
      ((ChangeListener)listeners.elementAt(i)).stateChanged(e);
  }
}
