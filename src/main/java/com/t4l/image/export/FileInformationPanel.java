/*
 * Shows the details of an exported file in a bordered panel with four rows: the name and zoom, the
 * size in kilobytes with a busy indicator, the output dimensions, and an estimated download time.
 * Callers push values in through update, updateFileBytes, setDimensions and setZoom. When
 * dimensions are editable, two linked spinners keep the width-to-height ratio fixed, and
 * registered change listeners hear of each user edit. A popup of connection speeds sets the rate
 * behind the download estimate. The estimate is shown only after showDownloadInfo(true).
 */
package com.t4l.image.export;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FileInformationPanel extends JPanel
{
   String kbpsUnit = Strings.Get("FileInformationPanel.KPSB"); //$NON-NLS-1$
   String rate = Strings.Get("FileInformationPanel.DownloadRate"); //$NON-NLS-1$
   JLabel zoomLabel = new JLabel();
   boolean dimensionsEditable;
   JLabel title;
   JLabel size;
   JLabel info;
   JLabel dimensionsTextLabel;
   JLabel dimensionsLabel;
   int min = 10;
   int max = 2000;
   int step = 5;
   int initValue = 50;
   SpinnerModel widthModel;
   SpinnerModel heightModel;
   JSpinner widthSpinner;
   JSpinner heightSpinner;
   JLabel separatorLabel;
   Icon moreIcon = new ImageIcon(FileInformationPanel.class.getResource("resources/small_round_button.png")); //$NON-NLS-1$
   LocalizedButton speedButton = new LocalizedButton(moreIcon);
   JPopupMenu popup = new JPopupMenu();
   boolean showInfo = false;
   /**
    * Rate in bits per second for the download estimate; updateSpeed divides it by 8 to get bytes
    * per second.
    */
   int speed = 56600;

   BetterCheckBoxMenuItem speed14400Item;
   BetterCheckBoxMenuItem speed28800Item;
   BetterCheckBoxMenuItem speed56600Item;
   BetterCheckBoxMenuItem dslSpeedItem;
   BetterCheckBoxMenuItem t1SpeedItem;

   JIdler idler;

   /**
    * Makes the five speed items act as one choice: the item that was clicked sets speed, and every
    * other item is unchecked. Events from any other source are ignored, and the estimate is
    * redrawn after each pick.
    */
   ActionListener popupListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         Object src = e.getSource();

         if (!(src instanceof BetterCheckBoxMenuItem))
            return;

         if (src == speed14400Item)
            speed = 14400;
         else
            speed14400Item.setState(false);

         if (src == speed28800Item)
            speed = 28800;
         else
            speed28800Item.setState(false);

         if (src == speed56600Item)
            speed = 56600;
         else
            speed56600Item.setState(false);

         if (src == dslSpeedItem)
            speed = 256000;
         else
            dslSpeedItem.setState(false);

         if (src == t1SpeedItem)
            speed = 1540000;
         else
            t1SpeedItem.setState(false);

         updateSpeed();
      }
   };

   /**
    * Counter that blocks re-entry; while it is above zero, dimensionsListener ignores spinner
    * events. That stops each spinner from updating the other in a loop, and stops setDimensions
    * from firing listeners.
    */
   int adjusting = 0;
   Vector changeListeners = null;

   /**
    * Listeners are kept without duplicates; the list is created on first add, so remove and fire
    * do nothing before then.
    */
   public void addChangeListener(ChangeListener listener)
   {
      if (changeListeners == null)
         changeListeners = new Vector();
      if (changeListeners.contains(listener))
         return;
      changeListeners.add(listener);
   }

   public void removeChangeListener(ChangeListener listener)
   {
      if (changeListeners == null)
         return;
      changeListeners.remove(listener);
   }

   /**
    * Walks the list by index and makes a new ChangeEvent for each listener, with this panel as the
    * source.
    */
   protected void fireChangeListeners()
   {
      if (changeListeners == null)
         return;

      for (int i = 0; i < changeListeners.size(); i++)
      {
         try
         {
            ChangeListener listener = (ChangeListener) changeListeners.get(i);
            listener.stateChanged(new ChangeEvent(this));
         }
         catch (Exception e)
         {
            // A failing listener does not stop the others.
         }
      }
   }

   /**
    * Keeps the ratio when the user edits one spinner. With whRatio 2.0 (a 200x100 start), setting
    * width 300 sets height (int)(300 / 2.0) = 150, and setting height 120 sets width 240. The
    * counter is raised around the linked setValue so the event it causes returns at once.
    * Listeners are fired once per user edit, after both spinners agree.
    */
   ChangeListener dimensionsListener = new ChangeListener()
   {
      public void stateChanged(ChangeEvent e)
      {
         if (adjusting > 0)
            return;

         Object src = e.getSource();

         adjusting++;
         if (src == widthSpinner)
         {
            int w = ((Number)widthSpinner.getValue()).intValue();
            int h = (int)((float)w / whRatio);
            heightSpinner.setValue(new Integer(h));
         }
         else if (src == heightSpinner)
         {
            int h = ((Number)heightSpinner.getValue()).intValue();
            int w = (int)((float)h * whRatio);
            widthSpinner.setValue(new Integer(w));
         }
         adjusting--;
         fireChangeListeners();
      }
   };
   /**
    * Width divided by height of the Dimension passed to the constructor; setDimensions does not
    * change it.
    */
   float whRatio;

   /**
    * Builds the four GridLayout rows. When editDimensions is true the third row holds the linked
    * spinners; otherwise it holds a read-only text label. The spinners start at 10 and are bounded
    * by 10 and 2000, with steps of 5. setDimensions runs last, after the spinner listeners are
    * attached, so the starting size loads under the adjusting guard without firing any listeners.
    */
   public FileInformationPanel(boolean editDimensions, Dimension d)
   {
      title = new JLabel(" "); //$NON-NLS-1$
      size = new JLabel(" "); //$NON-NLS-1$
      info = new JLabel(" "); //$NON-NLS-1$
      whRatio = (float)d.width / (float)d.height;

      dimensionsLabel = new JLabel(
              Strings.Get("ImageExport.dimensions1")); //$NON-NLS-1$
      dimensionsTextLabel = new JLabel(
              Strings.Get("ImageExport.dimensions1")); //$NON-NLS-1$
      title.setFont(Editor.defaultFont);
      zoomLabel.setFont(Editor.defaultFont);
      size.setFont(Editor.defaultFont);
      info.setFont(Editor.defaultFont);

      widthModel = new SpinnerNumberModel(min, min, max, step);
      heightModel = new SpinnerNumberModel(min, min, max, step);

      dimensionsLabel.setFont(Editor.defaultFont);
      dimensionsTextLabel.setFont(Editor.defaultFont);
      widthSpinner = new JSpinner(widthModel);
      ((JSpinner.NumberEditor)widthSpinner.getEditor()).getTextField().setColumns(4);
      heightSpinner = new JSpinner(heightModel);
      ((JSpinner.NumberEditor)heightSpinner.getEditor()).getTextField().setColumns(4);
      separatorLabel = new JLabel("x"); //$NON-NLS-1$
      dimensionsEditable = editDimensions;

      widthSpinner.setFont(Editor.defaultFont);
      heightSpinner.setFont(Editor.defaultFont);
      separatorLabel.setFont(Editor.defaultFont);

      speed14400Item = new BetterCheckBoxMenuItem("14.4 " + kbpsUnit + " " + rate); //$NON-NLS-1$ //$NON-NLS-2$
      speed28800Item = new BetterCheckBoxMenuItem("28.8 " + kbpsUnit + " " + rate); //$NON-NLS-1$ //$NON-NLS-2$
      speed56600Item = new BetterCheckBoxMenuItem("56 " + kbpsUnit + " " + rate); //$NON-NLS-1$ //$NON-NLS-2$
      dslSpeedItem = new BetterCheckBoxMenuItem("DSL " + rate); //$NON-NLS-1$
      t1SpeedItem = new BetterCheckBoxMenuItem("T1 " + rate); //$NON-NLS-1$

      popup.add(speed14400Item);
      popup.add(speed28800Item);
      popup.add(speed56600Item);
      popup.add(dslSpeedItem);
      popup.add(t1SpeedItem);

      speed14400Item.addActionListener(popupListener);
      speed28800Item.addActionListener(popupListener);
      speed56600Item.addActionListener(popupListener);
      dslSpeedItem.addActionListener(popupListener);
      t1SpeedItem.addActionListener(popupListener);

      speedButton.setBorderPainted(false);
      speedButton.setContentAreaFilled(false);
      speedButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // A second click on the button hides a visible popup instead of showing it again.
            if (popup.isVisible())
               popup.setVisible(false);
            else
            {
               Dimension d = popup.getPreferredSize();

               // A y offset of minus the popup's preferred height opens the menu above the button,
               // not over it.
               popup.show(speedButton, 0, 0 - d.height);
            }
         }
      });
      // Stays hidden until showDownloadInfo(true) or a size update with showInfo on.
      speedButton.setVisible(false);
      speedButton.setToolTipText(Strings.Get("FileInformationPanel.DownloadSpeedPopupTip")); //$NON-NLS-1$

      idler = new JIdler();
      JPanel idlerPanel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      // The idler's holder is fixed at the idler's minimum size plus 8 pixels each way, so the row
      // keeps the same size whether the idler is shown or hidden.
      Dimension idlerDimension = idler.getMinimumSize();
      idlerDimension.height += 8;
      idlerDimension.width += 8;
      idlerPanel.setPreferredSize(idlerDimension);
      idlerPanel.setMinimumSize(idlerDimension);

      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = 13;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.insets = new Insets(3, 3, 3, 3);
      idlerPanel.add(idler, gbc);
      idler.setVisible(false);

      setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createLoweredBevelBorder(),
         BorderFactory.createEmptyBorder(3, 3, 3, 3)));

      setLayout(new GridLayout(4, 0));

      JPanel line1 = new JPanel(new BorderLayout(3, 3));
      line1.add(title, "West"); //$NON-NLS-1$
      line1.add(zoomLabel, "East"); //$NON-NLS-1$
      add(line1);

      JPanel line2 = new JPanel(new BorderLayout(3, 3));
      line2.add(size, "West"); //$NON-NLS-1$
      line2.add(idlerPanel, "East"); //$NON-NLS-1$
      add(line2);

      widthSpinner.addChangeListener(dimensionsListener);
      heightSpinner.addChangeListener(dimensionsListener);

      JPanel line3 = new JPanel(new BorderLayout(3, 3));
      if (editDimensions)
      {
         line3.add(dimensionsLabel, "West"); //$NON-NLS-1$
         JPanel line3Dim = new JPanel(new FlowLayout(
                 FlowLayout.LEFT, 2, 2));
         line3Dim.add(widthSpinner);
         line3Dim.add(separatorLabel);
         line3Dim.add(heightSpinner);
         line3.add(line3Dim, "East"); //$NON-NLS-1$

         // On small screens only the caption is hidden; the spinners stay.
         if(UIPreference.isSmallScreen())
         {
          dimensionsLabel.setVisible(false);
         }
      }
      else
         line3.add(dimensionsTextLabel, "West"); //$NON-NLS-1$
      add(line3);

      JPanel line4 = new JPanel(new BorderLayout(3, 3));
      line4.add(info, "West"); //$NON-NLS-1$
      line4.add(speedButton, "East"); //$NON-NLS-1$
      add(line4);

      setDimensions(d);
      validate();
   }

   /**
    * Same as the other constructor, then fills in the name and size from the file right away.
    */
   public FileInformationPanel(String name, File file, boolean editDimensions, Dimension d)
   {
      this(editDimensions, d);
      update(name, file);
   }

   /**
    * File size in bytes, used for the download estimate; 0 until a size is supplied.
    */
   long bytes = 0;
   private Dimension lastSetDimensions;

   //--------------------------------------------------------------------------
   public void update(String name, File file)
   {
      // The title is set even when the file is null or missing; the size label then keeps its old
      // text.
      title.setText(name);
      if (file == null)
         return;
      if (!file.exists())
         return;
      bytes = file.length();
      // Whole kilobytes rounded down, so 1500 bytes shows as "1 k".
      int kbytes = (int) (bytes / 1024);
      size.setText(kbytes + " k"); //$NON-NLS-1$
      if (showInfo)
      {
         updateSpeed();
         speedButton.setVisible(true);
      }
   }

   private void updateSpeed()
   {
      // Multiplying speed by 0.125 turns bits into bytes per second. At 56600 that is 7075 bytes
      // per second, so 70750 bytes gives 10.0 seconds.
      float seconds = bytes / (speed * 0.125f);

      NumberFormat formatter = new DecimalFormat("#0.0"); //$NON-NLS-1$
      String secondsText = formatter.format(seconds);

      formatter = new DecimalFormat("#.#"); //$NON-NLS-1$
      // The rate in thousands with at most one decimal: 56600 formats as "56.6" and 1540000 as
      // "1540".
      String speeds = formatter.format(speed / 1000.0f);

      info.setText(Strings.Get(
              "FileInformationPanel.InfoSecondsAt" //$NON-NLS-1$
              , secondsText, speeds));
   }

   //--------------------------------------------------------------------------
   public void updateFileBytes(int b)
   {
      // Sets the size from a byte count without a file. This label uses a localized string, unlike
      // the plain " k" text in update.
      bytes = b;
      int kbytes = (int)((float)bytes / 1024f);
      size.setText(Strings.Get(
              "FileInformationPanel.Kilobytes" //$NON-NLS-1$
              , kbytes));
      if (showInfo)
      {
         updateSpeed();
         speedButton.setVisible(true);
      }
   }

   //--------------------------------------------------------------------------
   public void showDownloadInfo(boolean show)
   {
      // The info text is not recomputed here; it refreshes on the next update or updateFileBytes
      // while the flag is on.
      showInfo = show;
      speedButton.setVisible(show);
   }

   public void startIdler()
   {
      idler.setVisible(true);
      idler.start();
   }

   public void stopIdler()
   {
      idler.setVisible(false);
      idler.stop();
   }

   //--------------------------------------------------------------------------
   public void setDimensions(Dimension d)
   {
      // A copy is kept so later changes to the caller's Dimension don't affect getDimensions in
      // read-only mode.
      lastSetDimensions = (Dimension)d.clone();
      if (dimensionsEditable)
      {
         // The guard stops the first setValue from resizing the other spinner by whRatio and keeps
         // listeners from firing. Both values are taken exactly as given.
         adjusting++;
         widthSpinner.setValue(new Integer(d.width));
         heightSpinner.setValue(new Integer(d.height));
         adjusting--;
      }
      else
         dimensionsTextLabel.setText(Strings.Get(
                 "ImageExport.dimensions2" //$NON-NLS-1$
                 , d.width, d.height));
   }

   /**
    * -1 until setZoom is called; the zoom label stays empty until then.
    */
   int zoom = -1;

   public void setZoom(int pct)
   {
      zoom = pct;
      zoomLabel.setText(zoom + "%"); //$NON-NLS-1$
   }

   public int getZoom()
   {
      return zoom;
   }

   //--------------------------------------------------------------------------
   public Dimension getDimensions()
   {
      // In editable mode the size is read live from the spinners. Otherwise it is a copy of the
      // last value given to setDimensions, which the constructor always sets.
      if (dimensionsEditable)
      {
         Number n1 = (Number)widthSpinner.getValue();
         Number n2 = (Number)heightSpinner.getValue();
         return new Dimension(n1.intValue(), n2.intValue());
      }
      else
      {
         if (lastSetDimensions == null)
            return null;
         return (Dimension)lastSetDimensions.clone();
      }
   }

   //--------------------------------------------------------------------------
   @Override
   public void setEnabled(boolean value)
   {
      // Only the dimension controls are switched; the title, size, info and speed button are left
      // as they are.
      widthSpinner.setEnabled(value);
      heightSpinner.setEnabled(value);
      dimensionsTextLabel.setEnabled(value);
   }

   @Override
   public boolean isEnabled()
   {
      // The enabled state is read from the width spinner, which setEnabled switches together with
      // the others.
      return widthSpinner.isEnabled();
   }
}
