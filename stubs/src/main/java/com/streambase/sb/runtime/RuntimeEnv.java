// Stand-in for the engine's runtime environment: server configuration, typecheck environment, module
// resolution over the class path (a.b.M -> a/b/M.sbapp) and a lazily started executor.
package com.streambase.sb.runtime;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.expr.TypecheckEnv;
import com.streambase.sb.ir.visitor.XmlVisitorIr;
import com.streambase.sb.sbd.SBDConf;
import com.streambase.sb.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RuntimeEnv {
    private final SBDConf conf;
    private final TypecheckEnv typecheckEnv;
    private final ResourcePathResolver resources;
    private final ModuleResolver moduleResolver;
    private ExecutorService executor;
    private boolean delegateShutdownLifecycle;

    public RuntimeEnv() throws StreamBaseException {
        this(SBDConf.EMPTY_CONF, new TypecheckEnv(ResourcePathResolver.contextLoader(), null, null),
            new ResourcePathResolver());
    }

    private RuntimeEnv(SBDConf conf, TypecheckEnv typecheckEnv, ResourcePathResolver resources) {
        this.conf = conf;
        this.typecheckEnv = typecheckEnv;
        this.resources = resources;
        this.moduleResolver = this::resolveFromClassPath;
    }

    public static RuntimeEnv createEnv(SBDConf conf, boolean unused, String unusedName, ResourcePathResolver resources)
        throws StreamBaseException {
        return new RuntimeEnv(conf, new TypecheckEnv(ResourcePathResolver.contextLoader(), conf.getOperatorParameters(),
            conf.getAdapterConfigurations()), resources);
    }

    private com.streambase.sb.ir.AppIr resolveFromClassPath(String moduleName) throws StreamBaseException {
        String path = moduleName.replace('.', '/') + ".sbapp";
        try (InputStream is = resources.open(path)) {
            return is == null ? null : XmlVisitorIr.In.readApplicationDoc(Xml.parse(is));
        } catch (IOException e) {
            throw new StreamBaseException("module " + moduleName + " (" + path + "): " + e.getMessage());
        }
    }

    public TypecheckEnv getTypecheckEnv() {
        return typecheckEnv;
    }

    public ModuleResolver getModuleResolver() {
        return moduleResolver;
    }

    public SBDConf getConfFile() {
        return conf;
    }

    /** With true the owner calls shutdown(); otherwise the JVM's exit does, once threads were started. */
    public void setDelegateShutdownLifecycle(boolean delegate) {
        delegateShutdownLifecycle = delegate;
    }

    public synchronized ExecutorService getExecutorService() {
        if (executor == null) {
            if (!delegateShutdownLifecycle) {
                Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
            }
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "runtime-env");
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }

    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
