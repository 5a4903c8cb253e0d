/*
 * Splits an expression string into tokens. Operator characters and parentheses become
 * single-character tokens. Runs of letters, digits and numberConstants characters are buffered
 * into words, which end at an operator, a parenthesis, whitespace or the end of input. Characters
 * in none of these groups are dropped.
 */
package com.t4l.math;

import com.t4l.parser.ParserException;
import com.t4l.parser.ParserToken;

import java.util.Hashtable;
import java.util.Vector;

public class MathParser {

  public final static String operators = "+-*/^";
  public final static String punctuation = "()";
  /**
   * Characters kept inside a word, so "1.5e3" stays one token. '-' is matched against operators
   * first, so it always ends a word.
   */
  public final static String numberConstants = "-.Ee";

  public double parse(String s) throws ParserException {
    // only tokenizes; evaluation is not implemented
    createTokens(s);
    return -1;
  }

  protected Hashtable ids = new Hashtable();

  protected ParserToken[] createTokens(String s) {
    Vector list = new Vector();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (operators.indexOf(c) != -1) {
        if (sb.length() > 0) {
          list.add(new ParserToken(sb.toString()));
          sb.delete(0, sb.length());
        }
        list.add(new ParserToken(0, c + ""));
      } else if (punctuation.indexOf(c) != -1) {
        if (sb.length() > 0) {
          list.add(new ParserToken(4, sb.toString()));
          sb.delete(0, sb.length());
        }
        list.add(new ParserToken(1, c + ""));
      } else if (Character.isWhitespace(c)) {
        if (sb.length() > 0) {
          list.add(new ParserToken(4, sb.toString()));
          sb.delete(0, sb.length());
        }
      } else if (Character.isLetterOrDigit(c) || numberConstants.indexOf(c) != -1) {
        sb.append(c);
      }
    }
    // A word still buffered at the end of the input is flushed as the final token.
    if (sb.length() > 0) {
      list.add(new ParserToken(4, sb.toString()));
    }
    return (ParserToken[]) list.toArray(new ParserToken[list.size()]);
  }
}
