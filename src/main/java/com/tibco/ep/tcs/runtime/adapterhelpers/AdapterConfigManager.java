/*
 * Reads and rewrites adapter configuration blocks held by an operator configuration accessor,
 * keyed by adapter type through an XPath match on the name attribute. getConfigForType returns the
 * first matching block as an AdapterConfig, or an empty one when there is none.
 * addToRuntimeEnvironment places a config's DOM under the existing root element, replacing a block
 * of the same type or appending a new one. When no root exists, it builds a new
 * adapter-configurations document instead, then serializes the whole document and hands it to
 * TypecheckEnv.setupFromAdapterConfig. The overloads without a TypecheckEnv use the one reached
 * through the operator's runtime server.
 */
package com.tibco.ep.tcs.runtime.adapterhelpers;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.expr.TypecheckEnv;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.sbd.StreamBaseServer;
import com.tibco.ep.dtm.configuration.hocon.util.DOMUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AdapterConfigManager {

	private static final String ROOT_NODE_XPATH_EXPR = "/*";
	private static final String CONFIG_NODE_XPATH_EXPR_TEMPLATE = "adapter-configuration[@name='%s']";
	private static final String ADAPTER_CONFIGS_ELT_NAME = "adapter-configurations";

	private final Operator operator;

	public AdapterConfigManager(Operator operator) {
		assert operator != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "operator");
		this.operator = operator;
	}

	public AdapterConfig getConfigForType(String adapterType) {
		assert adapterType != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "adapterType");
		return getConfigForType(adapterType, getOperatorTypecheckEnv());
	}

	public AdapterConfig getConfigForType(String adapterType, TypecheckEnv typecheckEnv) {
		assert adapterType != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "adapterType");
		assert typecheckEnv != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "typecheckEnv");
		NodeList nl;
		try {
			nl = typecheckEnv.getOperatorConfigurationAccessor()
					.getConfigurationBlocksAsXML(String.format(CONFIG_NODE_XPATH_EXPR_TEMPLATE, adapterType));
		} catch (XPathExpressionException e) {
			throw new InternalErrorException(e);
		}
		// A missing block is not an error: the caller gets a config carrying the type name and no
		// sections.
		if (nl == null || nl.getLength() == 0) {
			return new AdapterConfig(adapterType);
		}
		// Only the first match is used; any later block with the same name is ignored.
		return new AdapterConfig((Element) nl.item(0));
	}

	public void addToRuntimeEnvironment(AdapterConfig config) {
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");
		NodeList existingAdapterConfigRootNodeList;
		try {
			// The root lookup goes through the operator's accessor, while the type lookup and the
			// final setup in the private overload use the server's TypecheckEnv.
			existingAdapterConfigRootNodeList = operator.getOperatorConfigurationAccessor()
					.getConfigurationBlocksAsXML(ROOT_NODE_XPATH_EXPR);
		} catch (XPathExpressionException e) {
			throw new InternalErrorException(e);
		}
		addToRuntimeEnvironment(config, getOperatorTypecheckEnv(), existingAdapterConfigRootNodeList);
	}

	void addToRuntimeEnvironment(AdapterConfig config, TypecheckEnv typecheckEnv) {
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");
		assert typecheckEnv != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "typecheckEnv");
		NodeList existingAdapterConfigRootNodeList;
		try {
			existingAdapterConfigRootNodeList = typecheckEnv.getOperatorConfigurationAccessor()
					.getConfigurationBlocksAsXML(ROOT_NODE_XPATH_EXPR);
		} catch (XPathExpressionException e) {
			throw new InternalErrorException(e);
		}
		addToRuntimeEnvironment(config, typecheckEnv, existingAdapterConfigRootNodeList);
	}

	private void addToRuntimeEnvironment(AdapterConfig config, TypecheckEnv typecheckEnv,
			NodeList existingAdapterConfigRootNodeList) {
		Document owningDocument;
		Node rootNode, existingAdapterConfigNode;
		// An existing root is reused together with its owner document, so the new element is
		// created by, and inserted into, that same document.
		if (existingAdapterConfigRootNodeList != null && existingAdapterConfigRootNodeList.getLength() != 0) {
			rootNode = existingAdapterConfigRootNodeList.item(0);
			owningDocument = rootNode.getOwnerDocument();
			NodeList nl;
			try {
				nl = typecheckEnv.getOperatorConfigurationAccessor()
						.getConfigurationBlocksAsXML(String.format(CONFIG_NODE_XPATH_EXPR_TEMPLATE, config.getAdapterType()));
			} catch (XPathExpressionException e) {
				throw new InternalErrorException(e);
			}
			if (nl == null || nl.getLength() == 0) {
				existingAdapterConfigNode = null;
			} else {
				existingAdapterConfigNode = nl.item(0);
			}
		} else {
			owningDocument = DOMUtils.newDocument();
			rootNode = owningDocument.createElement(ADAPTER_CONFIGS_ELT_NAME);
			owningDocument.appendChild(rootNode);
			existingAdapterConfigNode = null;
		}
		Element newAdapterConfigElt = config.toDOM(owningDocument);
		if (existingAdapterConfigNode == null) {
			rootNode.appendChild(newAdapterConfigElt);
		} else {
			// replaceChild requires the found block to be a direct child of rootNode; the DOM
			// throws otherwise.
			rootNode.replaceChild(newAdapterConfigElt, existingAdapterConfigNode);
		}
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			// The whole document element is written, so the setup receives every adapter block in
			// it, not only the one just added or replaced.
			DOMUtils.writeDOM(owningDocument.getDocumentElement(), bos);
			try (ByteArrayInputStream configInputStream = new ByteArrayInputStream(bos.toByteArray())) {
				typecheckEnv.setupFromAdapterConfig(configInputStream);
			}
		} catch (IOException | StreamBaseException e) {
			throw new InternalErrorException(e);
		}
	}

	private TypecheckEnv getOperatorTypecheckEnv() {
		// The cast throws ClassCastException if the internal server instance is not a
		// StreamBaseServer.
		return ((StreamBaseServer) operator.getRuntimeEnvironment().xxgetInternalServerInstance()).getNode().getEnv()
				.getTypecheckEnv();
	}
}
