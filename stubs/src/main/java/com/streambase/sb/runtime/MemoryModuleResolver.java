// Stand-in for the engine's in-memory module resolver: one module given as application XML text.
package com.streambase.sb.runtime;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.ir.AppIr;
import com.streambase.sb.ir.visitor.XmlVisitorIr;
import com.streambase.sb.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MemoryModuleResolver implements ModuleResolver {
    private final String moduleName;
    private final String appIrXml;

    public MemoryModuleResolver(String moduleName, String appIrXml) {
        this.moduleName = moduleName;
        this.appIrXml = appIrXml;
    }

    @Override
    public AppIr resolve(String name) throws StreamBaseException {
        if (!moduleName.equals(name)) {
            return null;
        }
        try {
            return XmlVisitorIr.In.readApplicationDoc(
                Xml.parse(new ByteArrayInputStream(appIrXml.getBytes(StandardCharsets.UTF_8))));
        } catch (IOException e) {
            throw new StreamBaseException("module " + name + ": " + e.getMessage());
        }
    }
}
