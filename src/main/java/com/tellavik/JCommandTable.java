/*
 * Keeps a table of spoken-command records (JCTArg) for AWT and Swing controls and carries out the
 * matching action when the recognizer reports a phrase. The registration methods addListControl,
 * addEditControl, addMenu and parseWindow wrap each component in a JChantControl and append a
 * record to the commands vector, whose 1-based position is its resource ID. They also add phrases
 * to recognizer grammars. A record can only be reached by speech once enableCommand or
 * enableControl puts it into the by-descriptor or by-component hashtables, and the disable methods
 * take it out again. fireCommandTableEvent looks recognized text up by descriptor, runs the action
 * and follows each record's next resource ID; if nothing matches, fireFocusControlEvent feeds the
 * text to the control held in currentControl, which the focus and window callbacks keep current.
 */
package com.tellavik;

import java.awt.Adjustable;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.ScrollPane;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.text.JTextComponent;

/* JCommandTable.java --
   Maps spoken phrases to commands on AWT and Swing controls.
*/
public class JCommandTable {



  /**
   * Set only by the JChantSR constructor. addCommandToVocab, removeCommandFromVocab, the text-area
   * scroll helpers and the item-selection key events call it without a null check, so they expect
   * a table built with a recognizer.
   */
  private JChantSR speechRecognizer;
  private JChantTTS speechSynthesizer;
  /**
   * Holds only enabled records: enableCommand and enableControl put them in, and disableCommand,
   * disableControl and removeCommand take them out. fireCommandTableEvent does its exact,
   * case-sensitive phrase lookup here.
   */
  private Hashtable commandsByDescriptor;	// Indexed by descriptor.
  /**
   * Filled by enableControl and emptied by disableControl; lookupCommandByComponent reads it, so
   * focus events and free text only reach controls that are enabled.
   */
  private Hashtable commandsByComponent;	// Indexed by component.
  /**
   * Windows that watchWindow has given windowListener to; finalize walks it. Only the JChantSR
   * constructor creates it.
   */
  private Vector watchedWindows;
  /**
   * Positional store: resource ID n is element n - 1. Slots are set to null instead of removed, so
   * the IDs of the records after a removed one do not shift.
   */
  private Vector commands;
  private Vector pendingCommands;  
  /**
   * Shared empty vector that getResourceIDsByOwner returns for an owner with no recorded children;
   * callers only read it.
   */
  private Vector emptyResourceIDs;
  /**
   * Maps an Integer parent resource ID, from addMenu or parseWindow, to a Vector of Integer child
   * resource IDs; enableChildCommands and disableChildCommands walk these lists.
   */
  private Hashtable childIdsByOwner;
  /**
   * Zero means the shared command-table grammar has not been defined yet; getCommandTableVocabID
   * defines it on first use and keeps the returned ID.
   */
  private int vocabId;
  /**
   * The control that free text and item names go to. onSetFocus and JMenu drop-downs set it;
   * onLostFocus, window or component deactivation and raiseMenuUp handling clear it.
   */
  private JChantControl currentControl;
  /**
   * Attached by addListControl and addEditControl to each control's focus component. Like the
   * other two listeners, it is created only by the recognizer constructor.
   */
  private JChantFocusListener focusListener;
  private JChantWindowListener windowListener;
  private JChantComponentListener componentListener;  
  // Solo para checar clases en la implementaci√≥n. 
  static Class windowClass;
  /**
   * These class fields start null, are filled on first use through classForName and are then
   * reused for isInstance checks. Because they are static, every table shares them.
   */
  static Class frameClass;
  static Class jFrameClass;
  static Class jScrollPaneClass;

  /** 
      Constructs a command table without a recognizer or a synthesizer.
  */
  public JCommandTable() {
    // No collections, listeners or table vocabulary are created here, so this instance has no
    // table to hold commands.
    this.speechRecognizer = null;
    this.speechSynthesizer = null;
    this.currentControl = null;
    this.vocabId = 0;
    return;

  };

  /** 
      Constructs the speech recognition command table.
  */
  public JCommandTable(com.tellavik.JChantSR chant) {
    // Only this constructor creates the three listeners and watchedWindows, so window watching and
    // focus tracking work only on tables built with a recognizer.
    this.speechRecognizer = chant;
    this.speechSynthesizer = null;
    this.currentControl = null;
    this.vocabId = 0;
    this.focusListener = new JChantFocusListener(this);
    this.windowListener = new JChantWindowListener(this);
    this.componentListener = new JChantComponentListener(this);

    this.commandsByDescriptor = new Hashtable();
    this.commandsByComponent = new Hashtable();
    this.watchedWindows = new Vector();
    this.commands = new Vector();
    this.pendingCommands = new Vector();

    this.emptyResourceIDs = new Vector();
    this.childIdsByOwner = new Hashtable();
    return;

  };

  /** 
      Constructs the speech synthesis command table.
  */
  public JCommandTable(com.tellavik.JChantTTS chant) {
    // No listeners or watched-window list are made here. With the recognizer null,
    // fireCommandTableEvent posts key and mouse events through the synthesizer instead.
    this.speechSynthesizer = chant;
    this.speechRecognizer = null;
    this.currentControl = null;
    this.vocabId = 0;
    this.commandsByDescriptor = new Hashtable();
    this.commandsByComponent = new Hashtable();
    this.commands = new Vector();
    this.pendingCommands = new Vector();
    this.emptyResourceIDs = new Vector();
    this.childIdsByOwner = new Hashtable();
    return;

  };

  public void finalize() {
    // Takes windowListener off each watched window that still reports itself valid, then drops the
    // engine references.
    for (int index = 0;  index < this.watchedWindows.size(); index ++) {
      Window window = (Window) this.watchedWindows.elementAt(index);
      if (window.isValid()) {
	this.unwatchWindow(window);
      };

    };
    this.speechSynthesizer = null;
    this.speechRecognizer = null;

  };

  // Cuidado ... el Vector indexa con 0 y los resource IDs con 1.
  boolean isValidResource(int resourceID) {
    // Resource IDs are 1-based while the vector is 0-based: with three records, IDs 1 to 3 are
    // valid and 0 or 4 are rejected.
    return  (this.commands.size() > 0  &&  resourceID > 0  &&  resourceID <= this.commands.size());

  };

  /**
   * Returns null both for an ID out of range and for a slot cleared by removeCommand. The catch
   * turns an out-of-range read into a null result.
   */
  JCTArg getResource(int resourceID) {
    JCTArg rid = null;
    if (isValidResource(resourceID)) {
      try {
	rid = (JCTArg) this.commands.elementAt(resourceID - 1);
      } catch (ArrayIndexOutOfBoundsException ex) {
      };
      
    };

    return rid;

  };

  /**
   * Replaces the slot in place and ignores invalid IDs; removeCommand uses it with null so the
   * later IDs keep their numbers.
   */
  void setResource(int resourceID, Object object) {
    if (isValidResource(resourceID)) {
      this.commands.set(resourceID - 1, object);
    };

  };

  /**
   * The new record's ID is the vector size after appending, so on an empty table the first record
   * gets 1 and the fifth gets 5. IDs are never reused. Nothing is put into the lookup tables here,
   * so the record stays silent until it is enabled.
   */
  public JCTArg addCommand(int javaClass, String descriptor, int resourceFunction, int option) {
    JCTArg jctArg = new JCTArg(javaClass, descriptor, resourceFunction, option);
    if (jctArg != null) {
      this.commands.add(jctArg);
      int resourceID = this.commands.size();
      jctArg.setResourceID(resourceID);
      return jctArg;
    };
    return null;

  };

