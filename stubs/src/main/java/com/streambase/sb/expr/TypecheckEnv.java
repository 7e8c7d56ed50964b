// Stand-in for the engine's typecheck environment: class loader, function aliases, operator parameters and
// the adapter configurations that operators query.
package com.streambase.sb.expr;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.expr.op.COpTable;
import com.streambase.sb.expr.op.CallJavaAliasedOp;
import com.streambase.sb.util.LocatedStringMap;
import com.streambase.sb.util.Xml;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TypecheckEnv {

    private final ClassLoader classLoader;
    private final LocatedStringMap operatorParameters;
    private final Map<String, CallJavaAliasedOp> functions = new HashMap<>();
    private final OperatorConfigurationAccessor accessor = new OperatorConfigurationAccessor();
    private Object server;

    public TypecheckEnv(ClassLoader classLoader, LocatedStringMap operatorParameters, Element adapterConfigurations) {
        this.classLoader = classLoader;
        this.operatorParameters = operatorParameters == null ? new LocatedStringMap() : operatorParameters;
        if (adapterConfigurations != null) {
            Document doc = Xml.newDocument();
            doc.appendChild(doc.importNode(adapterConfigurations, true));
            accessor.root = doc.getDocumentElement();
        }
    }

    public void extendSimpleFunctions(Collection<? extends COpTable.Binding<String>> bindings) {
        for (COpTable.Binding<String> b : bindings) {
            functions.put(b.getAlias(), b.getOp());
        }
    }

    // host side: the function bound to an alias, or null
    public CallJavaAliasedOp getFunction(String alias) {
        return functions.get(alias);
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public LocatedStringMap getOperatorParameters() {
        return operatorParameters;
    }

    public OperatorConfigurationAccessor getOperatorConfigurationAccessor() {
        return accessor;
    }

    /** Replaces the adapter configurations with the {@code <adapter-configurations>} document read from the stream. */
    public void setupFromAdapterConfig(InputStream in) throws StreamBaseException {
        try {
            accessor.root = Xml.parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new StreamBaseException("cannot read adapter configurations: " + e.getMessage());
        }
    }

    // host side: set by the server that owns this environment
    public void setServerInstance(Object server) {
        this.server = server;
    }

    // host side: the server that owns this environment
    public Object getServerInstance() {
        return server;
    }
}
