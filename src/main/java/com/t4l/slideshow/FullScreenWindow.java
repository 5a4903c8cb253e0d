/*
 * Keeps at most one window covering the default screen at a time, recorded in a static field
 * guarded by fullScreenLock. activate shows the window in one of three ways: as a screen-sized
 * frame, through native Mac full screen, or in exclusive full-screen mode. It can also switch
 * display mode, and it records the window. dismissFullScreen clears that record, then tears the
 * window down with deactivate and dispose. dismissFullScreenForReentry saves the canvases of
 * visual canvas panels so a returned Runnable can reactivate the window and put them back.
 */
package com.t4l.slideshow;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.reflect.Reflection;
import com.t4l.swing.ResourceLabel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferStrategy;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

public class FullScreenWindow extends JFrame {
  private static final long serialVersionUID = 1L;
  static {
    // On Mac, any throwable whose stack trace mentions dismissFullScreen is printed and reported
    // as handled; otherwise it returns false and is not consumed.
    ErrorManager.addErrorHandler(new ErrorHandler() {
        public boolean handleThrowable(Object thrower, Throwable t) {
          String trace = ErrorManager.getStackTrace(t);
          if (trace.contains("dismissFullScreen")) {
            if (OSTricks.usingMac) {
              System.err.println("FullScreenWindow is consuming this throwable:");
              ErrorManager.println(t);
              return true;
            }
          }  
          return false;
        }
      });
  }
  private static Object fullScreenLock = new Object();
  
  /**
   * Walks the component tree depth first, recording each VisualCanvasPanel that has a non-null
   * canvas; it does not look inside a VisualCanvasPanel's own children.
   */
  private static void populateVCPMap(Component c, Map<VisualCanvasPanel, VisualCanvas> vcpToCanvasMap) {
    if (c instanceof VisualCanvasPanel) {
      VisualCanvasPanel vcp = (VisualCanvasPanel) c;
      VisualCanvas canvas = vcp.getCanvas();
      if (canvas != null)
        vcpToCanvasMap.put(vcp, canvas);
    } else {
      if (c instanceof Container) {
        Container container = (Container) c;
        for (int i = 0; i < container.getComponentCount(); i++) {
          populateVCPMap(container.getComponent(i), vcpToCanvasMap);
        }
      }
    }
    
    
  }
  
  /**
   * Returns null for a null window. Otherwise the canvases are saved before dismissal. The
   * returned Runnable calls activate with no display mode, restores each panel's canvas and
   * empties the map, so a second run restores nothing.
   */
  public static Runnable dismissFullScreenForReentry(final FullScreenWindow window) {
    if (window == null)
      return null; // does nothing
    
    // remember the canvas of each visual canvas panel
    final Map<VisualCanvasPanel, VisualCanvas> vcpToCanvasMap = new HashMap<VisualCanvasPanel, VisualCanvas>();
    populateVCPMap(window, vcpToCanvasMap);
    // return a "put them back" Runnable        
    Runnable returnValue = new Runnable() {
        public void run() {
          window.activate(null);
          
          Iterator<VisualCanvasPanel> iter = vcpToCanvasMap.keySet().iterator();
          while (iter.hasNext()) {
            VisualCanvasPanel vcp = iter.next();
            VisualCanvas canvas = vcpToCanvasMap.get(vcp);
            vcp.setCanvas(canvas);
          }
          
          vcpToCanvasMap.clear();
        }
      };
    dismissFullScreen();
    return returnValue;
  }
  
  
  /**
   * Does nothing when no window is registered. The static reference is cleared inside the lock,
   * but deactivate and dispose run through MiscAWT.invokeAndWait after the lock is released.
   */
  public static void dismissFullScreen() {
    Runnable runnable;
    synchronized (fullScreenLock) {
      if (fullScreenWindow == null) {
        return;
      }
      
      final FullScreenWindow w = FullScreenWindow.fullScreenWindow;
      
      runnable = new Runnable() {
          public void run() {
            w.deactivate();
            w.dispose();
          }
        };
        
        fullScreenWindow = null;
      }
      MiscAWT.invokeAndWait(runnable);
    }
    
    public static boolean isFullScreen() {
      synchronized (fullScreenLock) {
        return fullScreenWindow != null;
      }
    }
    
    public static FullScreenWindow getFullScreenWindow() {
      synchronized (fullScreenLock) {
        return fullScreenWindow;
      }
    }
    
    /**
     * The active window, or null; read and written under fullScreenLock.
     */
    static FullScreenWindow fullScreenWindow = null;
    
    /**
     * Always the default screen device; gc is its default configuration, set in the constructor.
     */
    GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    GraphicsConfiguration gc;
    
    /**
     * Screen bounds by default, replaced by the requested display mode's size when a mode change
     * succeeds.
     */
    int windowWidth, windowHeight;
    
    BufferStrategy bufferStrategy;
    /**
     * Mode in effect before activate changed it; deactivate restores it when non-null.
     */
    DisplayMode originalDisplayMode;
    
    private boolean canUseNativeMacFullScreen = false;
    private JFrame host;
    
