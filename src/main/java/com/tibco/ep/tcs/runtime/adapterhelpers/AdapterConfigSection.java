package com.tibco.ep.tcs.runtime.adapterhelpers;

import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AdapterConfigSection {

	private static final String NAME_ATTR = "name";
	private static final String VALUE_ATTR = "val";
	private static final String SECTION_ELT = "section";
	private static final String SETTING_ELT = "setting";

	private final String name;
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final List<AdapterConfigSection> sections = new ArrayList<>();

	/**
	 * Child section elements become nested sections and setting elements add their name and val
	 * attributes to properties; any other child is skipped.
	 */
	public AdapterConfigSection(Element sectionElt) {
		assert sectionElt != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "sectionElt");
		name = sectionElt.getAttribute(NAME_ATTR);
		NodeList children = sectionElt.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				if (child.getNodeName().equals(SECTION_ELT)) {
					sections.add(new AdapterConfigSection((Element) child));
				} else if (child.getNodeName().equals(SETTING_ELT)) {
					// A repeated setting name keeps its first position in the LinkedHashMap but
					// takes the later value: settings a=1, b=2, a=3 give {a=3, b=2}.
					properties.put(((Element) child).getAttribute(NAME_ATTR),
							((Element) child).getAttribute(VALUE_ATTR));
				}
			}
		}
	}

	public AdapterConfigSection(String name) {
		assert name != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "name");
		this.name = name;
	}

	public List<AdapterConfigSection> getSections() {
		return sections;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Writes all settings before all subsections, so a source that interleaved them comes back
	 * reordered; the finished element is appended to parent only at the end.
	 */
	void toDOM(Document d, Element parent) {
		assert d != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "d");
		assert parent != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "parent");
		Element elt = d.createElement(SECTION_ELT);
		elt.setAttribute(NAME_ATTR, name);
		for (Map.Entry<String, String> ent : properties.entrySet()) {
			Element settingElt = d.createElement(SETTING_ELT);
			elt.appendChild(settingElt);
			settingElt.setAttribute(NAME_ATTR, ent.getKey());
			settingElt.setAttribute(VALUE_ATTR, ent.getValue());
		}
		for (AdapterConfigSection subSection : sections) {
			subSection.toDOM(d, elt);
		}
		parent.appendChild(elt);
	}
}
