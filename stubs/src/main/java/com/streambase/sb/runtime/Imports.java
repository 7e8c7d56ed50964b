// Stand-in for the engine's import list of an application.
package com.streambase.sb.runtime;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.ir.ImportIr;

import java.util.ArrayList;
import java.util.List;

public class Imports {
    private final List<ImportIr> imports;

    public Imports(List<ImportIr> imports) {
        this.imports = imports;
    }

    /** Every import; one without a module name is refused. */
    public List<ImportIr> getAllImports() throws StreamBaseException {
        for (ImportIr i : imports) {
            if (i.getFrom().isEmpty()) {
                throw new StreamBaseException("import without a module name");
            }
        }
        return new ArrayList<>(imports);
    }
}
