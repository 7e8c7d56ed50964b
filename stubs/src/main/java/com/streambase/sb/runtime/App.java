// Stand-in for the engine's parsed application: its IR and the items it imports and exports.
package com.streambase.sb.runtime;

import com.streambase.sb.ir.AppIr;
import com.streambase.sb.ir.SchemaIr;

import java.util.ArrayList;
import java.util.List;

public class App {
    public enum AppAnnotation { HYGIENIC }

    private final AppIr ir;
    private final List<PortableItem> importedItems;

    public App(AppIr ir, List<PortableItem> importedItems) {
        this.ir = ir;
        this.importedItems = importedItems;
    }

    public List<PortableItem> getImportedItems() {
        return importedItems;
    }

    /** The application's own named schemas, and with includeImported also the items it imports. */
    public List<PortableItem> getExportedItems(boolean includeImported) {
        List<PortableItem> items = new ArrayList<>();
        for (SchemaIr s : ir.namedSchemas()) {
            items.add(new NamedSchemaItem(s.getName(), s.getSchema()));
        }
        if (includeImported) {
            items.addAll(importedItems);
        }
        return items;
    }
}
