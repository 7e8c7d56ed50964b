// Stand-in for the engine's application parse context: the module resolvers, the typecheck
// environment and the server configuration used while building applications.
package com.streambase.sb.runtime;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.expr.TypecheckEnv;
import com.streambase.sb.ir.AppIr;
import com.streambase.sb.sbd.SBDConf;
import com.streambase.sb.util.LocatedString;
import com.streambase.sb.util.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class AppParseContext {
    private final Map<String, ModuleResolver> resolvers = new LinkedHashMap<>();
    private final TypecheckEnv typecheckEnv;

    public AppParseContext(ModuleResolver moduleResolver, TypecheckEnv typecheckEnv, SBDConf conf) {
        resolvers.put("default", moduleResolver);
        this.typecheckEnv = typecheckEnv;
    }

    public TypecheckEnv getTypecheckEnv() {
        return typecheckEnv;
    }

    public void appendModuleResolver(String resolverName, ModuleResolver resolver) {
        resolvers.put(resolverName, resolver);
    }

    /** The IR of a module, from the first resolver that knows it; an unknown module is refused. */
    public AppIr resolveModule(String moduleName) throws StreamBaseException {
        for (ModuleResolver r : resolvers.values()) {
            AppIr ir = r.resolve(moduleName);
            if (ir != null) {
                return ir;
            }
        }
        throw new StreamBaseException("cannot find module " + moduleName);
    }

    /**
     * The application of an imported module. A module name still holding a ${parameter} reference is resolved
     * once its parameters are bound; until then it stands for an application that exports nothing.
     */
    public App resolveModuleForImport(LocatedString from, ModuleParseContext ctx, IProgressMonitor monitor)
        throws StreamBaseException {
        ctx.nested(from.getString());
        return new App(from.getString().contains("${") ? new AppIr(Location.NOWHERE) : resolveModule(from.getString()),
            new ArrayList<>());
    }
}