    public FullScreenWindow(JFrame host) {
      this.host = host;
      gc = gd.getDefaultConfiguration();
      
      Rectangle bounds = gc.getBounds();
      
      windowWidth = bounds.width;
      windowHeight = bounds.height;
      setUndecorated(true);
      if (OSTricks.usingWindows) {
        setIconImage(host.getIconImage());
      }   
      // On Lion or later the window is marked for native full screen through reflection and given
      // a proxy FullScreenListener; a failure at any step is logged.
      if (OSTricks.usingLionOrLater) {
        try {
          // allow the window to use native Mac full screen
          Reflection.invokeStaticMethod("com.apple.eawt.FullScreenUtilities", "setWindowCanFullScreen", new Object[]{this, Boolean.TRUE});
          canUseNativeMacFullScreen = true;
          Class<?> fullScreenListenerClass = Class.forName("com.apple.eawt.FullScreenListener");
          Object listener = Proxy.newProxyInstance(fullScreenListenerClass.getClassLoader(), new Class[]{ fullScreenListenerClass }, new InvocationHandler() {
              public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String method_name = method.getName();
                // When the system leaves native full screen, the flag is cleared during
                // dismissFullScreen so deactivate requests no second toggle, then set again for a
                // later activate.
                if (method_name.equals("windowExitingFullScreen")) {
                  canUseNativeMacFullScreen = false;
                  dismissFullScreen();
                  canUseNativeMacFullScreen = true;
                }
                
                return null; // no resulting object from this method
              }
            });
          Reflection.invokeStaticMethod("com.apple.eawt.FullScreenUtilities", "addFullScreenListenerTo", new Object[]{this, listener});
        } catch (Exception e) {
          ErrorManager.println(e);
        }
      }
    }
    
    public JFrame getHost() {
      return this.host;
    }
    
    /**
     * Returns at once if any window is already registered, including this one.
     */
    public void activate(DisplayMode displayMode) {
      synchronized (fullScreenLock) {
        if (fullScreenWindow != null) {
          return;
        }
        
        // Native Mac full screen, or a non-Mac Java newer than 1.5, uses a frame sized to the
        // screen bounds; otherwise the device's exclusive full-screen mode is used.
        if (canUseNativeMacFullScreen || (!OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.5)) {
          setBounds(gc.getBounds());
          setVisible(true);
        } else {
          gd.setFullScreenWindow(this);
          
          // On Mac with Java 1.7 or later the window is hidden and shown again after entering
          // exclusive mode.
          if (OSTricks.usingMac && SystemConfiguration.getJavaVersion() >= 1.7f) {
            setVisible(false);
            setVisible(true);
          }
        }
        
        // Mac OS specific behaviour: toggle fullscreen when using native mac fullscreen
        if (canUseNativeMacFullScreen) {
          toggleMacFullscreen();
        }
        
        
        Rectangle screenBounds = gc.getBounds();
        windowWidth = screenBounds.width;
        windowHeight = screenBounds.height;
        // A display mode is applied only when one is given and not on Windows. For example, a
        // 1024x768 mode sets windowWidth and windowHeight to 1024 and 768 whatever the screen
        // bounds were; a failed change is logged and the screen bounds are kept.
        if (!OSTricks.usingWindows) {
          // The display mode is never changed on Windows.
          if (displayMode != null) {
            try {
              originalDisplayMode = gd.getDisplayMode();
              
              gd.setDisplayMode(displayMode);
              windowWidth = displayMode.getWidth();
              windowHeight = displayMode.getHeight();
            } catch (Exception e) {
              ErrorManager.println(e);
            }
          }
        }
        
        setSize(windowWidth, windowHeight);
        
        bufferStrategy = getBufferStrategy();
        
        if (bufferStrategy == null) {
        }
        
        enableInputMethods(false);
        
        // The window is registered only after sizing, so isFullScreen turns true once setup is
        // done; audio playback elsewhere is then stopped.
        fullScreenWindow = this;
        
        // stop all playback of audio
        ResourceLabel.stopAllPlayback();
        VCGList.AudioButton.stopAllPlayback();
      }
    }
    
    /**
     * Undoes activate step by step: toggles native full screen off, restores the original display
     * mode (errors ignored), leaves exclusive mode, disposes the buffer strategy and hides the
     * window.
     */
    private void deactivate() {
      if (canUseNativeMacFullScreen) {
        toggleMacFullscreen();
      }
      
      try {
        if (originalDisplayMode != null) {
          gd.setDisplayMode(originalDisplayMode);
        }
      } catch (Exception e) {
      }
      
      try {
        gd.setFullScreenWindow(null);
        System.err.println("called setFullScreenWindow(null)");
      } catch (Exception e) {
        e.printStackTrace();
      }
      
      if (bufferStrategy != null) {
        bufferStrategy.dispose();
      }
      
      setVisible(false);
    }
    
    private void toggleMacFullscreen() {
      try {   
        // Calls Application.getApplication().requestToggleFullScreen(this) through reflection; any
        // error is logged.
        Object applicationInstance = Reflection.invokeStaticMethod("com.apple.eawt.Application", "getApplication");
        Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
        Class<?>[] params = {java.awt.Window.class};
        Method method = applicationClass.getMethod("requestToggleFullScreen", params);
        method.invoke(applicationInstance, this);
      } catch (Exception e) {
        ErrorManager.println(e);
      }
    }
    
    /**
     * On hiding, also calls componentHidden directly on every registered ComponentListener. The
     * event id, COMPONENT_SHOWN + 1, equals COMPONENT_HIDDEN. An exception in one listener is
     * printed and the rest still run.
     */
    public void setVisible(boolean visible) {
      super.setVisible(visible);
      if (!visible) {
        ComponentListener[] listeners = getComponentListeners();
        for (int i = 0; i < listeners.length; i++) {
          ComponentEvent e = new ComponentEvent(this, ComponentEvent.COMPONENT_SHOWN + 1);
          
          try {
            listeners[i].componentHidden(e);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    }
    
    /**
     * Returns the field set in activate rather than the frame's own strategy.
     */
    public BufferStrategy getBufferStrategy() {
      return bufferStrategy;
    }
    
    public GraphicsConfiguration getGC() {
      return gc;
    }
    
    public int getWindowWidth() {
      return windowWidth;
    }
    
    public int getWindowHeight() {
      return windowHeight;
    }
  }
