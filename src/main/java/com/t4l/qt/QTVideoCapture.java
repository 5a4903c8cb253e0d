/*
 * Wraps a QuickTime sequence grabber as a live video source. getSetupError builds the offscreen
 * graphics world, the image wrapper, the grabber and its video channel, starts preview, and then
 * launches a polling thread. That thread idles the grabber, copies each new frame into a
 * BufferedImage and fires change listeners. The mode field is the signal shared between callers
 * and that thread: 1 or 3 keeps it looping, 2 makes it exit, and setMode(2) waits until it has
 * finished. dispose stops the thread before releasing channels, grabber and graphics world, so
 * setup must run again before frames flow.
 */
package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.animation.AbstractVideoCapture;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGDeviceName;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

public class QTVideoCapture extends AbstractVideoCapture
{  QTImage qtImage;
   /**
    * Panel handed out by getControls; it is filled on first use so its components are added only
    * once.
    */
   JPanel controls = new JPanel(new GridBagLayout());
   /**
    * Its listener, attached in the constructor, stops the grabber, shows QuickTime's settings
    * dialog and restarts preview; getControls does not place it in the panel.
    */
   JButton button = new JButton(Strings.Get("EDIT_SETUP_1"));
   JButton optionsButton = new JButton(Strings.Get("EDIT_SETUP_2"));
   JLabel inputLabel = new JLabel(Strings.Get("INPUT_LABEL"));
   
