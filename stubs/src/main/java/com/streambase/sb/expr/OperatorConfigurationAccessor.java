// Stand-in for the engine's operator configuration accessor: XPath queries over the adapter configurations.
package com.streambase.sb.expr;

import com.streambase.sb.util.Xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OperatorConfigurationAccessor {

    /** The adapter-configurations element, root of a document of its own; null when there is none. */
    Element root;

    OperatorConfigurationAccessor() {
    }

    /** The nodes the xpath selects, relative xpaths from the adapter-configurations element; empty when there is none. */
    public NodeList getConfigurationBlocksAsXML(String xpath) throws XPathExpressionException {
        Object context = root == null ? Xml.newDocument() : root;
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
    }
}
