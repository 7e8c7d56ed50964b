package com.tibco.ep.tcs.runtime.adapterhelpers;

import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AdapterConfig {

	private static final String NAME_ATTR = "name";
	private static final String SECTION_ELT = "section";

	private final String adapterType;
	private final List<AdapterConfigSection> sections = new ArrayList<>();

	public AdapterConfig(Element configElt) {
		assert configElt != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "configElt");
		adapterType = configElt.getAttribute(NAME_ATTR);
		NodeList children = configElt.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct child elements named section are read here; text, comments and other
			// elements are skipped, and deeper nesting is handled by AdapterConfigSection.
			if (child instanceof Element && child.getNodeName().equals(SECTION_ELT)) {
				sections.add(new AdapterConfigSection((Element) child));
			}
		}
	}

	public AdapterConfig(String adapterType) {
		assert adapterType != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "adapterType");
		this.adapterType = adapterType;
	}

	String getAdapterType() {
		return adapterType;
	}

	public List<AdapterConfigSection> getSections() {
		return sections;
	}

	/**
	 * The returned element is created by d but not attached to anything; the caller decides where
	 * it goes.
	 */
	Element toDOM(Document d) {
		assert d != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "d");
		Element adapterConfig = d.createElement("adapter-configuration");
		adapterConfig.setAttribute(NAME_ATTR, adapterType);
		if (sections.size() > 0) {
			for (AdapterConfigSection section : sections) {
				section.toDOM(d, adapterConfig);
			}
		}
		return adapterConfig;
	}
}