   /**
    * Builds the row only while the panel is empty, so repeated calls return the same panel without
    * adding the label and options button twice.
    */
   public JPanel getControls()
   {  if (controls.getComponentCount() == 0)
      {  GridBagConstraints c = new GridBagConstraints();
         c.gridx = 0; c.gridy = 0;
         c.weightx = 0; c.weighty = 1;
         c.insets = new Insets(3,3,3,3);
         controls.add(this.inputLabel,c);
         // The label keeps its natural width while the options button takes all extra horizontal
         // space.
         c.gridx++; c.weightx = 1.0;
         controls.add(this.optionsButton,c);
      }
      return controls;
   }
   Dimension bounds;
   QDRect qdBounds;
   SequenceGrabber mGrabber;
   SGVideoChannel mVideo;
   SGSoundChannel mSound;
   /**
    * A counter rather than a flag: _getSetupError raises it on entry and lowers it in finally, and
    * while it is non-zero the OK button leaves the device unchanged.
    */
   int settingUp = 0;
   QDGraphics gworld;
   /**
    * Stops the grabber only when it is previewing or recording, holding its lock so the poll
    * thread cannot be inside idle at the same moment.
    */
   protected void suspend() throws QTException
   {  if (mGrabber != null)
      {  synchronized(mGrabber)
         {  if (mGrabber.isPreviewMode() || mGrabber.isRecordMode())
               mGrabber.stop();
         }
      }
   }
   /**
    * Starts at 2, so no poll thread runs until setMode(1) is called; the poll loop keeps going
    * while this is 1 or 3.
    */
   int mode = 2;
   public int getMode()
   {  return mode;
   }
   BufferedImage bi;
   /**
    * Holds only the most recently started poll thread, and mode 2 waits on that one.
    */
   private Thread grabberThread = null;
   /**
    * Mode 1 starts a new poll thread on each call, even if one is still running. Mode 2 blocks the
    * caller until the last thread started has exited. Calling mode 2 from the poll thread itself
    * would wait on its own thread forever, so the loop sets the mode field directly and returns.
    */
   private void setMode(int mode)
   {  this.mode = mode;
      if (mode == 1)
      {  grabberThread = new Thread(grabber);
         grabberThread.start();
      }
      else if (mode == 2)
      {  while(grabberThread != null && grabberThread.isAlive())
         {  try
            {  Thread.sleep(10);
            }
            catch (Exception e)
            {  Thread.yield();
            }
         }
      }
   }
   /**
    * Modal device picker built around the outer options combo box; updateControls must run before
    * it is shown so the list reflects the channel's current devices.
    */
   class OptionsDialog extends JDialog
   {  JLabel inputLabel = new JLabel(Strings.Get("INPUT_LABEL"));
      JButton cancelButton = new JButton(Strings.Get("CANCEL"));
      JButton okButton = new JButton(Strings.Get("OK"));
      public OptionsDialog(Frame f)
      {  super(f,Strings.Get("DIALOG_TITLE"),true);
         JPanel controls = new JPanel(new GridBagLayout());
         JPanel buttons = new JPanel(new GridBagLayout());
         getContentPane().setLayout(new GridBagLayout());
         {  GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0; c.gridy = 0;
            c.weightx = 0; c.weighty = 1;
            c.insets = new Insets(3,3,3,3);
            controls.add(this.inputLabel,c);
            c.gridx++;
            // The combo box belongs to the outer instance, so the OK handler reads the selection
            // that updateControls filled.
            controls.add(options,c);
         }
         {  GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0; c.gridy = 0;
            c.weightx = 1; c.weighty = 1;
            c.insets = new Insets(3,3,3,3);
            c.fill = GridBagConstraints.NONE;
            buttons.add(this.cancelButton,c);
            c.gridx++;
            buttons.add(this.okButton,c);
         }
         {  GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0; c.gridy = 0;
            c.weightx = 1; c.weighty = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10,10,10,10);
            getContentPane().add(controls,c);
            c.gridy++; 
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            getContentPane().add(buttons,c);
         }
         getRootPane().setDefaultButton(this.okButton);
         setResizable(false);
         okButton.addActionListener(new ActionListener()
         {  public void actionPerformed(ActionEvent e)
            {  Object obj = options.getSelectedItem();
               // A null selection (an empty list) or a setup in progress skips the device change,
               // but the dialog still closes.
               if (obj != null && settingUp == 0)
               {  String s = obj.toString();
                  try
                  {  mVideo.setDevice(s);
                  }
                  catch (Exception e2)
                  {  ErrorManager.println(e2);
                  }
               }
               optionsDialog.hide();
            }
         });
         cancelButton.addActionListener(new ActionListener()
         {  public void actionPerformed(ActionEvent e)
            {  optionsDialog.hide();
            }
         });
      }
      /**
       * Refills the combo box from the video channel's device list and returns false if QuickTime
       * throws, leaving only the items added before the failure.
       */
      public boolean updateControls()
      {  try
         {  quicktime.std.sg.SGDeviceList list = mVideo.getDeviceList(0);
            options.removeAllItems();
            for (int index=0; index<list.getCount(); index++)
            {  String name = list.getDeviceName(index).getName();
               options.addItem(name);
            }
            int i = list.getSelectedIndex();
            // The stored selection is applied only when the list reports a size above one;
            // otherwise the box keeps the first item that addItem selected.
            if (list.getSize()>1)
               options.setSelectedIndex(i);
         }
         catch (QTException e)
         {  ErrorManager.println(e);
            return false;
         }
         return true;
      }
   }
   OptionsDialog optionsDialog;
   int speed = 20;
   /**
    * Uses a 20 ms pause between polls.
    */
   public QTVideoCapture(ApplicationFrame frame,Dimension d)
   {  this(frame,d,20);
   }
   /**
    * Copies the requested size and stores speed, the sleep in milliseconds between polls; no
    * QuickTime object is made here, so getSetupError must run before frames or device lists exist.
    */
   public QTVideoCapture(ApplicationFrame frame,Dimension d,int speed)
   {  bounds = new Dimension(d.width,d.height);
      this.speed = speed;
      optionsDialog = new OptionsDialog(frame);
      this.optionsButton.addActionListener(new ActionListener()
      {  public void actionPerformed(ActionEvent e)
         {  Thread t = new Thread()
            {  public void run()
               {  optionsDialog.updateControls();
                  optionsDialog.pack();
                  optionsDialog.setLocationRelativeTo(null);
                  optionsDialog.show();
               }
            };
            t.start();
         }
      });
      button.addActionListener(new ActionListener()
      {  public void actionPerformed(ActionEvent e)
         {  try
            {  mGrabber.stop();
            }
            catch (QTException e2)
            {  e2.printStackTrace();
            }
            changeVideoSettings();
            try
            {  mGrabber.startPreview();
            }
            catch (QTException e2)
            {  e2.printStackTrace();
            }
         }
      });
      // Body of each poll thread: every speed milliseconds it idles the grabber when QuickTime
      // reports more to process, then takes a fresh image and notifies listeners. It exits when
      // mode leaves 1 and 3, or sets mode to 2 itself when the application is quitting.
      grabber = new Runnable()
      {  public void run()
         {  boolean notify = false;
            while ((mode == 1) || (mode == 3))
            {  notify = false;
               try
               {  if (WindowManager.isTryingToQuit())
                  {  mode = 2;
                     return;
                  }
                  // this is billed as "if there is data to process, process it;
                  //   otherwise return immediately"
                  if (mGrabber != null)
                  {  synchronized(mGrabber)
                     {  if (mGrabber != null)
                        {  if ((mGrabber.isPreviewMode() || mGrabber.isRecordMode()) && mGrabber.idleMore() )
                           {  if (mode == 1 || mode == 3)
                              {  mGrabber.idle();
                                 notify = true;
                              }
                           }
                        }
                     }
                  }
               }
               catch (Throwable e)
               {  boolean ignore = false;
                  if (e instanceof quicktime.QTException)
                  {  QTException e2 = (QTException)e;
                     // QuickTime errors with code -2209 are dropped silently; any other failure is
                     // logged and the loop keeps running.
                     if (e2.errorCode() == -2209)
                        ignore = true;
                  }
                  if (!ignore)
                     ErrorManager.println(e);
               }
               // The image is read outside the lock and only after a successful idle, so listeners
               // fire at most once per pass.
               if (notify)
               {  bi = qtImage.getImage();
                  fireChangeListeners();
               }
               try
               {  Thread.sleep(speed);
               }
               catch (Exception e)
               {  Thread.yield();
               }
            }
         }
      };
   }
   Runnable grabber;
   /**
    * Shows QuickTime's own settings dialog for the channel and stores the chosen data source name
    * under qtvideo.videoName; on a QuickTime error it is logged and nothing is saved.
    */
   protected void changeVideoSettings()
   {  try
      {  mVideo.settingsDialog();
         PreferenceManager.roaming.setString("qtvideo.videoName", mVideo.getDataSourceName().mName);
      }
      catch (QTException e)
      {  ErrorManager.println(e);
      }
   }

   JComboBox options = new JComboBox();
   /**
    * Static, so once any instance has set up successfully, a later failure in any instance is
    * returned at once without restarting the QuickTime session.
    */
   private static boolean QT_CAPTURE_SUCCESS = false;
   /**
    * Returns null on success or a message. If the first attempt fails and no attempt has ever
    * succeeded, every open QuickTime session is closed, a new one is opened and setup runs one
    * more time.
    */
   public String getSetupError(Dimension d)
   {  String test = _getSetupError(d);
      if (test == null)
         QT_CAPTURE_SUCCESS = true;
      else
      {  if (QT_CAPTURE_SUCCESS)
            return test;
         else
         {  try
            {  while(QTSession.isInitialized())
                  QTSession.close();
               QTSession.open();
            }
            catch (Exception e)
            {  ErrorManager.println(e);
            }
            test = _getSetupError(d);
            if (test == null)
               QT_CAPTURE_SUCCESS = true;
         }
      }
      return test;
   }
   /**
    * Creates only the pieces that are still null, so after dispose everything is remade while a
    * partial earlier setup is reused. Any exception tears everything down through dispose and is
    * turned into a message.
    */
   private String _getSetupError(Dimension d)
   {  ++settingUp;
      try
      {  bounds = new Dimension(d.width,d.height);
         // qdBounds carries only the size and sets the channel bounds; qdRect, anchored at 0,0,
         // sizes the graphics world.
         qdBounds = new QDRect(bounds.width,bounds.height);
         QDRect qdRect = new QDRect(0,0,bounds.width,bounds.height);
         {  if (gworld == null)
               gworld = new QDGraphics(32,qdRect);
            if (qtImage == null)
               qtImage = new QTImage(bounds,gworld);
         }
         boolean newlyMade = false;
         if (mGrabber == null)
         {  mGrabber = new SequenceGrabber();
            mGrabber.setGWorld(gworld,null);
            newlyMade = true;
         }
         synchronized(mGrabber)
         {  if (mVideo == null)
            {  // it reuses old mVideo, but not old mSound
               mVideo = new SGVideoChannel(mGrabber);
               mVideo.setBounds(qdBounds);
               mVideo.setUsage(7);
            }
            if (newlyMade)
            {  mGrabber.prepare(true,true);
               try
               {  synchronized(mGrabber)
                  {  mGrabber.startRecord();
                     mGrabber.stop();
                  }
               }
               catch (quicktime.QTException e)
               {  
               }
            }
            if (!mGrabber.isPreviewMode())
            {  mGrabber.startPreview();
               // The graphics world is set again after preview starts, in addition to when the
               // grabber was created.
               mGrabber.setGWorld(gworld,null);
            }
         }
         // Starts the poll thread, then fills bi from the wrapper if it is still null so a first
         // image is ready.
         setMode(1);
         this.getPlaythroughImage();
         return null;
      }
      catch (Exception e)
      {  this.dispose();
         return describeError(e);
      }
      finally
      {  --settingUp;
      }
   }
   /**
    * Maps QuickTime codes -9405, -9402 and -230 to user messages, the first choosing between two
    * strings by whether the platform is Windows; any other exception is logged and reported by its
    * toString.
    */
   private String describeError(Exception e)
   {  ErrorManager.getStackTrace(e);
      String msg = e.toString();
      if (e instanceof QTException)
      {  QTException e2 = (QTException)e;
         if (e2.errorCode() == -9405)
         {  if (OSTricks.usingWindows)
               msg = Strings.Get("NO_CAMERA_MESSAGE_1");
            else
               msg = Strings.Get("NO_CAMERA_MESSAGE_2");
         }
         else 
         {  if (e2.errorCode() == -9402)
               msg = "Attempt to switch to an illegal mode.";
            else if (e2.errorCode() == -230)
               msg = Strings.Get("NO_CAMERA_MESSAGE_3");
            else
               ErrorManager.println(e);
         }
      }
      else
         ErrorManager.println(e);
      return msg;
   }

   /**
    * Repeats until one pass finishes without throwing; a failed pass is discarded and the next one
    * retries with whatever was not yet nulled. Each pass waits for the poll thread to stop, then
    * stops the grabber, disposes its channels and releases it before the channel objects and the
    * graphics world.
    */
   public void dispose()
   {  boolean allCleanedUp = false;
      while(!allCleanedUp)
      {  allCleanedUp = false;
         setMode(2);
         try
         {  if (mGrabber != null)
            {  synchronized(mGrabber)
               {  if (mGrabber.isRecordMode() || mGrabber.isPreviewMode())
                     mGrabber.stop();
                  if (mSound != null)
                     mGrabber.disposeChannel(mSound);
                  if (mVideo != null)
                     mGrabber.disposeChannel(mVideo);
                  mGrabber.release();
                  mGrabber.disposeQTObject();
                  mGrabber = null;
               }
            }
            if (mVideo != null)
            {  mVideo.disposeQTObject();
               mVideo = null;
            }
            if (mSound != null)
            {  mSound.disposeQTObject();
               mSound = null;
            }
            if (gworld != null)
            {  gworld.disposeQTObject();
               gworld = null;
            }
            qtImage = null;
            mGrabber = null;
            allCleanedUp = true; // success
         }
         catch (Throwable t)
         {  
         }
         setMode(2);
      }
   }

   /**
    * Returns the last frame copied by the poll thread and reads the wrapper only when none is
    * cached; a failure, such as a null wrapper after dispose, is ignored and bi is returned as it
    * is.
    */
   public BufferedImage getPlaythroughImage()
   {  try
      {  if (bi == null)
         {  bi = qtImage.getImage();
         }
      }
      catch (Throwable t)
      {  
      }
      return bi;
   }
   public BufferedImage getSnapshotImage()
   {  return super.getSnapshotImage();
   }
   
   public void startPreviewing() throws Exception
   {
      // Starts only a poll thread; the grabber's preview state is left as it is.
      setMode(1);
   }
   public void stopPreviewing() throws Exception
   {
      // Blocks until the poll thread exits; the grabber itself stays in preview.
      setMode(2);
   }

  /**
   * Read once per instance; without roaming preferences both are false, while with them
   * defaultSettingsDialog defaults to true.
   */
  boolean output = PreferenceManager.roaming == null? false: PreferenceManager.roaming.getBoolean("QTVideoCapture.output",false);
  boolean defaultSettingsDialog = PreferenceManager.roaming == null? false: PreferenceManager.roaming.getBoolean("QTVideoCapture.defaultSettingsDialog",true);

  /**
   * Wraps a device name for the input dialog; toString appends a marker when bit 1 of flags is
   * set, and setDevice is given the bare name.
   */
  static class InputChoice
  {
	  String name;
	  int flags;
	  
	  public InputChoice(String name, int flags)
	  {
		  this.name = name;
		  this.flags = flags;
	  }
	  public String toString()
	  {
		  boolean unavailable = (flags & 1) > 0;		  
		  String returnValue = name;
		  if(unavailable) { returnValue += " (Unavailable)"; }
		  return returnValue;
	  }
  }
  
   /**
    * This method pops up the quicktime settings dialog and picks the current device selected
    */
   public void changeSettings(JFrame jFrame)
   {  if (this.mVideo == null) return;
      // Polling is stopped around the dialog and restarted afterwards, whether or not the device
      // change succeeded.
      try
      {  stopPreviewing();
      }
      catch (Exception e1)
      {  e1.printStackTrace();
      }
      try
      {  if(defaultSettingsDialog)
         {  mVideo.settingsDialog();
         }
         else
         {  SGDeviceList deviceList = mVideo.getDeviceList(0);
            int selectedIndex = deviceList.getSelectedIndex();
            SGDeviceName selectedSGDN = deviceList.getDeviceName(selectedIndex);
            String selectedString = selectedSGDN.getName();

            Vector<InputChoice> choiceVector = new Vector<InputChoice>();
            int Max2 = deviceList.getCount();
            for(int ctr = 0; ctr < Max2; ctr++)
            {
        	      SGDeviceName sgdn = deviceList.getDeviceName(ctr);
        	      String s = sgdn.getName();
        	      int flags = sgdn.getFlags();
        	      boolean unavailable = (flags & 1) > 0;
        	            
        	      if(output)
        	      { System.out.println("QTVideoCapture: deviceList[" + ctr + "] = \"" + s + "\" flags = " + flags + " unavailable = " + unavailable);
        	      }
            	
        	      // Unavailable devices are left out unless output is on, in which case they are
        	      // listed as well as printed.
        	      if(unavailable && !output) { continue; }
            	
        	      choiceVector.addElement(new InputChoice(s, flags));
            }
            Object[] choices = choiceVector.toArray();

            InputChoice userChoice = (InputChoice) JOptionPane.showInputDialog(
               jFrame,
				  Strings.Get("DIALOG_TITLE"),
				  Strings.Get("INPUT_LABEL"),
               JOptionPane.PLAIN_MESSAGE,
               null,
               choices,
               selectedString
            );
            // A null result means the dialog was closed or cancelled, and the device stays as it
            // was.
            if(userChoice != null)
        	    mVideo.setDevice(userChoice.name);
         }
      }
      catch (quicktime.std.StdQTException e)
      {  String msg = e.getMessage();
    	 // A message naming userCanceledErr or equal to -128 goes to ErrorManager; any other
    	 // StdQTException prints its stack trace.
    	 if( (msg != null) && (msg.contains("userCanceledErr") || msg.equals("-128")) )
    	  ErrorManager.println(e);
    	 else
    		e.printStackTrace();
      }
      try
      {  startPreviewing();
      }
      catch (Exception e)
      {  e.printStackTrace();
      }
   }
}
