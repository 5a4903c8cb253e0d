package com.t4l.xml;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;

import java.io.File;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

/**
 * Represents a tag in some XML data, which may have sub-tags, attributes, or one or more values inside.
 *
 *
 */
@Deprecated
public class XMLTag{
	private String name;

	/**Utility method determines how many tags come before the given tag to reach the root tag.
	 *
	 * @param t I call getDescendantCount() for each sibling for each tag.  possibly very expensive.
	 */
	public static int getOffsetFromRoot(XMLTag t){
		int sum = 0;

		// Walks up to the root; at each level every earlier sibling counts as one plus its own
		// descendants. For a child at index 2 whose earlier siblings have 0 and 3 descendants,
		// that level adds 1+0+1+3 = 5.
		for (XMLTag x = t; x.parent != null; x = x.parent) {
			int i = ArrayUtils.indexOf(x.parent.childTags, x);

			for(int a=0;a<i;a++){
				sum++;
				sum+=x.parent.childTags[a].getDescendantCount();
			}
		}
		return sum;
	}

	private XMLAttribute[] attributes=null;

	private XMLTag[] childTags=null;

	private XMLValue[] childValues=null;

	private final XMLTag parent;

	public XMLTag( String name, XMLTag parent) {
		this.name=name==null?null:name.intern();
		this.parent=parent;
	}

	/**Moves all child tags of the given tag to the end of this tag's children.
	 *
	 * @param victim
	 */
	protected void stealChildren(XMLTag victim){
		if (victim.childTags!=null) {
			if (childTags==null) {
				// The victim's array is handed over, not copied; the victim's field is then set to
				// null, so the two tags never share the array.
				childTags=victim.childTags;
			} else {
				// Existing children come first and the victim's children follow, keeping both
				// orders.
				XMLTag[] newChildTags=new XMLTag[childTags.length+victim.childTags.length];
				System.arraycopy(childTags, 0, newChildTags, 0, childTags.length);
				System.arraycopy(victim.childTags, 0, newChildTags, childTags.length, victim.childTags.length);
				childTags=newChildTags;
			}
			// Descendant counts are cleared on this tag, the victim and all their ancestors.
			victim.childTags=null;
			for (XMLTag so = this; so != null;so=so.parent) {
				so.clearDescendantCount();
			}
			for (XMLTag so = victim; so != null;so=so.parent) {
				so.clearDescendantCount();
			}
		}
	}

	public String[] resolveFiles( File openedFile) {
		System.currentTimeMillis();
		return resolveFiles(openedFile, null);
	}

	@Override
	public String toString() {
		return toString("");

	}

	public String toString( String offset) {
	    String s = "";

	    if (childValues!=null) {
	        for (int a=0; a<childValues.length;a++) {
	            s+="\n"+childValues[a];
	        }
	    }

	    if (childTags!=null) {
	        for (int a=0; a<childTags.length;a++) {
	            s+="\n"+childTags[a].toString(offset+"\t");
	        }
	    }
	    return s.trim();
	}

