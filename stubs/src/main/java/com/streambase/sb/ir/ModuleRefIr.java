// Stand-in for the engine's IR module reference: a box that runs another module with bound parameters.
package com.streambase.sb.ir;

public class ModuleRefIr extends BaseOperatorOrRefIr {
    private final Property<String> moduleName = new Property<>();
    private final ModuleParameterBindingsIr parameterBindings = new ModuleParameterBindingsIr();

    public ModuleRefIr(AppIr app, String boxName, String moduleName) {
        name().set(boxName);
        this.moduleName.set(moduleName);
    }

    public Property<String> moduleName() {
        return moduleName;
    }

    public ModuleParameterBindingsIr parameterBindings() {
        return parameterBindings;
    }
}
