package com.tj.base.common.xml;

import com.tj.base.common.text.StringMap;
import com.tj.base.props.Props;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * XML element with a tag name, an attribute list and an ordered list of text and child-node
 * elements. Its type follows the child count.
 */
public class Node extends Props { 

	private String fullTagName;
	/**
	 * 类型包括：未知、属性、单值和多值等类型
	 */
	private static enum NODE_TYPE { UNKNOWN, ATOM, SINGLE, COMPLEX };
	/**
	 * Stays UNKNOWN until updateType runs, which the no-argument and parent constructors never
	 * call.
	 */
	private NODE_TYPE type=NODE_TYPE.UNKNOWN;
	
	/*[[
	 	所属的父节点	
	 *]]*/
	private Node parent;
	
	/*[[
	 	此节点的属性列表	
	 *]]*/
	private List<Attribute> attributes=new ArrayList<Attribute>();

	/*[[
	 	此节点的子节点，按标签序列表
	 *]]*/
	private List<Element> children=new ArrayList<Element>();
	
	public Node() {}
	
	public Node(Node parent) {
		super();
		setParent(parent);
	}

	public Node(String fullTagName) {
		super();
		this.fullTagName=fullTagName;
		updateType();
	}

	/**
	 * 构造一个包含单一文本的节点
	 * @param fullTagName
	 * @param content
	 */
	public Node(String fullTagName,String content) {
		super();
		this.fullTagName=fullTagName;
		// addChild calls updateType, so this node starts as SINGLE.
		addChild(content);
	}
	
	/**
	 * 构造一个指定包含属性列表的节点
	 * @param fullTagName
	 * @param attrs
	 */
	public Node(String fullTagName,List<Attribute> attrs) {
		super();
		this.fullTagName=fullTagName;
		if(attrs!=null) attributes.addAll(attrs);
		updateType();
	}
	
	/**
	 * 构造一个指定包含属性列表的节点
	 * @param fullTagName
	 * @param map
	 */
	public Node(String fullTagName,Map<String,String> map) {
		super();
		this.fullTagName=fullTagName;
		if(map!=null) {
			attributes.addAll(toPairList(map));
		}
		updateType();
	}
	
	/**
	 * Attributes follow the map's iteration order.
	 */
	public List<Attribute> toPairList(Map<String,String> map) {
		Iterator<String> i=map.keySet().iterator();
		List<Attribute> list=new ArrayList<Attribute>();
		while(i.hasNext()) {
			String name=i.next();
			String value=map.get(name);
			list.add(new Attribute(name,value));
		}
		return list;
	}
	
	/**
	 * 获取节点名
	 * @return
	 */
	public String getFullTagName() {
		return fullTagName;
	}

	/**
	 * 设置XML标签名称
	 * @param fullTagName
	 */
	public void setFullTagName(String fullTagName) {
		this.fullTagName = fullTagName;
	}

	public NODE_TYPE getType() {
		return type;
	}

	public void setType(NODE_TYPE type) {
		this.type = type;
	}

	/**
	 * 检查是否属性型节点
	 * @return
	 */
	public boolean isAtomType() {
		return getType()==NODE_TYPE.ATOM;
	}

	/**
	 * 检查是否单值型节点
	 * @return
	 */
	public boolean isSingleType() {
		return getType()==NODE_TYPE.SINGLE;
	}

	/**
	 * 检查是否复合型节点
	 * @return
	 */
	public boolean isComplexType() {
		return getType()==NODE_TYPE.COMPLEX;
	}

	/**
	 * 未知类型
	 * @return
	 */
	public boolean isUnknownType() {
		return getType()==NODE_TYPE.UNKNOWN;
	}
	
	/**
	 * 获取此节点所包含的属性列表
	 * @return
	 */
	public List<Attribute> getAttributes() {
		// Returns the live list, so changes made by the caller affect this node.
		return attributes;
	}

	/**
	 * 设置此节点的属性列表
	 * @param attrs
	 */
	public void setAttributes(List<Attribute> attrs) {
		// Copies the entries into the existing list, which is never replaced.
		attributes.clear(); 
		if(attrs!=null) {
			attributes.addAll(attrs);
		}
	}

	/**
	 * 获取子节点数量
	 * @return
	 */
	public int getChildrenCount() {
		return children.size();
	}
	