  void addCommandToVocab(String descriptor) {
    // getCommandTableVocabID runs first so that vocabId is defined before the enabled check. An
    // enabled grammar is switched off and on again after the phrase is added; a disabled one stays
    // disabled.
    this.speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase, this.getCommandTableVocabID(), descriptor);
    if (this.speechRecognizer.isResourceEnabled(ChantSpeechResource.CSRCommandVocab, this.vocabId) == true) {
      this.speechRecognizer.disableResource(ChantSpeechResource.CSRCommandVocab, this.vocabId);
      this.speechRecognizer.enableResource(ChantSpeechResource.CSRCommandVocab, this.vocabId);

    };

  };
    
  /**
   * Registers a Choice, List, JComboBox or JList control and returns its resource ID.
   * scrollMessage goes in as addCommand's fourth argument, and option is then set on the record
   * separately. Only option 1 builds the per-control item grammar.
   */
  public int addListControl(String descriptor, int resourceFunction, Component component, Component parentWindow, int option, int scrollMessage) {
    JChantControl jctar = new JChantControl(component, parentWindow);
    Component focusComp = jctar.getFocusComponent();
    if (focusComp != null) {
      focusComp.addFocusListener(this.focusListener);
    };
    // A parent window is watched only if it really is a java.awt.Window; other parent components
    // are ignored here.
    if (parentWindow != null) {
      Class theClass;
      if (windowClass == null) {
	theClass = windowClass = classForName("java.awt.Window");
      } else {
	theClass = windowClass;	
      };
      if (theClass.isInstance(parentWindow) == true) {
	this.watchWindow((Window) parentWindow);

      };

    };
    JCTArg arg = this.addCommand(jctar.getJavaClass(), descriptor, resourceFunction, scrollMessage);
    if (arg == null)
    {
      return 0;

    } else {
      arg.setChantControl(jctar);

    }
    // A null descriptor adds no phrase to the table grammar.
    if (descriptor != null) {
      // Add the descriptor to the command table vocabulary.
      this.addCommandToVocab(descriptor);

    };
    arg.setOption(option);
    switch (option) {
    case 1:
      // Define a grammar holding the list's items.
      int resourceID = this.speechRecognizer.defineResource(ChantSpeechResource.CSRCommandVocab, descriptor, 0, null, null, 0, 0);
      // Storing the grammar ID lets onSetFocus enable and onLostFocus disable this item grammar as
      // focus moves, and lets enableCommand and disableCommand toggle it. The item texts are
      // copied once at this point, so items added to the control later are not in the grammar.
      arg.setVocabID(resourceID);
      arg.setVocabType(7);
      switch (jctar.getJavaClass()) {
      case JChantControl.ChoiceControl: // Choice
	Choice choice = (Choice) jctar.getComponent();
	int nItems = choice.getItemCount();
	for (int index = 0; index < nItems; index ++) {
	  speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase, resourceID, choice.getItem(index));

	};
	break;

      case JChantControl.ListControl: // List
	List list = (List) jctar.getComponent();
	nItems = list.getItemCount();
	for (int index = 0; index < nItems; index ++) {
	  speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase, resourceID, list.getItem(index));

	};
	break;

      case JChantControl.JComboBoxControl: // JComboBox
	JComboBox comboBox = (JComboBox) jctar.getComponent();
	nItems = comboBox.getItemCount();
	for (int index = 0; index < nItems; index ++) {
	  // Each item is cast to String, so combo boxes and JList models that hold other element types
	  // throw ClassCastException here.
	  speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase, resourceID, (String) comboBox.getItemAt(index));	
	};
	break;

      case JChantControl.JListControl: // JList
	JList jList = (JList) jctar.getComponent();
	ListModel listModel = jList.getModel();
	int jlistSize = listModel.getSize();
	for (int index = 0; index < jlistSize; index ++) {
	  speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase, resourceID, (String) listModel.getElementAt(index));
	
	};
	break;

      };

      break;

      default:
      break;
 
    };

    return arg.getResourceID();

  };

  /**
   * Registers a text control with an empty descriptor and no phrase. It therefore can only be
   * reached through enableControl's component entry and fireFocusControlEvent once it holds focus.
   * It returns the new resource ID.
   */
  int addEditControl(String descriptor, int resourceFunction, Component component, Component parentWindow, int option, int scrollMessage) {
    JChantControl jctar = new JChantControl(component, parentWindow);
    Component focusComp = jctar.getFocusComponent();
    if (focusComp != null) {
      focusComp.addFocusListener(this.focusListener);
    };
    if (parentWindow != null) {
      Class theClass;
      if (windowClass == null) {
	theClass = windowClass = classForName("java.awt.Window");
      } else {
	theClass = windowClass;	
      };
      if (theClass.isInstance(parentWindow) == true) {
	this.watchWindow((Window) parentWindow);

      };

    };
    JCTArg jctArg = addCommand(jctar.getJavaClass(), "", resourceFunction, scrollMessage);

    if (jctArg == null) {
      return 0;

    } else {
      jctArg.setChantControl(jctar);

    }

    jctArg.setOption(option);
    return jctArg.getResourceID();

  };

  /**
   * Defines a grammar named by descriptor (ID 0 without a recognizer) and walks the menu, adding a
   * child record per title or item as the option bits allow. It then adds a parent record that
   * holds the grammar. Example: a plain menu with two items, option 0x12 and an empty table gives
   * the items IDs 1 and 2, the parent gets 3, and childIdsByOwner maps 3 to [1, 2].
   */
  public int addMenu(String descriptor, int option, Object menu, Component frameWindow, int resourceFunction) {

    Vector children = new Vector();

    int menuId = 0;
    if (this.speechRecognizer != null) {
      menuId = this.speechRecognizer.defineResource(ChantSpeechResource.CSRCommandVocab, descriptor, 0, null, null, 0, 0);
    };
    JChantControl jctar = new JChantControl(menu, frameWindow);
    // Anything that JChantControl does not classify as a JMenu is cast to an AWT Menu.
    if (jctar.getJavaClass() == JChantControl.JMenuControl) {
      addSwingMenuItems((JMenu) menu, children, menuId, descriptor, option, frameWindow, resourceFunction);

    } else {
      addMenuItems((Menu) menu, children, menuId, descriptor, option, frameWindow, resourceFunction);

    };
    // Create grammar resource.
    JCTArg arg = addCommand(jctar.getJavaClass(), descriptor, ChantResourceFunction.CRFNone, 0);
    arg.setVocabID(menuId);
    arg.setVocabType(7);
    this.childIdsByOwner.put(new Integer(arg.getResourceID()), children);
    
    return arg.getResourceID();

  };

  // Registers the window listener once per window and remembers the window.
  private void watchWindow(Window window) {
    // Does nothing when JChantThread.JavaVersion compares lower than JavaVersion14. The listener
    // scan keeps a window from getting windowListener, or an entry in watchedWindows, twice.
    if (JChantThread.JavaVersion.compareTo(JChantThread.JavaVersion14) < 0) {
      return;
    };
    WindowListener[] listeners = window.getWindowListeners();
    for (int i = 0; i < listeners.length; i ++) {
      if (windowListener.equals(listeners[i])) {
	return;
      };

    };
    window.addWindowListener(windowListener);
    this.watchedWindows.add(window);
    return;

  };
  /**
   * Takes off at most one copy of windowListener. The window stays in watchedWindows.
   */
  private void unwatchWindow(Window window) {

    if (JChantThread.JavaVersion.compareTo(JChantThread.JavaVersion14) < 0) {
      return;
    };
    WindowListener[] listeners = window.getWindowListeners();
    for (int i = 0; i < listeners.length; i ++) {
      if (windowListener.equals(listeners[i])) {
	window.removeWindowListener(windowListener);
	break;

      };

    };
    return;

  };

  // Disable the grammar resources created for a parent component but not
  // the parent resource itself.
  public int disableChildCommands(int parentId) {
    // Returns 0 when the parent ID names a record. An owner with no recorded children gets the
    // shared empty vector, so the loop does nothing. The parent's own record is left as it is.
    if (this.getCommandByResourceID(parentId) != null) {
      Vector children = this.getResourceIDsByOwner(parentId);
      int nChildren = children.size();
      for (int i = 0; i < nChildren; i ++) {
	this.disableCommand((Integer) children.elementAt(i));
      };
      return 0;

    };
    // The same negative code is returned by each enable and disable method when the ID names no
    // record.
    return -2147024809;

  };
  // Disable a single intermediate grammar resource data at a time.
  public int disableCommand(int resourceId) {
    // Taking the descriptor out stops the phrase from dispatching, and a record with its own
    // grammar has that grammar disabled. The by-component entry stays; disableControl handles
    // that.
    JCTArg arg = this.getCommandByResourceID(resourceId);
    if (arg != null) {
      if (arg.getDescriptor().length() > 0) {
	this.commandsByDescriptor.remove(arg.getDescriptor());
      };
      if (arg.getVocabID() > 0) {
	this.speechRecognizer.disableResource(arg.getVocabType(), arg.getVocabID());

      };
      return 0;

    };
    return -2147024809;

  };
 
  /**
   * Removes the record from both lookup tables but leaves any grammar in its current state.
   */
  public int disableControl(int itemId) {
    JCTArg arg = this.getCommandByResourceID(itemId);
    if (arg != null) {
      JChantControl jctlr = arg.getChantControl();
      if (jctlr != null) {
	this.commandsByComponent.remove(jctlr.getComponent());

      };
      if (arg.getDescriptor().length() > 0) {
	this.commandsByDescriptor.remove(arg.getDescriptor());

      };
      return 0;

    };
    return -2147024809;

  };

  // Enable the grammar resources created for a parent component but not
  // the parent resource itself.
  public int enableChildCommands(int parentId) {
    // Mirror of disableChildCommands: each child ID is passed to enableCommand, and the same
    // results are returned.
    if (this.getCommandByResourceID(parentId) != null) {
      Vector children = this.getResourceIDsByOwner(parentId);
      int nChildren = children.size();
      for (int i = 0; i < nChildren; i ++) {
	this.enableCommand((Integer) children.elementAt(i));
      };
      return 0;

    };
    return -2147024809;

  };
  // Enable a single intermediate grammar resource data at a time.
  public int enableCommand(int resourceId) {
    // Putting by descriptor means that when two records share a phrase, the one enabled last is
    // the one dispatched. A record without its own grammar makes sure the shared table grammar is
    // on instead.
    JCTArg arg = this.getCommandByResourceID(resourceId);
    if (arg != null) {
      if (arg.getDescriptor().length() > 0) {
	this.commandsByDescriptor.put(arg.getDescriptor(), arg);
      };
      if (arg.getVocabID() > 0) {
	this.speechRecognizer.enableResource(arg.getVocabType(), arg.getVocabID());
      } else if (this.getCommandTableVocabID() > 0) {
	if (this.speechRecognizer.isResourceEnabled(ChantSpeechResource.CSRCommandVocab, vocabId) == false) {
	  this.speechRecognizer.enableResource(ChantSpeechResource.CSRCommandVocab, vocabId);
	};
      };
      return 0;

    };
    return -2147024809;

  };

  /**
   * The click runs on a separate JCommandTableClickThread, so the caller returns before the
   * click is done.
   */
  void doClick(JChantControl jctlr) {
    Component component = jctlr.getComponent();
    JChantControl componentOwner = jctlr;
    int javaClass = jctlr.getJavaClass();
    int javaSuperClass = jctlr.getJavaSuperClass();
    JCommandTableClickThread clickThread = new JCommandTableClickThread(this, component, javaClass, componentOwner, javaSuperClass);
    clickThread.start();
    return;

  };
  /**
   * Sends press, release and click events at (0, 0) with button 1 straight to the focus component
   * on the calling thread. All three share one timestamp, and only the click event carries a click
   * count of 1.
   */
  void doMouseClick(JChantControl jctlr) {
    Component component = jctlr.getFocusComponent();
    long when = new Date().getTime();
    component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED,
					 when, InputEvent.BUTTON1_MASK,
					 0 /*x*/, 0 /*y*/,
					 0 /*click count*/, false /*popupTrigger*/));
    component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED,
					 when, InputEvent.BUTTON1_MASK,
					 0 /*x*/, 0 /*y*/,
					 0 /*click count*/, false /*popupTrigger*/));
    component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED,
					 when, InputEvent.BUTTON1_MASK,
					 0 /*x*/, 0 /*y*/,
					 1 /*click count*/, false /*popupTrigger*/));

  };

  // Enable the control, its descriptor and the command table grammar.
  public int enableControl(int cID) {
    // Enables the record by component and by descriptor and turns the shared table grammar on. The
    // control's own item grammar is left for onSetFocus to enable.
    JCTArg arg = this.getCommandByResourceID(cID);
    if (arg != null) {
      JChantControl jctlr = arg.getChantControl();
      if (jctlr != null) {
	this.commandsByComponent.put(jctlr.getComponent(), arg);

      };
      if (arg.getDescriptor().length() > 0) {
	this.commandsByDescriptor.put(arg.getDescriptor(), arg);
      };

      if (this.getCommandTableVocabID() > 0) {
	if (this.speechRecognizer.isResourceEnabled(ChantSpeechResource.CSRCommandVocab, vocabId) == false) {
	  this.speechRecognizer.enableResource(ChantSpeechResource.CSRCommandVocab, vocabId);
	};
      };
      

      return 0;

    };
    return -2147024809;

  };

  public boolean fireCommandTableEvent(String text, int chantResourceFunction) {
    // A JMenu left open by an earlier drop-down command is closed before any new phrase is
    // handled, so an open menu lasts only until the next recognition.
    if (this.currentControl != null  &&  this.currentControl.getJavaClass() == JChantControl.JMenuControl) {
      this.raiseMenuUp(this.currentControl);
      this.currentControl = null;

    };

    JCTArg arg = null;
    // Empty text or an empty table skips the lookup, and the call falls through to
    // fireFocusControlEvent.
    if (text.length() > 0  &&  this.commandsByDescriptor.size() > 0) {
      arg = (JCTArg) this.commandsByDescriptor.get(text);

    };
    if (arg != null) {
      switch (arg.getChantResourceFunction()) {
      // Both functions only move focus. Dictated text reaches the field later, when a phrase that
      // is not in the table goes through fireFocusControlEvent.
      case ChantResourceFunction.CRFAppendText:
      case ChantResourceFunction.CRFSetFocus:
	
	this.setFocus(arg.getChantControl());
  	// Each handled case follows the record's next resource ID. An ID that is 0 or invalid finds no
  	// record, so the chain stops there.
  	this.invokeCommand(arg.getNextResourceID());
	return true;

      case ChantResourceFunction.CRFClickButton:
	this.doClick(arg.getChantControl());
  	this.invokeCommand(arg.getNextResourceID());
  	return true;

      case ChantResourceFunction.CRFDropdownMenu:		// Open a menu.

	// Opening a JMenu records it in currentControl, which is what lets the next recognition close
	// it through raiseMenuUp.
	JChantControl jctar = arg.getChantControl();
	switch(jctar.getJavaClass()) {
	case JChantControl.JMenuControl: // JMenu
	  JMenu openMenu = (JMenu) jctar.getComponent();
	  if (openMenu.isEnabled() == true) {
	    if (openMenu.isSelected() == false) {
	      openMenu.setSelected(true);
	    };
	    if (openMenu.isPopupMenuVisible() == false) {
	      openMenu.setPopupMenuVisible(true);
	    };
	    this.currentControl = jctar;

	  };
	  break;

	case JChantControl.MenuControl: // AWT Menu
	  Menu menu = jctar.getMenu();
	  if (menu.isEnabled() == true) {
	    // nothing is done for AWT menus
	  };
	  break;

        default:
	  break;
  
	};
  
  	this.invokeCommand(arg.getNextResourceID());
	return true;
      case ChantResourceFunction.CRFKeyInput:
      case ChantResourceFunction.CRFKeyInputAlt:
      case ChantResourceFunction.CRFKeyInputCtrl:
      case ChantResourceFunction.CRFKeyInputShift:

	// The recognizer is preferred when both engines are null-checked; the record's vKey and aVKey
	// are passed unchanged.
	if (this.speechRecognizer != null) {
	  JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, arg.getVKey(), arg.getAVKey());
	} else if (this.speechSynthesizer != null) {
	  JChantTTS.PostVirtualKeyEvent(this.speechSynthesizer.toString(), this.speechSynthesizer, arg.getVKey(), arg.getAVKey());
	};
  	this.invokeCommand(arg.getNextResourceID());
  	return true;

      case ChantResourceFunction.CRFMouseLeftClick:
      case ChantResourceFunction.CRFMouseMiddleClick:
      case ChantResourceFunction.CRFMouseRightClick:

	if (this.speechRecognizer != null) {
	  JChantSR.PostVirtualMouseEvent(this.speechRecognizer.toString(), this.speechRecognizer,
		   arg.getChantResourceFunction(), arg.getx(), arg.gety(), arg.getOption());
	} else if (this.speechSynthesizer != null) {
	  JChantTTS.PostVirtualMouseEvent(this.speechSynthesizer.toString(), this.speechSynthesizer,
		    arg.getChantResourceFunction(), arg.getx(), arg.gety(), arg.getOption());

	};
  	this.invokeCommand(arg.getNextResourceID());
  	return true;

      case ChantResourceFunction.CRFPopupMenu:

	this.doClick(arg.getChantControl());
  	this.invokeCommand(arg.getNextResourceID());
  	return true;

      case ChantResourceFunction.CRFScrollH:		// Horizontal scroll.

	
	// A scroll record without its own control scrolls whatever control currently has focus. If
	// there is none, nothing scrolls but the chain still continues.
	if (arg.getChantControl() == null) {
	  if (currentControl != null) {
	    this.scrollH(currentControl, arg.getScrollMessage());
	  };

	} else {
	  this.scrollH(arg.getChantControl(), arg.getScrollMessage());

	};
  	this.invokeCommand(arg.getNextResourceID());
  	return true;
 
      case ChantResourceFunction.CRFScrollV:		// Vertical scroll.

	if (arg.getChantControl() == null) {
	  if (currentControl != null) {
	    this.scrollV(currentControl, arg.getScrollMessage());
	  };

	} else {
	  this.scrollV(arg.getChantControl(), arg.getScrollMessage());
	};
  	this.invokeCommand(arg.getNextResourceID());
  	return true;
 
      case ChantResourceFunction.CRFSelectComboBoxItem:
      case ChantResourceFunction.CRFSelectListBoxItem:

	// The pending flag is consumed by onSetFocus, which opens the drop-down once the control gains
	// focus. This case does not follow the next resource ID itself.
	if (arg.getChantControl() != null) {
	  arg.getChantControl().setDropdownPending(true);

	};

	JChantControl jctlr = arg.getChantControl();
	JCommandTableDropdownFocusThread thread = new JCommandTableDropdownFocusThread(this, jctlr);
	thread.start();

  	return true;

      case ChantResourceFunction.CRFSelectMenuItem:		// Select a menu item.

	this.selectMenuItem(arg.getChantControl());
  	this.invokeCommand(arg.getNextResourceID());
  	return true;
 
      default:
	// An unknown resource function returns false without trying the focus fallback.
	return false;
      }

  } // End if recognized by table.
  // Reached only when no enabled descriptor equals the text exactly.
  return this.fireFocusControlEvent(text, chantResourceFunction);

  };
    
  public boolean fireFocusControlEvent(String text, int chantResourceFunction) {
    // After an open JMenu is closed here, currentControl is null, so the method returns false.
    if (this.currentControl != null  &&  this.currentControl.getJavaClass() == JChantControl.JMenuControl) {
      this.raiseMenuUp(this.currentControl);
      this.currentControl = null;

    };

    if (this.currentControl != null) {

      // The record is found through the focused component; enableControl must have run for it, or
      // nothing happens.
      JCTArg arg = this.lookupCommandByComponent(this.currentControl.getComponent());
      if (arg != null) {
	JChantControl ownerCt = arg.getChantControl();
	if (ownerCt != null) {
	  switch (arg.getChantResourceFunction()) {
	  case ChantResourceFunction.CRFAppendText:

	    switch (ownerCt.getJavaClass()) {
	    case JChantControl.TextAreaControl:
	    case JChantControl.TextFieldControl:

	      // The text is written into currentControl's component, while ownerCt, the record's
	      // control, chooses the branch.
	      TextComponent textComponent = (TextComponent) this.currentControl.getComponent();
	      String oldText = textComponent.getText();
	      // Option 0 joins the old and new text with a space, option 1 joins them directly, and
	      // larger options or empty old text replace the text. With old text "hello" and text
	      // "world", these give "hello world", "helloworld" and "world". The caret then moves to
	      // the end.
	      if (oldText.length() != 0  &&  arg.getOption() <= 1) {
		if (arg.getOption() == 0)  {
		    textComponent.setText(oldText + " " + text);

		} else {
		    textComponent.setText(oldText + text);
		};

	      } else {
		textComponent.setText(text);

	      };
	      textComponent.setCaretPosition(textComponent.getText().length());

	      this.invokeCommand(arg.getNextResourceID());
	 
	      return true;

	    case JChantControl.JEditorPaneControl:
	    case JChantControl.JTextAreaControl:
	    case JChantControl.JTextFieldControl:

	      JTextComponent jTextComponent = (JTextComponent) this.currentControl.getComponent();
	      oldText = jTextComponent.getText();
	      if (oldText.length() != 0  &&  arg.getOption() <= 1) {
		if (arg.getOption() == 0)  {
		    jTextComponent.setText(oldText + " " + text);

		} else {
		    jTextComponent.setText(oldText + text);
		};

	      } else {
		jTextComponent.setText(text);

	      };
	      jTextComponent.setCaretPosition(jTextComponent.getText().length());

	      this.invokeCommand(arg.getNextResourceID());
	 
	      return true;

	    default:    
	      break;

	    };
	    break;
    
	  case ChantResourceFunction.CRFSelectComboBoxItem:
	  case ChantResourceFunction.CRFSelectListBoxItem:

	    switch (ownerCt.getJavaClass()) {
	    case JChantControl.ChoiceControl: // Choice

	      Choice choice = (Choice) ownerCt.getComponent();
	      int nItems = choice.getItemCount();
	      for (int index = 0; index < nItems; index ++) {
		// Item names match case-insensitively, and the first match wins. After the choice is
		// selected, the code posts the Enter key event that the comment below names through the
		// recognizer, then follows the chain.
		if (choice.getItem(index).compareToIgnoreCase(text) == 0) {
		  choice.select(index);
		// confirm the selection with an Enter key event
		JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, 13, 0);
		this.invokeCommand(arg.getNextResourceID());
		return true;

		};

	      };
	      break;
    
	    case JChantControl.ListControl: // List

	      List list = (List) ownerCt.getComponent();
	      nItems = list.getItemCount();
	      for (int index = 0; index < nItems; index ++) {
		if (list.getItem(index).compareToIgnoreCase(text) == 0) {
		  // AWT List selection posts no key event.
		  list.select(index);
		this.invokeCommand(arg.getNextResourceID());
		return true;

		};

	      };
	      break;
    
	    case JChantControl.JComboBoxControl: // JComboBox

	      JComboBox comboBox = (JComboBox) ownerCt.getComponent();
	      nItems = comboBox.getItemCount();
	      for (int index = 0; index < nItems; index ++) {
		if (((String) comboBox.getItemAt(index)).compareToIgnoreCase(text) == 0) {
		  // The key event is posted only when the popup is showing; a closed combo box just
		  // changes its selection.
		  comboBox.setSelectedIndex(index);
		if (comboBox.isPopupVisible() == true) {
		  // If the drop-down is displayed, post a
		  // key event so the drop-down will be closed.
		    JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, 13, 0);
		};

		this.invokeCommand(arg.getNextResourceID());
		return true;

		};

	      };
	      break;
    
	    case JChantControl.JListControl: // JList

	      JList jList = (JList) ownerCt.getComponent();
	      ListModel listModel = jList.getModel();
	      int nElements = listModel.getSize();
	      for (int index = 0; index < nElements; index ++) {
		// Elements are cast to String, so models holding other types throw ClassCastException
		// here.
		if (((String) listModel.getElementAt(index)).compareToIgnoreCase(text) == 0) {
		  jList.setSelectedValue(text, true);
		this.invokeCommand(arg.getNextResourceID());
		return true;

		};

	      };
	      break;
    
	    default:
	      break;

	    };
    
	  default:
	    break;

	  };
    
	}
      }

    };
    // Returns false when there is no current control, no enabled record for it, a function other
    // than append or select, or no matching item.
    return false;

  };
    
  /**
   * Scans one level below each child of a frame, or below the container itself when it is not a
   * frame. JButton, JToggleButton, Button and Checkbox become click records whose labels go into
   * the vocabID grammar, and their IDs are added to children. Example: a JFrame whose content pane
   * holds a JPanel with OK and Cancel buttons gives two records. Components sitting directly in
   * the scanned level are skipped unless they are Containers, and deeper nesting is not reached.
   */
  private void addChildControls(Container container, int vocabID, Vector children) {
    Component[] pages = new Component[0];
    Component[] components = new Component[0];
    Component[] children1 = new Component[0];
    Component[] children2;
    Class theClass;
    if (this.frameClass == null) {
      theClass = frameClass = classForName("java.awt.Frame");
    } else {
      theClass = frameClass;

    };
    if (theClass.isInstance(container) == true) {
      if (this.jFrameClass == null) {
	theClass = jFrameClass = classForName("javax.swing.JFrame");
      } else {
	theClass = jFrameClass;

      };
      // JFrame is a Frame subclass, so it passes the first check. Its controls are then read from
      // the content pane and not from the frame's own children.
      if (theClass.isInstance(container) == true) {
	JFrame jFrame = (JFrame) container;
	children2 = jFrame.getContentPane().getComponents();
	
      } else {
	children2 = container.getComponents();

      };

    } else {  // containers other than frames
      children2 = new Component[1];
      children2[0] = container;

    };
    for (int cIndex = 0; cIndex < children2.length; cIndex ++) {
      // Children that are not Containers hold no controls to walk, so they are skipped.
      if (!(children2[cIndex] instanceof Container)) {
	continue;
      };
      Container subContainer = (Container) children2[cIndex];
      components = subContainer.getComponents();
      for (int index = 0; index < components.length; index ++) {
	// Each control's owner is the container that was passed in, not the sub-container it sits in.
	JChantControl jctar = new JChantControl(components[index], container);
	switch (jctar.getJavaClass()) {
	case JChantControl.ButtonControl: // AWT Button
	  JCTArg arg1 = addCommand(6, ((Button) components[index]).getLabel(), ChantResourceFunction.CRFClickButton, 0);
	  if (arg1 != null) {
	    arg1.setChantControl(jctar);
	    children.add(new Integer(arg1.getResourceID()));
	    if (this.speechRecognizer != null) {
	       speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase, vocabID, ((Button) components[index]).getLabel());
	    };

	  }
	break;

	case JChantControl.CheckboxControl: // AWT Checkbox
	  arg1 = addCommand(6, ((Checkbox) components[index]).getLabel(), ChantResourceFunction.CRFClickButton, 0);
	  if (arg1 != null) {
	    arg1.setChantControl(jctar);
	    children.add(new Integer(arg1.getResourceID()));
	    if (this.speechRecognizer != null) {
	       speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase, vocabID, ((Checkbox) components[index]).getLabel());
	    };

	  }
	break;

	case JChantControl.JButtonControl:
	case JChantControl.JToggleButtonControl: // Swing buttons
	  arg1 = addCommand(6, ((AbstractButton) components[index]).getText(), ChantResourceFunction.CRFClickButton, 0);
	  if (arg1 != null) {
	    arg1.setChantControl(jctar);
	    children.add(new Integer(arg1.getResourceID()));

	    if (this.speechRecognizer != null) {
	       speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase, vocabID, ((AbstractButton) components[index]).getText());
	    };

	  }
	break;

	default:
	break;

	};

      };
  
    };

  };

  /**
   * Uses a 0-based index, unlike resource IDs: getCommand(0) is the record with ID 1. A removed
   * slot yields null.
   */
  public JCTArg getCommand(int index) {
    if (this.commands.size() > 0  &&  index < this.commands.size()) {
      return (JCTArg) this.commands.elementAt(index);
    };
    return null;

  };

  /**
   * Counts every slot, including slots cleared by removeCommand.
   */
  public int getCommands() {
    return this.commands.size();

  };

  public JCTArg getCommandByResourceID(int rID) {
    return this.getResource(rID);

  };

  /**
   * Without a recognizer, or if defineResource returns 0, vocabId stays 0, and every call tries
   * again.
   */
  int getCommandTableVocabID() {
    if (this.vocabId == 0) {
      // Create one on demand.
      if (this.speechRecognizer != null) {
	this.vocabId = this.speechRecognizer.defineResource(ChantSpeechResource.CSRCommandVocab, "TellaVikCommandTable", 0, null, null, 0, 0);
      };

    };
    return this.vocabId;

  };

  /**
   * The number of parents recorded by addMenu and parseWindow.
   */
  int getOwnerResourceIDs() {
    return this.childIdsByOwner.size();

  };

  /**
   * Returns the live child vector stored for the owner, or the shared empty one.
   */
  Vector getResourceIDsByOwner(int key) {
    Vector children =  this.emptyResourceIDs;
    if (this.childIdsByOwner.size() > 0) {
      if (this.childIdsByOwner.get(new Integer(key)) != null) {
	children =  (Vector) this.childIdsByOwner.get(new Integer(key));
      };

    };
    return children;

  };

  /**
   * Runs the command with this ID. fireCommandTableEvent follows the next ID, so the rest of the
   * chain runs from there. A chain that loops back on itself does not end.
   */
  public int invokeCommand(int resourceID) {
    // Dispatches by the record's descriptor, so only a record whose non-empty descriptor is
    // enabled runs its action. Other text falls into focus handling. The return value is 0 in
    // every case.
    JCTArg arg = getCommandByResourceID(resourceID);
    if (arg != null) {
      this.fireCommandTableEvent(arg.getDescriptor(), arg.getResourceID());

    };
    return 0;

  };


  /**
   * True when either lookup table holds any record under this record's component or descriptor,
   * including another record that shares the phrase.
   */
  public boolean isEnabled(int itemid) {
    JCTArg arg = this.getResource(itemid);
    if (arg != null){
      if (arg.getChantControl() != null) {
	if (this.commandsByComponent.get(arg.getChantControl().getComponent()) != null) {
	  return true;
	};
      };
      if (arg.getDescriptor().length() > 0) {
	if (this.commandsByDescriptor.get(arg.getDescriptor()) != null) {
	  return true;
	};
      };

    };
    return false;

  };

  /**
   * Returns null for a component that enableControl has not registered or that disableControl has
   * removed.
   */
  public JCTArg lookupCommandByComponent(Component piece) {
    return (JCTArg) this.commandsByComponent.get(piece);

  };

  /**
   * Does nothing for a frame without a menu bar or with an empty one. With option bit 4, each menu
   * title becomes a drop-down record; the menu's items are then walked whether that bit is set or
   * not.
   */
  private void addFrameMenus(int option, Frame frame, int groupID
		   , Vector children, int resourceFunction) {
    MenuBar menuBar = frame.getMenuBar();
    if (menuBar == null) {
      return;

    };
    int nMenus = menuBar.getMenuCount();
    if (nMenus == 0) {
      return;

    }
    for (int i = 0; i < nMenus; i ++) {
      Menu menu = menuBar.getMenu(i);
      JChantControl jctar = new JChantControl(menu, frame);
      if ((option & 4) != 0) {
	// menu titles become commands that open the menu
	JCTArg arg = addCommand(6, menu.getLabel(), ChantResourceFunction.CRFDropdownMenu, 0);
	if (arg != null) {
	  arg.setChantControl(jctar);
	  children.add(new Integer(arg.getResourceID()));
	  if (this.speechRecognizer!= null) {
	    speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase ,groupID , menu.getLabel());
	  };

	}

      }
      addMenuItems(menu, children, groupID, menu.getLabel(), option, frame, resourceFunction);

    };

  };

  /**
   * Swing counterpart of addFrameMenus, reading the JMenuBar and using getText for the phrases.
   */
  private void addSwingFrameMenus(int option, JFrame frame, int groupID
		   , Vector children, int resourceFunction) {
    JMenuBar menuBar = frame.getJMenuBar();
    if (menuBar == null) {
      return;

    };
    int nMenus = menuBar.getMenuCount();
    if (nMenus == 0) {
      return;

    }
    for (int i = 0; i < nMenus; i ++) {
      JMenu menu = menuBar.getMenu(i);
      JChantControl jctar = new JChantControl(menu, frame);
      if ((option & 4) != 0) {
	// menu titles become commands that open the menu
	JCTArg arg = addCommand(6, menu.getText(), ChantResourceFunction.CRFDropdownMenu, 0);
	if (arg != null) {
	  arg.setChantControl(jctar);
	  children.add(new Integer(arg.getResourceID()));
	  if (this.speechRecognizer!= null) {
	    speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase ,groupID , menu.getText());
	  };

	}

      }
      addSwingMenuItems(menu, children, groupID, menu.getText(), option, frame, resourceFunction);

    };

  };

  /**
   * Walks an AWT menu recursively, adding phrases to the groupID grammar and child IDs to
   * children. A submenu gets a drop-down record only with option bit 4, and its items are walked
   * in every case. Plain items need a bit in 0x12: option 6 adds titles and items, while option 4
   * adds titles only, since 4 & 0x12 is 0.
   */
  private void addMenuItems(Menu menu, Vector children, int groupID
	      , String descriptor, int option, Component container
	      , int resourceFunction) {
    int nItems = menu.getItemCount();
    for (int j = 0; j < nItems; j ++) {
      MenuItem menuItem = menu.getItem(j);
      if (menuItem.getLabel() == "-") {
	// do not add separators

      } else {
	JChantControl jctar = new JChantControl(menuItem, container);
	switch (jctar.getJavaClass()) {
	case JChantControl.MenuControl: // submenu
	  // The drop-down record for a submenu wraps the enclosing menu, not the submenu item itself.
	  JChantControl jctar1 = new JChantControl(menu, container);
	  if ((option & 4) != 0) {
	    JCTArg arg = addCommand(6, menuItem.getLabel(), ChantResourceFunction.CRFDropdownMenu, 0);
	    if (arg != null) {
	      arg.setChantControl(jctar1);
	      children.add(new Integer(arg.getResourceID()));
	      if (this.speechRecognizer!= null) {
	        speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase ,groupID , menuItem.getLabel());
	      };

	    }

	  }

	// recurse into the submenu
	addMenuItems((Menu) menuItem, children, groupID, menuItem.getLabel(), option, container, resourceFunction);
 
	  break;

	default: // it should be a MenuItem
	  if ((option & 0x12) != 0) {
	    JCTArg arg = addCommand(6, menuItem.getLabel(), ChantResourceFunction.CRFSelectMenuItem, 0);
	    if (arg != null) {
	      arg.setChantControl(jctar);
              // The item's position in its menu is stored, and separators count toward it.
              arg.setMenuIndex(j);
	      children.add(new Integer(arg.getResourceID()));
	      if (this.speechRecognizer!= null) {
		speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase ,groupID , menuItem.getLabel());
	      };

	    }

	  }
	break;

	};

      };

    };

  };

  /**
   * Swing counterpart of addMenuItems. JMenu.getItem returns null for entries that are not
   * JMenuItems, such as separators, so those are skipped.
   */
  private void addSwingMenuItems(JMenu menu, Vector children, int groupID
	      , String descriptor, int option, Component container
	      , int resourceFunction) {
    int nItems = menu.getItemCount();
    for (int j = 0; j < nItems; j ++) {
      JMenuItem menuItem = menu.getItem(j);
      if (menuItem == null  ||  menuItem.getText() == "-") {
	// do not add separators

      } else {
	JChantControl jctar = new JChantControl(menuItem, container);
	switch (jctar.getJavaClass()) {
	case JChantControl.JMenuControl: // submenu
	  JChantControl jctar1 = new JChantControl(menu, container);
	  if ((option & 4) != 0) {
	    JCTArg arg = addCommand(6, menuItem.getText(), ChantResourceFunction.CRFDropdownMenu, 0);
	    if (arg != null) {
	      arg.setChantControl(jctar1);
	      children.add(new Integer(arg.getResourceID()));
	      if (this.speechRecognizer!= null) {
	        speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase , groupID , menuItem.getText());
	      };

	    }

	  }

	// recurse into the submenu
	addSwingMenuItems((JMenu) menuItem, children, groupID, menuItem.getText(), option, container, resourceFunction);
 
	  break;

	default: // it should be a MenuItem
	  if ((option & 0x12) != 0) {
	    JCTArg arg = addCommand(6, menuItem.getText(), ChantResourceFunction.CRFSelectMenuItem, 0);
	    if (arg != null) {
	      arg.setChantControl(jctar);
              arg.setMenuIndex(j);
	      children.add(new Integer(arg.getResourceID()));
	      if (this.speechRecognizer!= null) {
		speechRecognizer.addResource(ChantSpeechResource.CSRVocabPhrase , groupID , menuItem.getText());
	      };

	    }

	  }
	break;

	};

      };

    };

  };

  /**
   * Defines a grammar named by descriptor, optionally walks the frame's menus and child controls
   * into it, and returns the ID of a parent record (class 46, empty descriptor) that owns all the
   * children. Example: option 2 walks both the menus (2 & 0x12 is 2) and the child controls.
   */
  public int parseWindow(String descriptor, int option
	     , Component window, int resourceFunction) {
    int resourceID = 0;
    Vector children = new Vector();
    int groupID = 0;

    // Define a grammar named after the window to hold its commands.
    if (this.speechRecognizer != null) {
      groupID = this.speechRecognizer.defineResource(ChantSpeechResource.CSRCommandVocab, descriptor, 0, null, null, 0, 0);
    };

    JChantControl jctar = new JChantControl(window, window);
    // The menus are walked when any of the bits 2, 4 or 16 is set, and only for Frame or JFrame
    // windows.
    if (((option & 0x12) != 0 ) || (option & 4) != 0) {
      Class theClass;
      if (this.frameClass == null) {
	theClass = this.frameClass = classForName("java.awt.Frame");
      } else {
	theClass = this.frameClass;

      };
      if (theClass.isInstance(window) == true) {
	if (jctar.getJavaClass() == JChantControl.FrameComponent) {
          this.addFrameMenus(option, (Frame) window, groupID, children, resourceFunction);
	};
	if (jctar.getJavaClass() == JChantControl.JFrameComponent) {
          this.addSwingFrameMenus(option, (JFrame) window, groupID, children, resourceFunction);
	};

      }
    };
    // The window is cast to Container, so this bit needs a container component.
    if ((option & 2) != 0) {
      this.addChildControls((Container) window, groupID, children);

    };
    // Create grammar resource for the parent.
    JCTArg arg = addCommand(46, "", ChantResourceFunction.CRFNone, 0);
    arg.setVocabID(groupID);
    arg.setVocabType(7);
    // Make the entire window load and unload as one root item.
    this.childIdsByOwner.put(new Integer(arg.getResourceID()), children);
    return arg.getResourceID();

  };

  void raiseMenuUp(JChantControl menuItem) {
    // Recurses to the owner first, so outer JMenus close before the inner one. For nested menus,
    // the owner must itself be a JChantControl wrapping a JMenu.
    if (menuItem.getJavaParentClass() == JChantControl.JMenuControl) {
      // a nested child menu
      this.raiseMenuUp((JChantControl) menuItem.getComponentOwner());

    };
    JMenu menu = (JMenu) menuItem.getComponent();
    if (menu.isSelected() == true) {
      menu.setSelected(false);
    };
    if (menu.isPopupMenuVisible() == true) {
      menu.setPopupMenuVisible(false);
    };

  };

  // Remove a command from the table.
  public int removeCommand(int index) {
    // Removing ID 2 of 3 leaves ID 3 at vector index 2. getCommandByResourceID then returns null
    // for 2.
    JCTArg arg = getResource(index);
    if (arg != null) {
      if (arg.getDescriptor().length() > 0) {
	this.commandsByDescriptor.remove(arg.getDescriptor());
      };
    };
    this.setResource(index, null);
    // Do not refigure resourceIDs!
    return 0;

  };

  /**
   * Mirror of addCommandToVocab: the phrase is removed, and an enabled table grammar is switched
   * off and on again.
   */
  public void removeCommandFromVocab(String descriptor) {
    this.speechRecognizer.removeResource(ChantSpeechResource.CSRVocabPhrase, this.getCommandTableVocabID(), descriptor);
    if (this.speechRecognizer.isResourceEnabled(ChantSpeechResource.CSRCommandVocab, vocabId) == true) {
      this.speechRecognizer.disableResource(ChantSpeechResource.CSRCommandVocab, vocabId);
      this.speechRecognizer.enableResource(ChantSpeechResource.CSRCommandVocab, vocabId);

    };

  };
 
  /**
   * For Swing text and list controls, it looks two levels above the focus component, past the
   * viewport, for a JScrollPane and scrolls that. AWT text areas scroll by key events. Scroll
   * panes scroll directly.
   */
  private void scrollH(JChantControl jctlr, int option) {
    switch(jctlr.getJavaClass()) {
    case JChantControl.JEditorPaneControl:
    case JChantControl.JListControl:
    case JChantControl.JTextAreaControl:
      Class theClass;
      if (this.jScrollPaneClass == null) {
	theClass = this.jScrollPaneClass = classForName("javax.swing.JScrollPane");
      } else {
	theClass = this.jScrollPaneClass;	
      };

      Container cp = ((JComponent) jctlr.getFocusComponent()).getParent().getParent();
      if (theClass .isInstance(cp) == true) {
	JChantControl jctlr2 = new JChantControl(cp, jctlr.getComponentOwner());
	this.scrollHPane(jctlr2, option);

      };
      break;

    case JChantControl.TextAreaControl:
      this.scrollHTextArea(jctlr, option);
      break;

    case JChantControl.ScrollPaneControl:
    case JChantControl.JScrollPaneControl:
      this.scrollHPane(jctlr, option);
      break;

    default:
      break;

    };

  };
  /**
   * The option is a signed step count: 3 posts key code 39 three times, -3 posts key code 37 three
   * times, and 0 posts nothing.
   */
  private void scrollHTextArea(JChantControl jctar, int option) {

    if (option > 0) {
      for (int i = 0; i < option; i ++) {
        JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, 39, 0);
      };

    } else if (option < 0) {
      for (int i = 0; i < option * -1; i ++) {
        JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, 37, 0);
      };

    } else {
      return;

    };	
    return;

  };
  /**
   * The option codes are 0 and 1 for one unit back or forward, 2 and 3 for one block back or
   * forward, and 6 and 7 for the minimum or maximum. Other values do nothing. Example: minimum 0,
   * maximum 100, value 95, unit 10, option 1 gives min(100, 105) = 100.
   */
  private void scrollHPane(JChantControl jctlr, int option) {
    Adjustable adjustObject;
    int min, max, current;
    Component component = jctlr.getComponent();
    switch (jctlr.getJavaClass()) {
    case JChantControl.ScrollPaneControl: // AWT ScrollPane
	adjustObject = ((ScrollPane) component).getHAdjustable();
	if (adjustObject == null) {
	  return;
	};
	min = adjustObject.getMinimum();
	max = adjustObject.getMaximum();
	current = adjustObject.getValue();
	switch (option) {
	case 0:

	  current = Math.max(min, current - adjustObject.getUnitIncrement());
	  adjustObject.setValue(current);

	  break;

	case 1:

	  current = Math.min(max, current + adjustObject.getUnitIncrement());
	  adjustObject.setValue(current);

	  break;

	case 2:

	  current = Math.max(min, current - adjustObject.getBlockIncrement());
	  adjustObject.setValue(current);

	  break;
    
	case 3:

	  current = Math.min(max, current + adjustObject.getBlockIncrement());
	  adjustObject.setValue(current);

	  break;
    
	case 6:

	  adjustObject.setValue(min);

	  break;
    
	case 7:

	  adjustObject.setValue(max);

	  break;

	default:
	  break;

	};

     break;

     case JChantControl.JScrollPaneControl: // JScrollPane
	
	// Direction 1 is used for the unit and block increment in both directions.
	JScrollBar scrollBar = ((JScrollPane) component).getHorizontalScrollBar();
	if (scrollBar == null) {
	  return;
	};
	min = scrollBar.getMinimum();
	max = scrollBar.getMaximum();
	current = scrollBar.getValue();
	switch (option) {
	case 0:

	  current = Math.max(min, current - scrollBar.getUnitIncrement(1));
	  scrollBar.setValue(current);

	  break;

	case 1:

	  current = Math.min(max, current + scrollBar.getUnitIncrement(1));
	  scrollBar.setValue(current);

	  break;

	case 2:

	  current = Math.max(min, current - scrollBar.getBlockIncrement(1));
	  scrollBar.setValue(current);

	  break;
    
	case 3:

	  current = Math.min(max, current + scrollBar.getBlockIncrement(1));
	  scrollBar.setValue(current);

	  break;
    
	case 6:

	  scrollBar.setValue(min);

	  break;
    
	case 7:

	  scrollBar.setValue(max);

	  break;

	default:
	  break;

	};
    default:
      break;

    };

  };

  /**
   * Like scrollH, but AWT List controls are scrolled by item index in scrollVPane.
   */
  void scrollV(JChantControl jctlr, int option) {
    switch (jctlr.getJavaClass()) {
    case JChantControl.JEditorPaneControl:
    case JChantControl.JListControl:
    case JChantControl.JTextAreaControl: 
      Class theClass;
      if (this.jScrollPaneClass == null) {
	theClass = this.jScrollPaneClass = classForName("javax.swing.JScrollPane");
      } else {
	theClass = this.jScrollPaneClass;	
      };

      Container cp = ((JComponent) jctlr.getFocusComponent()).getParent().getParent();
      if (theClass .isInstance(cp) == true) {
	JChantControl jctlr2 = new JChantControl(cp, jctlr.getComponentOwner());
	this.scrollVPane(jctlr2, option);

      };
      break;

    case JChantControl.TextAreaControl:
      this.scrollVTextArea(jctlr, option);
      break;

    case JChantControl.ListControl:
    case JChantControl.ScrollPaneControl:
    case JChantControl.JScrollPaneControl:
      this.scrollVPane(jctlr, option);
      break;

    default:
      break;

    };

  };

  /**
   * The values -65535 and 65535 are tested before the general signs, so they post a single key 36
   * or 35 event and not 65535 steps. Other positive counts post key code 40 and negative counts
   * post key code 38 that many times.
   */
  void scrollVTextArea(JChantControl jctar, int option) {

    if (option == -65535) {  // go to start
      JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, 36, 0);

    } else if (option == 65535) {  // go to end
      JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, 35, 0);

    } else if (option > 0) {
      for (int i = 0; i < option; i ++) {
        JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, 40, 0);
      };

    } else if (option < 0) {
      for (int i = 0; i < option * -1; i ++) {
        JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, 38, 0);
      };

    } else
    {
      return;

    };	
    return;

  };

  /**
   * Uses the same option codes as scrollHPane. For an AWT List, positions are item indices and the
   * last start is itemCount - rows + 1. Example: with 20 items and 5 rows, the maximum is 16, and
   * option 3 from 14 gives min(16, 14 + 5) = 16.
   */
  void scrollVPane(JChantControl jctlr, int option) {
    Adjustable adjustObject;
    int min, max, current;
    Component component = jctlr.getComponent();
    switch (jctlr.getJavaClass()) {
    case JChantControl.ListControl: // AWT List
      List list = (List) component;
      min = 0;
      max = list.getItemCount() - list.getRows() + 1;
      // Math.max keeps a negative visible index at 0 before stepping.
      current = Math.max(list.getVisibleIndex(), 0);
	switch (option) {
	case 0:

	  current = Math.max(min, current - 1);
	  list.makeVisible(current);

	  break;

	case 1:

	  current = Math.min(max, current + 1);
	  list.makeVisible(current);

	  break;

	case 2:

	  current = Math.max(min, current - ((1 * list.getRows())));
	  list.makeVisible(current);

	  break;
    
	case 3:

	  current = Math.min(max, current + ((1 * list.getRows())));
	  list.makeVisible(current);

	  break;
    
	case 6:

	  list.makeVisible(min);

	  break;
    
	case 7:

	  list.makeVisible(max);

	  break;
    
	default:
	  break;

	};

     break;

    case JChantControl.ScrollPaneControl: // AWT ScrollPane
	adjustObject = ((ScrollPane) component).getVAdjustable();
	if (adjustObject == null) {
	  return;
	};
	min = adjustObject.getMinimum();
	max = adjustObject.getMaximum();
	current = adjustObject.getValue();
	switch (option) {
	case 0:

	  current = Math.max(min, current - adjustObject.getUnitIncrement());
	  adjustObject.setValue(current);

	  break;

	case 1:

	  current = Math.min(max, current + adjustObject.getUnitIncrement());
	  adjustObject.setValue(current);

	  break;

	case 2:

	  current = Math.max(min, current - adjustObject.getBlockIncrement());
	  adjustObject.setValue(current);

	  break;
    
	case 3:

	  current = Math.min(max, current + adjustObject.getBlockIncrement());
	  adjustObject.setValue(current);

	  break;
    
	case 6:

	  adjustObject.setValue(min);

	  break;
    
	case 7:

	  adjustObject.setValue(max);

	  break;

	default:
	  break;

	};

     break;

    case JChantControl.JScrollPaneControl: // JScrollPane

	JScrollBar scrollBar = ((JScrollPane) component).getVerticalScrollBar();
	if (scrollBar == null) {
	  return;
	};
	min = scrollBar.getMinimum();
	max = scrollBar.getMaximum();
	current = scrollBar.getValue();
	switch (option) {
	case 0:

	  current = Math.max(min, current - scrollBar.getUnitIncrement(1));
	  scrollBar.setValue(current);

	  break;

	case 1:

	  current = Math.min(max, current + scrollBar.getUnitIncrement(1));
	  scrollBar.setValue(current);

	  break;

	case 2:

	  current = Math.max(min, current - scrollBar.getBlockIncrement(1));
	  scrollBar.setValue(current);

	  break;
    
	case 3:

	  current = Math.min(max, current + scrollBar.getBlockIncrement(1));
	  scrollBar.setValue(current);

	  break;
    
	case 6:

	  scrollBar.setValue(min);

	  break;
    
	case 7:

	  scrollBar.setValue(max);

	  break;

	default:
	  break;

	};

      break;
      

    default:
      break;

    };

  };

  /**
   * The item is selected on a separate JCommandTableMenuItemThread, and this method returns at
   * once.
   */
  void selectMenuItem(JChantControl jctlr) {
    JCommandTableMenuItemThread itemThread = new JCommandTableMenuItemThread(this, jctlr);
    itemThread.start();
    return;
  
  };
  
  /**
   * With a focus component, requestFocus only asks for focus. Without one, onSetFocus runs at once
   * so that currentControl and the item grammar update.
   */
  void setFocus(JChantControl jctar) {
    Component focusComp = jctar.getFocusComponent();
    if (focusComp == null) {
      this.onSetFocus(jctar.getComponent());

    } else {
      focusComp.requestFocus();

    };

  };
    
  /**
   * Disables the control's own grammar only if it is on. currentControl is cleared even for a
   * component that has no record.
   */
  public void onLostFocus(Component component) {
    JCTArg arg = this.lookupCommandByComponent(component);
    if (arg != null) {
      if (arg.getVocabID() > 0  &&  this.speechRecognizer != null) {
	int state = 0;
	if (this.speechRecognizer.isResourceEnabled(arg.getVocabType(), arg.getVocabID()) == true) {
	  this.speechRecognizer.disableResource(arg.getVocabType(), arg.getVocabID());
	};

      };

    };
    this.currentControl = null;

  };


  // Also called by setFocus when the control has no focus component.
  public void onSetFocus(Component component) {
    // Enables the control's item grammar and makes the control current. If a select-item command
    // left the drop-down pending, the flag is cleared and the combo popup is opened, or a Choice
    // gets key code 40 with 18. A component with no record makes the previous control lose focus
    // instead.
    JCTArg arg = this.lookupCommandByComponent(component);
    if (arg != null) {
      if (arg.getVocabID() > 0  &&  this.speechRecognizer != null) {
	int state = 0;
	if (this.speechRecognizer.isResourceEnabled(arg.getVocabType(), arg.getVocabID()) == false) {
	  this.speechRecognizer.enableResource(arg.getVocabType(), arg.getVocabID());
	};

      };
      this.currentControl = arg.getChantControl();
      if (currentControl.getDropdownPending() == true) {
	currentControl.setDropdownPending(false);
	if (currentControl.getJavaClass() == JChantControl.JComboBoxControl) {
	  // The component passed in must be the JComboBox itself for this cast to hold.
	  if (((JComboBox) component).isPopupVisible() == false) {
	    ((JComboBox) component).setPopupVisible(true);
	  };
	  
	};
	if (currentControl.getJavaClass() == JChantControl.ChoiceControl) {
	  // Open the native choice's drop-down with a key event.
	  JChantSR.OSDispatchMessage(this.speechRecognizer.toString(), this.speechRecognizer);
	  JChantSR.PostVirtualKeyEvent(this.speechRecognizer.toString(), this.speechRecognizer, 40, 18);
	};

      };
    } else
    {
      if (this.currentControl != null) {
	  this.onLostFocus(this.currentControl.getFocusComponent());
      };

    };
    return;

  };

  /**
   * Clearing currentControl stops later free text from reaching a control in a window that is no
   * longer active.
   */
  public void onWindowDeactivated(WindowEvent event) {
    this.currentControl = null;
    return;

  }
  /**
   * Same reset as onWindowDeactivated, for component events.
   */
  public void onComponentDeactivated(ComponentEvent event) {
    this.currentControl = null;
    return;

  };
  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy class-cache
   * code needs no try block.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);

    } catch (ClassNotFoundException ex) {
     throw new NoClassDefFoundError(ex.getMessage());

    }

  };



}
