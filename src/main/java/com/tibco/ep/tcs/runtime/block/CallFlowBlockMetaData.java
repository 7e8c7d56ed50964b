/*
 * Describes a block that runs another flow as an embedded module; that flow is a HOCON .conf
 * resource on the block manager's class loader. The class-level validate only checks that the
 * resource exists. Each block instance then evaluates its substitution variable transformations
 * into a Properties set and parses the resource through a SubstitutingReader into a FlowConfig. It
 * also maps its configured input and output ports onto the called flow's exported endpoints.
 * createInstanceBoxIRs turns that FlowConfig into a FlowModule, registers the module's IR text
 * with an in-memory resolver and creates a module reference box with numbered ports.
 * getInstanceOutputSchemas later reads that box's output schemas back, so calls must go validate,
 * then createInstanceBoxIRs, then the schema query.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.ir.BoxIr;
import com.streambase.sb.ir.ModuleRefIr;
import com.streambase.sb.runtime.MemoryModuleResolver;
import com.streambase.sb.runtime.ModuleResolver;
import com.streambase.sb.runtime.Stream;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.EntityType;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.ProblemType;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.SeverityLevel;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TypecheckUtils;
import com.tibco.ep.tcs.runtime.config.CallFlowBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.FlowConfig;
import com.tibco.ep.tcs.runtime.config.ModuleBlockPortConfig;
import com.tibco.ep.tcs.runtime.config.TransformationConfig;
import com.tibco.ep.tcs.runtime.engine.FlowModule;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Metadata defining a <code>CallFlow</code> block.
 */
