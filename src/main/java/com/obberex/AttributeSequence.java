/*
 * Holds style runs for a piece of text as a doubly linked list of nodes. Each node starts at a
 * character index and carries a font and a fill color; a null font or fill inherits the value of
 * the nearest earlier node, falling back to a 16-point plain font and black. Any node can serve as
 * a handle, because getRoot walks to the head or to the node covering an offset. assign and
 * ensureAttributesAt split and restyle the list, compress relinks it, createAttributedString turns
 * the runs into AWT text attributes, and transformTo builds an interpolated list from two others.
 * The searches and the merge assume ascending start order.
 */
package com.obberex;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.text.AttributedString;

/**
 * This class can be used to store and retrieve desired attributes throughout a
 * String.
 * 
 */
public class AttributeSequence implements Serializable {

  private static final long serialVersionUID = -956195739775490734L;

  /**
   * @returns a String which contains important properties of this
   *          AttributeSequence.
   */
  public String toString() {
    return "[AttributeSequence " + beginningChar + " " + fill + " " + font + "]";
  }

  /**
   * Index in the text where this node's attributes take effect; they last until the next node's
   * start.
   */
  int beginningChar = 0;

  AttributeSequence next = null;

  AttributeSequence prev = null;

  Font font = null;

  Color fill = null;

  public AttributeSequence(final int where, final Font f, final Color p) {
    font = f;
    fill = p;
    beginningChar = where;
  }

  public AttributeSequence() {

  }

  /**
   * Copies the whole list reachable from source, starting at its head, into this node and new
   * followers; Font and Color objects are shared, which is harmless since both are immutable. The
   * second loop fills in the prev links, because the first loop only sets next.
   */
  public AttributeSequence(final AttributeSequence source) {
    AttributeSequence a = this;
    for (AttributeSequence b = source.getRoot(0); b != null; b = b.next) {
      a.beginningChar = b.beginningChar;
      a.font = b.font;
      a.fill = b.fill;
      if (b.next != null) a.next = new AttributeSequence();
      a = a.next;
    }

    for (a = this; a != null; a = a.next) {
      if (a.next != null) a.next.prev = a;
    }
  }

  public boolean equals(final Object c) {
    if (!(c instanceof AttributeSequence)) return false;
    final AttributeSequence a = (AttributeSequence) c;
    AttributeSequence curr1 = this;
    AttributeSequence curr2 = a;
    // Compares node by node walking forward from this and c, not from their heads; the lists must
    // also end together to be equal.
    for (; curr1 != null && curr2 != null; curr1 = curr1.next, curr2 = curr2.next) {
      if (curr1.beginningChar != curr2.beginningChar) return false;

      if ((curr1.font == null) != (curr2.font == null)) return false;
      if (curr1.font != null) {
        if (!curr1.font.equals(curr2.font)) return false;
      }

      if ((curr1.fill == null) != (curr2.fill == null)) return false;
      if (curr1.fill != null) {
        if (!curr1.fill.equals(curr2.fill)) return false;
      }
    }
    if ((curr1 == null) != (curr2 == null)) return false;

    return true;
  }

  public void assign(final Font f, final float fontSize, final int fontStyle, final Color fill) {
    int max = 0;
    AttributeSequence a = this;
    while (a.next != null)
      a = a.next;

    // The last node's start is used as the range end, so every node before the last gets the new
    // attributes; with a single node at 0, the head itself is overwritten.
    max = a.beginningChar;
    assign(0, max, f, fontSize, fontStyle, fill);
  }

