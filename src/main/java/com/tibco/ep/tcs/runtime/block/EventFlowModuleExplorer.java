/*
 * Loads an EventFlow module from the class path by its dotted name and parses its application XML
 * into an intermediate form. It then reports the names of the module's input and output streams
 * and the schema of a named input stream. Schema lookup needs the module's own named schemas plus
 * those brought in by its imports. So getInputSchema first rebuilds the shared namedSchemas field
 * from the caller's module parameters and parse context, then resolves the stream's schema
 * reference with this object as the provider. Each import is resolved, written into a small
 * generated application to list its schema items, and paired with a scope exposing the imported
 * module's exported schemas.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Schema;
import com.streambase.sb.SchemaUtil;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.appwrapper.AppItemWrapper;
import com.streambase.sb.appwrapper.IAppItemWrapper;
import com.streambase.sb.appwrapper.SchemaWrapper;
import com.streambase.sb.expr.TypecheckEnv;
import com.streambase.sb.ir.AppIr;
import com.streambase.sb.ir.ImportIr;
import com.streambase.sb.ir.InputStreamIr;
import com.streambase.sb.ir.ModuleParameterBindingsIr;
import com.streambase.sb.ir.NamedSchemasIr;
import com.streambase.sb.ir.SchemaIr;
import com.streambase.sb.ir.SchemaIrProvider;
import com.streambase.sb.ir.SchemaTableSchemaIrProvider;
import com.streambase.sb.ir.TableSchemaIr;
import com.streambase.sb.ir.visitor.XmlVisitorIr;
import com.streambase.sb.runtime.App;
import com.streambase.sb.runtime.AppParseContext;
import com.streambase.sb.runtime.Imports;
import com.streambase.sb.runtime.ModuleParameters;
import com.streambase.sb.runtime.ModuleParseContext;
import com.streambase.sb.runtime.NamedSchemaItem;
import com.streambase.sb.runtime.NamedSchemas;
import com.streambase.sb.runtime.PortableItem;
import com.streambase.sb.runtime.RunnableText;
import com.streambase.sb.runtime.StudioAppFactory;
import com.streambase.sb.util.LocatedString;
import com.streambase.sb.util.LocatedStringMap;
import com.streambase.sb.util.Util;
import com.streambase.sb.util.Xml;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves as the schema provider handed to schema references; getNamedSchema and getSchemaByHash
 * read namedSchemas, which stays null until getInputSchema has run at least once.
 */
final class EventFlowModuleExplorer implements SchemaUtil.SchemaProvider {

    private final static String SB_APP_SUFFIX = ".sbapp";
    private final static String SB_STREAM_SQL_SUFFIX = ".ssql";

    private final String fullyQualifiedModuleName;
    private final AppIr app;
    /**
     * Not set by the constructor; replaced on every getInputSchema call and read by the provider
     * methods.
     */
    private NamedSchemas namedSchemas;

