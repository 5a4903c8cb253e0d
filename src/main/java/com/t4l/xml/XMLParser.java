/*
 * A lenient, hand-written XML reader that turns a character stream into a tree of XMLTag objects
 * under a synthetic root, and can then copy that tree into a W3C DOM Document. Each constructor
 * calls parse once. parse primes the tokenizer and hands off to compileTag, which calls itself for
 * nested tags and pulls tokens from nextToken to build tags, attributes and text values. It prints
 * most syntax errors and carries on. The tokenizer keeps its position in shared fields (ch, the
 * two-character buffer, offset, token and lastWasGT), so its methods only work when called in
 * stream order. getDocumentElement later walks the finished tree with buildDocument, turning
 * key/value tag pairs into property elements.
 */
package com.t4l.xml;

import com.t4l.reflect.Reflection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLParser {
    private static final int debugLevel = 0;

    /**
     * Synthetic root that receives every top-level tag; _getDocument may replace it with its
     * "document" child.
     */
    private XMLTag main = new XMLTag("main", null);

    public XMLParser(InputStream is) throws IOException {
        int length = 0;

        parse(is);
    }

    public XMLParser(File file) throws IOException {
        parse(new FileInputStream(file));
    }

    /**
     * String.getBytes and the default getInputStreamReader both use the platform default charset,
     * so the text round-trips through that charset.
     */
    public XMLParser(String string) throws IOException {
        parse(new ByteArrayInputStream(string.getBytes()));
    }

    /**
     * Consumes tokens into owner until '</' or end of input, and leaves that token current so the
     * caller can match the end tag. Text and quoted strings become owner values, and each '<'
     * starts a child tag. Example: for <a x="1">hi</a>, the name token "a x" is split at its space
     * into tag a with attribute x="1". "hi" is then added as a's value, and the enclosing call
     * eats "</a>".
     */
    private void compileTag(XMLTag owner) throws IOException {
        try {
            inside++;

            boolean tagFound = false;
            boolean valueFound = false;
            boolean done = false;
            while (!done)
                switch (token.kind) {
                case t_eof:
                case t_ltSlash:
                    done = true;
                    break;

                case t_string:
                    valueFound = true;
                    // The tokenizer strips the quotes, so they are put back here; the demo in main
                    // stores "<Recorded audio>" with its quotes.
                    owner.addValue("\"" + token.name + "\"");
                    nextToken();
                    break;

                case t_eq:
                    owner.addValue(token.toString());
                    nextToken();
                    break;

                case t_ltBang:
                    // The tokenizer already skipped everything up to the closing '>', so the next
                    // token is normally that '>', which is consumed here.
                    nextToken();
                    if (token.kind == t_gt)
                        nextToken();
                    tagFound = true;
                    break;

                case t_lt:
                    nextToken(); // Skip <

                    XMLTag tag = null;

                    // +++ Get name
                    String tName;
                    boolean simpleBoolean;
                    if (token.kind == t_name) {

                        /*
                         * Five basic options after a name: <name> <name =
                         * value> <name expressedIn simpleBoolean> <name value />
                         * <name attribute = "stuff">
                         */
                        tName = token.name;

                        // Creates the object with the element name regardless
                        // of whether there is an attribute as well
                        tag = new XMLTag(token.name, owner);

                        nextToken();
                        // Checks for attribute value
                        int i = tName.indexOf(" ");

                        // Name tokens begun inside a tag run on through spaces until '=', '>' or
                        // '<'. An '=' right after a name that contains a space therefore means the
                        // text after the first space is the first attribute's name: "a x" becomes
                        // tag a with attribute x.
                        if (token.kind == t_eq && (i != -1)) {
                            tag.setName(tName.substring(0, i));
                            tName = tName.substring(i + 1);

                            nextToken();

                            if (token.kind != t_string && token.kind != t_name) {
                                System.out.println("*** Error: Expected attribute value at offset = " + offset);
                                // Stops this parse and reports the error to the caller.
                                throw new IOException("Expected attribute value at offset = " + offset);
                            } else {
                                if (tag != null)
                                    tag.addAttribute(new XMLAttribute(tName, token.name));
                                nextToken();
                            }
                        }
                    } else {
                        // Without a name the tag is still created, with a null name, and every
                        // token up to the next '>' is dropped.
                        tag = new XMLTag(null, owner);
                        System.out.println("*** Error: Missing tag name at offset = " + offset);
                        skip(t_gt);
                    }

                    // ---
                    // +++ Get attributes

                    boolean attributesDone = false;
                    // The loop ends only on '>' or end of input; any other unexpected token is
                    // reported and skipped up to the next '>'.
                    while (!attributesDone) {
                        String name;
                        switch (token.kind) {
                        case t_gt:
                            attributesDone = true;
                            break;

                        case t_name:
                            name = token.name;
                            nextToken();
                            // A missing '=' is only reported; the current token is still taken as
                            // the value if it is a string or a name.
                            if (token.kind == t_eq)
                                nextToken();
                            else
                                System.out.println("*** Error: Expected '=' at offset = " + offset
                                        + ".  The name \"" + name + "\" needs a '=' after it.");
                            if (token.kind != t_string && token.kind != t_name) {
                                System.out.println("*** Error: Expected attribute value at offset = " + offset);
                            } else {
                                if (tag != null)
                                    tag.addAttribute(new XMLAttribute(name, token.name));
                                nextToken();
                            }
                            break;

                        case t_eof:
                            attributesDone = true;
                            System.out.println("*** Error: Missing '>' for '<" + tag.getName() + "' tag at offset = "
                                    + offset);
                            break;

                        default:
                            System.out.println("*** Error: Expected attribute at offset = " + offset
                                    + " but got a " + Reflection.nameStaticField(XMLParser.class, new Integer(token.kind))
                                    + ": " + token);
                            skip(t_gt);
                            break;
                        }
                    }

                    // ---

                    // Continue as a closed tag <name attribute.. \>
                    if (token.kind == t_slash) {
                        nextToken();
                        if (token.kind == t_gt)
                            nextToken();
                    }

                    // Continue assuming this is a composite tag
                    else {
                        // Consuming '>' reads the first content token; because the previous token
                        // was '>', that text may contain spaces and '/'.
                        nextToken(); // skip >
                        // "<true/>" tokenizes as the name "true/" followed by '>', so these two
                        // boolean forms have no content and are not parsed further.
                        simpleBoolean = "true/".equals(tag.getName()) || "false/".equals(tag.getName());
                        if (!simpleBoolean) {

                            // After the nested call the current token is '</' or end of input. On
                            // '</' the end tag's name and '>' are consumed below; on end of input
                            // the tag is passed to owner.stealChildren instead.
                            if (tag != null)
                                compileTag(tag);

                            // Clean up loose ends
                            if (token.kind == t_ltSlash) {
                                nextToken();
                                if (token.kind == t_name) {
                                    if (tag != null && !token.name.equals(tag.getName())) {
                                        // Mismatched end tags are tolerated
                                    }
                                    nextToken();
                                    // Any extra text in an end tag is read through up to its '>'.
                                    if (token.kind == t_gt)
                                        nextToken();
                                    else
                                        skip(t_gt);
                                }
                            } else
                                owner.stealChildren(tag);
                        }
                    }

                    if (tag != null)
                        owner.addTag(tag);
                    tagFound = true;
                    break;

                // Bare text between tags is stored unquoted, unlike the quoted strings above.
                case t_name:
                    valueFound = true;
                    owner.addValue(token.name);
                    nextToken();
                    break;

                // Stray '>' or '/' tokens between tags are dropped.
                default:
                    nextToken();
                }

        }

        finally {
            // Keeps the nesting depth balanced even when an IOException leaves a nested call.
            inside--;
        }
    }

    private int inside = 0;

    public XMLTag getTags() {
        return main;
    }

    /**
     * Decides where a name token ends. '>', '=', '<' and end of input always end it, while '/' and
     * whitespace end it only when allowWhitespace is false. Callers pass lastWasGT, so text after
     * '>' and names past their first character can hold spaces.
     */
    private boolean nameStopChar(char ch, boolean allowWhitespace) {
        return ch == '>' || ch == '=' || ch == '<' || (ch == '/' && !allowWhitespace) || isWhitespace(ch)
                && !allowWhitespace || ch == eofCh;
    }

    private char nextCh() throws IOException {
        char c = readChar();
        if (c == -1)
            ch = eofCh;
        else
            ch = c;
        return ch;
    }

    /** buffer of the last 2 characters read */
    char[] buffer = new char[2];

    /**
     * Every read, including the end-of-stream read, is counted in offset for error messages. The
     * buffer shifts so that buffer[0] holds the new character and buffer[1] the one before it.
     */
    private char readChar() throws IOException {
        offset++;
        char c = (char) bufferedReader.read();
        buffer[1] = buffer[0];
        buffer[0] = c;
        return c;
    }

    private boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Skips whitespace, builds one token starting at ch, and leaves ch on the first character
     * after it; at end of input it keeps returning t_eof without reading. Empty names are dropped
     * by reading again, as happens for the '?' before the '>' of "<?xml ...?>".
     */
    private Token nextToken() throws IOException {
        prevToken = token;

        while (ch != eofCh && isWhitespace(ch))
            nextCh();

        switch (ch) {
        case eofCh:
            token = new Token(t_eof);
            break;

        case '=':
            token = new Token(t_eq);
            nextCh();
            break;

        case '/':
            token = new Token(t_slash);
            nextCh();
            // A '/' followed by anything other than end of input, '<', '/', '>' or '"' starts a
            // name, so "/abc" comes back as the name "/abc" rather than as a slash token.
            if (ch != eofCh && ch != '<' && ch != '/' && ch != '>' && ch != '"') {
                token = readNameToken(true);
            }
            break;

        case '>':
            token = new Token(t_gt);
            nextCh();
            break;

        case '"':
            // Quoted string; the surrounding quotes are not kept in the name
                token = new Token(t_string);

                int ctr = 0;
                boolean canStop = false;
                boolean inEscape = false;
                boolean justEscaped = false;
                // Backslashes are copied into the text and only make the next character literal,
                // so a\"b gives the name a\"b. The extra stop case ends the string at a '<' that
                // directly follows an escaped quote, and leaves that '<' as ch.
                while (!canStop) {
                    // Advances character
                    nextCh();

                    // Checks for a stop
                    if (ch == eofCh || ch == '"' && !inEscape || ch == '<' && buffer[1] == '"'
                            && justEscaped) {
                        canStop = true;
                    }

                    justEscaped = false;

                    if (!inEscape && ch == '\\')
                        inEscape = true;
                    else if (inEscape) {
                        inEscape = false;
                        justEscaped = true;
                    }

                    // Normal appending of a character into the char buffer
                    if (!canStop) {
                        // The shared buffer grows by CHUNK characters when full and is never
                        // shrunk.
                        if (ctr == charArray.length) {
                            char[] t2 = new char[charArray.length + CHUNK];
                            System.arraycopy(charArray, 0, t2, 0, charArray.length);
                            charArray = t2;
                        }
                        // buffer[0] is the character just read, the same as ch.
                        charArray[ctr++] = buffer[0];
                    }
                }

                token.name = new String(charArray, 0, ctr);

                // Steps past the closing quote; at end of input ch stays eofCh.
                if (ch == '"')
                    nextCh();

            break;

        case '<':
            nextCh();
            // The character after '<' decides the kind: '/' gives '</', '!' gives '<!', and
            // anything else gives '<' with that character left as ch.
            if (ch == '/') {
                token = new Token(t_ltSlash);
                nextCh();
            } else if (ch == '!') {
                // Tag to skip, for example <!--...-->
                token = new Token(t_ltBang);
                nextCh();

                // Everything up to the first '>' is discarded and that '>' stays as ch, so the
                // next token is t_gt.
                while (ch != eofCh && ch != '>')
                    nextCh();
            } else
                token = new Token(t_lt);

            break;

        default:
            token = readNameToken(false);
            break;
        }
        // readNameToken uses this flag as allowWhitespace, so text directly after a '>' is read as
        // one name, spaces included.
        lastWasGT = token.kind == t_gt;
        lastWasLT = token.kind == t_lt;

        if (token.kind == t_name && token.name.equals(""))
            return nextToken();

        return token;
    }

    /* Dedicated character buffer */
    char[] charArray = new char[CHUNK];

    /**
     * Both string and name tokens copy out of charArray with new String before the next token
     * overwrites it.
     */
    private static final int CHUNK = 4096;

    /**
     * Reads a name token starting at the current character; '?' characters
     * are dropped from the name.
     */
    private Token readNameToken(boolean beginWithSlash) throws IOException {
        Token t = new Token(t_name);

        int ctr = 0;

        if (beginWithSlash)
            charArray[ctr++] = '/';

        // The stop test loosens after the first character (see lastWasGT below), so a name begun
        // inside a tag runs through spaces and '/' up to '>', '=', '<' or end of input: "<a x="
        // yields "a x", and "<true/>" yields "true/".
        while (!nameStopChar(ch, lastWasGT)) {
            nextCh();
            // Each pass appends the character just left behind in buffer[1], not the new ch.
            if (buffer[1] != '?') {
                if (ctr == charArray.length) {
                    char[] t2 = new char[charArray.length + CHUNK];
                    System.arraycopy(charArray, 0, t2, 0, charArray.length);
                    charArray = t2;
                }
                charArray[ctr++] = buffer[1];
            }
            // Stays true unless the new character is '>', which ends the loop anyway.
            lastWasGT = ch != '>';
        }

        if (ctr == 0)
            t.name = "";
        else
            t.name = new String(charArray, 0, ctr);

        return t;
    }

    /**
     * The tree is built from the first '<' onward, and any text before it is ignored. Input with
     * no '<', or whose first '<' starts '</', ends in a RuntimeException.
     */
    private void parse(InputStream is) throws IOException {
        inputStreamReader = getInputStreamReader(is);
        bufferedReader = new BufferedReader(inputStreamReader);
        offset = 0;
        nextCh();

        while (ch != eofCh && ch != '<')
            nextCh();

        nextToken();
        if (token.kind != t_ltBang && token.kind != t_lt)
            throw new RuntimeException("Unexpected token: \"" + token.toString() + "\"");
        compileTag(main);
    }

    /**
     * Overridable hook that picks the charset; this default decodes with the platform default
     * charset.
     */
    protected InputStreamReader getInputStreamReader(InputStream is) {
        return new InputStreamReader(is);
    }

    /**
     * Leaves the matching token current rather than consuming it, or stops at end of input.
     */
    private void skip(int kind) throws IOException {
        while (token.kind != kind && token.kind != t_eof)
            nextToken();
    }

    /**
     * Token kinds; Token.toString turns them back into their source text.
     */
    private static final int t_eof = 9, t_lt = 10, t_ltSlash = 11, t_ltBang = 12, t_gt = 13, t_slash = 14, t_eq = 15,
            t_name = 16, t_string = 17;

    private char ch;

    private static final char eofCh = '\uFFFF';

    /**
     * A kind plus text; name is set only for t_name and t_string tokens.
     */
    private static class Token {
        int kind;
        String name;

        Token(int k) {
            kind = k;
        }

        @Override
        public String toString() {
            switch (kind) {
            case t_eof:
                return "eof";
            case t_name:
                return name;
            case t_lt:
                return "<";
            case t_ltSlash:
                return "</";
            case t_ltBang:
                return "<!";
            case t_gt:
                return ">";
            case t_slash:
                return "/";
            case t_eq:
                return "=";
            case t_string:
                return '"' + name + '"';
            default:
                return "Unknown token type: " + kind;
            }
        }
    }

    private boolean lastWasGT = false;
    private boolean lastWasLT = false;
    private int offset;
    private Token token;
    private Token prevToken;
    private InputStreamReader inputStreamReader;
    private BufferedReader bufferedReader;

    /**
     * Reassigns main, so after the first call getTags returns the "document" tag instead of the
     * synthetic root.
     */
    private Document _getDocument() throws ParserConfigurationException {
        // Use the "document" tag as the root when it is present
        if (main.getTag("document") != null)
            main = main.getTag("document");

        Document doc = DomFactory.newDocument();
        buildDocument(doc, null, main);
        return doc;
    }

    public Element getDocumentElement() throws ParserConfigurationException {
        return _getDocument().getDocumentElement();
    }

    /**
     * Copies src and its tags under dst, or makes it the document root when dst is null.
     * Attributes are copied with the spaces removed from their names, and "child" tags recurse. A
     * "key" tag pairs with its next sibling: <key>k</key><integer>…</integer> gives a property
     * element with key="k", type="integer" and that sibling's getValue() as text. Any other tag
     * becomes a text-only element; its own attributes and tags are left out.
     */
    private void buildDocument(Document doc, Element dst, XMLTag src) {
        // Recursively add the elements to the doc

        Element element = doc.createElement(src.getName());

        // Adds all attributes to the element
        for (int i = 0; i < src.getAttributeCount(); i++) {
            XMLAttribute attr = src.getAttribute(i);

            // Do some cleaning up of the attribute name, and then
            // include the attribute
            element.setAttribute(cleanAttribName(attr.getName()), attr.getAttribute());
        }

        // Add all element children from the old tree to the new one
        Element e1;
        for (int i = 0; i < src.getTagCount(); i++) {
            XMLTag child = src.getTag(i);

            // Begin processing a dangling key situation
            // where the next item to be processed is the VALUE of the key
            if (child.getName().equalsIgnoreCase("key")) {
                String keyName = child.getValue();
                // Consumes the next sibling as this key's value.
                i++;
                if (i >= src.getTagCount()) {
                    System.err.println("There was a dangling key \"" + keyName
                            + "\" with no value following it.");
                } else {
                    child = src.getTag(i);
                    // Make sure the next item doesn't equal a key
                    if (child.getName().equalsIgnoreCase("key")) {
                        System.err.println("There were two keys in a row in the XML data structure."
                                + "  The first key \"" + keyName
                                + "\" will be ignored.");
                        // Steps back so the second key is read again on the next pass and pairs
                        // with its own value.
                        i--;
                        // Otherwise, add a new property leaf element
                    } else if (!child.getName().equalsIgnoreCase("child")) {
                        e1 = doc.createElement("property");
                        e1.setAttribute("key", keyName);
                        e1.setAttribute("type", child.getName());
                        e1.setTextContent(child.getValue());
                        element.appendChild(e1);
                    } else {
                        // A "child" tag after a key is recursed into as usual, and the key name is
                        // not used.
                        buildDocument(doc, element, child);
                    }
                }
                // Otherwise, add the child normally
            } else if (child.getName().equalsIgnoreCase("child")) {
                buildDocument(doc, element, child);
            } else {
                // Leaf copy: only the tag's getValue() text is kept.
                e1 = doc.createElement(cleanAttribName(child.getName()));
                e1.setTextContent(child.getValue());
                element.appendChild(e1);
            }
        }
        if (dst == null)
            doc.appendChild(element);
        else
            dst.appendChild(element);
    }

    private String cleanAttribName(String name) {
        // Only the space character is removed, so "first name" becomes "firstname"; tabs and other
        // whitespace stay.
        name = name.replaceAll(" ", "");
        return name;
    }

    public static void main(String[] args) throws Exception {
        // The quotes keep the inner '<' and '>' from starting a tag, so the string tag's value is
        // the quoted text.
        String xml = "<string>\"<Recorded audio>\"</string>";
        XMLParser p = new XMLParser(xml);
        XMLTag tag = p.getTags();
        System.out.println(tag);
    }
}
