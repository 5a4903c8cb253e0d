/*
 * Builds a User from XML: createUser passes //Entity to the inherited lookup. The hook reads seven
 * string child elements, then hands the Preferences, Language and Organization child nodes to
 * their own factories before assembling the User. Unlike the other factories here, only a
 * single-entity method is offered.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class UserFactory extends OnlineEntityFactory {

	final private static String USER_EXPR = "//Entity";
	final private static String TYPE_EXPR = "type";
	final private static String FIRST_NAME_EXPR = "firstName";
	final private static String LAST_NAME_EXPR = "lastName";
	final private static String DISPLAY_NAME_EXPR = "displayName";
	/**
	 * The public key is read from the authKey element, not from an element named publicKey.
	 */
	final private static String PUBLIC_KEY_EXPR = "authKey";
	final private static String PUBLIC_URL_EXPR = "publicUrl";
	final private static String PREFERENCES_EXPR = "Preferences";
	final private static String LANGUAGE_EXPR = "Language";
	final private static String ORGANIZATION_EXPR = "Organization";

	public User createUser(Node node) {
		return (User) createOnlineEntity(node, USER_EXPR);
	}

	@Override
	protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();

		try {
			// STRING mode returns an empty string for any absent element, so none of these seven
			// values is null.
			String id = (String) xpath.evaluate("id", node,
					XPathConstants.STRING);
			String type = (String) xpath.evaluate(TYPE_EXPR, node,
					XPathConstants.STRING);
			String firstName = (String) xpath.evaluate(FIRST_NAME_EXPR, node,
					XPathConstants.STRING);
			String lastName = (String) xpath.evaluate(LAST_NAME_EXPR, node,
					XPathConstants.STRING);
			String displayName = (String) xpath.evaluate(DISPLAY_NAME_EXPR,
					node, XPathConstants.STRING);
			String publicKey = (String) xpath.evaluate(PUBLIC_KEY_EXPR, node,
					XPathConstants.STRING);
			String publicURL = (String) xpath.evaluate(PUBLIC_URL_EXPR, node,
					XPathConstants.STRING);

			// Create preferences object
			Node preferencesNode = (Node) xpath.evaluate(PREFERENCES_EXPR,
					node, XPathConstants.NODE);
			// NODE mode yields null when there is no Preferences child, and that null is passed to
			// the static createPreferences as is.
			OnlineUserPreferences preferences = PreferencesFactory
					.createPreferences(preferencesNode);

			// Create language object
			Node languageNode = (Node) xpath.evaluate(LANGUAGE_EXPR, node,
					XPathConstants.NODE);
			// As with preferences, an absent Language child reaches createLanguage as null.
			Language language = new LanguageFactory()
					.createLanguage(languageNode);

			// Create organization object
			Node organizationNode = (Node) xpath.evaluate(ORGANIZATION_EXPR,
					node, XPathConstants.NODE);
			// An absent Organization child likewise reaches createOrganization as null.
			Organization organization = new OrganizationFactory()
					.createOrganization(organizationNode);

			// Arguments follow the User constructor order, which puts publicKey and publicURL
			// before the three nested objects.
			return new User(id, type, firstName, lastName, displayName,
					publicKey, publicURL, organization, preferences, language);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		// Null means an expression failed to evaluate, and its stack trace has already been
		// printed.
		return null;
	}
}
