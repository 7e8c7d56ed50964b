// Stand-in for the engine's typechecked application: builds the streams of an application IR and
// typechecks its operators (union, filter, map, java, inputadapter, outputadapter) and module
// references in dependency order; problems go into getErrors().
package com.streambase.sb.eventflow;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.expr.Expr;
import com.streambase.sb.expr.ExprException;
import com.streambase.sb.expr.TypecheckEnv;
import com.streambase.sb.ir.AppIr;
import com.streambase.sb.ir.BaseOperatorOrRefIr;
import com.streambase.sb.ir.ErrorOutputStreamIr;
import com.streambase.sb.ir.ImportIr;
import com.streambase.sb.ir.InputPortIr;
import com.streambase.sb.ir.InputStreamIr;
import com.streambase.sb.ir.ModuleRefIr;
import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.OutputPortIr;
import com.streambase.sb.ir.OutputStreamIr;
import com.streambase.sb.ir.SchemaIr;
import com.streambase.sb.ir.parameters.FilterParamsIr;
import com.streambase.sb.ir.parameters.JavaParamsIr;
import com.streambase.sb.ir.parameters.MapParamsIr;
import com.streambase.sb.ir.targetlist.TargetFieldChangeIr;
import com.streambase.sb.ir.targetlist.TargetListIr;
import com.streambase.sb.ir.targetlist.TargetListSectionIr;
import com.streambase.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.streambase.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.streambase.sb.ir.visitor.XmlVisitorIr;
import com.streambase.sb.operator.TypecheckException;
import com.streambase.sb.runtime.App;
import com.streambase.sb.runtime.AppParseContext;
import com.streambase.sb.runtime.ModuleParseContext;
import com.streambase.sb.runtime.ModuleReference;
import com.streambase.sb.runtime.NamedSchemaItem;
import com.streambase.sb.runtime.NamedSchemas;
import com.streambase.sb.runtime.Operator;
import com.streambase.sb.runtime.PortableItem;
import com.streambase.sb.runtime.Stream;
import com.streambase.sb.util.LocatedString;
import com.streambase.sb.util.Warning;
import com.streambase.sb.util.Xml;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EventFlowApplication {
    private final AppIr app;
    private final AppParseContext appParseContext;
    private final ModuleParseContext moduleParseContext;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private final TypecheckErrors errors = new TypecheckErrors();
    private final NamedSchemas namedSchemas;

    public EventFlowApplication(AppIr app, Object unused, AppParseContext appParseContext,
        ModuleParseContext moduleParseContext, boolean unused2, Object unused3) throws StreamBaseException {
        this(app, appParseContext, moduleParseContext, Map.of());
    }

    private EventFlowApplication(AppIr app, AppParseContext appParseContext, ModuleParseContext moduleParseContext,
        Map<String, String> boundParams) throws StreamBaseException {
        this.app = app;
        this.appParseContext = appParseContext;
        this.moduleParseContext = moduleParseContext;
        appParseContext.getTypecheckEnv().getOperatorParameters().forEach((k, v) -> params.put(k.getString(), v.getString()));
        app.moduleParams().forEach((k, v) -> {
            if (v != null) {
                params.put(k, v);
            }
        });
        boundParams.forEach((k, v) -> {
            if (!app.moduleParams().containsKey(k)) {
                error("module " + getModuleName() + " has no parameter " + k);
            }
            params.put(k, v);
        });
        namedSchemas = new NamedSchemas(app.namedSchemas());
        typecheck();
    }

    private void typecheck() throws StreamBaseException {
        for (ImportIr imp : app.imports()) {
            String from = substitute(imp.getFrom());
            try {
                App imported = appParseContext.resolveModuleForImport(LocatedString.wrap(from), moduleParseContext, null);
                for (PortableItem item : imported.getExportedItems(false)) {
                    if (item instanceof NamedSchemaItem) {
                        namedSchemas.add(new SchemaIr(item.getName(), ((NamedSchemaItem) item).getSchema()));
                    }
                }
            } catch (StreamBaseException e) {
                error("import " + from + ": " + e.getMessage());
            }
        }
        for (InputStreamIr in : app.inputStreams()) {
            Schema schema = in.schemaRef().getSchema(namedSchemas);
            if (schema == null) {
                error("input stream " + in.getName() + " has no schema"
                    + (in.schemaRef().getSchemaName() == null ? "" : ": unknown schema " + in.schemaRef().getSchemaName()));
            }
            putNew(new Stream(in.getName(), schema));
        }
        if (app.getErrorInputStream() != null) {
            Stream s = putNew(new Stream(app.getErrorInputStream().getName(), null));
            markError(s);
        }
        List<BaseOperatorOrRefIr> pending = new ArrayList<>(app.operators());
        pending.addAll(app.moduleRefs());
        for (boolean progress = true; progress; ) {
            progress = false;
            for (BaseOperatorOrRefIr box : new ArrayList<>(pending)) {
                if (inputSchemas(box, false) != null) {
                    pending.remove(box);
                    progress = true;
                    if (box instanceof OperatorIr) {
                        typecheckOperator((OperatorIr) box);
                    } else {
                        try {
                            typecheckModuleRef((ModuleRefIr) box);
                        } catch (StreamBaseException e) {
                            error(box.getName() + ": " + e.getMessage());
                        }
                    }
                }
            }
        }
        for (BaseOperatorOrRefIr box : pending) {
            errors.addWarning(new Warning(box.getName() + " is not typechecked: not every input port has a stream with a schema"));
        }
        for (OutputStreamIr out : app.outputStreams()) {
            streams.computeIfAbsent(out.getName(), n -> new Stream(n, null));
        }
        for (ErrorOutputStreamIr out : app.errorOutputStreams()) {
            markError(streams.computeIfAbsent(out.getName(), n -> new Stream(n, null)));
        }
    }

    private Stream putNew(Stream s) throws StreamBaseException {
        if (streams.containsKey(s.getName())) {
            throw new StreamBaseException("duplicate stream " + s.getName() + " in module " + getModuleName());
        }
        streams.put(s.getName(), s);
        return s;
    }

    private void markError(Stream s) {
        try {
            s.setErrorStream(true);
        } catch (TypecheckException e) {
            errors.add(e);
        }
    }

    private void error(String message) {
        errors.add(new TypecheckException(message));
    }

    /**
     * The schemas of the streams on a box's input ports (null for a port not connected); null, with report an
     * error, when a connected port's stream has no schema yet.
     */
    private Schema[] inputSchemas(BaseOperatorOrRefIr box, boolean report) {
        Schema[] schemas = new Schema[box.inputPorts().size()];
        for (int i = 0; i < schemas.length; i++) {
            InputPortIr port = box.inputPorts().get(i);
            if (port.stream().get() == null) {
                continue;
            }
            Stream s = streams.get(port.stream().get());
            if (s == null || s.getSchema() == null) {
                if (report) {
                    error(box.getName() + ": input port " + port.port1Based().get() + " reads stream "
                        + port.stream().get() + ", which has no schema");
                }
                return null;
            }
            schemas[i] = s.getSchema();
        }
        return schemas;
    }

    /** Sets the streams written by a box's output ports, adding the streams not yet known. */
    private void setOutputStreams(BaseOperatorOrRefIr box, Schema[] schemas) {
        for (OutputPortIr port : box.outputPorts()) {
            String name = port.stream().get();
            int index = port.port1Based().get() - 1;
            if (name == null) {
                continue;
            }
            Stream s = streams.computeIfAbsent(name, n -> new Stream(n, null));
            if (index < schemas.length && schemas[index] != null) {
                try {
                    s.setSchema(schemas[index]);
                } catch (TypecheckException e) {
                    error(box.getName() + ": " + e.getMessage());
                }
            }
        }
    }

    private Schema[] typecheckOperator(OperatorIr op) {
        Schema[] inputs = inputSchemas(op, true);
        if (inputs == null) {
            return null;
        }
        Schema[] out;
        try {
            // Only these six operator types are typechecked in this stub. Any other type, such as
            // the engine's aggregate, join or query operators, ends in the unknown-type error
            // below, while the engine typechecks them.
            switch (String.valueOf(op.type().get())) {
                case "union":
                    out = new Schema[] {union(inputs)};
                    break;
                case "filter":
                    out = filter(one(inputs), ((FilterParamsIr) op.getOpParams()).getPredicateList());
                    break;
                case "map":
                    out = new Schema[] {map(one(inputs), ((MapParamsIr) op.getOpParams()).getTargetList())};
                    break;
                case "java":
                case "inputadapter":
                case "outputadapter":
                    out = java((JavaParamsIr) op.getOpParams(), inputs);
                    for (OutputPortIr port : op.outputPorts()) {
                        if (port.port1Based().get() < 1 || port.port1Based().get() > out.length) {
                            throw new TypecheckException("output port " + port.port1Based().get()
                                + " is not one of the operator's " + out.length + " output ports");
                        }
                    }
                    break;
                default:
                    throw new TypecheckException("unknown operator type " + op.type().get());
            }
        } catch (TypecheckException e) {
            error(op.getName() + ": " + e.getMessage());
            return null;
        }
        setOutputStreams(op, out);
        return out;
    }

    private static Schema union(Schema[] all) throws TypecheckException {
        Schema[] inputs = Arrays.stream(all).filter(x -> x != null).toArray(Schema[]::new);
        if (inputs.length == 0) {
            throw new TypecheckException("union has no input");
        }
        for (int i = 1; i < inputs.length; i++) {
            if (!inputs[i].equals(inputs[0])) {
                throw new TypecheckException("union inputs have different schemas: " + inputs[0] + " and " + inputs[i]);
            }
        }
        return inputs[0];
    }

    private static Schema one(Schema[] inputs) throws TypecheckException {
        if (inputs.length != 1 || inputs[0] == null) {
            throw new TypecheckException("needs exactly one connected input port, has " + inputs.length + " port(s)");
        }
        return inputs[0];
    }

    private CompleteDataType type(String expression, Schema input) throws TypecheckException {
        String text = substitute(expression);
        try {
            return Expr.parse(text).typecheck(input, appParseContext.getTypecheckEnv());
        } catch (ExprException e) {
            throw new TypecheckException("expression '" + text + "': " + e.getMessage());
        }
    }

    private Schema[] filter(Schema input, List<String> predicates) throws TypecheckException {
        Schema[] out = new Schema[predicates.size()];
        for (int i = 0; i < out.length; i++) {
            CompleteDataType t = type(predicates.get(i), input);
            if (t == null || t.getDataType() != DataType.BOOL) {
                throw new TypecheckException("predicate '" + predicates.get(i) + "' is of type " + t + ", not bool");
            }
            out[i] = input;
        }
        return out;
    }

    private Schema map(Schema input, TargetListIr targetList) throws TypecheckException {
        List<Schema.Field> fields = new ArrayList<>();
        if (targetList.getFieldSections().isEmpty()) {
            fields.addAll(Arrays.asList(input.getFields()));
        }
        for (TargetListSectionIr section : targetList.getFieldSections()) {
            if (section.selection().get() != Selection.NONE) {
                String prefix = section.fieldPrefix().get() == null ? "" : section.fieldPrefix().get();
                String suffix = section.fieldSuffix().get() == null ? "" : section.fieldSuffix().get();
                for (Schema.Field f : input.getFields()) {
                    fields.add(prefix.isEmpty() && suffix.isEmpty() ? f
                        : new Schema.Field(prefix + f.getName() + suffix, f.getCompleteDataType()));
                }
            }
            for (TargetFieldChangeIr change : section.fieldChanges()) {
                change(fields, change, input);
            }
        }
        for (TargetFieldChangeIr change : targetList.additionalExpressions()) {
            change(fields, change, input);
        }
        return new Schema(null, fields);
    }

    private void change(List<Schema.Field> fields, TargetFieldChangeIr change, Schema input) throws TypecheckException {
        String path = change.getFieldPath();
        if (path.isEmpty()) {
            throw new TypecheckException(change.getAction() + " needs a field name");
        }
        CompleteDataType type = change.getAction() == Action.REMOVE ? null : type(change.getExpression(), input);
        if (type == null && change.getAction() != Action.REMOVE) {
            throw new TypecheckException("expression '" + change.getExpression() + "' for field " + path + " has no type");
        }
        change(fields, path.split("\\."), 0, change.getAction(), type, path);
    }

    private static void change(List<Schema.Field> fields, String[] path, int i, Action action, CompleteDataType type,
        String fullPath) throws TypecheckException {
        int index = -1;
        for (int j = 0; j < fields.size(); j++) {
            if (fields.get(j).getName().equals(path[i])) {
                index = j;
            }
        }
        if (i < path.length - 1) {
            if (index < 0 || fields.get(index).getDataType() != DataType.TUPLE) {
                throw new TypecheckException(action + " " + fullPath + ": " + path[i] + " is not a tuple field");
            }
            List<Schema.Field> sub = new ArrayList<>(Arrays.asList(fields.get(index).getCompleteDataType().getSchema().getFields()));
            change(sub, path, i + 1, action, type, fullPath);
            fields.set(index, Schema.createTupleField(path[i], new Schema(null, sub)));
        } else if (action == Action.REMOVE || action == Action.REPLACE) {
            if (index < 0) {
                throw new TypecheckException(action + " " + fullPath + ": no such field");
            }
            if (action == Action.REMOVE) {
                fields.remove(index);
            } else {
                fields.set(index, new Schema.Field(path[i], type));
            }
        } else if (index >= 0) {
            fields.set(index, new Schema.Field(path[i], type));
        } else {
            fields.add(new Schema.Field(path[i], type));
        }
    }

    private Schema[] java(JavaParamsIr params, Schema[] inputs) throws TypecheckException {
        String className = params.javaClass().get();
        if (className == null) {
            throw new TypecheckException("no Java class");
        }
        TypecheckEnv env = appParseContext.getTypecheckEnv();
        com.streambase.sb.operator.Operator op;
        try {
            Class<?> c = Class.forName(className, true, env.getClassLoader());
            if (!com.streambase.sb.operator.Operator.class.isAssignableFrom(c)) {
                throw new TypecheckException("class " + className + " is not an operator");
            }
            op = (com.streambase.sb.operator.Operator) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new TypecheckException("cannot create operator " + className + ": " + e);
        }
        op.setTypecheckEnv(env);
        setProperties(op, params.remainder());
        op.setInputSchemas(inputs);
        try {
            op.typecheck();
        } catch (RuntimeException e) {
            throw new TypecheckException("typecheck of " + className + " failed: " + e);
        }
        return op.getOutputSchemas();
    }

    private void setProperties(Object bean, Map<String, String> values) throws TypecheckException {
        Map<String, PropertyDescriptor> properties = new HashMap<>();
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                properties.put(pd.getName(), pd);
            }
        } catch (IntrospectionException e) {
            throw new TypecheckException("properties of " + bean.getClass().getName() + ": " + e.getMessage());
        }
        Map<String, TreeMap<Integer, String>> arrays = new LinkedHashMap<>();
        for (Map.Entry<String, String> ent : values.entrySet()) {
            String name = ent.getKey();
            String value = ent.getValue() == null ? null : substitute(ent.getValue());
            int dot = name.lastIndexOf('.');
            if (dot > 0 && name.substring(dot + 1).matches("\\d+")) {
                arrays.computeIfAbsent(name.substring(0, dot), k -> new TreeMap<>())
                    .put(Integer.valueOf(name.substring(dot + 1)), value);
            } else {
                PropertyDescriptor pd = property(properties, name);
                write(bean, pd, convert(name, value, pd.getPropertyType()));
            }
        }
        for (Map.Entry<String, TreeMap<Integer, String>> ent : arrays.entrySet()) {
            PropertyDescriptor pd = property(properties, ent.getKey());
            Class<?> element = pd.getPropertyType() == null ? null : pd.getPropertyType().getComponentType();
            if (element == null) {
                throw new TypecheckException("parameter " + ent.getKey() + " is not an array");
            }
            Object array = Array.newInstance(element, ent.getValue().lastKey() + 1);
            for (Map.Entry<Integer, String> e : ent.getValue().entrySet()) {
                Array.set(array, e.getKey(), convert(ent.getKey() + "." + e.getKey(), e.getValue(), element));
            }
            write(bean, pd, array);
        }
    }

    private static PropertyDescriptor property(Map<String, PropertyDescriptor> properties, String name)
        throws TypecheckException {
        PropertyDescriptor pd = properties.get(name);
        if (pd == null || pd.getWriteMethod() == null) {
            throw new TypecheckException("unknown parameter " + name);
        }
        return pd;
    }

    private static Object convert(String name, String value, Class<?> type) throws TypecheckException {
        try {
            if (value == null || type == String.class || type == Object.class) {
                return value;
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(value.trim());
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(value.trim());
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(value.trim());
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(value.trim());
            } else if (type.isEnum()) {
                return Enum.valueOf(type.asSubclass(Enum.class), value.trim());
            }
        } catch (IllegalArgumentException e) {
            throw new TypecheckException("parameter " + name + ": bad value '" + value + "' for " + type.getSimpleName());
        }
        throw new TypecheckException("parameter " + name + ": unsupported type " + type.getName());
    }

    private static void write(Object bean, PropertyDescriptor pd, Object value) throws TypecheckException {
        try {
            pd.getWriteMethod().invoke(bean, value);
        } catch (InvocationTargetException e) {
            throw new TypecheckException("parameter " + pd.getName() + ": " + e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new TypecheckException("parameter " + pd.getName() + ": " + e);
        }
    }

    private ModuleReference typecheckModuleRef(ModuleRefIr ref) throws StreamBaseException {
        String moduleName = ref.moduleName().get();
        AppIr subIr = appParseContext.resolveModule(moduleName);
        Map<String, String> bound = new LinkedHashMap<>();
        ref.parameterBindings().getBoundValues().forEach((k, v) -> bound.put(k, v == null ? null : substitute(v)));
        EventFlowApplication sub = new EventFlowApplication(subIr, appParseContext,
            moduleParseContext.nested(moduleName), bound);
        String prefix = ref.getName() + " (module " + moduleName + "): ";
        sub.errors.errors().forEach(e -> error(prefix + e.getMessage()));
        sub.errors.getWarnings().forEach(w -> errors.addWarning(new Warning(prefix + w)));
        Schema[] inputs = inputSchemas(ref, true);
        Stream[] subInputs = sub.getInputStreams();
        for (int i = 0; inputs != null && i < inputs.length; i++) {
            InputPortIr port = ref.inputPorts().get(i);
            Stream target = portStream(port.name().get(), i, subInputs);
            if (target == null) {
                error(prefix + "no input stream " + (port.name().get() == null ? "for port " + (i + 1) : port.name().get()));
            } else if (inputs[i] != null && target.getSchema() != null && !target.getSchema().equals(inputs[i])) {
                error(prefix + "input stream " + target.getName() + " has schema " + target.getSchema()
                    + ", input port " + (i + 1) + " has " + inputs[i]);
            }
        }
        Stream[] outputs = sub.getOutputStreams(false);
        Schema[] out = new Schema[ref.outputPorts().size()];
        for (int i = 0; i < out.length; i++) {
            OutputPortIr port = ref.outputPorts().get(i);
            Stream source = portStream(port.name().get(), i, outputs);
            if (source == null) {
                error(prefix + "no output stream " + (port.name().get() == null ? "for port " + (i + 1) : port.name().get()));
            } else {
                out[port.port1Based().get() - 1] = source.getSchema();
            }
        }
        setOutputStreams(ref, out);
        return new ModuleReference(sub);
    }

    private static Stream portStream(String name, int index, Stream[] candidates) {
        if (name == null) {
            return index < candidates.length ? candidates[index] : null;
        }
        return Arrays.stream(candidates).filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }

    private String substitute(String text) {
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getValue() != null) {
                text = text.replace("${" + p.getKey() + "}", p.getValue());
            }
        }
        return text;
    }

    public static Operator createAndTypecheckOperator(EventFlowApplication module, OperatorIr op, Object unused,
        ModuleParseContext ctx) {
        Schema[] out = module.typecheckOperator(op);
        return new Operator(out == null ? new Schema[0] : out);
    }

    public static ModuleReference createAndTypecheckModuleReference(EventFlowApplication module, ModuleRefIr ref,
        Object unused) throws StreamBaseException {
        return module.typecheckModuleRef(ref);
    }

    public ModuleParseContext getModuleParseContext() {
        return moduleParseContext;
    }

    public AppParseContext getAppParseContext() {
        return appParseContext;
    }

    public TypecheckErrors getErrors() {
        return errors;
    }

    public String getModuleName() {
        return app.typeMetaData().fullyQualifiedName().get();
    }

    public Stream addInputStream(InputStreamIr in) {
        Stream s = new Stream(in.getName(), in.schemaRef().getSchema(namedSchemas));
        streams.put(s.getName(), s);
        return s;
    }

    public Stream addStream(LocatedString name, String description) {
        Stream s = new Stream(name.getString(), null);
        streams.put(s.getName(), s);
        return s;
    }

    public Stream getStream(String name) {
        return streams.get(name);
    }

    public Stream[] getInputStreams() {
        return app.inputStreams().stream().map(s -> streams.get(s.getName())).filter(s -> s != null)
            .toArray(Stream[]::new);
    }

    public Stream[] getOutputStreams(boolean includeErrorStreams) {
        List<String> names = new ArrayList<>();
        app.outputStreams().forEach(s -> names.add(s.getName()));
        if (includeErrorStreams) {
            app.errorOutputStreams().forEach(s -> names.add(s.getName()));
        }
        return names.stream().map(streams::get).filter(s -> s != null).toArray(Stream[]::new);
    }

    /** The whole application IR in the XML form of {@link XmlVisitorIr}. */
    public String getAppIrXML() {
        return Xml.toString(XmlVisitorIr.Out.writeApplicationDoc(app));
    }
}
