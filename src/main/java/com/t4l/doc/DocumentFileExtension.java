package com.t4l.doc;

import java.util.Vector;

/**
 * The file suffixes of a product: the suffix of its documents, the suffix of its templates and
 * the suffixes of the other files that it can open.
 */
public class DocumentFileExtension
{
	protected final String documentExtension;
	protected final String templateExtension;
	protected final String[] importExtensions;

	/**
	 * @param documentExtension the suffix of this product's documents.
	 * @param templateExtension the suffix of its templates, or null if it has none.
	 * @param importExtensions the suffixes of other files it can open, or null.
	 */
	public DocumentFileExtension(String documentExtension, String templateExtension, String[] importExtensions)
	{
		this.documentExtension = documentExtension;
		this.templateExtension = templateExtension;
		// A null becomes an empty array, so the loops need no null check. The clone keeps later
		// changes to the caller's array out.
		this.importExtensions = importExtensions == null ? new String[0] : importExtensions.clone();
	}

	public String getDocumentExtension()
	{
		return documentExtension;
	}

	public String getTemplateExtension()
	{
		return templateExtension;
	}

	/**
	 * @param includeImports whether the suffixes of the files that are imported are included.
	 * @return the document suffix, the template suffix and, if asked for, the import suffixes,
	 * each once.
	 */
	public String[] getSupportedExtensions(boolean includeImports)
	{
		Vector<String> v = new Vector<String>();
		// The order is the document suffix, then the template suffix, then the imports.
		add(v, documentExtension);
		add(v, templateExtension);
		if (includeImports)
		{
			for (int a = 0; a < importExtensions.length; a++)
				add(v, importExtensions[a]);
		}
		return v.toArray(new String[v.size()]);
	}

	private static void add(Vector<String> v, String suffix)
	{
		// A missing suffix, such as a null template, is skipped.
		if (suffix == null) return;
		for (int a = 0; a < v.size(); a++)
		{
			// Case is ignored and the first spelling is kept. For example, "txt" followed by "TXT"
			// gives only "txt".
			if (v.get(a).equalsIgnoreCase(suffix)) return;
		}
		v.add(suffix);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("DocumentFileExtension[ document=" + documentExtension + ", template=" + templateExtension + ", imports={");
		for (int a = 0; a < importExtensions.length; a++)
		{
			if (a > 0) sb.append(", ");
			sb.append(importExtensions[a]);
		}
		sb.append("} ]");
		return sb.toString();
	}
}
