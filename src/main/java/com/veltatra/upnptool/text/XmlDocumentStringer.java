/*
 * Serialises an XML tree back into markup text. A node writes its opening tag with its attributes,
 * then each child element (a nested node rendered recursively, or text content), then its closing
 * tag. The document forms put a declaration line before the root node. Overloads without the flag
 * use compact mode, which adds no line breaks.
 */
package com.veltatra.upnptool.text;

import android.text.TextUtils;

import com.tj.base.common.xml.Attribute;
import com.tj.base.common.xml.Element;
import com.tj.base.common.xml.Node;
import com.tj.base.common.xml.XmlDocument;

import java.util.ArrayList;
import java.util.List;

public class XmlDocumentStringer
{
    private XmlDocument xmlDocument;
    
    public XmlDocumentStringer(XmlDocument xmlDocument)
    {
        this.xmlDocument = xmlDocument;
    }

    
    
    public XmlDocument getXmlDocument()
    {
        return xmlDocument;
    }



    public void setXmlDocument(XmlDocument xmlDocument)
    {
        this.xmlDocument = xmlDocument;
    }



    public static String toString (Element element)
    {
        return toString(element, true);
    }
    
    public static String toString (Element element, boolean compact)
    {
        StringBuffer buffer = new StringBuffer();
        
        // With compact true no line breaks are added; with false each tag and each text content
        // ends in "\n".
        String nl = compact ? "" : "\n";
        
        // A child element is either a nested node, rendered recursively, or text content, which is
        // written as is.
        if (element.isNode())
        {
            buffer.append (toString(element.getNode(), compact));
        }
        else
        {
            buffer.append(element.getContent() + nl);
        }
        
        return buffer.toString();
    }
    
    public static String toString (Node node)
    {
        return toString(node, true);
    }
    
    public static String toString (Node node, boolean compact)
    {
        StringBuffer buffer = new StringBuffer();
        
        String nl = compact ? "" : "\n";
                
        // Attributes become name="value" pairs joined by single spaces; a node without attributes
        // gives "".
        String attributes = ListStringer.toString(node.getAttributes(), new ListStringer.Stringifier<Attribute>()
        {
            @Override
            public String stringify(Attribute attribute)
            {
                return String.format("%s=\"%s\"", attribute.getName(), attribute.getValue());

            }
        }, " ");
        
        // The leading space is added only when there are attributes, so a bare node gives "<tag>"
        // rather than "<tag >".
        buffer.append(String.format("<%s%s>%s", node.getFullTagName(), !TextUtils.isEmpty(attributes) ? " " + attributes : "", nl));
        
        List<Element> children = new ArrayList<Element>();
        // getChildren fills the list, and the loop renders as many children as the count it
        // returns, in list order.
        int count = node.getChildren(children);
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                Element element = children.get(i); 
                buffer.append(toString (element, compact));
            }
        }
        
        buffer.append(String.format("</%s>%s", node.getFullTagName(), nl));
        
        return buffer.toString();
    }
    
    public String toString(boolean compact)
    {
        StringBuffer buffer = new StringBuffer();
        // This instance form writes a declaration with no encoding, ending in "\n". The static
        // toString(XmlDocument, boolean) writes encoding="utf-8" and ends in "\r\n", so callers
        // get different headers from the two.
        buffer.append("<?xml version=\"1.0\"?>\n");
        buffer.append(toString(xmlDocument.getRootNode(), compact));
        
        return buffer.toString();
    }

    @Override
    public String toString()
    {
        return toString(true);
    }
 
    public static String toString (XmlDocument xmlDocument)
    {
        return toString(xmlDocument, true);
    }
    
    public static String toString (XmlDocument xmlDocument, boolean compact)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        buffer.append(toString(xmlDocument.getRootNode(), compact));
        
        return buffer.toString();
    }
}
