// Stand-in for the engine's server configuration, read from a plain XML file:
// <sbconf><operator-parameters><operator-parameter name=".." value=".."/>..</operator-parameters><adapter-configurations>..</adapter-configurations></sbconf>
package com.streambase.sb.sbd;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.util.LocatedString;
import com.streambase.sb.util.LocatedStringMap;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads operator-parameter name/value pairs, and the first adapter-configurations element, from
 * anywhere under the XML root. EMPTY_CONF has no file, a null path and no parameters. Parse
 * failures become StreamBaseException.
 */
public class SBDConf {

    public static final SBDConf EMPTY_CONF = new SBDConf();

    private final File file;
    private final Element adapterConfigurations;
    private final LocatedStringMap operatorParameters = new LocatedStringMap();

    private SBDConf() {
        file = null;
        adapterConfigurations = null;
    }

    public SBDConf(File file) throws StreamBaseException, IOException {
        this.file = file;
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new StreamBaseException("invalid server configuration " + file + ": " + e.getMessage(), e);
        }
        NodeList params = root.getElementsByTagName("operator-parameter");
        for (int i = 0; i < params.getLength(); i++) {
            Element p = (Element) params.item(i);
            operatorParameters.put(LocatedString.wrap(p.getAttribute("name")), LocatedString.wrap(p.getAttribute("value")));
        }
        NodeList configs = root.getElementsByTagName("adapter-configurations");
        adapterConfigurations = configs.getLength() == 0 ? null : (Element) configs.item(0);
    }

    public String getConfFilePath() {
        return file == null ? null : file.getPath();
    }

    // host side: the <adapter-configurations> element, null when there is none
    public Element getAdapterConfigurations() {
        return adapterConfigurations;
    }

    // host side: the operator parameters by name, empty when there are none
    public LocatedStringMap getOperatorParameters() {
        return operatorParameters;
    }
}