  /**
   * Relinks the list in one forward pass. A node whose successor starts earlier is bypassed by
   * linking its predecessor straight to that successor. When a successor starts at the same index,
   * preceding nodes with that same start are skipped, so the first earlier-start node links
   * directly to the current one. Only the links of the surrounding nodes change.
   */
  private void compress() {
    AttributeSequence a = getRoot(0);
    AttributeSequence prev = null;
    AttributeSequence next = null;
    for (; a != null; a = a.next) {
      next = a.next;
      if (next != null && next.beginningChar < a.beginningChar) {
        prev = a.prev;
        if (prev != null) {
          prev.next = next;
          next.prev = prev;
        }
      } else if (next != null && next.beginningChar == a.beginningChar) {
        prev = a.prev;
        if (prev != null) {
          while (prev != null && prev.beginningChar == a.beginningChar) {
            prev = prev.prev;
          }
        }
        if (prev != null) {
          a.prev = prev;
          prev.next = a;
        }
      }
    }
  }

  public void assign(final int begin, final int end, final Font f, final float fontSize, final int fontStyle, final Color fill) {
    compress();
    final int index1 = Math.min(begin, end);
    final int index2 = Math.max(begin, end);

    // Both ends get a node of their own so that restyling stops at index2; negative indices are
    // clamped to 0.
    final AttributeSequence a1 = ensureAttributesAt(Math.max(0, index1));
    final AttributeSequence a2 = ensureAttributesAt(Math.max(0, index2));

    // the range spans several entries: update each of them
    if (a1 != a2) {
      AttributeSequence a3 = a1;
      boolean first = true;
      // Updates a1 and each following node up to but not including a2, so a2 keeps the style that
      // resumes at index2. Example: with nodes at 0, 5 and 10 and a range of 2..7, new nodes are
      // made at 2 and 7; the nodes at 2 and 5 change, while 7 keeps the values it copied from 5.
      while (a3 != a2 || first) {
        first = false;
        if (f != null) a3.font = f;
        if (fill != null) a3.fill = fill;
        // A negative size or style means leave it as is; getFont() is used so that an inherited
        // font can be derived from.
        if (fontSize >= 0) a3.font = a3.getFont().deriveFont(fontSize);
        if (fontStyle >= 0) a3.font = a3.getFont().deriveFont(fontStyle);
        if (a3 != a2) a3 = a3.next;
      }
      return;
    }

    // make new desired attributes at specified position
    Font f2 = f;
    // Reached when begin and end give the same node, that is an empty range. A node with the new
    // style is inserted just before it at the same start, or the head is restyled in place when
    // that node is the head.
    if (f2 == null) f2 = a1.getFont();
    Color p2 = fill;
    if (p2 == null) p2 = a1.getFill();

    if (fontStyle > -1) f2 = f2.deriveFont(fontStyle);
    if (fontSize > -1) f2 = f2.deriveFont(fontSize);

    final AttributeSequence a3 = new AttributeSequence(Math.max(0, index1), f2, p2);
    if (a1.prev != null) {
      a1.prev.next = a3;
      a3.prev = a1.prev;
      a3.next = a1;
      a1.prev = a3;
    } else {
      a1.font = f2;
      a1.fill = p2;
    }
  }

  /**
   * Returns the AttributeSequence at the specified position. If there isn't one there - one with the same desired attributes as
   * the one before it - it is created.
   */
  private AttributeSequence ensureAttributesAt(final int x) {
    // find the position in the sequence where the
    // desired atributes at position x exist.

    AttributeSequence z = getRoot(0);
    // The search starts at the root. With x before the node found, z walks back one
    // step, so a list whose head starts after x would give a null z.
    while (z.beginningChar < x && z.next != null)
      z = z.next;

    // An existing node at exactly x is returned as is, so calling again with the same x adds
    // nothing.
    if (z.beginningChar == x) return z;

    // Example: for nodes at 0 and 10 and x = 4, the walk stops at 10 and steps back to 0. A node
    // at 4 is then linked between them with 0's font and fill fields; those may be null and keep
    // inheriting.
    if (z.beginningChar > x) z = z.prev;

    // this is coming after the previous.
    // so set up new AttributeSequence after z.
    final AttributeSequence newGuy = new AttributeSequence(x, z.font, z.fill);
    newGuy.prev = z;
    newGuy.next = z.next;
    z.next = newGuy;
    if (newGuy.next != null) newGuy.next.prev = newGuy;

    return newGuy;
  }

