/*
 * Window-menu entry that stands for either a Frame or a DocumentEditor and shows its title or
 * name; getFrame resolves it back to a Frame. setFrame and setDocumentEditor each clear the other
 * target, and a null target leaves a disabled placeholder entry. Outside Mac systems the font
 * switches between italic and plain depending on the target frame's state.
 */
package com.t4l.window;

import com.t4l.OSTricks;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.tabs.JTab;

import java.awt.Font;
import java.awt.Frame;

import javax.swing.JCheckBoxMenuItem;

class SummonJMenuItem extends JCheckBoxMenuItem {
		Frame frame;
		DocumentEditor documentEditor;
		public DocumentEditor getDocumentEditor() {
			return documentEditor;
		}
		
		public SummonJMenuItem() {
			setSelected (false);
		}
		
		public SummonJMenuItem(Frame f) {
			setSelected (false);
			setFrame (f);
		}
		
		public void setFrame (Frame f) {
			documentEditor = null;
			frame = f;
			
			// With no frame, the placeholder text depends on whether any visible frame has a
			// non-blank name.
			if (f == null) {
			    boolean frameOpen = false;
			    Frame[] list = Frame.getFrames ();
			    for (int i=0;i<list.length;i++)
					if (list[i].isVisible() && list[i].getName().trim().length()>0)
					    frameOpen = true;
			    
			    if (frameOpen) {
			    	setText (WindowMenu.noDocumentsString);
			    } else {
			    	setText (WindowMenu.noWindowsString);
			    }
			}
			else setText (f.getTitle());						
			
			setEnabled(f != null);
			
			if (!OSTricks.usingMac) {
				if (f == null || (f.getState() == Frame.ICONIFIED &&
						!getFont().isItalic())) {
					setFont (getFont().deriveFont(Font.ITALIC));
				} else {
					if (getFont().isItalic()) {
						setFont(getFont().deriveFont(Font.PLAIN));
					}
				}			
			}
			
			
		}
		
		public void setDocumentEditor (DocumentEditor e) {
		    if (e == null) {
		        setFrame(null);
		        return;
		    }
		    this.documentEditor = e;
		    frame = null;
		    String itemName = e.getName();
		    // An editor shown in a tab takes the tab's name instead of its own.
		    if (e.get("tabbedPanel.tabKey", null) != null)
		        itemName = ((JTab)e.get("tabbedPanel.tabKey", null)).getName();		    
			setText (itemName);
			setEnabled(true);	
			
			if (!OSTricks.usingMac) {
				Frame f = e.getRootFrame();
				if (f == null || (f.getState() == Frame.ICONIFIED &&
						!getFont().isItalic())) {
					setFont (getFont().deriveFont(Font.ITALIC));
				} else {
					if (getFont().isItalic()) {
						setFont(getFont().deriveFont(Font.PLAIN));
					}
				}			
			} 			
		}
		
		public Frame getFrame () {
			// An editor's current root frame takes precedence over any stored frame.
			if (documentEditor != null)
			    return documentEditor.getRootFrame();
			return frame;
		}
	}
