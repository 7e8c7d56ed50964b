// Stand-in for the engine's typecheck error list of an application: errors and warnings.
package com.streambase.sb.eventflow;

import com.streambase.sb.operator.TypecheckException;
import com.streambase.sb.util.Warning;

import java.util.ArrayList;
import java.util.List;

public class TypecheckErrors {
    private final List<TypecheckException> errors = new ArrayList<>();
    private final List<Warning> warnings = new ArrayList<>();

    public void add(TypecheckException e) {
        errors.add(e);
    }

    public void addWarning(Warning w) {
        warnings.add(w);
    }

    public List<TypecheckException> errors() {
        return errors;
    }

    public List<Warning> getWarnings() {
        return warnings;
    }

    public void clear() {
        errors.clear();
        warnings.clear();
    }
}