  public AttributedString createAttributedString(final String string, final int offset) {
    // compress runs first so the forward walk below sees the relinked list.
    compress();
    final AttributedString s = new AttributedString(string);
    for (AttributeSequence a = getRoot(offset); a != null; a = a.next) {
      // Starts are shifted by offset and clamped into the string. With offset 5, nodes at 0 and 8
      // and a 10-character string, the node at 0 covers 0..3 and the node at 8 covers 3..10; empty
      // runs are skipped.
      int beginIndex = Math.max(0, a.beginningChar - offset);
      int endIndex;
      if (a.next != null) endIndex = a.next.beginningChar - offset;
      else endIndex = string.length();

      endIndex = Math.max(0, endIndex);
      endIndex = Math.min(endIndex, string.length());
      if (endIndex > beginIndex) {
        // getFont resolves inherited values, so every non-empty run receives a concrete font.
        s.addAttribute(TextAttribute.FONT, a.getFont(), beginIndex, endIndex);
        if (a.getFill() != null) {
          s.addAttribute(TextAttribute.FOREGROUND, a.getFill(), beginIndex, endIndex);
        }
      }
    }
    return s;
  }

  /**
   * Returns the AttributeSequence in effect at the given offset; "getRoot(0)" returns the first one.
   */
  public AttributeSequence getRoot(final int offset) {
    AttributeSequence a;
    // Walks back while nodes start at or after offset, then forward past nodes whose successor
    // still starts before offset. Starting from the node at 10 in a list 0, 5, 10 with offset 7,
    // this lands on the node at 5.
    for (a = this; a.prev != null && a.beginningChar >= offset; a = a.prev)
      ;
    while (a.next != null && a.next.beginningChar < offset) {
      a = a.next;
    }
    return a;
  }

  /**
   * Returns the font in effect at the specified position.
   */
  public Font getFont(final int where) {
    AttributeSequence a = this;
    // Moves forward from this node, not from the head, and then back, so it stops on a node
    // starting at or before where.
    while (a.next != null && a.beginningChar < where)
      a = a.next;
    while (a.beginningChar > where)
      a = a.prev;
    return a.getFont();
  }

  /**
   * Returns the fill color in effect at the specified position.
   */
  public Color getFill(final int where) {
    AttributeSequence a = this;
    while (a.next != null && a.beginningChar < where)
      a = a.next;
    while (a.beginningChar > where)
      a = a.prev;

    return a.getFill();
  }

  public Font getFont() {
    for (AttributeSequence a = this; a != null; a = a.prev) {
      if (a.font != null) return a.font;
    }
    // Reached only when no node from here back to the head has a font.
    return new Font("Default", Font.PLAIN, 16);
  }

  public Color getFill() {
    for (AttributeSequence a = this; a != null; a = a.prev) {
      if (a.fill != null) return a.fill;
    }
    return Color.black;
  }

  /**
   * Scratch buffer shared by every instance for transformTo's merged positions; it is replaced by
   * one twice as large once it fills to its next-to-last slot.
   */
  static int[] markers = new int[20];