	/**
	 * 获取子节点，子节点为Element类型，必要时请自行判断类型，或者通过getNodeChildren/getContentChildren获取单一类型
	 * @param children
	 * @return
	 */
	public int getChildren(List<Element> children) {
		// Appends to the caller's list without clearing it. The return value is this node's child
		// count, not the list's size.
		children.addAll(this.children);
		return this.children.size();
	}

	/**
	 * 获取全部子节点
	 * @return
	 */
	public List<Element> getChildren() {
		return children;
	}
	
	/**
	 * 清除全部子节点
	 */
	public void clearChildren() {
		children.clear();
	}

	/**
	 * 直接添加一段文本作为子节点
	 * @param content
	 */
	public void addChild(String content) {
		addChild(new Element(content));
	}

	/**
	 * 添加一个子元素对象作为子节点
	 * @param e
	 */
	public void addChild(Node e) {
		addChild(new Element(e));
	}

	/**
	 * 直接添加一个子元素，子元素为Element类型，必要时请自行判断类型，或者通过addChild(String)/addChild(Node)指定类型
	 * @param e
	 */
	public void addChild(Element e) {
		children.add(e);
		updateType();
	}
	
	/**
	 * 移除一个节点
	 * @param e
	 */
	public void removeChild(Element e) {
		// Element does not override equals, so this removes by identity.
		children.remove(e);
		updateType();
	}
	
	/**
	 * 从children中获取指定索引的节点，如果超出范围返回null
	 * @param index
	 * @return
	 */
	public Element getChild(int index) {
		if(children==null || children.size()-1<index) return null;
		return children.get(index);
	}

	/**
	 * 直接设置子节点列表，子节点为Element类型
	 * @param nodes
	 */
	public void setChildren(List<Element> nodes) {
		// Keeps the given list itself, not a copy. The type is recomputed from its size.
		this.children = nodes;
		updateType();
	}

	/**
	 * 根据子节点数量更新节点类型
	 */
	public void updateType() {
		// 0 children gives ATOM, 1 gives SINGLE and 2 or more give COMPLEX, whatever the
		// children's kind.
		int count=children.size();
		if(count==0) {
			type=NODE_TYPE.ATOM;
		} else if(count==1) {
			type=NODE_TYPE.SINGLE;
		} else {
			type=NODE_TYPE.COMPLEX;
		}
	}

	public Node getParent() {
		return parent;
	}
	public void setParent(Node parent) {
		// Only stores the reference. addChild never sets it.
		this.parent = parent;
	}
	
