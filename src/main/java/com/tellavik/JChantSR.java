/*
 * Turns each public call into a numbered request that is posted, with its arguments boxed into an
 * Object array, to a JChantThread shared through a static field. Results come back through the
 * public inbound fields: each getter resets one of them, posts its request, and returns whatever
 * that field holds once the post returns. When a JCommandTable exists, window, menu, edit, list
 * and command resources are handled locally, and only other types are posted. Methods that need
 * the thread store a fixed error code in lastError when no thread was attached, rather than
 * throwing.
 */
package com.tellavik;

import java.awt.Component;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JFrame;

public class JChantSR
{
	/**
	 * Read from JChantThread.oJChantThread during construction and cleared by finalize; while it
	 * is null, every thread-backed method only sets lastError.
	 */
	private JChantThread chantThread;
	/**
	 * Status of the last operation: 0 or a command-table result on the local paths, a fixed
	 * negative code for failures; requests posted to the thread do not set it in this class.
	 */
	private int lastError;
	/**
	 * These three callback fields are stored together by setCallbackFunction before request 1037
	 * is posted; attachToThread clears callbackEvents.
	 */
	Object callbackTarget;
	Object callbackData;
	JChantSREvents callbackEvents;
	/**
	 * Created only by the boolean constructor, so with the no-argument constructor every resource
	 * switch below falls through to the posted request, or answers false in isResourceEnabled.
	 */
	JCommandTable commandTable;
	/**
	 * The inbound fields are result slots; the code here only resets them to 0, false, null or ""
	 * before a post and then returns them, so any other value has to be stored by another class.
	 */
	public int inboundint1;
	public long inboundlong1;
	public boolean inboundboolean1;
	public byte inboundbytearray1[];
	public String inboundstring1;

	/**
	 * Attaches as a non-singleton and leaves commandTable null.
	 */
	public JChantSR()
	{
		attachToThread(false);
	}

	/**
	 * The thread is attached before the command table is built, and the table receives this
	 * instance.
	 */
	public JChantSR(boolean isSingleton)
	{
		attachToThread(isSingleton);
		commandTable = new JCommandTable(this);
	}

	/**
	 * Static native entry points; each takes a string first and the calling JChantSR second, and
	 * the callers in this class pass toString() as that string.
	 */
	public static native int AddResource(String className, JChantSR instance, int i, int v1, String s);

	public static native int AnswerCall(String s, JChantSR instance, int id);

	public static native int CorrectWords(String s, JChantSR instance, int a, int b, String s1, int t);

	public static native int DefineResource(String s, JChantSR instance, int i, String s1, int subtype, int v, int v1, int v2, int v3);

	public static native int DisableResource(String s, JChantSR instance, int i, int v);

	public static native int DisableRule(String s, JChantSR instance, String s1, int i);

	public static native int DisconnectCall(String s, JChantSR instance, int id);

	public static native int EnableResource(String s, JChantSR instance, int i, int v);

	public static native int EnableResourceExclusive(String s, JChantSR instance,
												   int i, int v);

	public static native int EnableRule(String s, JChantSR instance, String s1, int i);

	public static native int ExportResource(String s, JChantSR instance, int i, String s1, String s2, String s3, int i1);

	public static native int GeneratePhonemes(String s, JChantSR instance, String s1, int a, int b);

	public static native int GetNumberProperty(String s, JChantSR instance, int p);

	public static native int GetResourceCount(String s, JChantSR instance, int i, int v, int ii);

	public static native int GetResourceByteArrayProperty(String s,
														   JChantSR instance, int i, int v, int ii, int p);

	public static native int GetResourceLargeNumberProperty(String s,
															 JChantSR instance, int i, int v, int ii, int p);

	public static native int GetResourceNumberProperty(String s,
													   JChantSR instance, int i, int v, int ii, int p);

	public static native int GetResourceStringProperty(String s,
														  JChantSR instance, int i, int v, int ii, int p);

	public static native int GetStringProperty(String s, JChantSR instance, int p);

	public static native int GetVocabType(String s, JChantSR instance, int i);

	public static native int GrammarElementAddChild(String s, JChantSR instance, int parent, int child);

	public static native int GrammarElementCreate(String s, JChantSR instance, int i, String s1);

	public static native int GrammarElementDelete(String s, JChantSR instance, int i);

	public static native int GrammarElementGetAttribute(String s, JChantSR instance, int i, String s1);

