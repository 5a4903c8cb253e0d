/*
 * Adds relative XPath names for project fields to the shared entity names; concrete subclasses
 * still supply createOnlineEntityFromTargetNode.
 */
package com.t4l.online;

public abstract class ProjectBaseFactory extends OnlineEntityFactory {
	protected static final String TITLE_EXPR = "title";
	protected static final String DESC_EXPR = "desc";
	protected static final String PREVIEW_URL_EXPR = "previewUrl";
	protected static final String DATE_LAST_MODIFIED_EXPR = "dateLastModified";
	protected static final String LANGUAGE_EXPR = "Language";
}
