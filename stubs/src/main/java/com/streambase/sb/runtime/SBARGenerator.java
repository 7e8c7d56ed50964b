// Stand-in for the engine's application archive generator: carries the typechecked application into a container.
package com.streambase.sb.runtime;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.appgen.AppGenResults;
import com.streambase.sb.eventflow.EventFlowApplication;
import com.streambase.sb.util.ProgressMonitorWithWarnings;

public class SBARGenerator {

    /** A generated application archive: the application of a module, ready for a container. */
    public static class SBAR {
        private final AppGenResults results;

        SBAR(AppGenResults results) {
            this.results = results;
        }

        public EventFlowApplication getApplication() {
            return results.getApplication();
        }
    }

    public SBARGenerator(RuntimeEnv env, ModuleResolver resolver, Params genParams, Params appParams, int version) {
    }

    public static String createClassName(String prefix, EventFlowApplication app) {
        return prefix + "_" + (app == null ? "" : app.getModuleName()).replaceAll("[^A-Za-z0-9_]", "_");
    }

    public AppGenResults generate(EventFlowApplication app, String className, int threads) throws StreamBaseException {
        if (app == null) {
            throw new StreamBaseException("no application to generate " + className + " from");
        }
        if (!app.getErrors().errors().isEmpty()) {
            throw new StreamBaseException("application " + app.getModuleName() + " does not typecheck: "
                + app.getErrors().errors().get(0).getMessage());
        }
        return new AppGenResults(app);
    }

    public SBAR create(String moduleName, AppGenResults results, Object unused, ProgressMonitorWithWarnings monitor)
        throws StreamBaseException {
        return new SBAR(results);
    }
}
