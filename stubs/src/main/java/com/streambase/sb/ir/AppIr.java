// Stand-in for the engine's IR of one application (module): streams, operators, module references,
// named schemas, imports and module parameters.
package com.streambase.sb.ir;

import com.streambase.sb.util.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppIr {
    private final TypeMetaDataIr typeMetaData = new TypeMetaDataIr();
    private final NamedSchemasIr namedSchemas;
    private final List<ImportIr> imports = new ArrayList<>();
    private final Map<String, String> moduleParams = new LinkedHashMap<>();
    private final List<InputStreamIr> inputStreams = new ArrayList<>();
    private final List<OutputStreamIr> outputStreams = new ArrayList<>();
    private final List<ErrorOutputStreamIr> errorOutputStreams = new ArrayList<>();
    private final List<OperatorIr> operators = new ArrayList<>();
    private final List<ModuleRefIr> moduleRefs = new ArrayList<>();
    private ErrorInputStreamIr errorInputStream;

    public AppIr(Location location) {
        namedSchemas = new NamedSchemasIr(location);
    }

    public TypeMetaDataIr typeMetaData() {
        return typeMetaData;
    }

    public NamedSchemasIr namedSchemas() {
        return namedSchemas;
    }

    public List<ImportIr> imports() {
        return imports;
    }

    /** Module parameter names with their default values. */
    public Map<String, String> moduleParams() {
        return moduleParams;
    }

    public List<InputStreamIr> inputStreams() {
        return inputStreams;
    }

    public List<OutputStreamIr> outputStreams() {
        return outputStreams;
    }

    public List<ErrorOutputStreamIr> errorOutputStreams() {
        return errorOutputStreams;
    }

    public List<OperatorIr> operators() {
        return operators;
    }

    public List<ModuleRefIr> moduleRefs() {
        return moduleRefs;
    }

    public ErrorInputStreamIr getErrorInputStream() {
        return errorInputStream;
    }

    public void setErrorInputStream(ErrorInputStreamIr errorInputStream) {
        this.errorInputStream = errorInputStream;
    }
}