  /**
   * Creates a new AttributeSequence as a transition between the two current AttributeSequences.
   * 
   * @param pos the blend fraction, from 0 to 1.
   */
  public AttributeSequence transformTo(final AttributeSequence a1, final AttributeSequence a2, final float pos) throws Exception {
    AttributeSequence curr1 = a1.getRoot(0);
    AttributeSequence curr2 = a2.getRoot(0);

    AttributeSequence dest = getRoot(0);
    // Cuts this list back to its head, which is then rebuilt node by node at each merged position.
    dest.next = null;

    int n = 0;

    // A sorted merge of the two lists' start positions, in which a position found in both is
    // recorded once. With starts 0, 5 in a1 and 0, 3 in a2, the markers are 0, 3, 5.
    while (curr1 != null || curr2 != null) {
      if (curr1 != null) {
        if (curr2 != null) {
          if (curr1.beginningChar < curr2.beginningChar) {
            markers[n] = curr1.beginningChar;
            n++;
            curr1 = curr1.next;
          } else if (curr1.beginningChar > curr2.beginningChar) {
            markers[n] = curr2.beginningChar;
            n++;
            curr2 = curr2.next;
          } else {
            markers[n] = curr2.beginningChar;
            n++;
            curr2 = curr2.next;
            curr1 = curr1.next;
          }
        } else {
          markers[n] = curr1.beginningChar;
          curr1 = curr1.next;
          n++;
        }
      } else {
        markers[n] = curr2.beginningChar;
        curr2 = curr2.next;
        n++;
      }
      // Growing when n reaches length - 1 keeps a free slot for the next write: at length 20 the
      // array becomes 40 once 19 entries are stored.
      if (n == markers.length - 1) {
        final int[] dupe = new int[markers.length * 2];
        for (int i = 0; i < markers.length; i++) {
          dupe[i] = markers[i];
        }
        markers = dupe;
      }
    }

    curr1 = a1.getRoot(0);
    curr2 = a2.getRoot(0);

    for (int i = 0; i < n; i++) {
      final int marker = markers[i];
      dest = dest.ensureAttributesAt(marker);
      // Only sizes are interpolated, so the fonts at a marker must have the same font name;
      // otherwise the whole blend fails.
      if (!curr1.getFont(marker).getFontName().equals(curr2.getFont(marker).getFontName())) throw new Exception("Cannot blend.");
      // Linear blend of the point sizes: sizes 12 and 20 at pos 0.25 give 0.75*12 + 0.25*20 = 14.
      dest.font = curr1.getFont(marker).deriveFont((1 - pos) * curr1.getFont(marker).getSize2D() + (pos) * curr2.getFont(marker).getSize2D());
      dest.fill = MiscAWT.blendColors(curr1.getFill(marker), curr2.getFill(marker), pos);
      // The cursors move forward with the markers so the getFont and getFill lookups start near
      // the current position; a list that has run out keeps its last node.
      if (curr1.next == null) {
        if (curr2.next != null) curr2 = curr2.next;
      } else if (curr2.next == null) {
        if (curr1.next != null) curr1 = curr1.next;
      } else if (curr1.beginningChar < curr2.beginningChar) {
        if (curr1.next != null) curr1 = curr1.next;
      } else if (curr1.beginningChar > curr2.beginningChar) {
        if (curr2.next != null) curr2 = curr2.next;
      } else {
        if (curr1.next != null) curr1 = curr1.next;
        if (curr2.next != null) curr2 = curr2.next;
      }

    }

    return dest.getRoot(0);
  }

  public void drop(final int where) {
    // The node at where is created if needed. Unlinking it from its predecessor removes it and
    // every later node from the list as seen from the head, so text from where on takes the style
    // of the preceding run. When where falls on the head, nothing is cut.
    final AttributeSequence a = ensureAttributesAt(where);
    if (a.prev == null) {
      return;
    }
    a.prev.next = null;
  }

  public void increment(final int where, final int howMuch) {
    // Shifts the start of every node after where by howMuch, as when text is inserted at where. A
    // node starting exactly at where stays put, except that of two nodes sharing that start, the
    // second is moved and then skipped. For nodes 0, 5, 9, increment(5, 3) gives 0, 5, 12.
    for (AttributeSequence a = getRoot(0); a != null; a = a.next) {
      if (a.beginningChar == where && a.next != null && a.next.beginningChar == where) {
        a.next.beginningChar += howMuch;
        a = a.next;
      } else if (a.beginningChar > where) a.beginningChar += howMuch;
    }
  }

}