	/**
	 * Tries to relocate the files referenced by "file" tags, and returns the paths that still could not be found.
	 */
	private String[] resolveFiles( File openedFile, String savedPath) {
	    Vector v=null;

	    String lastKey=null;

        boolean debugging=Debugger.isDebugging();
	    // Children are read as key/value pairs: a "key" tag's value names the entry and the next
	    // sibling holds its value.
	    for (int a=0; a<getTagCount();a++) {
	        XMLTag t = getTag(a);
	        if (t.getName().equals("key")) {
	        	if (debugging) {
	        		lastKey=t.getValue();
	        	}
	            // Only the first save_path seen is used; once savedPath is set, later ones are
	            // ignored, and nested calls inherit it.
	            if ( "save_path".equals(t.getValue()) && savedPath==null) {
	                if (a==getTagCount()-1) {/**Already the last tag, so no next tag for the value*/
	                    System.err.println("Warning: I saw \"<key>save_path</key\" in the XML data, but there was no key following it.");
	                } else {
	                    t=getTag(a+1);
                        savedPath=t.getValue();
	                }
	            }
	        } else if (t.getName().equals("file")) {
	        	boolean strippedQuotes=false;

			    String s = t.getValue();
			    if (s==null || s.length()==0) {
			        continue;
			    }
			    // Missing or empty values are skipped above, so charAt(0) has a character.
			    if (s.charAt(0)=='"' && s.charAt(s.length()-1)=='"') {
			        s=s.substring(1, s.length()-1);
			        strippedQuotes=true;
			    }

				File f = new BetterFile(s);


				String output=null;
				// First guess: treat savedPath as the old location of the saved document and swap
				// its folder for the folder of the file opened now. With saved path
				// "/old/doc.xml", opened "/new/doc.xml" and file "/old/a.png", the guess is
				// "/new/a.png".
				if (!f.exists() && savedPath!=null && openedFile!=null) {
						String oldPath = savedPath;
						if (oldPath.charAt(0)=='"' && oldPath.charAt(oldPath.length()-1)=='"') {
							oldPath = oldPath.substring(1, oldPath.length()-1);
						}

						if ( oldPath.indexOf(File.separator)!=-1) {
							oldPath=oldPath.substring(0,oldPath.lastIndexOf(File.separator));
						}

						String newPath = openedFile.getAbsolutePath();
						if (newPath.indexOf(File.separator)!=-1) {
							newPath=newPath.substring(0,newPath.lastIndexOf(File.separator));
						}

						String filePath = f.getAbsolutePath();
						if (filePath.indexOf(File.separator)!=-1) {
							filePath=filePath.substring(0,filePath.lastIndexOf(File.separator));
						}
						// Adds a leading separator to the old folder when the new one has it, so
						// the prefix match in the replace step still holds.
						if (newPath.startsWith(File.separator) && !(oldPath.startsWith(File.separator))) {
							oldPath=File.separator+oldPath;
						}

						filePath = MiscIO.replaceFirstText(s,oldPath,newPath);

                        if (lastKey!=null) {
                            output="key=\""+lastKey+"\"";
                        } else {
                            output="";
                        }
                        // The diagnostic text is printed only if the file is still missing after
                        // all guesses.
                        output+="\n"+strippedQuotes+","+s+","+oldPath+","+newPath;
                        output+="\n"+"Guessing path to be "+filePath;
						File newFile = new BetterFile(filePath);
						if (newFile.exists()) {
							if (strippedQuotes) {
								filePath="\""+filePath+"\"";
							}
							// The tag's value is rewritten in place so later readers see the found
							// path; quotes are put back if they were stripped.
							t.clearValue();
							t.addValue(filePath);
							f=newFile;
						}
				}


				if (!f.exists() && openedFile!=null) {
					//Look for the file in the folder of the opened file
					String fileName = f.getName();
					// A path written on another platform does not split on this platform's
					// separator, so the name after the other platform's separator is used: a
					// drive-letter path on Mac, a leading "/" on Windows.
					if (OSTricks.usingMac && s.indexOf(":\\")==1) {
						fileName=s.substring(s.lastIndexOf("\\")+1);
					} else if (OSTricks.usingWindows && s.indexOf("/")==0) {
						fileName=s.substring(s.lastIndexOf("/")+1);
					}
					File check = new File(openedFile.getParentFile(), fileName);

					if (check.exists()) {

						String filePath = check.getAbsolutePath();

						if (strippedQuotes) {
							filePath="\""+filePath+"\"";
						}
						t.clearValue();
						t.addValue(filePath);
						f=check;
					}
				}

				if ( !(f).exists()) {

					if (v==null) {
						v= new Vector();
					}

					// Missing paths are stored as absolute paths, without duplicates.
					s=f.getAbsolutePath();
					if (!v.contains(s)) {
					    v.add(s);
					}
					if (output!=null) {
					    System.out.println(output);
					}
				}
	        } else {
	            // Any tag other than "key" or "file" is searched recursively with the same
	            // savedPath.
	            String[] s=t.resolveFiles(openedFile, savedPath);
	            if ((s.length > 0) && (v==null)) {
	                v= new Vector();
	            }

	            for (int z=0; z< s.length;z++) {
	                if (!v.contains(s[z])) {
	                    v.add(s[z]);
	                }
	            }
	        }
	    }
		if (v==null) {
			return new String[0];
		}
	    return (String[])v.toArray(new String[v.size()]);
	}


	/**
	 *
	 * @param attr
	 */
	public void addAttribute( XMLAttribute attr) {
		if (attributes==null) {
			attributes=new XMLAttribute[]{attr};
		} else {
			XMLAttribute[] newAttributes= new XMLAttribute[attributes.length+1];
			System.arraycopy(attributes, 0, newAttributes, 0, attributes.length);
			newAttributes[newAttributes.length-1]=attr;
			attributes=newAttributes;
		}
	}

	public void addTag( XMLTag tag) {
		if (childTags==null) {
			childTags=new XMLTag[]{tag};
		} else {
			XMLTag[] newChildTags= new XMLTag[childTags.length+1];
			System.arraycopy(childTags, 0, newChildTags, 0, childTags.length);
			newChildTags[childTags.length]=tag;
			childTags=newChildTags;

		}
		// Adding a child changes the descendant count of this tag and every ancestor, so all their
		// caches are cleared.
		for (XMLTag so = this; so != null;so=so.parent) {
			so.clearDescendantCount();
		}
	}

	protected void clearDescendantCount(){
		descendantCount=-1;
	}

	/** Cached number of descendants; -1 when not yet computed */
	int descendantCount=-1;

	/**Gets the descendant count of just the children.
	 *
	 *
	 * @return 0 if there's absolutely no children under. Otherwise, number of descendants, not counting this tag.
	 */
	public int getDescendantCount() {
		if (descendantCount==-1) {
			// The count is computed on first use and cached until clearDescendantCount is called.
			return descendantCount=countChildren(this);
		}
		return descendantCount;
	}

	private static int countChildren(XMLTag t){
		if (t.childTags==null) {
			return 0;
		}
		int sum = 0;
		for(int a=0;a<t.childTags.length;a++){
			sum++;
			sum+=countChildren(t.childTags[a]);
		}
		return sum;
	}


