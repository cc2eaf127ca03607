/*
 * Holds one XML child: either a text block or a nested Node, tagged by ELEMENT_TYPE. Each setter
 * records its tag along with the value, so the last setter called decides what isContent, isNode
 * and toString report.
 */
package com.tj.base.common.xml;

/**
 * 定义XML中Node对象包含的一个元素，通常是一个文本块，或者是另一个Node结构体
 *
 */
public class Element {
	static public enum ELEMENT_TYPE { NONE, CONTENT, NODE };
	
	private String content;
	private Node node;
	/**
	 * Stays null after the no-argument constructor until a setter runs.
	 */
	private ELEMENT_TYPE type;
	
	public Element() {
		super();
	}

	public Element(Node node) {
		super();
		setNode(node);
	}
	
	public Element(String content) {
		super();
		setContent(content);
	}
	
	public boolean isContent() {
		return getType() == ELEMENT_TYPE.CONTENT;
	}
	
	public boolean isNode() {
		return getType() == ELEMENT_TYPE.NODE;
	}
	
	public void setContent(String content) {
		this.content = content;
		this.type = ELEMENT_TYPE.CONTENT;
	}
	
	public void setNode(Node node) {
		this.node = node;
		this.type = ELEMENT_TYPE.NODE;
	}
	
	public String getContent() {
		return content;
	}

	public Node getNode() {
		return node;
	}

	public ELEMENT_TYPE getType() {
		return type;
	}

	/**
	 * Changes only the tag, and content and node keep their values.
	 */
	public void setType(ELEMENT_TYPE type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		switch (type) {
		case CONTENT:
			return content;
		case NODE:
			return this.node.toString();
		default:
			// NONE returns null.
			return null; 
		}
	}
}