final class CallFlowBlockMetaData
        extends BlockMetaData
{

    /**
     * State for a <code>CallFlowBlockMetaData</code> instance.
     */
    final class CallFlowBlockInstanceState
            extends BlockInstanceState
    {

        /**
         * The %s is filled with the unique ID that validate assigns, so each call flow block
         * instance gets its own generated module name, e.g. a unique ID of flowA_call1 gives a
         * name ending in CalledTCSFlowModule_flowA_call1.
         */
        private static final String CALLED_FLOW_MODULE_NAME_TEMPLATE = "com.tibco.ep.tcs.runtime.flow.generated.CalledTCSFlowModule_%s";

        /**
         * Parsed called flow. It is null until validate has read and parsed the resource, and
         * stays null if that step fails, yet createInstanceBoxIRs dereferences it, so that method
         * is only meant for a state that validated without errors.
         */
        private FlowConfig calledFlowConfig;

        /**
         * Module reference box created by createInstanceBoxIRs; the same box serves as both the
         * input and the output box of this block instance and is null before that call.
         */
        private ModuleRefIr moduleRefIR;

        /**
         * Substitution variable name mapped to its value as text, filled from the evaluated
         * transformations in validate and handed to SubstitutingReader when the called flow
         * resource is read.
         */
        private final Properties svarValues = new Properties();

        /**
         * Input ports keyed by port name, filled in validate from the block configuration and
         * later turned into input ports on the module reference.
         */
        private final InputPortMap inputPorts = new InputPortMap();

        /**
         * Output ports keyed by port name, filled in validate from the block configuration and
         * later turned into output ports on the module reference.
         */
        private final OutputPortMap outputPorts = new OutputPortMap();

        /**
         * Construct a state instance for the specified block instance.
         * 
         * @param blockInstanceConfig the configuration for this instance of this block.
         */
        protected CallFlowBlockInstanceState(BlockManager blockMgr,
                                             FlowElementInfo flowElementInfo,
                                             Config blockInstanceConfig)
        {
            super(blockMgr,
                  flowElementInfo,
                  blockInstanceConfig);
        }

        /**
         * Validate the state of this block instance. That is, <ul> <li>validate the block configuration</li>
         * <li>if the called flow is valid and callable, create and validate the input and output ports mapped to its
         * exported endpoints</li> </ul> Any problems are added to <code>problems</code>.
         * 
         * @param problems
         */
        protected void validate(Set<String> inputPortNames,
                                Set<String> outputPortNames,
                                FlowValidationProblemList problems)
        {
            assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                                 "inputPortNames");
            assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                                  "outputPortNames");
            assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                           "problems");
            // Base validation runs first. When no expression evaluator is available the method
            // stops here, leaving the port maps empty and calledFlowConfig null; whatever problems
            // the base validation added stay in the list.
            super.validate(problems);
            if (getExprEval() == null) {
                return;
            }
            // Error baseline taken after the base validation, so the later checks abort only on
            // errors added from here on. Earlier errors still make createBlockInstanceState return
            // null, because it takes its own baseline before calling this method.
            int startProblemCount = problems.getErrorCount();
            // Evaluate the Substitution Variable transformations
            final List<TransformationConfig> tlist = getSubstitutionVariableTransformations();
            if (tlist != null) {
                for (TransformationConfig t : tlist) {
                    ConfigValue res;
                    // A null result skips the variable. Only results accepted by
                    // checkPrimitiveResultType are stored, as the string form of the unwrapped
                    // value, e.g. a number 42 becomes the text 42 and a boolean true becomes true.
                    if ((res = evaluateTransformation(t,
                                                      problems)) != null) {
                        if (checkPrimitiveResultType(res.valueType(),
                                                     t.getFieldName(),
                                                     problems)) {
                            // Add to the Properties for SubstitutingReader
                            getSvarValues().setProperty(t.getFieldName(),
                                                        res.unwrapped()
                                                           .toString());
                        }
                    }
                }
            }
            // Any error from evaluating the transformations stops validation here, so the resource
            // is never parsed with an incomplete set of substitution values.
            if (problems.getErrorCount() > startProblemCount) {
                // Could not properly compute the Substitution Variable values
                return;
            }

            // Retrieve a stream on the fully qualified flow name
            final InputStream resourceStream = getBlockManager().getClassLoader()
                                                                .getResourceAsStream(toResourcePath(getFullyQualifiedFlowResourceName()));
            // The fact that we are executing means there is a resource present with the name previously read by
            // CallFlowBlockMetaData.validate()
            assert resourceStream != null;

            // Parse the flow resource with the substitution variables applied. The resource stream is closed no
            // matter how we exit from this try block
            try (Reader inputStreamReader = new InputStreamReader(resourceStream)) {
                // The SubstitutingReader applies getSvarValues() to the resource text as it is
                // read, so the HOCON parser only sees substituted text; both readers are closed
                // before the finally block below runs.
                try (Reader reader = new SubstitutingReader(inputStreamReader,
                                                            getSvarValues(),
                                                            getFullyQualifiedFlowResourceName())) {
                    // Parse the contents of the flow resource
                    calledFlowConfig = new FlowConfig(ConfigUtils.parseReader(reader,
                                                                              BlockMessageBundle.CALL_FLOW_BLOCK_HOCON_SOURCE_FLAVOR,
                                                                              MessageFormat.format(BlockMessageBundle.CALL_FLOW_BLOCK_HOCON_SOURCE_DESC,
                                                                                                   getFullyQualifiedFlowResourceName())),
                                                      problems,
                                                      getBlockManager().getSchemaValidator());
                    // Errors added while parsing or schema-validating the called flow end
                    // validation; this return still passes through the finally that closes the
                    // resource stream.
                    if (problems.getErrorCount() > startProblemCount) {
                        return;
                    }
                }
            } catch (ConfigException | IOException e) {
                // A ConfigException from parsing or substitution, or an IOException from reading,
                // becomes a single BlockInvalidCalledFlow error carrying the exception text with
                // its stack trace. Validation then ends with calledFlowConfig left null, because
                // the assignment never completed.
                problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
                                                       ProblemType.BlockInvalidCalledFlow,
                                                       EntityType.Block,
                                                       getID(),
                                                       getFullyQualifiedFlowResourceName(),
                                                       LoggingHelpers.throwableToString(e,
                                                                                        true,
                                                                                        null)));
                return;
            } finally {
                // Runs on every exit from the try, including the early returns and the catch; a
                // failure to close is ignored because the flow has already been read or rejected
                // by then.
                try {
                    resourceStream.close();
                } catch (IOException ignore) {}
            }

            // Make sure the flow is "callable"
            if (calledFlowConfig.getExportedEndpoints() == null ||
                    calledFlowConfig.getExportedEndpoints().getInputs() == null ||
                    calledFlowConfig.getExportedEndpoints().getInputs().size() == 0) {
                // A flow counts as callable only when it exports at least one input endpoint. A
                // missing endpoints section, a null input list and an empty one are all rejected
                // the same way, before any unique ID is set or any port is created.
                problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
                                                       ProblemType.BlockInvalidCalledFlow,
                                                       EntityType.Block,
                                                       getID(),
                                                       getFullyQualifiedFlowResourceName(),
                                                       MessageFormat.format(BlockMessageBundle.CALL_FLOW_BLOCK_NOT_CALLABLE,
                                                                            getFullyQualifiedFlowResourceName())));
                return;
            }

            // Generate a unique ID for the called flow which represents this block instance
            calledFlowConfig.getIdentification()
                            .setUniqueID(String.format("%s_%s",
                                                       TypecheckUtils.toValidStreamBaseIdentifier(getFlowElementInfo().getFlowID()),
                                                       getFlowElementInfo().getFlowElementID()));

            // Validate all called flow input endpoints are mapped to an input port for this block. Create and validate
            // all corresponding input ports for this block.

            // Map<input-stream-name,required> <stream-name, isRequired>
            final Map<String, Boolean> exportedInputStreamNames = calledFlowConfig.getExportedEndpoints()
                                                                                  .getInputs()
                                                                                  .stream()
                                                                                  .collect(Collectors.toMap(endpoint -> endpoint.getStreamName(),
                                                                                                            endpoint -> endpoint.isRequired(),
                                                                                                            (existing,
                                                                                                             replacement) -> existing,
                                                                                                            LinkedHashMap::new));

            // The map built above is keyed by exported input stream name in export order; if two
            // endpoints share a stream name, the first one's required flag wins. Port definitions
            // come from the block configuration and may be absent altogether.
            final Map<String, ModuleBlockPortConfig> sourceInputPorts = ((CallFlowBlockMetaDataConfig) getConfig()).getInputPorts();
            // Holds the stream names bound by at least one configured port. It stays empty when no
            // input ports are configured, and then every required exported input is reported as
            // missing below.
            final Set<String> inputPortStreamNames = new HashSet<>();
            if (sourceInputPorts != null) {
                // Port numbers start at 1 and follow the configuration map's iteration order, e.g.
                // ports in and control become 1 and 2. Two ports may name the same stream; the
                // name set records that stream once.
                int nextPort = 1;
                for (Map.Entry<String, ModuleBlockPortConfig> ent : sourceInputPorts.entrySet()) {
                    inputPorts.put(ent.getKey(),
                                   new InputPort(ent.getValue(),
                                                 nextPort++));
                    inputPortStreamNames.add(ent.getValue().getStreamName());
                }

                // Check for ports defined for unknown endpoints
                inputPortStreamNames.stream()
                                    .filter(id -> !exportedInputStreamNames.containsKey(id))
                                    .forEach(id -> problems.add(new FlowValidationProblem(SeverityLevel.Error,
                                                                                          ProblemType.BlockInvalidCalledFlow,
                                                                                          EntityType.Block,
                                                                                          getID(),
                                                                                          null,
                                                                                          MessageFormat.format(BlockMessageBundle.CALL_FLOW_BLOCK_NO_SUCH_ENDPOINT,
                                                                                                               getFullyQualifiedFlowResourceName(),
                                                                                                               BlockMessageBundle.PORT_INPUT_TYPE,
                                                                                                               id))));
            }

            // Runs after the loop so the cardinality check sees every configured port, or none
            // when the configuration has no input ports; the input ports pass 1 as the first
            // bound.
            inputPorts.validatePortCardinality(1,
                                               -1,
                                               getID(),
                                               problems);

            // Check for required endpoints not mapped with a port
            exportedInputStreamNames.entrySet()
                                    .stream()
                                    .filter(entry -> entry.getValue().booleanValue() && !inputPortStreamNames.contains(entry.getKey()))
                                    .map(entry -> entry.getKey())
                                    .forEach(id -> problems.add(new FlowValidationProblem(SeverityLevel.Error,
                                                                                          ProblemType.BlockInvalidCalledFlow,
                                                                                          EntityType.Block,
                                                                                          getID(),
                                                                                          null,
                                                                                          MessageFormat.format(BlockMessageBundle.CALL_FLOW_BLOCK_MISSING_REQUIRED_ENDPOINT,
                                                                                                               getFullyQualifiedFlowResourceName(),
                                                                                                               BlockMessageBundle.PORT_INPUT_TYPE,
                                                                                                               id))));

            // Compares the configured input port names with the inputPortNames passed in,
            // reporting against this block instance's flow element ID.
            inputPorts.validatePortNames(inputPortNames,
                                         getFlowElementInfo().getFlowElementID(),
                                         problems);

            // Map<output-stream-name,required> <stream-name, isRequired>
            final Map<String, Boolean> exportedOutputStreamNames = calledFlowConfig.getExportedEndpoints()
                                                                                   .getOutputs()
                                                                                   .stream()
                                                                                   .collect(Collectors.toMap(endpoint -> endpoint.getStreamName(),
                                                                                                             endpoint -> endpoint.isRequired(),
                                                                                                             (existing,
                                                                                                              replacement) -> existing,
                                                                                                             LinkedHashMap::new));

            // Same scheme as for inputs: the map above keeps export order and the first required
            // flag per output stream name. Output ports are numbered from 1 on their own,
            // independent of the input port numbers.
            final Map<String, ModuleBlockPortConfig> sourceOutputPorts = ((CallFlowBlockMetaDataConfig) getConfig()).getOutputPorts();
            final Set<String> outputPortStreamNames = new HashSet<>();
            if (sourceOutputPorts != null) {
                int nextPort = 1;
                for (Map.Entry<String, ModuleBlockPortConfig> ent : sourceOutputPorts.entrySet()) {
                    outputPorts.put(ent.getKey(),
                                    new OutputPort(ent.getValue(),
                                                   nextPort++));

                    outputPortStreamNames.add(ent.getValue().getStreamName());
                }

                // Check for ports defined for unknown endpoints
                outputPortStreamNames.stream()
                                     .filter(id -> !exportedOutputStreamNames.containsKey(id))
                                     .forEach(id -> problems.add(new FlowValidationProblem(SeverityLevel.Error,
                                                                                           ProblemType.BlockInvalidCalledFlow,
                                                                                           EntityType.Block,
                                                                                           getID(),
                                                                                           null,
                                                                                           MessageFormat.format(BlockMessageBundle.CALL_FLOW_BLOCK_NO_SUCH_ENDPOINT,
                                                                                                                getFullyQualifiedFlowResourceName(),
                                                                                                                BlockMessageBundle.PORT_OUTPUT_TYPE,
                                                                                                                id))));
            }

            // Output ports pass -1 for both cardinality bounds, where the input ports passed 1 as
            // the first; like the input check, it runs only after all output ports are added.
            outputPorts.validatePortCardinality(-1,
                                                -1,
                                                getID(),
                                                problems);

            // Check for required endpoints not mapped with a port
            exportedOutputStreamNames.entrySet()
                                     .stream()
                                     .filter(entry -> entry.getValue().booleanValue() && !outputPortStreamNames.contains(entry.getKey()))
                                     .map(entry -> entry.getKey())
                                     .forEach(id -> problems.add(new FlowValidationProblem(SeverityLevel.Error,
                                                                                           ProblemType.BlockInvalidCalledFlow,
                                                                                           EntityType.Block,
                                                                                           getID(),
                                                                                           null,
                                                                                           MessageFormat.format(BlockMessageBundle.CALL_FLOW_BLOCK_MISSING_REQUIRED_ENDPOINT,
                                                                                                                getFullyQualifiedFlowResourceName(),
                                                                                                                BlockMessageBundle.PORT_OUTPUT_TYPE,
                                                                                                                id))));

            // Output port names are checked against outputPortNames. An error added anywhere in
            // this method makes createBlockInstanceState discard this state, so
            // createInstanceBoxIRs never sees a partly built one from that path.
            outputPorts.validatePortNames(outputPortNames,
                                          getFlowElementInfo().getFlowElementID(),
                                          problems);

        }

        /**
         * Get the substitution variable values for this block instance.
         * 
         * @return the substitution variable values for this block instance.
         */
        protected Properties getSvarValues()
        {
            return svarValues;
        }

        @Override
        public InputPortMap getInputPorts()
        {
            return inputPorts;
        }

        @Override
        public OutputPortMap getOutputPorts()
        {
            return outputPorts;
        }

        /**
         * Input and output edges both attach to the one module reference box, so this method and
         * getOutputBoxIR return null until createInstanceBoxIRs has run.
         */
        @Override
        public BoxIr getInputBoxIR()
        {
            return moduleRefIR;
        }

        @Override
        public BoxIr getOutputBoxIR()
        {
            return moduleRefIR;
        }

        /**
         * Builds the called flow as a module of its own and inserts a reference to it into the
         * calling application. It copies the called application's input stream schemas onto the
         * matching input ports and registers its IR text under moduleName. It then creates a
         * module reference box with one port per configured port, relying on a prior successful
         * validate for calledFlowConfig and its unique ID.
         */
        @Override
        public void createInstanceBoxIRs(IRManager irMgr,
                                         FlowValidationProblemList problems)
        {
            assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                        "irMgr");
            assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                           "problems");
            // Only errors raised while building the FlowModule stop this method early.
            int startProblemCount = problems.getErrorCount();

            // The same module name is used for the resolver and for the module reference, so both
            // refer to the one generated module for this block instance.
            final String moduleName = String.format(CALLED_FLOW_MODULE_NAME_TEMPLATE,
                                                    calledFlowConfig.getIdentification().getUniqueID());
            final FlowModule calledFlowModule = new FlowModule(calledFlowConfig,
                                                               getBlockManager(),
                                                               moduleName,
                                                               irMgr,
                                                               problems);
            // On errors the method returns before any resolver or box is created, leaving
            // moduleRefIR null.
            if (problems.getErrorCount() > startProblemCount) {
                return;
            }

            // Set the tuple schema for each input port
            for (Map.Entry<String, InputPort> ent : inputPorts.entrySet()) {

                final InputPort inputPort = ent.getValue();

                // Linear search of the called application's input streams for the port's stream
                // name. The first match sets the port's tuple schema; a port whose stream is not
                // found keeps whatever schema it already had.
                for (Stream stream : calledFlowModule.getEventFlowApplication()
                                                     .getInputStreams()) {
                    if (stream.getName()
                              .equals(inputPort.getStreamName())) {
                        inputPort.setTupleSchema(stream.getSchema());
                        break;
                    }
                }

            }

            // Get the IR for the called flow application and register a module resolver for it
            final String calledFlowAppText = calledFlowModule.getEventFlowApplication()
                                                             .getAppIrXML();
            // Registers the called application's IR XML on the app parse context under a name
            // built from the unique ID, so moduleName can be resolved from memory when the module
            // reference is created below.
            final String resolverName = MessageFormat.format(BlockMessageBundle.CALL_FLOW_BLOCK_MODULE_RESOLVER_DESC,
                                                             calledFlowConfig.getIdentification()
                                                                             .getUniqueID());
            final ModuleResolver resolver = new MemoryModuleResolver(moduleName,
                                                                     calledFlowAppText);
            irMgr.getModule()
                 .getAppParseContext()
                 .appendModuleResolver(resolverName,
                                       resolver);
            // Finally create the module reference IR for the block instance
            moduleRefIR = irMgr.createModuleRefIR(getFlowElementInfo().getFlowElementID(),
                                                  moduleName,
                                                  getFlowElementInfo());

            // Construct input and output ports for the module reference
            inputPorts.entrySet()
                      .stream()
                      .forEach(entry -> irMgr.addInputPort(moduleRefIR,
                                                           entry.getKey(),
                                                           entry.getValue().getPortNumber(),
                                                           entry.getValue().getStreamName()));

            // The input ports above and the output ports here carry the port number assigned in
            // validate and the called flow's stream name. Each output also gets a stream name
            // built from the flow element ID and the port name, e.g. element call1 with port
            // result gives out:call1_result.
            outputPorts.entrySet()
                       .stream()
                       .forEach(entry -> irMgr.addOutputPort(moduleRefIR,
                                                             entry.getKey(),
                                                             entry.getValue().getPortNumber(),
                                                             entry.getValue().getStreamName(),
                                                             String.format("out:%s_%s",
                                                                           getFlowElementInfo().getFlowElementID(),
                                                                           entry.getKey())));

        }

        /**
         * Reads the output streams of the module reference and returns each output port's schema
         * keyed by port name, also setting that schema on the module reference at the port's
         * number. moduleRefIR is dereferenced, so this must follow createInstanceBoxIRs.
         */
        @Override
        public SchemaMap getInstanceOutputSchemas(IRManager irMgr,
                                                  FlowValidationProblemList problems)
        {
            assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                        "module");
            assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                           "problems");

            // Get the list of output streams on the module reference generated for this block instance.
            // A 'null' result means the output streams could not be obtained.
            Stream[] outputStreams = irMgr.getOutputStreamsForModuleReference(moduleRefIR,
                                                                              FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
                                                                              FlowValidationProblem.EntityType.BlockInstance,
                                                                              moduleRefIR.name()
                                                                                                  .get(),
                                                                              problems);
            // A null array means the output streams could not be obtained; null is returned rather
            // than a partial schema map.
            if (outputStreams == null) {
                return null;
            }

            // Keyed by output port name; a port whose stream name matches no output stream is left
            // out of the map and gets no schema set on the module reference.
            SchemaMap outputSchemaMap = new SchemaMap();
            // Iterate over the output ports, setting the schema of the output stream with the
            // port's stream name
            for (Map.Entry<String, OutputPort> ent : outputPorts.entrySet()) {
                String portName = ent.getKey();
                OutputPort outputPort = ent.getValue();
                int portNumber = outputPort.getPortNumber();
                // If this assert fails then program logic error; if a port on this instance
                // specifies the port number of an output edge, there should be an output stream
                // for that edge on the module.
                int portIndex = portNumber - 1;
                assert portIndex <= outputStreams.length;
                // Matches by stream name rather than by position, so the order of outputStreams
                // need not follow the port numbers.
                for (Stream stream : outputStreams) {
                    if (outputPort.getStreamName()
                                  .equals(stream.getName())) {
                        irMgr.setStreamSchema(moduleRefIR,
                                              portNumber,
                                              stream.getSchema());
                        outputSchemaMap.put(portName,
                                            stream.getSchema());
                    }
                }
            }
            return outputSchemaMap;
        }
    }

    /**
     * Construct a call flow block instance with specified ID and config.
     * 
     * @param id block ID
     * @param config call flow block configuration
     */
    CallFlowBlockMetaData(final String id,
                          final CallFlowBlockMetaDataConfig config)
    {
        super(id,
              config);
    }

    /**
     * Dotted flow name from the block configuration, e.g. a.b.Sub; toResourcePath turns it into
     * the class-loader path used by both validate methods.
     */
    String getFullyQualifiedFlowResourceName()
    {
        return ((CallFlowBlockMetaDataConfig) getConfig()).getFullyQualifiedFlowResourceName();
    }

    /**
     * Returns null when the configuration defines no substitution variables, which is why every
     * caller checks for null.
     */
    List<TransformationConfig> getSubstitutionVariableTransformations()
    {
        return ((CallFlowBlockMetaDataConfig) getConfig()).getSubstitutionVariableTransformations();
    }

    /**
     * Adds each substitution variable expression to the set returned by the base class, so those
     * expressions are declared with the block's other transformation expressions. An expression
     * equal to one already present collapses into it, since the result is a Set.
     */
    @Override
    protected Set<String> getTransformationExpressions()
    {
        final Set<String> exprs = super.getTransformationExpressions();
        // Add all substitution variable transformation expressions
        final List<TransformationConfig> substitutionVariableTransformations = getSubstitutionVariableTransformations();
        if (substitutionVariableTransformations != null) {
            substitutionVariableTransformations.stream()
                                               .forEach(svt -> exprs.add(svt.getExpression()));
        }
        return exprs;
    }

    /**
     * Block-level check that only opens the called flow resource to confirm it exists and then
     * closes it again. The instance-level validate depends on this check and merely asserts that
     * the stream is non-null instead of reporting a problem.
     */
    @Override
    protected void validate(final BlockManager mgr,
                            final FlowValidationProblemList problems)
    {
        super.validate(mgr,
                       problems);
        final InputStream resourceStream = mgr.getClassLoader()
                                              .getResourceAsStream(toResourcePath(getFullyQualifiedFlowResourceName()));
        if (resourceStream == null) {
            problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
                                                   ProblemType.BlockInvalidCalledFlow,
                                                   EntityType.Block,
                                                   getID(),
                                                   getFullyQualifiedFlowResourceName(),
                                                   MessageFormat.format(BlockMessageBundle.CALL_FLOW_BLOCK_NO_SUCH_FLOW,
                                                                        getFullyQualifiedFlowResourceName())));
        } else {
            try {
                resourceStream.close();
            } catch (IOException ignore) {}
        }
    }

    @Override
    public String getType()
    {
        return CallFlowBlockMetaDataConfig.CALL_FLOW_TYPE;
    }

    /**
     * Builds and validates a state for one use of this block. Only errors added during
     * state.validate decide the outcome; warnings do not count.
     */
    @Override
    public BlockInstanceState createBlockInstanceState(BlockManager blockMgr,
                                                       FlowElementInfo flowElementInfo,
                                                       Set<String> inputPortNames,
                                                       Set<String> outputPortNames,
                                                       Config blockInstanceConfig,
                                                       FlowValidationProblemList problems)
    {
        assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                       "blockMgr");
        assert flowElementInfo != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                              "flowElementInfo");
        assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                             "inputPortNames");
        assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                              "outputPortNames");
        assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
                                                       "problems");
        CallFlowBlockInstanceState state = new CallFlowBlockInstanceState(blockMgr,
                                                                          flowElementInfo,
                                                                          blockInstanceConfig);
        int startProblemCount = problems.getErrorCount();
        state.validate(inputPortNames,
                       outputPortNames,
                       problems);
        // E.g. 2 errors before validation and 3 after gives null; equal counts return the
        // validated state.
        return startProblemCount < problems.getErrorCount() ? null : state;
    }

    /**
     * Return the resource path for a fully qualified flow name. Resources are looked up by calling
     * <code>ClassLoader.getResourceAsStream()</code> and require '/'-separated path names while flow names are
     * '.'-separated. The <code>.conf</code> extension is appended to the path.
     * 
     * @param flowFQN fully qualified flow name
     * @return the resource path that corresponds to <code>flowFQN</code>
     */
    private String toResourcePath(String flowFQN)
    {
        // E.g. the flow name a.b.Sub gives the resource path a/b/Sub.conf.
        return flowFQN.replace('.',
                               '/') + ".conf";
    }

}