    EventFlowModuleExplorer(String fullyQualifiedModuleName, ClassLoader classLoader) throws TCSRuntimeException {
        assert fullyQualifiedModuleName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "fullyQualifiedModuleName");
        assert classLoader != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "classLoader");
        this.fullyQualifiedModuleName = fullyQualifiedModuleName;
        // The module is parsed once, here; a StreamSQL module, a missing module or an unparseable
        // one makes construction fail with TCSRuntimeException.
        this.app = toIR(fullyQualifiedModuleName, classLoader);
    }

    @Override
    public Schema getNamedSchema(String name) {
        return namedSchemas.getNamedSchema(name);
    }

    @Override
    public Schema getSchemaByHash(byte[] hash) {
        return namedSchemas.getSchemaByHash(hash);
    }

    private AppIr toIR(String fullyQualifiedModuleName, ClassLoader classLoader) throws TCSRuntimeException {
        // For example "com.example.Flow" becomes "com/example/Flow", giving
        // "com/example/Flow.sbapp" and "com/example/Flow.ssql".
        String resourceName = fullyQualifiedModuleName.replace('.', '/');
        String sbappResourceName = resourceName + SB_APP_SUFFIX;
        String ssqlResourceName = resourceName + SB_STREAM_SQL_SUFFIX;
        InputStream is = null;
        is = classLoader.getResourceAsStream(ssqlResourceName);
        // A .ssql resource is checked first and wins: if it exists the module is rejected even
        // when a .sbapp of the same name is present. A failure to close is ignored because the
        // method throws anyway.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
            throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_UNSUPPORTED_ENTRY_POINT_MODULE, fullyQualifiedModuleName, ssqlResourceName));
        }
        is = classLoader.getResourceAsStream(sbappResourceName);
        if (is == null) {
            throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_UNKNOWN_ENTRY_POINT_MODULE, fullyQualifiedModuleName, sbappResourceName, ssqlResourceName));
        } else {
            try {
                // Any IO or parse failure is reported as an invalid module with the cause
                // attached, and the finally block closes the stream on both paths.
                return XmlVisitorIr.In.readApplicationDoc(Xml.parse(is));
            } catch (IOException | StreamBaseException e) {
                throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_ENTRY_POINT_MODULE, fullyQualifiedModuleName, sbappResourceName), e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    AppIr getApp() {
        return app;
    }

    /**
     * Drops streams with no name holder, a null name or an empty name, keeping the order of
     * app.inputStreams(); each call returns a new mutable list.
     */
    List<String> getInputStreams() {
        return app.inputStreams().stream()
            .filter(streamIR -> {
                return streamIR.name() != null && streamIR.name().get() != null && streamIR.name().get().length() > 0;
            })
            .map(streamIR -> {
                return streamIR.name().get();
            })
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Uses the same filtering as getInputStreams, applied to the output streams.
     */
    List<String> getOutputStreams() {
        return app.outputStreams().stream()
            .filter(streamIR -> {
                return streamIR.name() != null && streamIR.name().get() != null && streamIR.name().get().length() > 0;
            })
            .map(streamIR -> {
                return streamIR.name().get();
            })
            .collect(Collectors.toCollection(ArrayList::new));
    }

    Schema getInputSchema(String inputStreamName, Map<String,String> moduleParameters, AppParseContext appParseCtx) throws TCSRuntimeException {
        assert inputStreamName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputStreamName");
        assert moduleParameters != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "moduleParameters");
        assert appParseCtx != null :MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "appParseCtx");
        // Named schemas are built from the parameters and context of each call, since an import
        // may be named by a module parameter.
        namedSchemas = processNamedSchemas(app, moduleParameters, appParseCtx);
        // The first input stream whose name equals inputStreamName is used; its schema reference
        // resolves named schemas through this object, which is why namedSchemas is rebuilt just
        // before.
        for (InputStreamIr stream: app.inputStreams()) {
            if (stream.name().get().equals(inputStreamName)) {
                return stream.schemaRef().getSchema(this);
            }
        }
        // No input stream has the requested name.
        return null;
    }

    private NamedSchemas processNamedSchemas(AppIr appIR, Map<String,String> moduleParamValueMap,
        AppParseContext appParseCtx)
        throws TCSRuntimeException {
        // Starts from the module's own named schemas; the loop below adds imported schemas to this
        // same instance.
        NamedSchemas namedSchemas = new NamedSchemas(appIR.namedSchemas());
        Imports imports = new Imports(appIR.imports());
        ModuleParameters moduleParamDefs = new ModuleParameters(appIR.moduleParams());
        NullProgressMonitor monitor = new NullProgressMonitor();
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        // The caller's plain string parameters are wrapped as located strings so they can be
        // substituted into an import's from text.
        LocatedStringMap moduleParamValues = new LocatedStringMap();
        moduleParamValueMap.entrySet().stream()
            .forEach(ent -> moduleParamValues.put(LocatedString.wrap(ent.getKey()), LocatedString.wrap(ent.getValue())));
        try {
            // The type-check environment's class loader is made the context loader while imports
            // are resolved; finally restores the caller's loader even when resolution fails.
            Thread.currentThread().setContextClassLoader(appParseCtx.getTypecheckEnv().getClassLoader());
            List<ImportIr> allImports = imports.getAllImports();
            for (ImportIr oneImport : allImports) {
                App fullImportedApp;
                // Loads the whole imported module, whose exported schemas back the scope built
                // next.
                fullImportedApp = appParseCtx.resolveModuleForImport(oneImport.from().getLocated(),
                    new ModuleParseContext(6), monitor);
                ImportedAppScope scope = new ImportedAppScope(oneImport, fullImportedApp);
                // Builds a one-import application from the import declaration so that the library
                // can list what the import brings in. Only the schema items among them are added,
                // each tagged with the scope able to resolve names inside the imported module.
                App importsApp = StudioAppFactory.createApp(createRunnableTextForImport(oneImport,
                    appParseCtx.getTypecheckEnv(), moduleParamDefs, moduleParamValues),
                    appParseCtx, monitor);
                List<IAppItemWrapper> wrappers = AppItemWrapper.getImportedItems(importsApp);
                for (IAppItemWrapper appItemWrapper: wrappers) {
                    if (appItemWrapper instanceof SchemaWrapper) {
                        namedSchemas.addImportedSchema((SchemaWrapper) appItemWrapper, true, scope);
                    }
                }
            }
            return namedSchemas;
        } catch (StreamBaseException e) {
            // Any StreamBaseException raised while resolving or building imports is wrapped with
            // the module name.
            throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_MODULE_SCHEMA_PROCESSING_ERROR, fullyQualifiedModuleName), e);
        } finally {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    private RunnableText createRunnableTextForImport(ImportIr oneImport, TypecheckEnv env, ModuleParameters moduleParamDefs,
        LocatedStringMap moduleParamValues)
        throws StreamBaseException {
        String from;
        from = oneImport.getFrom();
        if (moduleParamDefs != null) {
            // Only a from value that is wholly a parameter reference, such as "${lib}", is
            // substituted. The import is cloned before its from is set, and the clone is what gets
            // written out.
            if (from.startsWith("${") && from.endsWith("}")) {
                oneImport = (ImportIr) Util.clone(oneImport);
                oneImport.from().set(resolveParameterValues(from,
                    env.getOperatorParameters(), moduleParamDefs == null ? null
                        : moduleParamDefs.getDefaultParameterValues(),
                    moduleParamValues));
            }
        }
        // The import is written as a child of the skeleton's add element, giving a minimal modify
        // document for RunnableText.
        Document doc = createSBAppSkeletonDocument();
        NodeList nodeList = doc.getElementsByTagName("add");
        Element add = (Element) nodeList.item(0);
        XmlVisitorIr.Out.visit(add, null, oneImport);
        return new RunnableText(doc);
    }

    private String resolveParameterValues(String text, LocatedStringMap operatorParams,
        LocatedStringMap moduleParamDefaults, LocatedStringMap moduleParamValues)
        throws StreamBaseException {
        // Binds operator parameters, module parameter defaults and the supplied values together;
        // which source wins for a key is decided by ModuleParameterBindingsIr.
        ModuleParameterBindingsIr params = new ModuleParameterBindingsIr(operatorParams, null,
            moduleParamDefaults, moduleParamValues);
        for (LocatedString key : params.getAllKeys()) {
            try {
                String paramName = key.getString();
                String paramValue = params.get(paramName);
                // Example: text "${lib}" with lib bound to "com.example.Lib" becomes
                // "com.example.Lib"; every key is tried, so several references in one text are all
                // replaced.
                text = text.replace("${" + paramName + "}", paramValue);
            } catch (Exception e) {
                // a parameter that cannot be resolved is left in the text as is
            }
        }
        return text;
    }

    /**
     * Builds modify > add > annotations > annotation, naming the annotation after the hygienic app
     * annotation in lower case; createRunnableTextForImport fills the add element.
     */
    private Document createSBAppSkeletonDocument() {
        Document doc = Xml.newDocument();
        Element modify = Xml.addElement(doc, "modify");
        modify.setAttribute("version", "dont.care");
        Element add = Xml.addElement(modify, "add");
        add.setAttribute("generator", "gui");
        Element annotations = Xml.addElement(add, "annotations");
        Element hygienicAnnotation = Xml.addElement(annotations, "annotation");
        hygienicAnnotation.setAttribute("name", App.AppAnnotation.HYGIENIC.toString().toLowerCase());
        return doc;
    }

    /**
     * Scope for one import: it offers only the imported module's exported named schemas and never
     * resolves table schemas.
     */
    private class ImportedAppScope implements SchemaTableSchemaIrProvider {
        private final NamedSchemas namedSchemas;

        private ImportedAppScope(ImportIr theImport, App importedApp) {
            namedSchemas = new NamedSchemas(new NamedSchemasIr(theImport.getLocation()));
            for (PortableItem item : importedApp.getExportedItems(true)) {
                if (item instanceof NamedSchemaItem) {
                    NamedSchemaItem schemaItem = (NamedSchemaItem) item;
                    // Each exported named schema is rewrapped as a SchemaIr with the empty schema
                    // IR provider.
                    namedSchemas.add(new SchemaIr(item.getLocation(), schemaItem.getSchema(),
                        SchemaIrProvider.EMPTY_SCHEMA_IR_PROVIDER));
                }
            }
        }

        @Override
        public SchemaIr getSchemaIr(CharSequence schemaName) {
            return namedSchemas.getSchemaIr(schemaName);
        }

        @Override
        public TableSchemaIr getTableSchema(CharSequence tableSchemaName) {
            return null;
        }
    }
}