	public static native int GrammarElementInsertBefore(String s, JChantSR instance, int a, int b, int c);

	public static native int GrammarElementSave(String s, JChantSR instance, int i, String s1);

	public static native int GrammarElementSetAttribute(String s, JChantSR instance, int i, String s1, String s2);

	public static native int ImportResource(String s, JChantSR instance, int i, String s1, String s2);

	public static native int InvokeResource(String s, JChantSR instance, int i, int v);

	public static native int IsResourceEnabled(String s, JChantSR instance, int i, int v);

	public static native int IsSupported(String s, JChantSR instance, int i, int ii);

	public static native int PauseRecording(String s, JChantSR instance);

	public static native int PlaybackWords(String s, JChantSR instance, int i);

	public static native int PostVirtualKeyEvent(String s, JChantSR instance, int v, int i);

	public static native int PostVirtualMouseEvent(String s, JChantSR instance, int i, int v, int ii, int o);

	public static native int RegisterCallback(String s, JChantSR instance, int i);

	public static native int RemoveResource(String s, JChantSR instance, int i, int v, String i1);

	public static native int ResumeRecording(String s, JChantSR instance);

	public static native int RetainResource(String s, JChantSR instance, int i, int v);

	public static native int SetCallbackFunction(String s, JChantSR instance);

	public static native int SetMicOn(String s, JChantSR instance, boolean b);

	public static native int SetNumberProperty(String s, JChantSR instance, int p, int i);

	public static native int SetStringProperty(String s, JChantSR instance, int p, String s1);

	public static native int ShowDialog(String s, JChantSR instance, int i, int h, String s1, String s2);

	public static native int StartRecording1(String s, JChantSR instance, int a, int b, int c, int d, int e, int f, int g, int h);

	public static native int StartRecording2(String s, JChantSR instance, int a, int b, int c, int d, String s1, int e, int f, int g);

	public static native int StartRecording3(String s, JChantSR instance, String s1, int a, int b, int c, int d, int e, int f, int g);

	public static native int StartRecording4(String s, JChantSR instance, String s1, int a, int b, int c, String s2, int d, int e, int f);

	public static native int StartRecording5(String s, JChantSR instance, byte[] bs, int i, int j, int k, int l,
										  int a1, int b1, int c1);

	public static native int StartRecording6(String s, JChantSR instance, byte[] bs, int i, int j, int k, String s1,
										  int a1, int b1, int c1);

	public static native int StopRecording(String s, JChantSR instance);

	public static native int UnregisterCallback(String s, JChantSR instance, int i);

	public static native int Delete(String s, JChantSR instance);

	/**
	 * Called with a window title taken from a Frame or JFrame; the int it returns is used as an
	 * owner value.
	 */
	public static native int GetOwnerHandleFor(String s, JChantSR instance, String title);

	public static native int OSDispatchMessage(String s, JChantSR instance);

	/**
	 * Order matters: request 1050 is posted while this instance is still registered, then it is
	 * unregistered, then a post with no arguments is made, and only after that is the reference
	 * dropped.
	 */
	public void finalize()
	{
		chantThread.postJChantThread(1050,this);
		chantThread.unregister(this);
		chantThread.postJChantThread();
		chantThread = null;
	}

	/**
	 * JChantThread.init runs with the singleton flag before the static oJChantThread is read, so
	 * the field sees whatever init left there; registration happens only when it is non-null.
	 */
	private void attachToThread(boolean isSingleton)
	{
		callbackEvents = null;
		
		JChantThread.init(isSingleton);
		chantThread = JChantThread.oJChantThread;
		if(chantThread != null)
			chantThread.register(this);
	}

