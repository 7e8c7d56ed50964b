// Stand-in for the engine's progress monitor that also takes warnings; nullMonitor() reports nowhere.
package com.streambase.sb.util;

public class ProgressMonitorWithWarnings {
    private ProgressMonitorWithWarnings() {
    }

    public static ProgressMonitorWithWarnings nullMonitor() {
        return new ProgressMonitorWithWarnings();
    }
}
