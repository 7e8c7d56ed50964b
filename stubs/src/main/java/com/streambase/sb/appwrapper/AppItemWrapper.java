// Stand-in for the engine's application item wrappers: the items an application imports.
package com.streambase.sb.appwrapper;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.runtime.App;
import com.streambase.sb.runtime.NamedSchemaItem;
import com.streambase.sb.runtime.PortableItem;

import java.util.ArrayList;
import java.util.List;

public class AppItemWrapper {
    public static List<IAppItemWrapper> getImportedItems(App app) throws StreamBaseException {
        List<IAppItemWrapper> wrappers = new ArrayList<>();
        for (PortableItem item : app.getImportedItems()) {
            if (item instanceof NamedSchemaItem) {
                wrappers.add(new SchemaWrapper(item.getName(), ((NamedSchemaItem) item).getSchema()));
            }
        }
        return wrappers;
    }
}
