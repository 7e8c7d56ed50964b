// Stand-in for the engine's module resolver: finds a module's application IR by its qualified name.
package com.streambase.sb.runtime;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.ir.AppIr;

public interface ModuleResolver {
    /** The module's IR, or null when this resolver does not know the module. */
    AppIr resolve(String moduleName) throws StreamBaseException;
}
