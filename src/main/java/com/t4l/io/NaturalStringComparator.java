package com.t4l.io;

import com.t4l.util.Strings;

import java.text.Collator;
import java.util.Comparator;
import java.util.Vector;

/**
 * tokenize the two strings into chunks of numbers or chunks of text. at each position a number chunk comes before a word chunk,
 * numbers are compared by floating point value and words by Collator rules. if the first n chunks are equal, order by number of chunks.
 */
public class NaturalStringComparator implements Comparator<Object>
{
	enum Type
	{TYPE_WORD, TYPE_NUMBER}

	/**
	 * Case-sensitive by default. When false, both strings are lowercased with Strings.GetLocale()
	 * before splitting.
	 */
	boolean caseSensitive = true;

	public NaturalStringComparator(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	class Token
	{
		Type type;
		float number;
		String word;

		public Token(String s)
		{
			word = s;
			type = Type.TYPE_WORD;
		}

		public Token(float f)
		{
			number = f;
			type = Type.TYPE_NUMBER;
		}

		public String toString()
		{
			if (type == Type.TYPE_WORD)
			{
				return "Token[word=\"" + word + "\"]";
			}
			else
			{
				return "Token[number=" + number + "]";
			}
		}
	}

	public NaturalStringComparator()
	{
		this(true);
	}

	/**
	 * Compares any objects by toString. "file2" < "file10" because the chunks ["file", 2] and
	 * ["file", 10] compare numerically, and "file007" equals "file7".
	 */
	public int compare(Object obj1, Object obj2)
	{
		String s1 = obj1.toString();
		String s2 = obj2.toString();
		if (!isCaseSensitive())
		{
			s1 = s1.toLowerCase(Strings.GetLocale());
			s2 = s2.toLowerCase(Strings.GetLocale());
		}

		/*
		 * empty string before others
		 */
		int l1 = s1.length();
		int l2 = s2.length();
		if (l1 == 0 && l2 == 0)
		{
			return 0;
		}
		if (l1 == 0)
		{
			return -1;
		}
		if (l2 == 0)
		{
			return 1;
		}

		Token t1[] = parse(s1);
		Token t2[] = parse(s2);

		int min = t1.length;
		int max = t2.length;
		if (t2.length < min)
		{
			min = t2.length;
			max = t1.length;
		}

		for (int i = 0; i < min; i++)
		{
			// At the same position a number chunk sorts before a word chunk, so "2a" < "a".
			if (t1[i].type == Type.TYPE_WORD && t2[i].type == Type.TYPE_NUMBER)
			{
				return 1;
			}
			if (t1[i].type == Type.TYPE_NUMBER && t2[i].type == Type.TYPE_WORD)
			{
				return -1;
			}
			if (t1[i].type == Type.TYPE_WORD)
			{
				// Words follow the locale's Collator rules rather than char codes.
				int c = Collator.getInstance(Strings.GetLocale()).compare(t1[i].word, t2[i].word);
				if (c != 0)
				{
					return c;
				}
				continue;
			}
			// Numbers are floats, so digit runs beyond float precision may compare equal, e.g.
			// 16777217 and 16777216.
			float f = t1[i].number - t2[i].number;
			if (f < 0) return -1;
			if (f > 0) return 1;
		}
		// All shared chunks matched, so the one with fewer chunks sorts first: "file" < "file2".
		if (max != min)
		{
			// the first i chunks were equal.
			if (t1.length < t2.length)
			{
				return -1;
			}
			return 1;
		}
		return 0;
	}

	private String toString(Token t[])
	{
		if (t.length == 0) return "[ ]";
		if (t.length == 1) return "[ " + t[0] + " ]";
		StringBuffer sb = new StringBuffer("[ ");
		sb.append(t[0].toString());
		for (int i = 1; i < t.length; i++)
		{
			sb.append(", ");
			sb.append(t[i].toString());
		}
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * Splits into runs of digits and runs of other characters. A run is closed when the kind
	 * changes, and the last run is flushed after the loop.
	 */
	private Token[] parse(String s)
	{
		Vector<Token> v = new Vector<Token>();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		boolean lastCharWasNumber = false;
		boolean lastCharWasLetter = false;
		while (i < s.length())
		{
			char c = s.charAt(i);
			if (c == '.' && i + 1 < s.length())
			{
				char c2 = s.charAt(i + 1);
				// A second dot in a number, as in "1.2.3", is taken as a word.
				if (Character.isDigit(c2) && !(lastCharWasNumber && sb.indexOf(".") != -1))
				{

					if (lastCharWasLetter && sb.length() > 0)
					{
						v.add(new Token(sb.toString()));
						sb = new StringBuffer();
					}
					sb.append(c);
					sb.append(c2);
					lastCharWasNumber = true;
					lastCharWasLetter = false;
					i += 2;
				}
				else
				{
					if (lastCharWasNumber && sb.length() > 0)
					{
						v.add(new Token(Float.parseFloat(sb.toString())));
						sb = new StringBuffer();
					}
					sb.append(c);
					lastCharWasNumber = false;
					lastCharWasLetter = true;
					i++;
				}
				continue;
			}
			// if this is a number, add it to our number. otherwise, add it to our string. (the boolean's here simply determine if we must flush)
			if (Character.isDigit(c))
			{
				if (lastCharWasLetter && sb.length() > 0)
				{
					v.add(new Token(sb.toString()));
					sb = new StringBuffer();
				}
				sb.append(c);
				i++;
				lastCharWasLetter = false;
				lastCharWasNumber = true;
				continue;
			}
			else
			{
				if (lastCharWasNumber && sb.length() > 0)
				{
					v.add(new Token(Float.parseFloat(sb.toString())));
					sb = new StringBuffer();
				}
			}
			sb.append(c);
			i++;
			lastCharWasLetter = true;
			lastCharWasNumber = false;
		}
		if (sb.length() > 0)
		{
			if (lastCharWasLetter)
			{
				v.add(new Token(sb.toString()));
			}
			else
			{
				v.add(new Token(Float.parseFloat(sb.toString())));
			}
		}
		return v.toArray(new Token[v.size()]);
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}
}
