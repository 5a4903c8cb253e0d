package com.t4l.doc.swing;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.TrivialCollaborationNetwork;
import com.t4l.collaboration.gui.BrowseCollaborationListingsDialog;
import com.t4l.collaboration.jms.JMSCollaborationDiscoveryNetworkFactory;
import com.t4l.collaboration.jms.JMSCollaborationNetwork;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.doc.collaboration.CollaborationHost;
import com.t4l.doc.collaboration.CollaborationService;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedString;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.reflect.Reflection;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base frame that owns a SimpleDocumentManager, a selection delegate and a share of one static
 * collaboration network. Subclasses set the open-document limit through getOpenDocumentLimit().
 */
@SuppressWarnings("serial")
public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame implements
    DocumentOpener, Localizable {
  /**
   * Shared by every frame. It starts on a trivial placeholder whose causation explains why
   * collaboration is unavailable, and initializeCollaborationNetwork swaps in the real network
   * later.
   */
  protected static final DelegatingCollaborationNetwork collaborationNetwork =
      new DelegatingCollaborationNetwork(new TrivialCollaborationNetwork(
          new TrivialCollaborationNetwork.Causation("Collaboration.initializationIncomplete")));
  protected CollaborationService collaborationService;

  protected LocalizedMenu objectMenu;
  protected SimpleDocumentManager documentManager;

  /**
   * Background job that caches a canvas's rendering, priority 50. It is skipped if the canvas has
   * become the selected one by the time it runs, because the selected canvas is kept uncached.
   */
  class CacheCanvasJob extends Job {
    VisualCanvas vc;

    public CacheCanvasJob(VisualCanvas vc) {
      if (vc == null)
        throw (new NullPointerException());

      this.vc = vc;
      setPriority(50);
    }

    public void run() {
      VisualCanvas currentSelectedCanvas = null;
      DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
      if (docEditor != null)
        currentSelectedCanvas = docEditor.getVisualCanvasPanel().getCanvas();

      if (currentSelectedCanvas == vc)
        return;

      vc.cache();
    }
  }

  protected WorkspaceContainer workspaceContainer;

  static long lastWindowActivated;

  SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(this);

  Vector<PropertyChangeListener> vcpListeners;
  PropertyChangeListener masterPropertyChangeListener;

  /**
   * A GC job may run only when no visible ApplicationFrame is in playback mode and every one
   * agrees through shouldRunGCJob. With no such frames it returns true.
   */
  private static boolean readyForGCJob() {
    Frame[] list = WindowManager.getVisibleFrames();
    for (int i = 0; i < list.length; i++) {
      if (list[i] instanceof ApplicationFrame) {
        ApplicationFrame appFrame = (ApplicationFrame) list[i];
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp != null) {
          if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
            return false;
          }
        }
        if (!appFrame.shouldRunGCJob())
          return false;
      }
    }
    return true;
  }

  protected boolean shouldRunGCJob() {
    return isActive() && !isReallyBusy();
  }

  /**
   * Blocks this frame (forms a "busy signal" lock-out).
   */
  public void block() {
    WindowManager.block(this, null);
  }

  public void block(Cursor cursor) {
    WindowManager.block(this, cursor);
  }

  public void unBlock() {
    WindowManager.unblock(this);
  }

  public boolean isBlocking() {
    return WindowManager.isBlocking(this);
  }

  /**
   * Posted to run later, so by then the selected editor may have changed; it dereferences
   * getVisualCanvasPanel() without a null check and needs a selected document editor.
   */
  Runnable shiftFocusToContentPanel = new Runnable() {
    public void run() {
      if (!FullScreenWindow.isFullScreen())
        getVisualCanvasPanel().getContentPanel().requestFocus();
    }
  };

  /**
   * Components on the canvas now on screen are uncached so edits show live; components on other
   * canvases are re-cached, since they are not being drawn.
   */
  ActionHook cacheAndUncache = new ActionHook() {
    public void run(Action.ActionContext context, Action action) {
      Object[] obj = action.getChangedObjects(context);
      VisualCanvas current = getCanvas();
      for (int a = 0; a < obj.length; a++) {
        if (obj[a] instanceof VisualComponent) {
          VisualComponent c = (VisualComponent) obj[a];
          if (c.getCanvas() == current)
            c.uncache();
          else
            c.cache();
        }
      }
    }
  };

  /**
   * An undecorated modal dialog that is shown and hidden right away to simulate
   * the frame losing and regaining activation. The frame's window listener is
   * detached while it is visible.
   */
  static class DummyDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so all frames share it: the simulation runs once until some frame closes and calls
     * makeNecessary, unless the "always" preference is set.
     */
    static boolean necessary = true;
    ApplicationFrame<?> appFrame;
    WindowAdapter windowListener;

    public DummyDialog(ApplicationFrame<?> owner, WindowAdapter w) {
      super(owner, true);
      setUndecorated(true);
      appFrame = owner;
      windowListener = w;
    }

    public void showIfNecessary() {
      boolean alwaysNecessary;
      if (PreferenceManager.roaming == null) {
        alwaysNecessary = false;
      } else {
        alwaysNecessary =
            PreferenceManager.roaming.getBoolean("ApplicationFrame.menuDeactivationSimulation.always",
                false);
      }
      if (necessary || alwaysNecessary) {
        necessary = false;
        setVisible(true);
      }
    }

    public static void makeNecessary() {
      necessary = true;
    }

    /**
     * Showing a modal dialog blocks until it is hidden, so the hide is queued on the event queue
     * first. The frame's window listener is detached meanwhile so the fake activation does not
     * start this cycle again. It is re-added one event later, after the deactivation/activation
     * events have been delivered.
     */
    public void setVisible(boolean b) {
      if (b) {
        appFrame.removeWindowListener(windowListener);
        MiscAWT.invokeLater(new Runnable() {
          public void run() {
            System.out.println("AF: dialog visibility work-around");
            setVisible(false);
            MiscAWT.invokeLater(new Runnable() {
              public void run() {
                appFrame.addWindowListener(windowListener);
              }
            });
          }
        });
      }
      super.setVisible(b);
    }
  }

  public ApplicationFrame(String s) {
    super(s);

    // Registered before any other listener on the delegate, so text-box editing gets a chance to
    // react before the selection changes.
    selectionModelDelegate.addPreChangeListener(textBoxEditingChangeListener);

    masterPropertyChangeListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (vcpListeners == null)
          return;
        for (PropertyChangeListener l : vcpListeners)
          l.propertyChange(evt);
      }
    };

    // Called before the document manager exists, so lockInMinSize cannot rely on documentManager.
    lockInMinSize();

    if (useDefaultObjectMenu()) {
      objectMenu = new LocalizedMenu("ApplicationFrame.ObjectMenuName");
    }

    documentManager = new SimpleDocumentManager(this, getOpenDocumentLimit());

    DocumentManagerListener documentManagerListener = new DocumentManagerListener();
    SimpleDocumentManager manager = getDocumentManager();
    manager.addActionListener(documentManagerListener);
    manager.getList().addSynchronizedListener(documentManagerListener, false);
    manager.addChangeListener(documentManagerListener);

    getSelectionModelDelegate().addChangeListener(new SelectionListener() {
      public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection,
          DocumentNode[] newSelection) {
        // Deferred so controls update after the selection settles. It keeps requeueing itself
        // while an action runs, and never gives up while ActionHandler stays busy.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (ActionHandler.isBusy()) {
              // retry later while an action is still running
              SwingUtilities.invokeLater(this);
              return;
            }
            updateControls();
            guaranteeLeadingVisible();
          }
        });
      }
    });
    addWindowListener(new WindowAdapter() {
      public void windowDeactivated(WindowEvent e) {
        updateControls();
        // Controls are updated once now and again after pending events, because the active state
        // may not be final while the event is being handled.
        MiscAWT.invokeLater(new Runnable() {
          public void run() {
            updateControls();
          }
        });
      }

      // One dummy dialog per frame, created lazily the first time the simulation runs.
      DummyDialog myDummyDialog = null;

      public void windowActivated(WindowEvent e) {
        WindowAdapter windowListener = this;
        updateControls();
        MiscAWT.invokeLater(new Runnable() {

          public void run() {
            updateControls();
            // Defaults to on for Mac when there are no roaming preferences. The preference can
            // override it either way.
            boolean bug21626;
            if (PreferenceManager.roaming == null) {
              bug21626 = OSTricks.usingMac;
            } else {
              bug21626 =
                  PreferenceManager.roaming.getBoolean(
                      "ApplicationFrame.menuDeactivationSimulation", OSTricks.usingMac);
            }

            if (bug21626) {
              if (myDummyDialog == null)
                myDummyDialog = new DummyDialog(ApplicationFrame.this, windowListener);
              myDummyDialog.showIfNecessary();
            }
          }
        });
        lastWindowActivated = System.currentTimeMillis();
      }

      public void windowClosed(WindowEvent e) {
        ActionManager.cleanMemory();
        DummyDialog.makeNecessary();
      }
    });
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent arg0) {
        int w = getBounds().width;
        // A width over 2000 is reported once through ErrorManager and the frame is re-packed,
        // which restores the saved or default bounds.
        if (w > 2000) {
          System.err.println("Window width exceeds 2000 pixels: " + w);
          ErrorManager.printOnce(new IllegalArgumentException("Window width exceeds 2000 pixels: "
              + w));

          pack();
        }
      }
    });
    getRootPane().getLayeredPane().add(new RepaintPanel(), Integer.valueOf(10));
    documentManager.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int i = documentManager.getSelectedDocumentEditorIndex();
        for (int a = 0; a < documentManager.getDocumentEditorCount(); a++) {
          DocumentEditor docEditor = documentManager.getDocumentEditor(a);
          if (docEditor != null) {
            VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
            if (vcp != null) {
              VisualCanvas vc = vcp.getCanvas();
              // Only the selected editor in the default mode stays uncached; every other uncached
              // canvas is queued for background caching. The index test requires the canvas to be
              // the selected one.
              if ("DEFAULT_APPLICATION_FRAME_MODE".equals(getMode()) && vc != null && a == i) {
                vc.uncache();
              } else if (vc != null && !vc.isCached()) {
                JobManager.background.addJob(new CacheCanvasJob(vc));
              }
            }
          }
        }
      }
    });
    setFeedbackManager(null);
    workspaceContainer = new WorkspaceContainer();
    // Network discovery can block, so it runs off the event dispatch thread.
    MiscAWT.runOffEventDispatchThread(false, new Runnable() {

      public void run() {
        initializeCollaborationNetwork();
      }
    });

    ChangeListener debugListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        boolean setMinSize = Debugger.Mask.RESIZE_TO_MINIMUM_SCREEN_SIZE.isActive();
        if (setMinSize) {
          setSize(new Dimension(1024, 768));
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              Debugger.Mask.RESIZE_TO_MINIMUM_SCREEN_SIZE.setActive(false);
            }
          });
        }
      }
    };
    // The listener is held weakly, so the root pane client property holds the strong reference
    // that keeps it alive as long as the frame.
    Debugger.Mask.RESIZE_TO_MINIMUM_SCREEN_SIZE.addWeakChangeListener(debugListener);
    getRootPane().putClientProperty(Debugger.Mask.RESIZE_TO_MINIMUM_SCREEN_SIZE.toString(),
        debugListener);

    // Immediately undone. Presumably only WindowManager's side effects of registering this frame
    // matter; the lock-out itself does not last.
    block();
    unBlock();

    // The com.apple.eawt classes are reached by reflection so the code still loads where they are
    // absent. Any failure is logged and full-screen support is skipped.
    if (OSTricks.usingMac) {
      try {
        Reflection.invokeStaticMethod("com.apple.eawt.FullScreenUtilities",
            "setWindowCanFullScreen", new Object[] {this, Boolean.TRUE});

        Class<?> fullScreenListenerClass = Class.forName("com.apple.eawt.FullScreenListener");
        Object listener =
            Proxy.newProxyInstance(fullScreenListenerClass.getClassLoader(),
                new Class[] {fullScreenListenerClass}, new InvocationHandler() {

                  @Override
                  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String method_name = method.getName();
                    if (method_name.equals("windowEnteredFullScreen")) {
                      // Records full-screen state per concrete frame class, and pack() reads it
                      // back to restore full screen. This assumes roaming preferences exist on
                      // Mac.
                      PreferenceManager.roaming.setBoolean(ApplicationFrame.this.getClass().getName()
                          + ".frame.state.fullscreen", true);
                    } else if (method_name.equals("windowExitedFullScreen")) {
                      PreferenceManager.roaming.setBoolean(ApplicationFrame.this.getClass().getName()
                          + ".frame.state.fullscreen", false);
                    }

                    return null;
                  }
                });
        Reflection.invokeStaticMethod("com.apple.eawt.FullScreenUtilities",
            "addFullScreenListenerTo", new Object[] {this, listener});
      } catch (Exception e) {
        ErrorManager.println(e);
      }
    }
  }

  public synchronized static void initializeCollaborationNetwork() {
    initializeCollaborationNetwork(false);
  }

  /**
   * It replaces the network only when collaboration is enabled and the delegate is still a
   * placeholder, unless force is set. On any failure the delegate becomes a trivial network
   * carrying the error, so the dialogs can show why.
   */
  public synchronized static void initializeCollaborationNetwork(boolean force) {
    if (CollaborationPreference.isEnabled()
        && (collaborationNetwork.getDelegate() instanceof TrivialCollaborationNetwork || force)) {
      TrivialCollaborationNetwork.ErrorCausation failCausation = null;
      try {
        JMSCollaborationNetwork newNetwork =
            new JMSCollaborationDiscoveryNetworkFactory().createDiscoveryNetwork(Application
                .getApplicationName().toLowerCase()
                + Application.getApplicationMajorVersion() + "discovery", new PrefsInetAddressFactory(
                PreferenceManager.roaming));
        collaborationNetwork.setDelegate(newNetwork);
        collaborationNetwork.start();
      } catch (JMSCollaborationDiscoveryNetworkFactory.FailedConnectionException e) {
        failCausation =
            new TrivialCollaborationNetwork.ErrorCausation(new LocalizedString.Basic(
                "Collaboration.connectionFailure", Application.getApplicationName()), e);
      } catch (Exception e) {
        failCausation = new TrivialCollaborationNetwork.ErrorCausation(e);
      }
      if (failCausation != null) {
        ErrorManager.println(failCausation.getThrowable());
        collaborationNetwork.setDelegate(new TrivialCollaborationNetwork(failCausation));
        try {
          collaborationNetwork.start();
        } catch (CollaborationException e1) {
          e1.printStackTrace();
        }
      }
    }
  }

  public synchronized static void shutdownCollaborationNetwork(
      TrivialCollaborationNetwork.Causation causation) {
    // The network is final and created at class load, so this check always passes. Groups are
    // closed before stopping, and the placeholder is installed even if stopping fails.
    if (collaborationNetwork != null) {
      try {
        closeAllCollaborationGroups();
        collaborationNetwork.stop();

      } catch (CollaborationException e) {
        ErrorManager.println(e);
      }
      collaborationNetwork.setDelegate(new TrivialCollaborationNetwork(causation));
    }
  }

  public ApplicationFrame() {
    this(null);
  }

  public static int count() {
    Frame[] f = WindowManager.getVisibleFrames();
    int n = 0;
    for (int i = 0; i < f.length; i++) {
      Frame fr = f[i];
      if (fr instanceof ApplicationFrame)
        n++;
    }
    return (n);
  }

  protected abstract int getOpenDocumentLimit();

  public VisualCanvasPanel getVisualCanvasPanel() {
    DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
    if (docEditor == null) {
      return null;
    }
    return docEditor.getVisualCanvasPanel();
  }

  public void setSelectedCanvas(VisualCanvas canvas) {
    DocumentEditor docEditor = getDocumentEditor(canvas);
    this.documentManager.setSelectedDocumentEditor(docEditor);
  }

  /**
   * Canvases are matched by their document's root node, not by identity. It throws rather than
   * returning null when nothing matches, and an editor without a canvas panel is skipped.
   */
  protected DocumentEditor getDocumentEditor(VisualCanvas canvas) {
    for (int a = 0; a < getDocumentManager().getDocumentEditorCount(); a++) {
      DocumentEditor docEditor = getDocumentManager().getDocumentEditor(a);
      VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
      if (vcp != null)
        if (vcp.getCanvas() != null)
          if (vcp.getCanvas().getDocument().getRoot() == canvas.getDocument().getRoot()) {
            return docEditor;
          }
    }
    throw new RuntimeException("The canvas \"" + canvas
        + "\" was not found in any of the open documents.");
  }

  /**
   * Restores the saved window geometry. On Windows a saved state other than maximized or normal
   * becomes maximized. If the frame is not maximized, the saved rectangle is used only if it fits
   * on screen and meets the minimum size; otherwise it falls back to the full screen bounds.
   */
  public void pack() {
    boolean isMaximized = false;
    if (OSTricks.usingWindows) {
      try {
        // only maximized or normal states are restored; anything else becomes maximized
        int state =
            PreferenceManager.roaming.getInt(getClass().getName() + ".frame.state", MAXIMIZED_BOTH);
        if (state != MAXIMIZED_BOTH && state != NORMAL)
          state = MAXIMIZED_BOTH;

        isMaximized = state == MAXIMIZED_BOTH;
        setExtendedState(state);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    } else if (OSTricks.usingMac && !isVisible()) {
      super.pack();
    }

    if (!isMaximized) {
      Rectangle screenSize = WindowManager.getScreenBounds();
      // The center minus half the size gives back the screen origin. For a screen at (0,0) sized
      // 1440x900, the default is (0,0,1440,900).
      int centerX = screenSize.width / 2 + screenSize.x;
      int centerY = screenSize.height / 2 + screenSize.y;

      Dimension d = new Dimension(screenSize.width, screenSize.height);
      int x = centerX - d.width / 2;
      int y = centerY - d.height / 2;

      Rectangle defaultRect = new Rectangle(x, y, d.width, d.height);
      Rectangle frameRect =
          PreferenceManager.roaming.getRectangle(getClass().getName() + ".frame.rect", defaultRect);
      if (!screenSize.contains(frameRect)
          || frameRect.getWidth() < getApplicationFrameMinSize().width
          || frameRect.getHeight() < getApplicationFrameMinSize().height)
        frameRect = defaultRect;

      // The saved bounds are applied only if they are at least the current size, so pack never
      // shrinks the frame.
      if (frameRect.width < getWidth() || frameRect.height < getHeight()) {
      } else {
        setBounds(frameRect);
        setLocation(frameRect.x, frameRect.y);
      }
    }
    saveWindowSize();
    if (OSTricks.usingMac) {
      boolean isFullScreen =
          PreferenceManager.roaming.getBoolean(getClass().getName() + ".frame.state.fullscreen",
              false);
      if (isFullScreen) {
        try {
          Object applicationInstance =
              Reflection.invokeStaticMethod("com.apple.eawt.Application", "getApplication");

          Class<?> applicationClass = Class.forName("com.apple.eawt.Application");

          Class<?>[] params = new Class[] {Window.class};

          Method method = applicationClass.getMethod("requestToggleFullScreen", params);

          method.invoke(applicationInstance, new Object[] {this});
        } catch (Exception e) {
          ErrorManager.println(e);
        }
      }
    }
  }

  public CollaborationGroup getCollaborationGroup() {
    if (getDocumentEditor() == null)
      return null;
    else
      return getDocumentEditor().getCollaborationGroup();
  }

  /**
   * With no document editor the offered group is closed and dropped. The old group is stopped and
   * closed only when a service exists. group must not be null when it differs from the old group,
   * because isSelfOwned is called on it.
   */
  public void setCollaborationGroup(CollaborationGroup group) {
    if (getDocumentEditor() == null) {
      try {
        group.close();
      } catch (CollaborationException e) {
        e.printStackTrace();
      }
      return;
    }
    CollaborationGroup oldGroup = getDocumentEditor().getCollaborationGroup();

    if (oldGroup != group) {
      if (oldGroup != null) {
        if (collaborationService != null) {
          collaborationService.stop();
          try {
            oldGroup.close();
          } catch (CollaborationException e) {
            ErrorManager.println(e);
          }
        }
      }
      getDocumentEditor().setCollaborationGroup(group);
      updateControls();
      // A group this process owns gets a host service; any other group gets a client.
      if (group.isSelfOwned()) {
        collaborationService = new CollaborationHost(this, group);
      } else {
        collaborationService = new CollaborationClient(this, group);
      }
    }
  }

  public CollaborationService getCollaborationService() {
    return collaborationService;
  }

  protected void doChooseCollaborationGroup() {
    if (!isCollaborationInitialized()) {
      showCollaborationNetworkNotInitialized();
      return;
    }
    BrowseCollaborationListingsDialog d = new BrowseCollaborationListingsDialog(this);
    d.pack();
    d.setVisible(true);
  }

  /**
   * If the network is still a placeholder, the message shows the recorded cause of failure, such
   * as a connection failure or an incomplete initialization.
   */
  private void showCollaborationNetworkNotInitialized() {
    String title = Strings.Get("ApplicationFrame.Collaboration.NotInitializedDialogTitle");
    String message;
    if (collaborationNetwork.getDelegate() instanceof TrivialCollaborationNetwork) {
      TrivialCollaborationNetwork tcn =
          (TrivialCollaborationNetwork) collaborationNetwork.getDelegate();
      message = tcn.getCausation().getLocalizedMessage();
    } else {
      message = Strings.Get("Collaboration.initializationIncomplete");
    }
    MessageDialog.showMessageDialog(this, message, title);
  }

}
