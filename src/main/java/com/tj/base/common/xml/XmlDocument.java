/*
 * Parses an XML string in one character-by-character pass into a tree of Node objects, whose
 * children are Element wrappers around either a nested Node or a run of text, and then searches
 * that tree. parse hands each complete '<...>' chunk to checkTagType and, for start and
 * self-closing tags, to createNodeWithTag, while tracking the innermost open node. Searches go
 * through the private recursive traverseElement, which calls a TraverseContext on each element; a
 * context ends the walk early by throwing StopTraverseException.
 */
package com.tj.base.common.xml;

import com.tj.base.Base;
import com.tj.base.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XmlDocument {
	private final static String TAG = "XmlDocument";
	private static Logger logger = Base.logger;
	/**
	 * Set by parse to the first start or self-closing tag, or by createRootNode; null until one of
	 * them runs.
	 */
	private Node root;
	/**
	 * Text of the first '<?...?>' tag, kept only when it comes before any element tag.
	 */
	private String firstLine;
	/**
	 * Input of the last parse that finished; it is cleared when parse starts, so it stays null if
	 * parsing throws.
	 */
	private String rawXml;

	public XmlDocument() {

	}

	public XmlDocument(String raw_xml) throws XmlParseException {
		parse(raw_xml);
	}

	/**
	 * Order of checks matters. "<?x?>" is tested before "</", and "</" before "/>", so "</a/>"
	 * counts as END_TAG. Anything not wrapped in "<" and ">", and a comment or doctype ("<!"), is
	 * UNKNOWN.
	 */
	public TAG_TYPE checkTagType(String tag) {
		TAG_TYPE type = TAG_TYPE.UNKNOWN;
		String trimTag = tag.trim();
		if (trimTag.startsWith("<") && trimTag.endsWith(">") && !trimTag.startsWith("<!")) {
			if (trimTag.startsWith("<?") && trimTag.endsWith("?>")) {
				type = TAG_TYPE.DOCUMENT_TAG;
			} else if (trimTag.startsWith("</")) {
				type = TAG_TYPE.END_TAG;
			} else if (trimTag.endsWith("/>")) {
				type = TAG_TYPE.AUTOMIC_TAG;
			} else {
				type = TAG_TYPE.START_TAG;
			}
		}
		return type;
	}

	/**
	 * Builds a node under the given parent from one raw tag. For start and self-closing tags, the
	 * text inside the brackets is cut into tokens at spaces and tabs outside quotes: the first
	 * token is the tag name, and each later one is an attribute split at its first '='. Example:
	 * '<a id="1 2" b>' gives name a, attribute id with value "1 2" (quotes kept) and attribute b
	 * with a null value.
	 */
	public Node createNodeWithTag(Node parent, String tag) {
		TAG_TYPE tag_type = checkTagType(tag);
		Node node = new Node(parent);
		switch (tag_type) {
		case DOCUMENT_TAG:
			node.setFullTagName(tag.substring(2, tag.length() - 2));
			break;
		case START_TAG:
		case AUTOMIC_TAG: {
			String script = tag.substring(
					1,
					tag.length()
							- (tag_type == TAG_TYPE.AUTOMIC_TAG ? 2 : 1))
					.trim();
			boolean isTagName = true;
			StringBuffer buffer = new StringBuffer();
			boolean switchSingleQuote = false;
			boolean switchDoubleQuote = false;
			String tagName = null;
			List<String> elementList = new ArrayList<String>();
			for (int i = 0; i < script.length(); i++) {
				char ch = script.charAt(i);
				boolean append = false;
				if (!switchSingleQuote && !switchDoubleQuote) {
					if (ch != ' ' && ch != '\t') {
						append = true;
					}
				} else {
					append = true;
				}
				if (append) {
					// A quote opens or closes quoting only for its own kind, so a ' inside "..."
					// stays literal.
					if (!switchSingleQuote && !switchDoubleQuote) {
						if (ch == '\'') {
							switchSingleQuote = true;
						}
						if (ch == '"') {
							switchDoubleQuote = true;
						}
					} else {
						if (switchSingleQuote && ch == '\'') {
							switchSingleQuote = false;
						}
						if (switchDoubleQuote && ch == '"') {
							switchDoubleQuote = false;
						}
					}
					buffer.append(ch);
				}
				// The last character also flushes the buffer, since no separator follows the final
				// token.
				if (!append || i >= script.length() - 1) {
					// Tokens are split on whitespace outside quotes; the first one is the tag name.
					if (buffer.length() > 0) {
						if (isTagName) {
							tagName = buffer.toString();
							isTagName = false;
						} else {
							elementList.add(buffer.toString());
						}
					}
					buffer.setLength(0);
				}
			}
			// With no token at all, as for '<>', tagName is still null and format turns it into
			// the string "null".
			node.setFullTagName(String.format("%s", tagName));
			for (String ele : elementList) {
				int pos = ele.indexOf('=');
				String value = null;
				String key = null;
				// pos > 0 requires a key of at least one character, so a token like '=x', or one
				// without '=', becomes a key with a null value.
				if (pos > 0) {
					key = ele.substring(0, pos);
					value = ele.substring(pos + 1);
				} else {
					key = ele;
				}
				Attribute attribute = new Attribute(key, value);
				node.addAttribute(attribute);
			}
		}
			break;
		case END_TAG:

			break;

		default:
			break;
		}
		return node;
	}

	/**
	 * Every '<' and '>' switches state wherever it appears, so tag text and content text fill
	 * separate buffers. Nesting follows tag order alone: an end tag's name is never compared with
	 * the open node, and it simply closes the innermost one.
	 */
	public void parse(String xml) throws XmlParseException {
		rawXml = null;
		int index = 0;
		int length = xml.length();
		READ_STATE state = READ_STATE.READY;
		char ch;
		StringBuffer rawTag = new StringBuffer();
		StringBuffer content = new StringBuffer();
		Node currentNode = null;
		TAG_TYPE tagType = TAG_TYPE.UNKNOWN;
		int tagCount = 0;
		for (index = 0; index < length; index++) {
			ch = xml.charAt(index);
			if (ch == '<') {
				state = READ_STATE.IN_TAG;
			} else if (ch == '>') {
				state = READ_STATE.OUT_TAG;
			} else {
				if (state != READ_STATE.IN_TAG) {
					state = READ_STATE.IN_CONTENT;
				}
			}
			switch (state) {
			case READY:
				break;
			case IN_TAG:
				rawTag.append(ch);
				break;
			case OUT_TAG:
				rawTag.append(ch);
				String tag = rawTag.toString();
				tagType = checkTagType(tag);
				rawTag.setLength(0);
				switch (tagType) {
				case DOCUMENT_TAG:
					if (tagCount == 0) {
						firstLine = tag;
					}
					break;
				case START_TAG:
				case AUTOMIC_TAG:
					Node newNode = createNodeWithTag(currentNode, tag);
					if (currentNode != null) {
						currentNode.addChild(new Element(newNode));
					}
					if (tagCount == 0) {
						root = newNode;
					}
					tagCount++;
					// A start tag becomes the open node that later children and text attach to; a
					// self-closing tag adds its node but leaves the open node as it was.
					if (tagType == TAG_TYPE.START_TAG) {
						currentNode = newNode;
					} else if (tagType == TAG_TYPE.AUTOMIC_TAG) {
						currentNode = newNode;
						currentNode = currentNode.getParent();
					}
					break;
				case END_TAG:
					// An end tag with nothing open, e.g. '</a>' before any start tag, fails the
					// parse.
					if (currentNode == null) {
						throw new XmlParseException(String.format("no open element for %s", tag));
					}
					currentNode = currentNode.getParent();
					break;
				default:
					break;
				}
				break;
			case IN_CONTENT:
				content.append(ch);
				// Text is gathered until the next character is '<' or the input ends, then added
				// to the open node as one content element. Example: in '<a>hi</a>', 'h' waits,
				// then 'i' sees '<' next and flushes "hi" to a.
				if (index < xml.length() - 1 && xml.charAt(index + 1) != '<' || currentNode==null) {
					break;
				}
				String strContent = content.toString();
				Element contentElement = new Element(strContent);
				currentNode.addChild(contentElement);
				content.setLength(0);
				break;
			default:
				break;
			}
		}
		rawXml = xml;
	}

	public void traverseNode(TraverseContext context, Node node) {
		traverseNode(context, node, -1);
	}

	/**
	 * Logs a StopTraverseException instead of passing it on, so a stopped walk returns normally.
	 */
	public void traverseNode(TraverseContext context, Node node, int depth) {
		try {
			traverseElement(context, new Element(node), 0, depth);
		} catch (StopTraverseException e) {
			logger.e(TAG, "", e);
		}
	}

	public static void traverseElement(TraverseContext context,
			Element rootElement) {
		try {
			traverseElement(context, rootElement, 0, -1);
		} catch (StopTraverseException e) {
			logger.e(TAG, "", e);
		}
	}

	/**
	 * Unlike the two-argument form, this swallows the stop signal without logging, which lets the
	 * find methods end a search quietly.
	 */
	public static void traverseElement(TraverseContext context,
			Element rootElement, int maxDepth) {
		try {
			traverseElement(context, rootElement, 0, maxDepth);
		} catch (StopTraverseException e) {
		}
	}

	/**
	 * Visits the element before its children (preorder). A maxDepth below zero means no limit;
	 * otherwise elements at depth maxDepth are visited but not entered. For example, maxDepth 1
	 * visits the start node and its direct children only.
	 */
	private static void traverseElement(TraverseContext context,
			Element element, int depth, int maxDepth)
			throws StopTraverseException {
		context.onElement(element);
		if (maxDepth >= 0 && depth == maxDepth) {
			return;
		}
		depth++;
		// Only node elements have children; content elements are leaves.

		if (element.isNode()) {
			List<Element> children = new ArrayList<Element>();
			element.getNode().getChildren(children);
			for (Element child : children) {
				traverseElement(context, child, depth, maxDepth);
			}
		}
	}

	public Node findNodeByTagName(String tagName, boolean ignoreCase) {
		return findNodeByTagName(root, tagName, ignoreCase);
	}

	public Node findNodeByTagName(String tagName, boolean ignoreCase, int depth) {
		return findNodeByTagName(root, tagName, ignoreCase, depth);
	}

	public static Node findNodeByTagName(Node startElement, String tagName,
			boolean ignoreCase) {
		return findNodeByTagName(startElement, tagName, ignoreCase, -1);
	}

	/**
	 * Returns the first match in preorder, which may be startElement itself; the context stores it
	 * and throws to end the walk at once. Returns null when nothing matches or startElement is
	 * null.
	 */
	public static Node findNodeByTagName(Node startElement, String tagName,
			boolean ignoreCase, int maxDepth) {
		if (startElement == null) {
			return null;
		}
		class SearchTraverseContext implements TraverseContext {
			private String tagName;
			private Node searchedNode;
			private boolean ignoreCase;

			public SearchTraverseContext(String tagName, boolean ignoreCase) {
				this.tagName = tagName;
				this.ignoreCase = ignoreCase;
			}

			@Override
			public void onElement(Element element) throws StopTraverseException {
				if (element.isNode()) {
					Node node = element.getNode();
					if (node.equalsTagName(tagName, ignoreCase)) {
						searchedNode = node;
						throw new StopTraverseException();
					}
				}
			}
		}
		SearchTraverseContext context = new SearchTraverseContext(tagName,
				ignoreCase);
		traverseElement(context, new Element(startElement), maxDepth);
		return context.searchedNode;
	}

	public List<Node> findNodesByTagName(String tagName, boolean ignoreCase) {
		return findNodesByTagName(root, tagName, ignoreCase, -1);
	}

	public List<Node> findNodesByTagName(String tagName, boolean ignoreCase,
			int depth) {
		return findNodesByTagName(root, tagName, ignoreCase, depth);
	}

	public static List<Node> findNodesByTagName(Node startElement,
			String tagName, boolean ignoreCase) {
		return findNodesByTagName(startElement, tagName, ignoreCase, -1);
	}

	/**
	 * Collects every match in preorder, startElement included. A null start gives null, while a
	 * start with no match gives an empty list.
	 */
	public static List<Node> findNodesByTagName(Node startElement,
			String tagName, boolean ignoreCase, int maxDepth) {
		if (startElement == null) {
			return null;
		}
		class SearchTraverseContext implements TraverseContext {
			private String tagName;
			private List<Node> list = new ArrayList<Node>();
			private boolean ignoreCase;

			public SearchTraverseContext(String tagName, boolean ignoreCase) {
				this.tagName = tagName;
				this.ignoreCase = ignoreCase;
			}

			@Override
			public void onElement(Element element) {
				if (element.isNode()) {
					Node node = element.getNode();
					if (node.equalsTagName(tagName, ignoreCase)) {
						list.add(node);
					}
				}
			}
		}
		SearchTraverseContext context = new SearchTraverseContext(tagName,
				ignoreCase);
		traverseElement(context, new Element(startElement), maxDepth);
		return context.list;
	}

	public String getRawXml() {
		return rawXml;
	}

	public Node getRootNode() {
		return root;
	}

	public Node createRootNode(String tagName, Map<String, String> attrs) {
		root = new Node(tagName, attrs);
		return root;
	}

	/**
	 * UNKNOWN covers anything not wrapped in angle brackets, as well as '<!' comments and
	 * declarations, which parse then skips.
	 */
	private enum TAG_TYPE {
		UNKNOWN, DOCUMENT_TAG, START_TAG, END_TAG, AUTOMIC_TAG
	}

	private enum READ_STATE {
		READY, IN_TAG, OUT_TAG, IN_CONTENT
	}

	/**
	 * Called once per visited element; throwing StopTraverseException ends the whole walk.
	 */
	public interface TraverseContext {
		public void onElement(Element element) throws StopTraverseException;
	}
}
