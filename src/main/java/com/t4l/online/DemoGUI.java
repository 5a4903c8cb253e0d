package com.t4l.online;

import com.t4l.Application;
import com.t4l.awt.MiscAWT;
import com.t4l.dshields.StringUtils;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/********************************************************
 * the DemoGUI class puts buttons on the screen that
 * invoke methods of the ShareOnline class and shows
 * the results in a text area
 *
 *******************************************************/
public class DemoGUI {
	private final static String username = "demo.user@mail.example";
	private final static String password = "password";
	private final static String orgId = "1";

	// this needs to be global so that the listener can access it
	private static JFrame windowFrame = null;
	// these need to be global so that code outside of main() can access them
	private static JTextArea textArea = null;
	private static K12Share shareOnline = null;
	private static User userInfo = null;
	private static String userType = null;
	// need to be available to the class
	private static String rawResponse = null;
	private static LinkedHashMap retVals = null;
	
	/**********************************************************
	 * called by action listeners to invoke a method on the
	 * Share Online class and display the return value in the
	 * GUI's text area
	 * 
	 * @param methodName	a non-null, non-empty string
	 * @param params		the array of parameter values
	 * @param paramsClasses	the array of parameter classes
	 * @param convertToMap	true to convert the returned 
	 * 		Linked HashMap to a displayable string
	 * 		
	 **********************************************************/
	protected static void invokeShareOnlineMethod(
		String methodName,
		Object[] params,
		Class[] paramsClasses,
		boolean convertToMap,
		boolean appendToTextArea) {
		/////////////////
		//	local vars
		/////////////////
		if ((null == methodName) || (1 > methodName.length()))		// if methodName is empty...
			throw new IllegalArgumentException(
				"In the DemoGUI.invokeShareOnlineMethod(), "
					+ "the input argument \"methodName\" is null or an empty string");
		StackTraceElement trElem = null;
		String MethodName = methodName;
		Object[] MethodParams = params;
		Class[] MethodParamsClasses = paramsClasses;
		LinkedHashMap paramsMap = null;
		
		// if the user has chosen to convert the parameter
		// values to a LinkedHashMap, convert them now
		if (convertToMap && (params.length > 0)) {
			paramsMap = new LinkedHashMap();
			// Params are read as key/value pairs (0 and 1, 2 and 3, and so on), so the array must
			// have an even length. An odd length reads past the end at params[i + 1].
			for (int i = 0; i < params.length; i += 2)
				paramsMap.put(params[i], params[i + 1]);
			
			// re-initialize the values as an array
			MethodParams = new Object[] {paramsMap, Boolean.TRUE};
		}
		else if (convertToMap)
			// the parameter list is empty, just add an
			// array param of class Boolean
			MethodParams = new Object[] {Boolean.TRUE};
		
		// The start message is shown before the reflective call. With appendToTextArea false, this
		// message replaces the previous output, and the result is then appended after it.
		String msg = "HTTP POST to ShareOnline." + MethodName +
			"() initiated...\n\n";
		
		showText(msg, appendToTextArea);

		Class classRef = null;
		Method methodRef = null;
		Object retObj = null;
		LinkedHashMap retVals = null;
		String result = null;
		
		
		/////////////////////////////
		//	invoke the ShareOnline
		//	method reflectively
		/////////////////////////////
		try {
			
			classRef = K12Share.class;
			// getMethod needs the declared parameter types exactly, not subclasses. A mismatch
			// lands in the NoSuchMethodException catch below, and the call is never made.
			methodRef =	classRef.getMethod(
					MethodName,	MethodParamsClasses);
						
			if (null == methodRef) {
				// Index 1 is the frame of this method. Index 0 is getStackTrace itself.
				trElem = Thread.currentThread().getStackTrace()[1];
				msg = StringUtils.getClassMethodLine(
					DemoGUI.class, trElem) +
					"the methodRef returned from "+
					"classRef.getMethod() is null";
				System.out.println(msg);
				throw new RuntimeException(msg);
			}
			
			// invoke the method on the shareOnline instance
			retObj = methodRef.invoke(shareOnline, MethodParams);
	
			if (null == retObj) {
				trElem = Thread.currentThread().getStackTrace()[1];
				msg =	StringUtils.breakIntoLines(
						StringUtils.getClassMethodLine(
						DemoGUI.class, trElem) +
						"null return value from method call " +
						"to ShareOnline." + MethodName + "()"  );
				System.out.println(msg);
				textArea.append(msg);
				return;
			}			
			
			System.out.println("In DemoGUIactionListener.actionPerformed()..." +
				"\n   the value of retObj.toString(): \n" +
				retObj.toString() + "\n");
			
		} catch (ExceptionInInitializerError er) {
			// ExceptionInInitializerError is a subclass of LinkageError, so its catch must come
			// first. The reverse order does not compile.
			System.out.println(er.getMessage());
			er.printStackTrace();
			
		} catch (LinkageError er) {
			System.out.println(er.getMessage());
			er.printStackTrace();
			
		} catch (NoSuchMethodException ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			
		} catch (InvocationTargetException ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			
		} catch (IllegalAccessException ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
		/////////////////////////
		//	end invoke method
		/////////////////////////
				
		if (convertToMap) {
			// The cast assumes that, when convertToMap is set, the target method returns a
			// LinkedHashMap.
			retVals = (LinkedHashMap) retObj;
			// The local retVals shadows the static field, so the class name is needed to store the
			// result where the parse helpers read it.
			DemoGUI.retVals = retVals;
			result = shareOnline.getLinkedHashMapValues(retVals);
			showText(result, true);
		}
		else
			showText(retObj, true);
	}
	
	
	/**************************************************
	 * 
	 * @param object	non-null
	 * @param appendToTextArea	if true, the text will
	 * 		be appended to the text area; otherwise,
	 * 		the text area will be overwritten
	 * 
	 *************************************************/
	private static void showText(Object object,
			boolean appendToTextArea) {
		/////////////////
		//	local vars
		/////////////////
		String msg;
		/////////////////////////
		//	Convert the object
		//	to a String, if
		//	needed
		/////////////////////////
		if (object instanceof String)
			msg = (String) object;
		else if (object instanceof Object[]) {
			// Object arrays are listed with their own toString on the first line, then one element
			// per indented line.
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append(object.toString());	// e.g. [Ljava.lang.Object;@67708ab 
			msgBuilder.append('\n');

			for (int i = 0; i < ((Object[]) object).length; i++) {
				msgBuilder.append("   ");
				msgBuilder.append(((Object[]) object)[i]);
				msgBuilder.append('\n');
			}
			
			msg = msgBuilder.toString();
		}
		else
			msg = ToStringBuilder.reflectionToString(
					object,
					ToStringStyle.MULTI_LINE_STYLE);
		
		/////////////////////////
		//	display the object
		/////////////////////////
		if (appendToTextArea)
			textArea.append( "\n\n" + msg );
		else
			textArea.setText(msg);
	}
	
	/********************************************************
	 * the class to handle button clicks that generically
	 * invoke a method of the ShareOnline class
	 * 
	 *
	 *******************************************************/
	public static class DemoGUIactionListener implements ActionListener {
		/////////////////
		//	Attributes
		/////////////////
		private String methodName = null;
		private Object[] params = null;
		private Class[] paramClasses = null;
		private boolean convertToMap = false;
		
		/////////////////////
		//	Constructor(s)
		/////////////////////
		public DemoGUIactionListener(String methodName,
				Object[] params,
				Class[] paramClasses,
				boolean convertToMap) {
			/////////////////
			//	initialize
			/////////////////
			this.methodName = methodName;
			this.params = params;
			this.paramClasses = paramClasses;
			this.convertToMap = convertToMap;
		}
		
		public DemoGUIactionListener(String methodName,
				Object[] params,
				boolean convertToMap) {
			this(methodName, params, null, convertToMap);
			// The chained constructor first stores null. The classes are then derived from the
			// runtime types of params, so each element must be non-null.
			paramClasses = getParamClasses(params, convertToMap);
		}
		
		/////////////////
		//	Methods
		/////////////////		
		public void actionPerformed(ActionEvent e) {
			DemoGUI.invokeShareOnlineMethod(
				methodName,
				params,
				paramClasses,
				convertToMap,
				false);
		}  // end actionPerformed
		
	}  // end class DemoGUIactionListener
	
	
	/********************************************************
	 * logs in to Share Online and displays the session
	 * and the logged-in user
	 *
	 *******************************************************/
	public static class LoginActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			/////////////////
			//	local vars
			/////////////////
			OnlineAppSession login = null;
			
			/////////////////
			//	Initialize
			/////////////////
			try {
				// If login fails, nothing is shown and whoAmI is not tried.
				login = shareOnline.login();
			} catch (IOException e2) {
				e2.printStackTrace();
				return;
			}
			
			DemoGUI.showText(login, false);
			
			User me = null;
			try {
				me = shareOnline.whoAmI();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// A failed whoAmI leaves me null and ends the handler with an exception, after the
			// session has already been shown.
			if (null == me)
				throw new RuntimeException(
					"In LoginActionListener.actionPerformed(), \n" +
					"Failed to obtain the response from the Portal -- " +
					"DemoGUI.retVals is null");
		
			DemoGUI.showText(me, true);
			userInfo = me;
			// userType is later sent with openProject, deleteProject and changeFolder. It stays
			// null until this login succeeds.
			userType = me.getType();
		}
		
	}  // end class LoginActionListener
	