	public void addValue( String newValue) {
	    if (newValue==null) {
	        return;
	    }
	    if (childValues==null) {
	        childValues = new XMLValue[]{new XMLValue(newValue)};
	        } else {
	            XMLValue[] newChildValues = new XMLValue[childValues.length+1];
	            System.arraycopy(childValues, 0, newChildValues, 0, childValues.length);
	            newChildValues[childValues.length]=new XMLValue(newValue);
	            childValues=newChildValues;
	        }
	}

	public String getName() {
		return name;
	}


	public XMLAttribute getAttribute(int index) {
		if (attributes==null) {
		    return null;
		}
		return attributes[index];
	}

	public XMLAttribute getAttribute( String attributeName) {
		if (attributes==null) {
		    return null;
		}
		for (int i=0; i<attributes.length;i++) {
			XMLAttribute attr = attributes[i];

			// Attribute names are matched ignoring case; the first match wins.
			if (attributeName.equalsIgnoreCase(attr.getName())) {
			    return attr;
			}
		}
		return null; //not found
	}

	public int getAttributeCount() {
		if (attributes==null) {
			return 0;
		}
		return attributes.length;
	}

	/**
	 *
	 * @param index
	 * @return the XMLValue if index is to a value and the XMLTag if index is to a child tag. Null if not found.
	 */
	public Object getChild( int index) {
	    // Values are indexed first, then tags: with 2 values, index 2 is the first child tag.
	    if (childValues!=null) {
	        if (index < childValues.length) {
	            return childValues[index];
	        }
	        index-=childValues.length;
	    }
	    if (childTags!=null) {
	        if (index < childTags.length) {
	            return childTags[index];
	        }
	    }
	    return null;
	}

	/**
	 * Returns the first XMLTag with the specified name, or null if there is no tag of this name at this node
	 * @param tagName The name of the target tag
	 * @return The tag with the specified name or null if not found
	 */
	public XMLTag getTag(String tagName) {
		if (childTags==null) {
			return null;
		}
		for( int i = 0; i < childTags.length; ++i)
		{
			final XMLTag tag = childTags[ i];
			if( tag.getName() != null && tag.getName().equalsIgnoreCase( tagName))
				return tag;
		}
		return null;
	}

	public int getChildCount() {
	    int i=0;
		if (childValues!=null) {
		    i+=childValues.length;
		}

		if (childTags!=null) {
		    i+=childTags.length;
		}

		return i;
	}

	public XMLTag getParent() {
		return parent;
	}

	public int getValueCount() {
		int sum = 0;
		if (childValues==null) {
			return 0;
		}
		return childValues.length;
	}

	public void clearValue() {
	    if (childValues==null) {
	        return;
	    }
	    childValues=null;
	}

	public void dispose() {
	    attributes=null;
	    childTags=null;
	    childValues=null;
	    clearDescendantCount();
	}

	public void setName( String n) {
		this.name=n==null?null:n.intern();
	}

	/**
	 * @param i
	 * @return the value at the given index, or null if there is none
	 */
	public XMLValue getValue(int i) {
		int a = 0;
		int b = 0;

		if (childValues==null) {
			return null;
		}
		if (i < childValues.length) {
		    return childValues[i];
		}
		return null;
	}

	public XMLTag getTag(int i) {
		if (childTags==null) {
			return null;
		}
		if (i < childTags.length) {
		    return childTags[i];
		}
		return  null;
	}

	public XMLTag removeTag(int i) {
		int a = 0;
		int b = 0;

		if (childTags==null) {
			return null;
		}
		if (i < childTags.length) {
			XMLTag removedChild = childTags[i];
		    // Removing a child clears the cached descendant counts of this tag and its
		    // ancestors.
		    childTags = (XMLTag[]) ArrayUtils.remove(childTags, i);
		    for (XMLTag so = this; so != null;so=so.parent) {
		        so.clearDescendantCount();
		    }
		    return removedChild;
		}
		return null;
	}

	public int getTagCount() {
		return childTags==null?0:childTags.length;
	}

	/** for use by the getValue() method.
	 * We use a single shared buffer here rather than a new one each time
	 */
	private static StringBuffer scratchSB = new StringBuffer();

	public String getValue() {
		return getValue(true);
	}

	public String getValue( boolean addSpaces) {
	    int i=getValueCount();

	   // Returns null when there are no values; callers that call equals on the result fail on
	   // such tags.
	   if (i==0) {
	    	return null;
	    }
	    if (i==1) {
	        return getValue(0).getValue();
	    }

		String s;
		// The static buffer is shared by every tag, so it is locked while in use; the String is
		// taken before the lock is released.
		synchronized (scratchSB) {
		    scratchSB.delete(0, scratchSB.length());
		    for (int a =0; a<i; a++) {
		        XMLValue t = getValue(a);
		        if (addSpaces && (a>0)) {
					scratchSB.append(' ');
		        }
				scratchSB.append(t.getValue());
		    }
		    s=scratchSB.toString();
		}
		return s;
	}

}
