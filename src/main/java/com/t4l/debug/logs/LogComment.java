package com.t4l.debug.logs;

import java.util.Date;

/**
 * A note that someone added to a log report.
 */
public class LogComment {
	private final String content;
	private final String author;
	private final Date date;

	/**
	 * A comment written now.
	 */
	public LogComment(String content, String author) {
		// The date is taken when the comment is created.
		this(content, author, new Date());
	}

	public LogComment(String content, String author, Date date) {
		this.content = content;
		this.author = author;
		// The Date is kept as given, so changing it later changes equals and hashCode.
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public String getAuthor() {
		return author;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Equal when author, content and date are the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LogComment)) return false;
		LogComment c = (LogComment) obj;
		return equal(content, c.content) && equal(author, c.author) && equal(date, c.date);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// XOR of the three hashes, with null as 0. Equal comments always get equal hashes.
		return (content == null ? 0 : content.hashCode()) ^ (author == null ? 0 : author.hashCode()) ^ (date == null ? 0 : date.hashCode());
	}
}