	/**
	 * Typical posted request: code 1000 with the type, id and name boxed in that order; with no
	 * thread nothing is posted and lastError gets the fixed code.
	 */
	public void addResource(int i, int id, String s)
	{
		if(chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), new Integer(id), s };
			chantThread.postJChantThread(1000,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void answerCall(int id)
	{
		if(chantThread != null)
		{
			Object[] params = new Object[] { new Integer(id) };
			chantThread.postJChantThread(1001,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void correctWords(int a, int b, String s, int t)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(a), new Integer(b), s, new Integer(t) };
			chantThread.postJChantThread(1002,this,params);
		}
		else
			lastError = -2147467262;
	}

	/**
	 * Builds the wrapper directly without checking for a thread, so it succeeds even when every
	 * posted call would fail.
	 */
	public JChantGrammarElement createGrammarElement(int i, String s)
	{
		return new JChantGrammarElement(this, i, s);
	}

	/**
	 * Delegates with subtype 0, both objects null and both ints 0, so any local branch that casts
	 * or dereferences v or v1 receives null.
	 */
	public int defineResource(int i, String s)
	{
		return defineResource( i, s, 0, null, null, 0, 0);
	}

	/**
	 * Returns the command-table result (jres) on the local branches and inboundint1 on the posted
	 * branch; inboundint1 is reset to 0 first so a failed or skipped post returns 0. Vocabulary
	 * types fall out of the switch to the post with an owner value, and any type not listed, or a
	 * local type with no command table, is posted with owner 0.
	 */
	public int defineResource(int i, String  s, int subtype, Object v, Object v1, int v2, int v3)
	{
		int jres = 0;
		int owner = 0;
		inboundint1 = 0;
		
		if (chantThread != null)
		{
			switch (i)
			{
				case ChantSpeechResource.CSRWindow:
					if(commandTable != null)
					{
						// An empty name is replaced by this object's toString(), so the window
						// entry always has a non-empty name.
						jres = commandTable.parseWindow(s.length() == 0 ? toString() : s, subtype, (Component)v1, v2);
						lastError = 0;
						return jres;
					}
					break;
				case ChantSpeechResource.CSREdit:
					if(commandTable != null)
					{
						jres = commandTable.addEditControl(s, subtype, (Component)v, (Component)v1, v2, v3);
						lastError = 0;
						return jres;
					}
					break;
				case ChantSpeechResource.CSRComboBox:
				case ChantSpeechResource.CSRListBox:
					if(commandTable != null)
					{
						jres = commandTable.addListControl(s, subtype, (Component)v, (Component)v1, v2, v3);
						lastError = 0;
						return jres;
					}
					break;
				case ChantSpeechResource.CSRCommand:  
					if(commandTable != null)
					{
						// A null entry from addCommand ends the call with a different fixed error
						// code and returns jres, which is still 0.
						JCTArg jc = commandTable.addCommand(6,s,subtype,v3);
						if (jc != null)
						{
							jres = jc.getResourceID();
							
							// A control wrapper is attached only when both v and v1 are non-null;
							// with either null the command has no control.
							if ((v != null && v1 != null))
								jc.setChantControl(new JChantControl(v,v1));
							
							switch (subtype)
							{
								// The four key-input subtypes all store v2 as the key and differ
								// only in the second value: 0 for plain input, 18 for Alt, 17 for
								// Ctrl and 16 for Shift.
								case ChantResourceFunction.CRFKeyInput:
									jc.setVKey(v2);
									jc.setAVKey(0);
									break;
								case ChantResourceFunction.CRFKeyInputAlt:
									jc.setVKey(v2);
									jc.setAVKey(18);
									break;
								case ChantResourceFunction.CRFKeyInputCtrl:
									jc.setVKey(v2);
									jc.setAVKey(17);
									break;
								case ChantResourceFunction.CRFKeyInputShift:
									jc.setVKey(v2);
									jc.setAVKey(16);
									break;
								case ChantResourceFunction.CRFMouseLeftClick:
								case ChantResourceFunction.CRFMouseMiddleClick:
								case ChantResourceFunction.CRFMouseRightClick:
									jc.setOption(v2);
									// The x and y coordinates come from v and v1, which must be
									// Integers here or the cast throws.
									jc.setx((Integer)v);
									jc.sety((Integer)v1);
									break;
								case ChantResourceFunction.CRFScrollH:
								case ChantResourceFunction.CRFScrollV:
									jc.setScrollMessage(v2);
									break;
								// For a positive v2 the vocabulary type is fetched through request
								// 1019; inboundint1 is reset first so a post that stores nothing
								// leaves type 0. The method still returns jres, not this value.
								case ChantResourceFunction.CRFSetFocus:
									if (v2 > 0)
									{
										jc.setVocabID(v2);
										inboundint1 = 0;
										Object[] oParams = new Object[] { new Integer(v2) };
										chantThread.postJChantThread(1019,this,oParams);
										jc.setVocabType(inboundint1);
									}
									break;
								default:
									break;
							}
							// A non-empty command name is also added to the vocabulary; an empty
							// name skips this step but still succeeds.
							if (s.length() > 0)
							{
                                commandTable.addCommandToVocab(s);
							}
							lastError = 0;
							return jres;
						}
						else
						{
							lastError = -2147024882;
							return jres;
						}
					}
					break;
				case ChantSpeechResource.CSRCommandVocab:  
				case ChantSpeechResource.CSRDictationTopic:
				case ChantSpeechResource.CSRDictationVocab:
				case ChantSpeechResource.CSRGrammarVocab:
				case ChantSpeechResource.CSRNativeGrammarVocab:
                    // The owner value stays 0 unless v1 is a Frame (JFrame is a Frame subclass);
                    // its title, which may be empty, is sent to GetOwnerHandleFor and the result
                    // travels in the posted parameters.
                    String abbre = "";
					if(v1 != null)
					{
						if(v1 instanceof Frame)
							abbre = ((Frame)v1).getTitle();
                            
				        if(v1 instanceof JFrame)
							abbre = ((JFrame)v1).getTitle();

						owner = GetOwnerHandleFor(toString(),this,abbre);
					}
					break;
				case ChantSpeechResource.CSRMenu:
					if(commandTable != null)
					{
						String menuName;
						// Without a name the menu is named from v, for example v = Integer 5 gives
						// "CSRMenu5"; v must then be non-null.
						if (s.length() == 0)
							menuName = "CSRMenu" + v.toString();
						else
							menuName = s;
						jres = commandTable.addMenu(menuName, subtype, v, (Component)v1, v3);
						lastError = 0;
						return jres;
					}
					break;
			}
			
			// Six parameters in a fixed order (type, name, subtype, owner, v2, v3); the objects v
			// and v1 themselves are never posted.
			Object[] params = new Object[] { new Integer(i), s, new Integer(subtype), new Integer(owner), new Integer(v2), new Integer(v3) };
			chantThread.postJChantThread(1003,this,params);
		}
		else
			lastError = -2147467262;
		return inboundint1;
	}


	/**
	 * Window and menu entries disable their child commands, and if the entry carries a vocabulary
	 * id above 0, this method calls itself with type 7 and that id, so the nested call passes
	 * through the same switch. Example: an entry with vocabulary id 12 leads to disableResource(7,
	 * 12).
	 */
	public void disableResource(int i, int id)
	{
		if (chantThread != null)
		{
			switch (i)
			{
				case ChantSpeechResource.CSRWindow:  
				case ChantSpeechResource.CSRMenu: 
				 	if (commandTable != null)
					{
						lastError = commandTable.disableChildCommands(id);
						JCTArg jc = commandTable.getCommandByResourceID(id);
						if (jc != null)
							if (jc.getVocabID() > 0)
								disableResource(7, jc.getVocabID());
						return;
					}
					break;
				case ChantSpeechResource.CSREdit:
				case ChantSpeechResource.CSRComboBox:
				case ChantSpeechResource.CSRListBox:
					if(commandTable != null)
					{
						lastError = commandTable.disableControl(id);
						return;
					}
					break;
				case ChantSpeechResource.CSRCommand:
					if(commandTable != null)
					{
						lastError = commandTable.disableCommand(id);
						return; 
					}
					break;
			}
			
			// Reached for types that the switch does not handle, or when there is no command
			// table.
			Object[] params = new Object[] { new Integer(i), new Integer(id) };
			chantThread.postJChantThread(1004,this,params);
		}
		else
			lastError = -2147467262;
	}
	
	public void disableRule(String s, int i)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { s, new Integer(i) };
			chantThread.postJChantThread(1005,this,params);
		}
		else
			lastError = -2147467262;
	}
	public void disconnectCall(int id)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(id) };
			chantThread.postJChantThread(1006,this,params);
		}
		else
			lastError = -2147467262;
	}
	/**
	 * Mirrors disableResource: child commands and the linked vocabulary through a nested call with
	 * type 7, the table for controls and commands, and request 1007 for everything else.
	 */
	public void enableResource(int i, int id)
	{
		if (chantThread != null)
		{
			switch (i)
			{
				case ChantSpeechResource.CSRWindow:  
				case ChantSpeechResource.CSRMenu: 
				 	if (commandTable != null)
				 	{
						lastError = commandTable.enableChildCommands(id);
						JCTArg jc = commandTable.getCommandByResourceID(id);
						if (jc != null)
							if (jc.getVocabID() > 0)
								enableResource(7, jc.getVocabID());
						return;
					}
					break;
				case ChantSpeechResource.CSREdit:
				case ChantSpeechResource.CSRComboBox:
				case ChantSpeechResource.CSRListBox:
					if(commandTable != null)
					{
						lastError = commandTable.enableControl(id);
						return;
					}
					break;
				case ChantSpeechResource.CSRCommand:
					if(commandTable != null)
					{
						lastError = commandTable.enableCommand(id);
						return; 
					}
					break;
			}
			Object[] params = new Object[] { new Integer(i), new Integer(id) };
			chantThread.postJChantThread(1007,this,params);
		}
		else
			lastError = -2147467262;
	}

	/**
	 * Has no local branch, so even command-table types are always posted as request 1008.
	 */
	public void enableResourceExclusive(int i, int id)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), new Integer(id) };
			chantThread.postJChantThread(1008,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void enableRule(String s, int i)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { s, new Integer(i) };
			chantThread.postJChantThread(1009,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void exportResource(int i, String name, String fileName, String friendlyName, int flags)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), name, fileName, friendlyName, new Integer(flags) };
			chantThread.postJChantThread(1010,this,params);
		}
		else
			lastError = -2147467262;
	}

	/**
	 * An empty string, not null, comes back when there is no thread or the post stores nothing.
	 */
	public String generatePhonemes(String s, int a, int b)
	{
		inboundstring1 = "";
		if (chantThread != null)
		{
			Object[] params = new Object[] { s, new Integer(a), new Integer(b) };
			chantThread.postJChantThread(1011,this,params);
		}
		else
			lastError = -2147467262;
		return inboundstring1;
	}

	/**
	 * Macro and template share one class; only the final flag differs (false here, true for the
	 * template).
	 */
	public JChantDictationMacro getChantDictationMacro(int id)
	{
		return new JChantDictationMacro(this,id,false);
	}

	public JChantDictationMacro getChantDictationTemplate(int id)
	{
		return new JChantDictationMacro(this,id,true);
	}

	public JChantDomain getChantDomain(int id)
	{
		return new JChantDomain(this,id);
	}

	public JChantSpeaker getChantSpeaker(int id)
	{
		return new JChantSpeaker(this,id);
	}

	public JChantSREngine getChantSREngine(int id)
	{
		return new JChantSREngine(this,id);

	}

	public JChantSREvent getChantSREvent(int id)
	{
		return new JChantSREvent(this,id);
	}

	public JChantDictationTopic getChantDictationTopic(int id)
	{
		return new JChantDictationTopic(this,id);
	}

	public int getLastError()
	{
		return this.lastError;
	}

	/**
	 * The property getters all follow one pattern: reset the slot, post the property id, and
	 * return the slot.
	 */
	public int getNumberProperty(int p)
	{
		inboundint1 = 0;
		
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(p) };
			chantThread.postJChantThread(1012,this,params);
		}
		else
			lastError = -2147467262;
		return inboundint1;

	}

	public int getResourceCount(int i, int v, int f)
	{
		inboundint1 = 0;
		
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), new Integer(v), new Integer(f) };
			chantThread.postJChantThread(1013,this,params);
		}
		else
			lastError = -2147467262;
		return inboundint1;
	}
	
	/**
	 * Returns null rather than an empty array when nothing is stored.
	 */
	public byte[] getResourceByteArrayProperty(int i, int id, int v, int p)
	{
		inboundbytearray1 = null;
		
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), new Integer(id), new Integer(v), new Integer(p) };
			chantThread.postJChantThread(1014,this,params);
		}
		else
			lastError = -2147467262;
		return inboundbytearray1;
	}
	
	/**
	 * Uses the long slot; the other number getters use the int slot.
	 */
	public long getResourceLargeNumberProperty(int i, int id, int v, int p)
	{
		inboundlong1 = 0;
		
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), new Integer(id), new Integer(v), new Integer(p) };
			chantThread.postJChantThread(1015,this,params);
		}
		else
			lastError = -2147467262;
		return inboundlong1;
	}

	public int getResourceNumberProperty(int i, int id, int v, int p)
	{
		inboundint1 = 0;
		
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), new Integer(id), new Integer(v), new Integer(p) };
			chantThread.postJChantThread(1016,this,params);
		}
		else
			lastError = -2147467262;
		return inboundint1;
	}

	public String getResourceStringProperty(int i, int id, int v, int p)
	{
		inboundstring1 = "";
		
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), new Integer(id), new Integer(v), new Integer(p) };
			chantThread.postJChantThread(1017,this,params);
		}
		else
			lastError = -2147467262;
		return inboundstring1;
	}

	public String getStringProperty(int p)
	{
		inboundstring1 = "";
		
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(p) };
			chantThread.postJChantThread(1018,this,params);
		}
		else
			lastError = -2147467262;
		return inboundstring1;
	}
	
	/**
	 * Only each element's m_pGrammarElement int is posted, not the element; a null element throws
	 * NullPointerException while the parameters are built, before anything is posted.
	 */
	public void grammarElementAddChild(JChantGrammarElement parent, JChantGrammarElement child)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(parent.m_pGrammarElement), new Integer(child.m_pGrammarElement) };
			chantThread.postJChantThread(1020,this,params);
		}
		else
			lastError = -2147467262;
	}
	
	/**
	 * Request 1021 is expected to leave the new element's int in inboundint1; 0 is returned
	 * otherwise.
	 */
	public int grammarElementCreate(int i, String s)
	{
		inboundint1 = 0;
		
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), s };
			chantThread.postJChantThread(1021,this,params);
		}
		else
			lastError = -2147467262;
		return inboundint1;
	}

	public void grammarElementDelete(JChantGrammarElement gel)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(gel.m_pGrammarElement) };
			chantThread.postJChantThread(1022,this,params);
		}
		else
			lastError = -2147467262;
	}

	public String grammarElementGetAttribute(JChantGrammarElement gel, String s)
	{
		inboundstring1 = "";
		
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(gel.m_pGrammarElement), s };
			chantThread.postJChantThread(1023,this,params);
		}
		else
			lastError = -2147467262;
		return inboundstring1;
	}

	/**
	 * Three element ints in the order parent, inserted, reference; all three must be non-null.
	 */
	public void grammarElementInsertBefore(JChantGrammarElement parent, JChantGrammarElement ins, JChantGrammarElement ref)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(parent.m_pGrammarElement), new Integer(ins.m_pGrammarElement), new Integer(ref.m_pGrammarElement) };
			chantThread.postJChantThread(1024,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void grammarElementSave(JChantGrammarElement gel, String path)
	{
	 	if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(gel.m_pGrammarElement), path };
			chantThread.postJChantThread(1025,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void grammarElementSetAttribute(JChantGrammarElement gel, String s1, String s2)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(gel.m_pGrammarElement), s1, s2 };
			chantThread.postJChantThread(1026,this,params);
		}
		else
			lastError = -2147467262;
	}
	

	public void importResource(int i, String s1, String s2)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i), s1, s2 };
			chantThread.postJChantThread(1027,this,params);
		}
		else
			lastError = -2147467262;
	}

	/**
	 * Only command resources are invoked through the table; every other type, or any type when
	 * there is no table, becomes request 1028.
	 */
	public void invokeResource(int i, int id)
	{
		if (chantThread != null)
		{
			switch (i)
			{
				case ChantSpeechResource.CSRCommand:
				{
					if (commandTable != null)
					{
						lastError = commandTable.invokeCommand(id);
						return;
					}
					break;
				}

			}
			
			Object[] params = new Object[] { new Integer(i), new Integer(id) };
			chantThread.postJChantThread(1028,this,params);
		}
		else
			lastError = -2147467262;
	}

	/**
	 * Command, window and menu types are answered by the table, or with false when there is no
	 * table; in that case lastError is left untouched and nothing is posted.
	 */
	public boolean isResourceEnabled(int i, int id)
	{
		inboundboolean1 = false;
		
		if (chantThread != null)
		{
			switch (i)
			{
				case ChantSpeechResource.CSRCommand:
				case ChantSpeechResource.CSRWindow:  
				case ChantSpeechResource.CSRMenu: 
				 	if (commandTable != null)
					{
                        return commandTable.isEnabled(id);
					}
					return false;
			}

			Object[] params = new Object[] { new Integer(i), new Integer(id) };
			chantThread.postJChantThread(1029,this,params);
		}
		else
			lastError = -2147467262;
		return inboundboolean1;
	}

	/**
	 * Type 15 is answered locally from a fixed subtype list: subtype 3 returns true and sets
	 * lastError to 0, while subtype 6 returns false with a fixed error code. Every other type is
	 * posted as request 1030.
	 */
	public boolean isSupported(int type, int subtype)
	{
		inboundboolean1 = false;
		
		if (chantThread != null)
		{
			switch (type)
			{
				case 15:
				{
					switch(subtype)
					{
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
							lastError = 0;
							return true;
						default:
							lastError = -2147024809;
							return false;
					}
				}
			}

			Object[] params = new Object[] { new Integer(type), new Integer(subtype) };
			chantThread.postJChantThread(1030,this,params);
		}
		else
			lastError = -2147467262;
		return inboundboolean1;
	}
	
	public void pauseRecording()
	{
		if (chantThread != null)
			chantThread.postJChantThread(1031,this);
		else
			lastError = -2147467262;
	}

	public void playbackWords(int i)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i) };
			chantThread.postJChantThread(1032,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void registerCallback(int i)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i) };
			chantThread.postJChantThread(1033,this,params);
		}
		else
			lastError = -2147467262;
	}
    
	/**
	 * For windows and menus lastError is set to an error code first and then overwritten by each
	 * removeCommand over the ids owned by id. Example: owner 4 owning ids 10 and 11 gives
	 * removeCommand(10), then removeCommand(11), and lastError holds the second result. If no
	 * owner ids are reported, the error code remains.
	 */
	public void removeResource(int type, int id, String s)
	{
		if (chantThread != null)
		{
			switch (type)
			{
				case ChantSpeechResource.CSRWindow: 
				case ChantSpeechResource.CSRMenu: 
					if (commandTable != null)
					{
						lastError = -2147024809;
						if (commandTable.getOwnerResourceIDs() > 0)
						{
                            Vector vIDs = commandTable.getResourceIDsByOwner(id);
							int count = vIDs.size();
							for (int i = 0; i < count; i++)
							{
								Integer oID = (Integer)vIDs.elementAt(i);
								lastError = commandTable.removeCommand(oID);
							}
							return;
						}
						return;
					}
					break;
				case ChantSpeechResource.CSRCommand: 
					if (commandTable != null)
					{
						lastError = commandTable.removeCommand(id);
						return;
					}
					break;
			}
			
			// Other types skip the request queue and call the native method directly on the
			// caller's thread, storing its result in lastError.
			lastError = RemoveResource(toString(),this,type,id,s);
		}
		else
			lastError = -2147467262;
	}

	public void resumeRecording()
	{
		if (chantThread != null)
			chantThread.postJChantThread(1035,this);
		else
			lastError = -2147467262;
	}

	/**
	 * The native call runs directly and its status goes to lastError; the return value is
	 * inboundint1, which is 0 unless something stores into it during that call.
	 */
	public int retainResource(int i, int id)
	{
		inboundint1 = 0;
		
		if (chantThread != null)
		{
			lastError = RetainResource(toString(),this,i,id);
		}
		else
			lastError = -2147467262;
		return inboundint1;
	}

	/**
	 * The three callback fields are stored even without a thread, but request 1037 is posted only
	 * when a thread exists.
	 */
	public void setCallbackFunction(JChantSREvents callbackevents,Object callbacktarget, Object data)
	{
	 	this.callbackEvents = callbackevents;
	 	this.callbackTarget = callbacktarget;
	 	this.callbackData = data;
		if (chantThread != null)
		chantThread.postJChantThread(1037,this);
		else
			lastError = -2147467262;
	}
	
	public void setMicOn(boolean b)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Boolean(b) };
			chantThread.postJChantThread(1038,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void setNumberProperty(int p, int i)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(p), new Integer(i) };
			chantThread.postJChantThread(1039,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void setStringProperty(int p, String s)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(p), s };
			chantThread.postJChantThread(1040,this,params);
		}
		else
			lastError = -2147467262;
	}
	
	/**
	 * The second posted parameter is inboundint1, which is reset to 0 just above.
	 */
	public void showDialog(int dialogtype, Object parent, String s1, String s2)
	{
		if (chantThread != null)
		{
			inboundint1 = 0;
			if (parent instanceof Frame)
			{
				String abbre = ((Frame)parent).getTitle();
				if (abbre.length() >= 0)
				{
					abbre = ((Frame)parent).getTitle();
					int owner = GetOwnerHandleFor(toString(),this,abbre);
				}
			}
			Object[] params = new Object[] { new Integer(dialogtype), new Integer(inboundint1), s1, s2 };
			chantThread.postJChantThread(1041,this,params);
		}
		else
			lastError = -2147467262;
	}

	/**
	 * Every startRecording overload posts eight values under its own code from 1042 to 1047. The
	 * first two are the source (0 and 0, a string and 0, or a byte array and its length), followed
	 * by 3, 2 or 1 and then -1; the fifth is 0 or a string, and the last three are 4, -1, 0 or the
	 * caller's ints.
	 */
	public void startRecording()
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(0),
											 new Integer(0),
											 new Integer(3),
											 new Integer(-1),
											 new Integer(0),
											 new Integer(4),
											 new Integer(-1),
											 new Integer(0)};
			chantThread.postJChantThread(1042,this,params);
		}
		else
			lastError = -2147467262;
	}
	/**
	 * Same leading values as the no-argument form, with s and the three caller ints in the last
	 * four slots.
	 */
	public void startRecording(String s, int i, int i1, int i2)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(0),
											 new Integer(0),
											 new Integer(3),
											 new Integer(-1),
											 s,
											 new Integer(i),
											 new Integer(i1),
											 new Integer(i2)};
			chantThread.postJChantThread(1043,this,params);
		}
		else
			lastError = -2147467262;
	}
	/**
	 * The string takes the first slot and the third value is 2; the rest uses the defaults.
	 */
	public void startRecording(String s)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { s,
											 new Integer(0),
											 new Integer(2),
											 new Integer(-1),
											 new Integer(0),
											 new Integer(4),
											 new Integer(-1),
											 new Integer(0)};
			chantThread.postJChantThread(1044,this,params);
		}
		else
			lastError = -2147467262;
	}
	public void startRecording(String s, String s1, int mode, int i2, int i3)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { s,
											 new Integer(0),
											 new Integer(2),
											 new Integer(-1),
											 s1,
											 new Integer(mode),
											 new Integer(i2),
											 new Integer(i3)};
			chantThread.postJChantThread(1045,this,params);
		}
		else
			lastError = -2147467262;
	}
	/**
	 * The i argument is not passed on; this overload posts eight parameters like the others.
	 */
	public void startRecording(byte[] bab, int len, int i)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { bab,
											 new Integer(len),
											 new Integer(1),
											 new Integer(-1),
											 new Integer(0),
											 new Integer(4),
											 new Integer(-1),
											 new Integer(0)};
			chantThread.postJChantThread(1046,this,params);
		}
		else
			lastError = -2147467262;
	}

	/**
	 * Same as the byte-array form above, except that s1, mode, i2 and i3 fill the last four slots.
	 */
	public void startRecording(byte[] b, int len, int i, String s1, int mode, int i2, int i3)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { b,
											 new Integer(len),
											 new Integer(1),
											 new Integer(-1),
											 s1,
											 new Integer(mode),
											 new Integer(i2),
											 new Integer(i3)};
			chantThread.postJChantThread(1047,this,params);
		}
		else
			lastError = -2147467262;
	}

	public void stopRecording()
	{
		if (chantThread != null)
		{
			chantThread.postJChantThread(1048,this);
		}
		else
			lastError = -2147467262;
	}

	public void unregisterCallback(int i)
	{
		if (chantThread != null)
		{
			Object[] params = new Object[] { new Integer(i) };
			chantThread.postJChantThread(1049,this,params);
		}
		else
			lastError = -2147467262;
	}

	/**
	 * Forwards to the command table only when a thread is attached; otherwise the event is dropped
	 * silently.
	 */
	public void fireCommandTableEvent(String recoedObj, final int resourceID)
	{
		if (chantThread != null)
			commandTable.fireCommandTableEvent(recoedObj,resourceID);
	}

	/**
	 * Each call starts a new JChantSRFocusEventThread and returns without waiting for it.
	 */
	public void fireFocusControlEvent(String s, final int messageID)
	{
		if (chantThread != null)
		{
			new JChantSRFocusEventThread(this, s, messageID).start();
		}
	}

	/**
	 * Starts a new JChantSREventThread on every call, with no thread check, and does not wait for
	 * it.
	 */
	public void hasEvent()
	{
		new JChantSREventThread(this).start();
	}
}