	/**
	 * 获取全部子节点，子节点为Node类型，NODE类型的节点也属于这一类
	 * @param nodes
	 * @return
	 */
	public int getNodeChildren(List<Node> nodes) {
		int count=0;
		Iterator<Element> i=children.iterator();
		while(i.hasNext()) {
			Element e=i.next();
			if(e.isNode()) {
				nodes.add(e.getNode());
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 获取全部子节点，子节点为文本型，可能为空格
	 * @param contents
	 * @return
	 */
	public int getContentChildren(List<String> contents) {
		int count=0;
		Iterator<Element> i=children.iterator();
		while(i.hasNext()) {
			Element e=i.next();
			if(e.isContent()) {
				contents.add(e.getContent());
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 获取指定属性名的属性值
	 * @param attrName
	 * @return
	 */
	public String getAttribute(String attrName) {
		return getAttribute(attrName,false);
	}
	
	/**
	 * 获取指定属性名的属性值
	 * @param attrName
	 * @param ignoreCase
	 * @return
	 */
	public String getAttribute(String attrName,boolean ignoreCase) {
		Iterator<Attribute> i=attributes.iterator();
		while(i.hasNext()) {
			Attribute attr=i.next();
			// Returns the first matching attribute.
			if(attr.equalsName(attrName, ignoreCase)) {
				return attr.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 获取全部指定属性名的属性值
	 * @param attrName
	 * @return
	 */
	public List<String> getAttributes(String attrName) {
		return getAttributes(attrName,false);
	}
	
	/**
	 * 获取全部指定属性名的属性值
	 * @param attrName
	 * @param ignoreCase
	 * @return
	 */
	public List<String> getAttributes(String attrName,boolean ignoreCase) {
		List<String> attrs=new ArrayList<String>();
		Iterator<Attribute> i=attributes.iterator();
		while(i.hasNext()) {
			Attribute attr=i.next();
			if(attr.equalsName(attrName, ignoreCase)) {
				attrs.add(attr.getValue());
			}
		}
		return attrs;
	}
	
	/**
	 * 获取第一个子内容，没有返回null
	 * @return
	 */
	public String getFirstContent() {
		Iterator<Element> i=children.iterator();
		while(i.hasNext()) {
			Element e=i.next();
			if(e.isContent()) return e.getContent();
		}
		
		return null;
	}
	
	/**
	 * 获取第一个子节点，没有返回null
	 * @return
	 */
	public Node getFirstNode() {
		Iterator<Element> i=children.iterator();
		while(i.hasNext()) {
			Element e=i.next();
			if(e.isNode()) return e.getNode();
		}
		
		return null;
	}

	/**
	 * 根据标签名递归查找子节点，返回找到的第一个子节点
	 * @param tagName
	 * @return
	 */
	public Node findNodeByTagName(String tagName) {
		return XmlDocument.findNodeByTagName(this, tagName, false, -1);
	}
	
	/**
	 * 根据标签名递归查找子节点
	 * @param tagName 标签名
	 * @param limit 查找限制
	 * @return
	 */
	public Node findNodeByTagName(String tagName,int limit) {
		return XmlDocument.findNodeByTagName(this, tagName, false, limit);
	}
	
	/**
	 * 根据标签名递归查找子节点，返回找到的第一个子节点
	 * @param tagName 标签名
	 * @param caseIgnored
	 * @return
	 */
	public Node findNodeByTagName(String tagName,boolean caseIgnored) {
		return XmlDocument.findNodeByTagName(this, tagName, caseIgnored, -1);
	}
	
	/**
	 * 根据标签名递归查找子节点
	 * @param tagName 标签名
	 * @param caseIgnored
	 * @param limit 查找限制
	 * @return
	 */
	public Node findNodeByTagName(String tagName,boolean caseIgnored,int limit) {
		return XmlDocument.findNodeByTagName(this, tagName, caseIgnored, limit);
	}
	
	/**
	 * 根据标签名递归查找子节点，返回找到的全部子节点
	 * @param tagName
	 * @return
	 */
	public List<Node> findNodesByTagName(String tagName) {
		return XmlDocument.findNodesByTagName(this, tagName, false, -1);
	}
	
	/**
	 * 根据标签名递归查找子节点
	 * @param tagName 标签名
	 * @param limit 查找限制
	 * @return
	 */
	public List<Node> findNodesByTagName(String tagName,int limit) {
		return XmlDocument.findNodesByTagName(this, tagName, false, limit);
	}
	
	/**
	 * 根据标签名递归查找子节点，返回全部找到的子节点
	 * @param tagName 标签名
	 * @param caseIgnored
	 * @return
	 */
	public List<Node> findNodesByTagName(String tagName,boolean caseIgnored) {
		return XmlDocument.findNodesByTagName(this, tagName, caseIgnored, -1);
	}
	
	/**
	 * 根据标签名递归查找子节点
	 * @param tagName 标签名
	 * @param caseIgnored
	 * @param limit 查找限制
	 * @return
	 */
	public List<Node> findNodesByTagName(String tagName,boolean caseIgnored,int limit) {
		return XmlDocument.findNodesByTagName(this, tagName, caseIgnored, limit);
	}

	@Override
	public void setProperty(String name, String value) {
		// Searches ignoring case with limit 1. A match is cleared so the new value replaces its
		// text; only a new node is added as a child.
		Node node=findNodeByTagName(name,true,1);
		if(node!=null) {
			node.clearChildren();
		} else {
			node=new Node(name);
			addChild(node);
		}
		
		node.addChild(value);
	}
	
	@Override
	public String getProperty(String name) {
		return getProperty(name,true);
	}
	
	public String getProperty(String name,boolean caseIgnored) {
		Node node=findNodeByTagName(name,caseIgnored,1);
		if(node!=null) {
			// Only the first text child counts, trimmed. Returns null when there is no match or no
			// text.
			String content=node.getFirstContent();
			return content!=null?content.trim():content;
		}
		return null;
	}
	
	@Override
	public StringMap getProperties() {
		StringMap map=new StringMap();
		
		List<Element> children=new ArrayList<Element>();
		// Iterates over a copy of the child list.
		getChildren(children);
		
		Iterator<Element> i=children.iterator();
		while(i.hasNext()) {
			Element e=i.next();
			if(e.isNode()) {
				Node node=e.getNode();
				// Only SINGLE children are taken, keyed by the tag name without namespace. A
				// repeated key keeps its first position but the last value. A SINGLE child whose
				// only child is a node maps to null.
				if(node.isSingleType()) {
					map.put(node.getTagNamePart(),node.getFirstContent());
				}
			}
		}
		
		return map;
	}
	
	/**
	 * 格式化为字符串显示
	 */
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();

		sb.append(String.format("{%s: ",getFullTagName()));
		Iterator<Element> i=children.iterator();
		while(i.hasNext()) {
			Element e=i.next();
			if(e.isContent()) {
				String cont=e.toString();
				// Whitespace-only text is skipped, and other text is trimmed and quoted, for
				// example {a: "x"{b: "y"}}.
				if(!cont.matches("[\\s]*")) sb.append(String.format("\"%s\"",cont.trim()));
			} else {
				sb.append(e.toString());
			}
		}
		sb.append("}");
		
		return sb.toString();
	}

	/**
	 * 添加一段内容到子节点
	 * @param content
	 * @return
	 */
	public Node addContent(String content) {
		// Returns this node so calls can be chained.
		addChild(content);
		return this;
	}
	
	/**
	 * 添加一个节点到子节点
	 * @param fullTagName
	 * @return 新创建的子节点
	 */
	public Node addNode(String fullTagName) {
		// Returns the new child, not this node, so further calls build inside it.
		Node node=new Node(fullTagName);
		addChild(node);
		return node;
	}
	
	/**
	 * 添加一个节点到子节点
	 * @param fullTagName
	 * @return 新创建的子节点
	 */
	public Node addNode(String fullTagName,String content) {
		Node node=new Node(fullTagName,content);
		addChild(node);
		return node;
	}
	
	/**
	 * 添加一个节点到子节点
	 * @param fullTagName
	 * @return 新创建的子节点
	 */
	public Node addNode(String fullTagName,Map<String, String> atomAttrs) {
		Node node=new Node(fullTagName,atomAttrs);
		addChild(node);
		return node;
	}

	/**
	 * 添加一个属性到属性列表
	 * @param attr
	 */
	public void addAttribute(Attribute attr) {
		attributes.add(attr);
	}
	
	/**
	 * 获取命名空间部分，如果没有返回null
	 * @return
	 */
	public String getNamespacePart() {
		// Splits at the first colon: "soap:Body" gives "soap" here and "Body" from getTagNamePart.
		int pos=fullTagName.indexOf(':');
		if(pos<0) return null;
		return fullTagName.substring(0,pos);
	}
	
	/**
	 * 获取标签名，必要时与命名空间拼成完整标签名，请调用本接口
	 * @return
	 */
	public String getTagNamePart() {
		int pos=fullTagName.indexOf(':');
		if(pos<0) return fullTagName;
		return fullTagName.substring(pos+1);
	}

	/**
	 * 检查标签名称是否一致，可以区分大小写
	 * @return
	 */
	public boolean equalsTagName(String tagName,boolean ignoreCase) {
		// A query without a colon is compared with the tag part only, and one with a colon is
		// compared with the full name.
		if(tagName.indexOf(':')<0) {
			return equalsTagNamePartOnly(tagName, ignoreCase);
		}
		return equalsFullTagName(tagName,ignoreCase);
	}
	
	/**
	 * 检查完整的标签名称是否一致，可以区分大小写
	 * @return
	 */
	public boolean equalsFullTagName(String fullTagName,boolean ignoreCase) {
		return ignoreCase?this.fullTagName.equalsIgnoreCase(fullTagName):this.fullTagName.equals(fullTagName);
	}

	/**
	 * 检查标签名（不包含命名空间部分）是否一致
	 * @param tagName
	 * @param ignoreCase 是否忽略大小写
	 * @return
	 */
	public boolean equalsTagNamePartOnly(String tagName,boolean ignoreCase) {
		String tagPart=getTagNamePart();
		return ignoreCase?tagPart.equalsIgnoreCase(tagName):tagPart.equals(tagName);
	}
}