	/*******************************************************
	 * posts a selection dialog and returns the user's
	 * trimmed choice, or null if nothing was chosen
	 *
	 ******************************************************/
	private static String postUserSelectionDialog(String dlogTitle, 
			String dlogMessage,
			Object[] arChoices) {
		String s = 
			(String) 
			JOptionPane.showInputDialog(
			windowFrame, // parent
			dlogMessage,
			dlogTitle,
			JOptionPane.QUESTION_MESSAGE,
			null,    //don't use custom icon
			arChoices, 
			"");
		/////////////////////////
		//
		//	return the user's choice
		//
		/////////////////////////
		if ((s != null) && (s.length() > 0))
			return s.trim();
		else
			return null;
	}
	
	/***********************************************
	 * 
	 * defines the actions needed when the button
	 * is clicked iff method createCategory
	 * is selected
	 * 
	 **********************************************/
	public static class CreateCategoryListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			/////////////////
			//	local vars
			/////////////////
			String nameStr = null;
			
			/////////////////////////////
			//	user enters the new
			//	folder name
			/////////////////////////////
			nameStr = JOptionPane.showInputDialog(
				"Please enter a new Folder Name:");
			
			// Cancel (null) and blank input both end the handler. The name is sent trimmed.
			if ((null == nameStr) || (1 > nameStr.trim().length()))
				return;	// user cancelled
			else {
				invokeShareOnlineMethod(
					"createCategory",
					new Object[] {null, nameStr.trim(), null},
					new Class[] {Category.class, String.class, String.class},
					false,	//	don't convert to LinkedHashMap
					false	//	don't append to textArea
				);
			}  // end show the GUI
		} // end actionPerformed
		
	}  // end class CreateCategoryListener
	
	
	/*******************************************
	 * 
	 * @param targetStr	the string to match
	 * 		against the "name" portion of the 
	 * 		Map.Entry key
	 * @param entry	the "target" entry
	 * @return true iff "entry" matches
	 * 		"target"
	 * 
	 * e.g. targetStr = "id"; 
	 * 		key = "000comment[5].name" 
	 * 
	 *****************************************/
	private static boolean entryNameMatches(String targetStr,
			Map.Entry entry) {
		
		// The cast requires String keys. A non-String key throws ClassCastException.
		if (targetStr.equals(getKeyName(
				(String) entry.getKey())))
			return true;
		else
			return false;
	}  // end entryNameMatches()
	
	/***********************************
	 * 
	 * @param key
	 * @return String
	 * 
	 * e.g. key = "000comment[5].name" 
	 * then returns "00"
	 * 
	 **********************************/
	private static String getRecursionLevel(String key) {
		
		// This throws StringIndexOutOfBoundsException for keys shorter than PREFIX_LENGTH (2).
		if (null == key)
			throw new IllegalArgumentException(
				"key argument is null");
		
		// the recursion level value is assumed to 
		// be in the first PREFIX_LENGTH characters
		return key.substring(0, PREFIX_LENGTH);
	}  // end getRecursionLevel()
	
	
	/********************************************
	 * 
	 * @param key	non-null
	 * @return name portion of key, or an empty
	 * 		string if the key is too short
	 * 
	 ********************************************/
	private static String getKeyName(String key) {
		/////////////////
		//	local vars
		/////////////////
		String retVal = "";
		
		if (null == key)
			throw new IllegalArgumentException(
				"key argument is null");
		
		int len = key.length();
		
		if (MIN_KEY_LENGTH > len )
			retVal = "";
		else
			retVal = key.substring(PREFIX_LENGTH + 
					DELIMITER_LENGTH, 
				len-  SUFFIX_LENGTH  - 1 );

		System.out.println("In getKeyName, " +
			"return value is: " + 
			'"' + retVal + '"');
		
		return retVal;
	}  // end getKeyName()
	
	// the length of the key identifying the recursion level
	// e.g. key = "000comment[5].name"
	private static final int PREFIX_LENGTH = 2;
	
	// the String.length of the "." separator
	private static final int DELIMITER_LENGTH = 1;
	
	// minimum number of characters in a key's name field
	private static final int MIN_KEY_NAME_LEN = 1;
	
	// the length of the key's suffix
	private static final int SUFFIX_LENGTH = 3;
	
	// this length is assumed to include the ending [+\\d] field
	private static final int MIN_KEY_LENGTH = 8;
	
	
	
	
	
	/************************************************
	 * 
	 * Assumes that the entry at "entryIterator" 
	 * corresponds to the "Category" key
	 * @param entryIterator
	 * @param nextEntryIterator
	 * @param CategoryKey  the display name of the key
	 * @param elementKeys	keys of the 
	 * 		category entries returned by the server
	 * @return A Map.Entry array containing all the 
	 * 		Categories' entries
	 * 
	 ***********************************************/
	private static Map.Entry[] getEntriesInCategory(
			Iterator entryIterator, Iterator nextEntryIterator,
			String CategoryKey, ArrayList elementKeys) {
		/////////////////
		//	local vars
		/////////////////
		Map.Entry entry2 = null;
		Map.Entry entry = null;
		String key2 = null;
		String recursionLevelStr = null;
		int idx = 0;
		String nextRecursionLevel = null;
		String key = null;
		// mapEntries is the return value
		Map.Entry[] mapEntries = new Map.Entry[elementKeys.size()];
		int ctr = 0;
		
		
		///////////////////////////////
		//	initialize string matching
		//	and loop counters
		///////////////////////////////
		entry = (Map.Entry) entryIterator.next();	// first entry
		// Both iterators walk the same entry set. The second has already been advanced one entry
		// ahead by the caller, so entry2 is always the entry after entry. Both are shared with the
		// caller, so on return the caller's loop resumes after the consumed entries.
		entry2 = (Map.Entry) nextEntryIterator.next();
		key = (String) entry.getKey();
		key2 = (String) entry2.getKey();
		recursionLevelStr = getRecursionLevel(key);
		nextRecursionLevel = recursionLevelStr;
		
		// The loop stops after elementKeys.size() entries, or as soon as the look-ahead entry has
		// a different two-character prefix.
		while( (idx < elementKeys.size()) &&
				recursionLevelStr.equals(nextRecursionLevel)) {
			
			// The first pass uses the entry that has already been fetched. Later passes advance
			// the main iterator.
			if (0 < idx++) {
				entry = (Map.Entry) entryIterator.next();
				key = (String) entry.getKey();
			}
			
			// Only entries whose name is one of elementKeys are kept. Slots that are never filled
			// stay null, and the caller stops at the first null.
			if (elementKeys.contains(getKeyName(key)))
				mapEntries[ctr++] = entry;
			
			// The look-ahead next() throws NoSuchElementException when the map ends inside the
			// loop, so at least one entry must follow those read here.
			entry2 = (Map.Entry) nextEntryIterator.next();
			key2 = (String) entry2.getKey();
			nextRecursionLevel = getRecursionLevel(key2);
			
		}  // end while()
	
		return mapEntries;
	}  // end getEntriesInCategory()
	
	
	/**************************************************************************
	 * 
	 * Assumes that the argument "lHashMap" was returned from some function
	 * of the ShareOnline API.  Loops thru the HashMap and extracts the
	 * Category name and ID values, and 
	 * stores them in a 2D array.
	 * 
	 * e.g. returned HashMap
	 *  000succeeded=true
	 * 000totalSize=[4]
	 * 000Category[1].name=[my playground]
	 * 000Category[1].id=[14]
	 * 000Category[1].parentId=[-1]
	 * 000Category[2].name=[certify]
	 * 000Category[2].id=[15]
	 * 000Category[2].parentId=[14]
	 * 000Category[3].name=[Deep space]
	 * 000Category[3].id=[16]
	 * 000Category[3].parentId=[-1]
	 * 
	 * @param lHashMap -- non-null
	 * @return A 2D array of strings, where "name" and "id" are associated
	 * 		with each category that apparently was found, each in a
	 * 		separate row; unused rows hold nulls
	 * 
	 **************************************************************************/
	private static String[][] parseResponseForFolders(LinkedHashMap linkedHashMap) {
		////////////////////
		//	local vars
		////////////////////
		if (null == linkedHashMap) 
			throw new IllegalArgumentException(
				"The lHashMap argument is null");
		
		// each linked hashmap entry represents only one folder,
		// but we return two entries in the array:  1. the name; 
		// and its ID	
		// create a string array to represent the category name
		String[][] arStr =
			new String[linkedHashMap.size() * 2][2];
		Iterator entryIterator;
		Iterator nextEntryIterator;
		String CategoryKey = "Category";
		String CatNameKey = "name";
		// catkeys represents the relative keys of 
		// the entries identifying a Category; must all be the same case
		String CatIDkey = "id";
		String ParentIDkey = "parentId";
		String[] catElements = {CatNameKey, CatIDkey, ParentIDkey};
		ArrayList elementKeys = new ArrayList(Arrays.asList(catElements));
		Map.Entry entry = null;
		Map.Entry entry2 = null;
		Set entrySet = null;
		Set entrySet2 = null;
		String keyName;
		String key = null;
		// next free row of arStr
		int arrayCtr = 0;
		// for debugging
		System.out.println("\nIn DemoGUI.parseResponseForFolders()...");
		// This prints the static retVals from the last map-converting call, not the argument.
		StringUtils.printStringHashMapToConsole(retVals);
		//////////////////////////////////
		//	initialize vars & counters
		//////////////////////////////////
		entrySet = linkedHashMap.entrySet();
		entrySet2 = linkedHashMap.entrySet();
		entryIterator = entrySet.iterator();
		nextEntryIterator = entrySet2.iterator();
		
		if (! nextEntryIterator.hasNext())
			throw new IllegalArgumentException(
				"Not enough entries in the lHashMap argument");
		
		// skip the first element of the second hashmap
		nextEntryIterator.next();
		
		// find the next entry w/a category
		while ( nextEntryIterator.hasNext() &&
				entryIterator.hasNext() ) {
			entry = (Map.Entry) entryIterator.next();
			entry2 = (Map.Entry) nextEntryIterator.next();
			
			// search for the "Category" key
			// and when it is found, the assumption is
			// that all the data for that category will be
			// in the following 3 entries
			if (entryNameMatches(CategoryKey, entry)) {
				
				////////////////////////////////////////////
				//	found a new set of Category entries, 
				//	so put them in the Map.Entry[] array
				////////////////////////////////////////////
				System.out.println(
					"\nIn parseResponseForFolders()...in the while() loop...before call to getEntriesInCategory()...");
				System.out.println(
					"entry: " +	"\"" + entry + "\"");
				Map.Entry[] categoryEntries = getEntriesInCategory(
							entryIterator, nextEntryIterator, 
							CategoryKey, elementKeys);
				
				////////////////////////////////////////////////
				//	associate categoryEntries (an array of
				//	the entries defining the "Category" for
				//	one particular user's folder on the server)
				//	with the return value (a 2D array of strings,
				//	having the keys/name pairs representing
				//	only the catId and catName)
				///////////////////////////////////////////////
				for (int j = 0; j < categoryEntries.length; j++) {
				
					if (	(null == categoryEntries) || 
							(null == categoryEntries[j]) )
						break;
					
					key = (String) categoryEntries[j].getKey();
					keyName = getKeyName(key);
					
					if (null == keyName)
						break;
					
					// only the name and id are added
					if (keyName.equals(CatNameKey)) {
						arStr[arrayCtr][0] = keyName;
						// Values are cast to String, so map values must be Strings.
						arStr[arrayCtr][1] = (String) categoryEntries[j].getValue();
						arrayCtr++;
						
					}
					else if (keyName.equals(CatIDkey)) {
						arStr[arrayCtr][0] = keyName;
						arStr[arrayCtr][1] = (String) categoryEntries[j].getValue();
						arrayCtr++;
					}
				}  // end identifying all the category elements for one folder
			} // end check for category entries
		}  // end looping thru entries

		return arStr;
	}  // end parseResponseForFolders()

	
	
	private static String parseResponseForFileId(LinkedHashMap linkedHashMap) {
		
		////////////////////
		//	local vars
		////////////////////
		Iterator entryIterator;
		Set entrySet = null;
		Map.Entry entry = null;
		int arrayCtr = 0;
		// for debugging
		System.out.println("\nIn DemoGUI.parseResponseForFolders()...");
		// This prints the static retVals, not the argument.
		StringUtils.printStringHashMapToConsole(retVals);
		//////////////////////////////////
		//	initialize vars & counters
		//////////////////////////////////
		entrySet = linkedHashMap.entrySet();
		entryIterator = entrySet.iterator();
		
		// find the entry containing the "id" of the project
		while (entryIterator.hasNext()) {
			entry = (Map.Entry) entryIterator.next();
			
			// The first entry whose name is "id" wins. Its value is trimmed, and null is returned
			// when there is none.
			if (entryNameMatches("id", entry))
				return ((String) entry.getValue()).trim();
		}  // end looping

		return null;
	}  // end parseResponseForFileId()


	/***************************************
	 * 
	 * defines the actions needed when the button
	 * is clicked iff method deleteCategory is selected
	 * 
	 ************************************/
	public static class DeleteCategoryListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			Category[] allCategories;
			try {
				allCategories = shareOnline.listCategories();
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
			// The categories are fetched before the prompt, so a failed listing returns without
			// asking the user.
			String nameToDelete = JOptionPane.showInputDialog("Please enter the name or ID to delete:");
				
			if ((nameToDelete == null) || (nameToDelete.trim().length() == 0))
				return; // user cancelled

			// If no name matches, a Category built from the raw input is sent instead, so an ID
			// typed by the user still reaches deleteCategory. Matching is exact and uses the
			// untrimmed input.
			Category toDelete = new Category(nameToDelete, null, null, null, null);
			for (int i=0; i<allCategories.length; i++)
				if (nameToDelete.equals(allCategories[i].getName())) {
					toDelete = allCategories[i];
					break;
				}
			
			System.out.println(toDelete + " was chosen\n");
			// The lookup signature comes from the runtime class of toDelete.
			DemoGUIactionListener dmgListener2 = new DemoGUIactionListener(
					"deleteCategory", new Object[] { toDelete }, false);
			dmgListener2.actionPerformed( e);		
		}  // end actionPerformed
		
	}  // end class DeleteCategoryListener
	
	
	// "css", "gif", "htm", "html", "jpg", "jpeg", "js", "map", "pdf", "png",
	// "swf", "txt"
	public static FilenameFilter getSupportedFilenameFilter() {
		return new SuffixFileFilter(
				new String[] {"css", "gif", "htm", "html", "jpg", "jpeg", "js", "map", "pdf", "png", "swf", "txt"});
	}


	/*********************************************
	 * 
	 * defines the actions needed when the button
	 * is clicked iff method uploadProject
	 * is selected
	 * 
	 ********************************************/
	public static class UploadProjectListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			
			//////////////////////////////////
			//	let user select
			//	the project file
			//////////////////////////////////
			File file = null;
			String title = "";
			Object response = null;
			

			textArea.setText(
				"UploadProject to ShareOnline initiated...\n\n");
			textArea.append("First, Select a Project to Upload...\n");

			title = "Select a Project to Upload";
					
			file = MiscFileDialog.openFileDialog(
				null, 
				windowFrame,
				getSupportedFilenameFilter(),
				title);
			
			// A null file or an empty name is treated as a cancel.
			if ((null == file) || (file.getName().equals(""))) {
				textArea.append("User Cancelled Dialog Box\n");
				return;
			}

			System.out.println( "\nYou have selected \"" +
				file.getName() + "\" at the path...");
			System.out.println( "    " + file.getPath() );
			System.out.println();
			
			textArea.append( "\nYou have selected \"" +
				file.getName() + "\" at the path...\n");
			textArea.append( "    " + file.getPath() + "\n" );
			Project project = null;
			try {
				// The project entry is created first. Its returned Project is then passed to the
				// upload, so the upload is never attempted without it.
				project = shareOnline.createProjectEntry(
					file.getName().trim(),
					new Language("1", "1", "english"),
					"share.swf",
					false);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
				
			if (null == project)
				throw new RuntimeException(
					"Failed to obtain return values from the Portal");
			
			DemoGUI.showText(project, true);
		
			System.out.println("\nThe fileId returned from create is: " + 
				"\"" + project.getId() + "\"\n");
					
			System.out.println("In DemoGUI.UploadProjectListener...");

			System.out.println();
					
			try {
				response =
					shareOnline.uploadFileImmediately(
					project, file.getName().trim(),	"testDirectory", file, null);
				DemoGUI.showText(response, true);
			} catch (IOException e1) {
				e1.printStackTrace();
				DemoGUI.showText(e1.toString(), true);
			}
			
		}  // end actionPerformed
		
	}  // end class UploadProjectListener

	
	/*******************************************************
	 * defines the methods needed to handle
	 * the action event
	 *
	 ******************************************************/
	public static class DownloadProjectListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			
			Object[] arDownloadProjectParams =
			{"activityId", "0", "fileId", "", "name", "", "type", ""};
			
		}
		
	}  // end DownloadProjectListener

	
	/*******************************************************
	 * 
	 * defines the methods needed to handle
	 * the button click when it is clicked iff
	 * the method openProject() is selected
	 * 
	 ******************************************************/
	public static class OpenProjectListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			
			String projectId = null;
			
			/////////////////////////////
			//	user enters projectId;
			//	dummy for now
			/////////////////////////////
			projectId = JOptionPane.showInputDialog(
				"Please enter the Project ID:");
			
			// A blank or cancelled entry returns without any request.
			if ((null == projectId) || (1 > projectId.trim().length()))
				return;	// user cancelled
			else {
				//////////////////////
				//	open the project
				//////////////////////
				System.out.println("projectId returned from DLOG = \"" +
					projectId + "\"");
				
				Object response = null;
				
				try {
				 	response =
				 		shareOnline.openProject(new Project(projectId,
						userType, "Dummy", null, null, null, null, null, null, 
						false, "share.swf"));
					DemoGUI.showText(response, false);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
			}  // end show the GUI
			
		}  // end actionPerformed
		
	}  // end OpenProjectListener

	
	/*******************************************************
	 * define the methods needed to handle
	 * the button click when it is clicked iff
	 * the method deleteProject() is selected
	 * 
	 ******************************************************/
	public static class DeleteProjectListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			
			String projectId = null;
			
			/////////////////////////////
			//	user enters projectId;
			//	dummy for now
			/////////////////////////////
			projectId = JOptionPane.showInputDialog(
				"Please enter the Project ID:");
			
			// A blank or cancelled entry returns without any request.
			if ((null == projectId) || (1 > projectId.trim().length()))
				return;	// user cancelled
			else {
				//////////////////////
				//	delete the project
				//////////////////////
				System.out.println("projectId returned from DLOG = \"" +
					projectId + "\"");
				
				Object[] arDeleteProjectParams = 
				{new Project(projectId,
					userType, "Project From DemoGUI", null, null, null, null, 
					null, null, false, "share.swf") };
				
				invokeShareOnlineMethod(
						"deleteProject",
						arDeleteProjectParams,
						getParamClasses(arDeleteProjectParams, false),
						false,	//	don't convert to LinkedHashMap
						false	//	don't append to textArea
					);
			}  // end show the GUI
			
		}  // end actionPerformed
		
	}  // end DeleteProjectListener

	
	/*********************************************************
	 * 
	 * define the methods needed to handle
	 * the button click when it is clicked iff
	 * the method changeFolder is selected
	 * 
	 ********************************************************/
	public static class ChangeFolderActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			
			String answer = null;
			
			/////////////////////////////
			//	user enters catId
			//	and fileId
			/////////////////////////////
			answer = JOptionPane.showInputDialog(
				"Please enter catId, fileId [separated by a comma]:");
			
			if ((null == answer) || (1 > answer.trim().length()))
				return;	// user cancelled
			else {
				//////////////////////
				//	change the folder
				//////////////////////
				String[] tokens = org.apache.commons.lang.StringUtils.splitPreserveAllTokens(answer, ',');
				final int REQUIRED_NUMBER_OF_TOKENS = 2;
				
				// Both tokens must be non-blank after trimming.
				if ((REQUIRED_NUMBER_OF_TOKENS > tokens.length) ||
						(1 > tokens[0].trim().length()) || (1 > tokens[1].trim().length())) {
					throw new RuntimeException("There are missing parameter(s) to changeFolder");
				}

				// These are key/value pairs for the map conversion, so the array length must stay
				// even.
				Object[] arChangeFolderParams = 
				{"catId", tokens[0].trim(), "fileId", tokens[1].trim(), "type", userType};
				
				// Passing true to both getParamClasses and convertToMap keeps the lookup signature
				// (LinkedHashMap, Boolean) in step with the converted arguments.
				invokeShareOnlineMethod(
						"changeFolder",
						arChangeFolderParams,
						getParamClasses(arChangeFolderParams, true),
						true,	//	convert to LinkedHashMap
						false	//	don't append to textArea
					);
			}  // end show the GUI
			
		}  // end actionPerformed
		
	}  // end ChangeFolderActionListener

	
	/************************************************
	 * 
	 * the class to handle button clicks iff the
	 * "clearDemoTextArea" button is clicked
	 *
	 ***********************************************/
	public static class ClearTextAreaListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
				// Only the text area is cleared. The static retVals keeps the last result.
				textArea.setText("");
		}
		
	}
	
	
	/*********************************************
	 * create a button and add an action listener
	 * delegate to handle the button's click event
	 * 
	 * @param pane	the panel to which the button
	 * 		will be added
	 * @param buttonTitle	the title to appear on
	 * 		the button
	 * @param listener	the action listener 
	 * 		delegate
	 * 
	 ********************************************/
	private static void addButton(Container pane,
			String buttonTitle, ActionListener listener) {
		JButton button = addButton(pane, buttonTitle);
		button.addActionListener(listener);
	}  // end addButton()
		
	private static JButton addButton(Container pane,
			String buttonTitle) {
		// add a button
		JButton button = new JButton(buttonTitle);
		// The same size is set as current, minimum, maximum and preferred, so that layouts
		// honouring any one of them get 160x44.
		Dimension size = new Dimension(160, 44);
		button.setSize(size);
		button.setMinimumSize(size);
		button.setMaximumSize(size);
		button.setPreferredSize(size);
		pane.add(button);
		return button;
	}  // end addButton ()

	
	private static void addButtonsToPanel(Container panel) {
		// Zero rows with three columns means the grid grows as many rows as the buttons need.
		panel.setLayout(new GridLayout(0, 3));
		addButton(panel,
				"login and whoAmI", new LoginActionListener());
		addButton(panel,
				"testConnection", new DemoGUIactionListener(
					"testConnection", new Object[0], false));
		addButton(panel,
				"logout", new DemoGUIactionListener(
					"logout", new Object[0], false));
		addButton(panel,
				"getLanguages", new DemoGUIactionListener(
					"getLanguages", new Object[0], false));
		addButton(panel,
				"getGradeLevels", new DemoGUIactionListener(
				"getGradeLevels", new Object[0], false));
		addButton(panel,
				"getSubjects", new DemoGUIactionListener(
				"getSubjects", new Object[0], false));
		addButton(panel,
				"createProject", new DemoGUIactionListener(
				"createProjectEntry", new Object[] {
					"Project From DemoGUI",
					new Language("1", "1", "en") }, false));
		addButton(panel,
				"listCategories", new DemoGUIactionListener(
				"listCategories", new Object[0], false));
		addButton(panel,
				"listDirectory", new DemoGUIactionListener(
					"listDirectory", new Object[] {null},
					new Class[] {Category.class}, false));
		addButton(panel,
				"listDirectory(Sub)", new DemoGUIactionListener(
					"listDirectory", new Object[] {
					new Category("15", "1", "This_New_Folder",
					"User", "") 
					}, new Class[] {Category.class},
					false));

		addButton(panel, "createCategory", new CreateCategoryListener());
		
		addButton(panel, "deleteCategory", new DeleteCategoryListener());
		addButton(panel, "uploadProject", new UploadProjectListener());
		// Buttons added without a listener do nothing when clicked.
		addButton(panel, "downloadProject");
		addButton(panel, "downloadAsZIP");
		addButton(panel, "copyProject");
		addButton(panel,
			"listAllProjects",  new DemoGUIactionListener(
				"listAllProjects",  new Object[0], false));
		addButton(panel, "deleteProject", new DeleteProjectListener());
		
		addButton(panel, "openProject", new OpenProjectListener());
		
		addButton(panel,
			"listRecentProjects",  new DemoGUIactionListener(
				"listRecentProjects",  
				new Object[] {new Integer(30), new Integer(20)},
				new Class[] {Integer.TYPE, Integer.TYPE}, false));
		
		addButton(panel, "renameProject");
		addButton(panel, "renameFolder");
		
		addButton(panel,
				"listActivities",  new DemoGUIactionListener(
					"listActivities",  
					new Object[] 
					        {new Integer(20), "2010-01-01", "startDate"},
					new Class[] 
					          {Integer.TYPE, String.class, String.class}, false));

		addButton(panel, "getPreview");
		
		// This button has no handler yet.
		addButton(panel, "getProjectComments");
		
		addButton(panel, "");
		addButton(panel,
			"getAccountStorage",  new DemoGUIactionListener(
				"getAccountStorage",  new Object[0], false));
		
		addButton(panel, "changeFolder", new ChangeFolderActionListener());
		
		addButton(panel,
			"clearDemoTextArea", new ClearTextAreaListener());
		
	}  // end addButtonsToPanel()
	
	
	private static void addTextAreaToScrollPanel(Container scrollPanel) {
		
		// Create the text area for output
		textArea =
			new JTextArea(36, 46);
		
		// Create the scroll pane and set the
		// text area as its viewport.
		JScrollPane scrollPane = new JScrollPane(textArea);
		// The scroll pane, not the bare text area, is added, so long output scrolls.
		scrollPanel.add(scrollPane);
		scrollPane.setVisible(true);
		
	}
	
	
	private static void setFrameSizeAndCenterOnscreen(
		JFrame windowFrame, Dimension frameSize) {
	/////////////////////////
	// set the size of the
	// frame
	   ///////////////////////////
		windowFrame.setSize(frameSize);
		windowFrame.setMinimumSize(frameSize);
		windowFrame.setMaximumSize(frameSize);
		windowFrame.setPreferredSize(frameSize);
		/////////////////////////////////////
		// get the screen resolution so you
		// can set the location of the frame
		// "onscreen"
		/////////////////////////////////////
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		int screenHeight = screenSize.height;
		int screenWidth = screenSize.width;
		
		// This centers the frame. For example, a 1140x640 frame on a 1920x1080 screen lands at
		// (390, 220).
		windowFrame.setLocation((screenWidth / 2) - (frameSize.width / 2),
				(screenHeight / 2) - (frameSize.height / 2));
		
	}
	
	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event-dispatching thread.
	 */
	private static void createAndDisplayGUI() {
		// create and set up the window
		
		JFrame windowFrame = new JFrame("ShareOnline Demo GUI");
		windowFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Dimension(int width, int height)
		Dimension frameSize = new Dimension(1140, 640);

		// set size/location of the frame
		setFrameSizeAndCenterOnscreen(windowFrame, frameSize);
			
		JPanel buttonPanel = new JPanel();
		addButtonsToPanel(buttonPanel);

		JPanel scrollPanel = new JPanel();
		addTextAreaToScrollPanel(scrollPanel);
			
		JPanel comboPanel = new JPanel(new GridLayout(1, 2));

		comboPanel.add(buttonPanel);
		comboPanel.add(scrollPanel);

		windowFrame.add(comboPanel);
			
		// Display the window.
		windowFrame.pack();
		windowFrame.setVisible(true);
		// Publishing the frame lets postUserSelectionDialog and the file dialog parent themselves
		// to it.
		DemoGUI.windowFrame = windowFrame;
	
	}
	
	public static void createShareOnlineInstance() {
		
		// The connection settings are fixed here rather than taken from the static username,
		// password and orgId fields.
		Application app = new MockWebBlender();
		String subdomain = "dev";
		String hostURL = "share-portal.example";
		String rootElem = "ShareOnline";
		
		try {
			shareOnline = new K12Share(
					app,
					subdomain, hostURL,	rootElem,
					"demo.user@mail.example", "password", "1");
				
			if (null == shareOnline)
				throw new RuntimeException(
					"Failed to instantiate the ShareOnline class from " + 
					"the DemoGUI method createShareOnlineInstance()");
		} catch (Throwable e) {
			System.out.println(e.getMessage());
		}
	}

	
	/**********************************************************
	 * 
	 * @param params	the method parameters
	 * @param convertToMap	if true, the parameters
	 * 	will be converted to a LinkedHashMap, and then the 
	 * 	params argument will be an array of two objects 
	 * 	(the LinkedHashMap and a Boolean), or of a single
	 * 	Boolean if params is empty; if false, the classes
	 * 	of the parameter objects are returned
	 * @return array of classes
	 * 
	 *********************************************************/
	private static Class[] getParamClasses(Object[] params,
			boolean convertToMap) {
		/////////////////
		//	local vars
		/////////////////
		Class[] retVal = null;
		
		// With convertToMap, an empty params array becomes a single Boolean argument. This keeps
		// the lookup signature in step with the {Boolean.TRUE} array built in
		// invokeShareOnlineMethod.
		if (convertToMap && (params.length == 0))
			// an array Boolean is expected
			retVal = new Class[] {Boolean.class};
		else if (convertToMap) {
			// This must match the array built in invokeShareOnlineMethod: the map first, then
			// Boolean.TRUE. getMethod looks up the target by these exact classes.
			retVal = new Class[] {LinkedHashMap.class, Boolean.class};
		}
		else 
			// give the proper classes for the parameters
			retVal = mapObjectsToClasses(params);
			
		return retVal;
	}


	private static Class[] mapObjectsToClasses(Object[] objects)	{
		Class[] classes = new Class[objects.length];
		
		// Runtime classes are used, so every element must be non-null. A parameter declared as an
		// interface, a supertype or a primitive will not be found by getMethod through this path.
		// Callers with null or int arguments pass explicit classes instead, as listDirectory and
		// listRecentProjects do.
		for (int i = 0; i < objects.length; i++)
			classes[i] = objects[i].getClass();
		
		return classes;
	}


	public static void main(String[] args) {
		// Preferences are initialised before any GUI code is scheduled.
		PreferenceManager.initialize("DemoGUI", "DemoGUIHidden");
		
		// Both steps run in one task on the event thread, so no button click can be handled before
		// shareOnline has been assigned or has failed.
		MiscAWT.invokeLater(new Runnable() {
			
			public void run() {
				
				DemoGUI.createAndDisplayGUI();
		
				DemoGUI.createShareOnlineInstance();
			}
		});
		
	}  // end main()
	

}  // end class DemoGUI
