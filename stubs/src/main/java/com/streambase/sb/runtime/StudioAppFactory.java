// Stand-in for the engine's builder of an application from its text: here, the imports of an
// application document, resolved to the items they bring in.
package com.streambase.sb.runtime;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.ir.AppIr;
import com.streambase.sb.ir.ImportIr;
import com.streambase.sb.ir.visitor.XmlVisitorIr;
import com.streambase.sb.util.LocatedString;
import com.streambase.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StudioAppFactory {
    public static App createApp(RunnableText text, AppParseContext ctx, IProgressMonitor monitor)
        throws StreamBaseException {
        AppIr ir = new AppIr(Location.NOWHERE);
        List<PortableItem> imported = new ArrayList<>();
        NodeList imports = text.getDocument().getElementsByTagName("import");
        for (int i = 0; i < imports.getLength(); i++) {
            ImportIr imp = XmlVisitorIr.In.readImport((Element) imports.item(i));
            ir.imports().add(imp);
            App from = ctx.resolveModuleForImport(LocatedString.wrap(imp.getFrom()), new ModuleParseContext(1), monitor);
            imported.addAll(from.getExportedItems(false));
        }
        return new App(ir, imported);
    }
}
