// Stand-in for the engine's module parse context: how deep module references may still nest.
package com.streambase.sb.runtime;

import com.streambase.sb.StreamBaseException;

public class ModuleParseContext {
    private final int depthLeft;

    public ModuleParseContext(int depthLeft) {
        this.depthLeft = depthLeft;
    }

    /** The context of a module referenced from this one. */
    public ModuleParseContext nested(String moduleName) throws StreamBaseException {
        if (depthLeft <= 0) {
            throw new StreamBaseException("module " + moduleName + ": module references nested too deeply");
        }
        return new ModuleParseContext(depthLeft - 1);
    }
}
