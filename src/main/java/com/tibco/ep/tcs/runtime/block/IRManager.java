package com.tibco.ep.tcs.runtime.block;

import static com.tibco.ep.tcs.runtime.RuntimeMessageBundle.TCS_NULL_VALUE;

import com.streambase.sb.Schema;
import com.streambase.sb.SchemaUtil;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.eventflow.EventFlowApplication;
import com.streambase.sb.ir.AppIr;
import com.streambase.sb.ir.BaseOperatorOrRefIr;
import com.streambase.sb.ir.BoxIr;
import com.streambase.sb.ir.ErrorInputStreamIr;
import com.streambase.sb.ir.ErrorOutputStreamIr;
import com.streambase.sb.ir.InputPortIr;
import com.streambase.sb.ir.InputStreamIr;
import com.streambase.sb.ir.ModuleRefIr;
import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.OutputPortIr;
import com.streambase.sb.ir.OutputStreamIr;
import com.streambase.sb.ir.SchemaIr;
import com.streambase.sb.operator.TypecheckException;
import com.streambase.sb.runtime.ModuleReference;
import com.streambase.sb.runtime.Operator;
import com.streambase.sb.runtime.Stream;
import com.streambase.sb.util.LocatedString;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.EntityType;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.ProblemType;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.SeverityLevel;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TypecheckUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IR manager, facade for the IR.
 */
public class IRManager
{
	/**
	 * Encapsulates ownership info for a particular box IR (flow element and port).
	 */
	public class BoxIROwnerInfo
	{
		/** The flow element on whose behalf this box is added to the IR */
		private final FlowElementInfo flowElementInfo;
		/** Mapping of IR port numbers to TCS port names */
		private final Map<Integer, String> inputPortInfo = new HashMap<>();

		/** Create a box IR owner info with the given flow element.
		 * @param flowElementInfo  A flow element <strong>(must not be {@code null})</strong>. */
		BoxIROwnerInfo(FlowElementInfo flowElementInfo)
		{
			// Must not be null, since the getter promises a non-null result and no check is made
			// here.
			this.flowElementInfo = flowElementInfo;
		}
		
		/** Returns the flow element info.
		 * @return A flow element info (will not be {@code null}). */
		public FlowElementInfo getFlowInfo()
		{
			return flowElementInfo;
		}
		
		/** Add info for an input port on this box IR.
		 * @param portName  A TCS input port name; may be {@code null}. 
		 * @param portNumber A one-based port number.  */
		public void addInputPortInfo(String portName, int portNumber)
		{
			// A second call with the same port number replaces the earlier name. A null port name
			// is stored as is, so a lookup cannot tell a null name from a missing port.
			inputPortInfo.put(portNumber, portName);
		}
		
		/** Returns the TCS input port name for a port number. 
		 * @param portNumber The port number.
		 * @return A TCS input port name; will be {@code null} if the port has no port info. */
		public String getInputPortNameForNumber(int portNumber)
		{
			return inputPortInfo.get(portNumber);
		}
	}

	/** The application IR to which to add nodes */
	private final AppIr app;
	/** The application to which nodes in the IR will be added */
	private final EventFlowApplication module;
	/** The IR ownership map (key: IR box (ModuleRef, Operator) or stream (InputStream, ErrorInputStream, ErrorOutputStream, OutputStream) name) */
	private final Map<String, BoxIROwnerInfo> ownerInfo = new HashMap<>();
	
	/** Map of flow ID to registered IRManager */
	private static Map<String, IRManager> registeredManagers = new HashMap<>();
	
	/* Debug logger. */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(IRManager.class);
    
	
	/** Registers an IR manager for a particular flow ID.
	 * @param flowID An identifier for a compiled flow in a plan; <strong>(must not be {@
	 *               code null})</strong>.
	 * @param mgr The IR manager for the flow; <strong>(must not be {@code null})</strong>.
	 */
	public static void registerManager(String flowID, IRManager mgr)
	{
		// Only checked when assertions are enabled. Registering a second manager under the same
		// flow ID replaces the first.
		assert flowID != null : MessageFormat.format(TCS_NULL_VALUE, "flowID");
		assert mgr != null : MessageFormat.format(TCS_NULL_VALUE, "mgr");
		// The registry is static, so a manager stays reachable until its flow ID is cleared.
		registeredManagers.put(flowID, mgr);
	}
	
	/** Unregisters all IR managers. */
	public static void clearAllRegisteredManagers()
	{
		registeredManagers.clear();
	}

	/** Unregisters an IR manager for a particular flow ID.
	 * @param flowID An identifier for a compiled flow in a plan; <strong>(must not be {@
	 *               code null})</strong>.
	 */
	public static void clearRegisteredManager(String flowID)
	{
		assert flowID != null : MessageFormat.format(TCS_NULL_VALUE, "flowID");
		registeredManagers.remove(flowID);
	}

	/** Returns an IR manager for a particular flow ID (which should have
	 *  been given to {@link #registerManager(String, IRManager)} earlier).
	 * @param flowID An identifier for a compiled flow in a plan.
	 * @return The IR manager for the flow; may be {@code null} if no IR 
	 *         manager was registered with the given ID. 
	 */
	public static IRManager getRegisteredManager(String flowID)
	{
		return registeredManagers.get(flowID);
	}
	
	/** Creates an IR manager with an IR app and module.
	 * @param app  An IR app; <strong>(must not be {@code null})</strong>.
	 * @param module  A module; <strong>(must not be {@code null})</strong>.
	 */
	public IRManager(AppIr app, EventFlowApplication module)
	{
		assert app != null : MessageFormat.format(TCS_NULL_VALUE, "app");
		assert module != null : MessageFormat.format(TCS_NULL_VALUE, "module");
		this.app = app;
		this.module = module;
	}
	
	/**
	 * Return the EventFlowApplication object for the IR.
	 * @return An EventFlowApplication.
	 */
	public EventFlowApplication getModule()
	{
		return module;
	}
	
	/**
	 * Returns the IR owner info object associated with a specific IR (module
	 * ref, operator, or stream).
	 * @param boxIRName  The IR name; may be {@code null}
	 * @return  The IR owner info object, or {@code null} if the name was null,
	 *          does not exist, or was not created via this manager.
	 */
	public BoxIROwnerInfo getOwnerInfo(String boxIRName)
	{
		return ownerInfo.get(boxIRName);
	}
	
	/** Adds a module ref. to the IR.
	 * @param boxName  An IR name for the box; <strong>(must not be {@code null})</strong>.
	 * @param moduleName  The name of the logical module to which the ref. refers; <strong>(must
	 *                    not be {@code null})</strong>.
	 * @param flowElementInfo  Info for the flow element for which this ref. is being created;
	 *                         <strong>(must not be {@code null})</strong>.
	 * @return The added module reference IR.
	 */
	public ModuleRefIr createModuleRefIR(String boxName, String moduleName,
			FlowElementInfo flowElementInfo)
	{
		assert boxName != null : MessageFormat.format(TCS_NULL_VALUE, "boxName");
		assert moduleName != null : MessageFormat.format(TCS_NULL_VALUE, "moduleName");
		assert flowElementInfo != null : MessageFormat.format(TCS_NULL_VALUE, "flowElementInfo");
		// The box name is the key for its owner info. addInputPort later finds that entry through
		// the IR's name, so this name and the IR name must be the same.
		ModuleRefIr moduleRef = new ModuleRefIr(app, boxName, moduleName);
		app.moduleRefs().add(moduleRef);
		// Boxes and streams share one owner map keyed by name. A later element with the same name,
		// of any kind, replaces this entry.
		ownerInfo.put(boxName, new BoxIROwnerInfo(flowElementInfo));
		DEBUG_LOGGER.trace("added module ref IR with name {} to IR manager", moduleName);
		return moduleRef;
	}
	
	/** 
	 * Creates an operator IR.
	 * @param name The name of the operator. <strong>(must not be {@code null}).</strong>
	 * @param type The type name of the operator. <strong>(must not be {@code null})</strong>.
	 * @param flowElementInfo  Info for the flow element for which this IR is being created;
	 *                         <strong>(must not be {@code null})</strong>.
	 * @return An IR node representing the operator.
	 */
	public OperatorIr createOperatorIR(String name, String type,
			FlowElementInfo flowElementInfo)
	{
		assert name != null : MessageFormat.format(TCS_NULL_VALUE, "name");
		assert type != null : MessageFormat.format(TCS_NULL_VALUE, "type");
		assert flowElementInfo != null : MessageFormat.format(TCS_NULL_VALUE, "flowElementInfo");
		// The owner entry below is keyed by the same string given as the operator name, so
		// addInputPort can find it.
		OperatorIr op = OperatorIr.createNew(app, LocatedString.wrap(name, app),
				LocatedString.wrap(type, app));
		app.operators().add(op);
		ownerInfo.put(name, new BoxIROwnerInfo(flowElementInfo));
		DEBUG_LOGGER.trace("added operator IR with name {} and type {} to IR manager", name, type);
		return op;
	}
	
	/** Creates an input stream IR
	 * @param name The name of the stream. <strong>(must not be {@code null})</strong>.
	 * @param tupleSchema The schema for the stream. <strong>(must not be {@code null})</strong>.
	 * @param flowElementInfo  Info for the flow element for which this IR is being created;
	 *                         <strong>(must not be {@code null})</strong>.
	 * @return An IR node representing the input stream.
	 */
	public InputStreamIr createInputStreamIR(String name, Schema tupleSchema,
			FlowElementInfo flowElementInfo)
	{
		assert name != null : MessageFormat.format(TCS_NULL_VALUE, "name");
		assert tupleSchema != null : MessageFormat.format(TCS_NULL_VALUE, "schema");
		assert flowElementInfo != null : MessageFormat.format(TCS_NULL_VALUE, "flowElementInfo");
		InputStreamIr inputStream = new InputStreamIr(app);
		inputStream.name().set(name);
		inputStream.schemaRef().setSchemaIr(new SchemaIr(tupleSchema));
		app.inputStreams().add(inputStream);
		ownerInfo.put(name, new BoxIROwnerInfo(flowElementInfo));
		DEBUG_LOGGER.trace("added input stream IR with name {} to IR manager", name);
		return inputStream;
	}
	
	/** Creates an error input stream IR
	 * @param name The name of the stream. <strong>(must not be {@code null})</strong>.
	 * @param flowElementInfo  Info for the flow element for which this IR is being created;
	 *                         <strong>(must not be {@code null})</strong>.
	 * @return An IR node representing the error input stream.
	 */
	public ErrorInputStreamIr createErrorInputStreamIR(String name,
			FlowElementInfo flowElementInfo)
	{
		assert name != null : MessageFormat.format(TCS_NULL_VALUE, "name");
		assert flowElementInfo != null : MessageFormat.format(TCS_NULL_VALUE, "flowElementInfo");
		ErrorInputStreamIr errorInputStream = new ErrorInputStreamIr(app);
		errorInputStream.name().set(name);
		// The app holds a single error input stream, so calling this again replaces the earlier
		// one in the app. Each name still gets its own owner entry.
		app.setErrorInputStream(errorInputStream);
		ownerInfo.put(name, new BoxIROwnerInfo(flowElementInfo));
		DEBUG_LOGGER.trace("added error input stream IR with name {} to IR manager", name);
		return errorInputStream;
	}

	/** Creates an error output stream IR
	 * @param name The name of the stream. <strong>(must not be {@code null})</strong>.
	 * @param flowElementInfo  Info for the flow element for which this IR is being created;
	 *                         <strong>(must not be {@code null})</strong>.
	 * @return An IR node representing the error output stream.
	 */
	public ErrorOutputStreamIr createErrorOutputStreamIR(String name,
			FlowElementInfo flowElementInfo)
	{
		assert name != null : MessageFormat.format(TCS_NULL_VALUE, "name");
		assert flowElementInfo != null : MessageFormat.format(TCS_NULL_VALUE, "flowElementInfo");
		ErrorOutputStreamIr errorOutputStream = new ErrorOutputStreamIr(app);
		errorOutputStream.name().set(name);
		app.errorOutputStreams().add(errorOutputStream);
		ownerInfo.put(name, new BoxIROwnerInfo(flowElementInfo));
		DEBUG_LOGGER.trace("added error output stream IR with name {} to IR manager", name);
		return errorOutputStream;
	}
	
	/** Creates an output stream IR
	 * @param name The name of the stream. <strong>(must not be {@code null})</strong>.
	 * @param flowElementInfo  Info for the flow element for which this IR is being created;
	 *                         <strong>(must not be {@code null})</strong>.
	 * @return An IR node representing the output stream.
	 */
	public OutputStreamIr createOutputStreamIR(String name,
			FlowElementInfo flowElementInfo)
	{
		assert name != null : MessageFormat.format(TCS_NULL_VALUE, "name");
		assert flowElementInfo != null : MessageFormat.format(TCS_NULL_VALUE, "flowElementInfo");
		OutputStreamIr outputStream = new OutputStreamIr(app);
		outputStream.name().set(name);
		app.outputStreams().add(outputStream);
		ownerInfo.put(name, new BoxIROwnerInfo(flowElementInfo));
		DEBUG_LOGGER.trace("added output stream IR with name {} to IR manager", name);
		return outputStream;
	}

	/** Adds an input port to an IR.
	 * @param boxIR  An IR node belonging to a module ref. or operator; <strong>(must not be {@code
	 *               null})</strong>.
	 * @param tcsPortName  A TCS port name, recorded in the box's {@code BoxIROwnerInfo} object;
	 *                     may be {@code null}.
	 * @param portNumber  A one-based port number.
	 * @param calledModuleInputStreamName  For an IR belonging to a module ref., the path to an
	 *                                     input stream of the logical module being called; for
	 *                                     an IR belonging to an operator (or if the IR belongs to
	 *                                     a module ref., but a stream name is not known), {@code
	 *                                     null}.
	 */
	public void addInputPort(BaseOperatorOrRefIr boxIR, String tcsPortName, int portNumber, 
			String calledModuleInputStreamName)
	{
		assert boxIR != null : MessageFormat.format(TCS_NULL_VALUE, "boxIR");
		InputPortIr inputPortIR = boxIR.inputPorts().newListMember();
		// Ports are looked up elsewhere at index portNumber - 1. Ports must therefore be added in
		// ascending order starting at 1, so port 2 is the second member added.
		inputPortIR.port1Based().set(portNumber);
		if (calledModuleInputStreamName != null) {
			inputPortIR.name().set(calledModuleInputStreamName);
			DEBUG_LOGGER.trace("added input port with TCS name {}, number {}, and called module input stream path {} "
					+ "to IR with name {}",
                    tcsPortName == null ? "[none]" : tcsPortName, portNumber, calledModuleInputStreamName,
                    boxIR.name().get());
		} else {
			DEBUG_LOGGER.trace("added input port with TCS name {} and number {} to IR with name {}",
					tcsPortName, portNumber, boxIR.name().get());
		}
		// The port is added to the IR before the owner lookup below. If that lookup fails, the IR
		// has already been changed.
		boxIR.inputPorts().add(inputPortIR);
        // The box must come from createModuleRefIR or createOperatorIR on this manager. Otherwise
        // there is no owner entry, and the assertion fails, or a NullPointerException is thrown
        // when assertions are off.
        BoxIROwnerInfo ownerInfo = getOwnerInfo(boxIR.name().get());
		assert ownerInfo != null;
        // The TCS name is recorded against the same one-based number set on the IR port. This lets
        // getInputPortNameForNumber map an IR port back to its TCS name.
        ownerInfo.addInputPortInfo(tcsPortName, portNumber);
	}

	/** Adds an output port to an IR with a specific stream name.
	 * @param boxIR  An IR node belonging to a module ref. or operator; <strong>(must not be {@code
	 *               null})</strong>.
	 * @param tcsPortName  A TCS port name, used for logging; may be {@code null}.
	 * @param portNumber  A one-based port number.
	 * @param calledModuleOutputStreamName  For an IR belonging to a module ref., the path to an
	 *                                      output stream of the logical module being called; for
	 *                                      an IR belonging to an operator (or if the IR belongs to
	 *                                      a module ref., but a stream name is not known), {@code
	 *                                      null}.
	 * @param streamName  The name of the stream to be connected to this output port; <strong>(must
	 *                    not be {@code null})</strong>.
	 */
	public void addOutputPort(BaseOperatorOrRefIr boxIR, String tcsPortName, int portNumber,
	          String calledModuleOutputStreamName, String streamName)
	{
		assert boxIR != null : MessageFormat.format(TCS_NULL_VALUE, "boxIR");
		assert streamName != null : MessageFormat.format(TCS_NULL_VALUE, "streamName");
		OutputPortIr outputPortIR = boxIR.outputPorts().newListMember();
		// The number must match the list position (number - 1), because connectIRs and
		// setStreamSchema index the list that way.
		outputPortIR.port1Based().set(portNumber);
		if (calledModuleOutputStreamName != null) {
			outputPortIR.name().set(calledModuleOutputStreamName);
	        DEBUG_LOGGER.trace("added output port with TCS name {}, number {}, called module output stream path {}, "
	        		+ "and stream {} to IR with name {}", tcsPortName == null ? "[none]" : tcsPortName, portNumber,
	        		calledModuleOutputStreamName, streamName, boxIR.name().get());
		}
		// Every output port is bound to a named stream. connectIRs copies this name onto
		// downstream input ports.
		outputPortIR.stream().set(streamName);
		boxIR.outputPorts().add(outputPortIR);
	}
	
	/** Connects two IRs.
	 * @param fromBlockInstanceID  The ID of the source block instance, used when reporting
	 *                             problems; <strong>(must not be {@code null})</strong>.
	 * @param from  The source IR; <strong>(must not be {@code null})</strong>.
	 * @param fromPort  If 'from' is a BaseOperatorOrRefIr, the output port number from which to
	 *                  connect to the IR's destination; otherwise, ignored.
	 * @param to  The destination IR; <strong>(must not be {@code null})</strong>.
	 * @param toPort  If 'to' is a BaseOperatorOrRefIr, the input port number from which to
	 *                connect the IR to the source; otherwise, ignored.
	 * @param problems A problem list to which problems can be added; <strong>(must not
	 *                 be {@code null})</strong>.  May be mutated by this call. 
	 * @return {@code true} if the IRs were connected, or {@code false} otherwise (i.e., a problem
	 *         was encountered, in which case problems will have had an element added). 
	 */
	public boolean connectIRs(String fromBlockInstanceID, BoxIr from, int fromPort, BoxIr to, int toPort,
			FlowValidationProblemList problems)
	{
		assert fromBlockInstanceID != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "fromBlockInstanceID");
		assert from != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "from");
		assert to != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "to");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		
		if (to instanceof BaseOperatorOrRefIr) {
			// The list is zero-based and port numbers are one-based, so input port 1 is element 0.
			// A number past the added ports throws rather than adding a problem.
			InputPortIr inputPort = ((BaseOperatorOrRefIr)to).inputPorts().get(toPort - 1);
			if (from instanceof BaseOperatorOrRefIr) {
				OutputPortIr outputPort = ((BaseOperatorOrRefIr)from).outputPorts()
						.get(fromPort - 1);
				// Reuses the stream already bound to the source's output port by addOutputPort.
				// Source and destination then share a single named stream.
				inputPort.stream().set(outputPort.stream());
				DEBUG_LOGGER.trace("connecting IR {} output port {} to IR {} input port {}",
						from.getName(), fromPort, to.getName(), toPort);
			} else {
				// The source is a stream, so the input port reads it by name
				inputPort.stream().set(from.getName());
				DEBUG_LOGGER.trace("connecting input stream {} to IR {} input port {}",
				          from.getName(), to.getName(), toPort);
			}
		} else {
			// Both ends are streams here. Stream-to-stream edges are the only case reported as a
			// problem rather than wired.
			if (!(from instanceof BaseOperatorOrRefIr)) {
				problems.add(new FlowValidationProblem(SeverityLevel.Error, ProblemType.GraphError,
						EntityType.BlockInstance, fromBlockInstanceID, null,
						MessageFormat.format(BlockMessageBundle.EDGE_CANNOT_CONNECT,
								from.name().get(), to.name().get())));
				DEBUG_LOGGER.trace("illegal attempt to connect input stream {} to output stream {}",
				          from.getName(), to.getName());
				return false;
			}
			OutputPortIr outputPort = ((BaseOperatorOrRefIr)from).outputPorts().get(fromPort - 1);
			// Replaces the stream name given in addOutputPort with the output stream's name, so
			// the operator writes straight to that stream.
			outputPort.stream().set(to.getName());
			DEBUG_LOGGER.trace("connecting IR {} output port {} to output stream {}",
					from.getName(), fromPort, to.getName());
		}
		return true;
	}

	/** Using the typechecker, computes output schemas for an IR operator.
	 * @param operatorIR  An IR operator to typecheck; <strong>(must not be {@code null})</strong>.
	 * @param problemType The problem type for errors (see {@link
	 *                    FlowValidationProblem.ProblemType}); <strong>(must not be {@code null})</strong>.
	 * @param entityType The entity type for warnings (see {@link
	 *                   FlowValidationProblem.EntityType}); <strong>(must not be {@code null})</strong>.
	 * @param entityName The entity name for warnings; <strong>(must not be {@code null})</strong>.
	 * @param problems A problem list to which problems can be added; <strong>(must not 
	 *                 be {@code null})</strong>.  May be mutated by this call. 
	 * @return Any output schemas for the operator; may be {@code null} if there is an error.
	 */
	public Schema[] getOutputSchemasForOperator(OperatorIr operatorIR,
			ProblemType problemType, EntityType entityType, String entityName,
			FlowValidationProblemList problems)
	{
		assert operatorIR != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "operatorIR");
		assert problemType != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problemType");
		assert entityType != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "entityType");
		assert entityName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "entityName");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		
		// Typechecking reports problems into the module's shared error list, not by throwing. The
		// list is read and cleared below.
		Operator op = EventFlowApplication.createAndTypecheckOperator(
				module, operatorIR, null, module.getModuleParseContext());
		
		// Warnings are copied before errors, so in the problem list warnings come ahead of errors
		// for the same check.
		TypecheckUtils.addTypecheckWarnings(problemType, entityType, entityName,
				module.getErrors(), problems);
		boolean hasErrors = TypecheckUtils.addTypecheckErrors(problemType, entityType, entityName,
				module.getErrors(), problems);
		// Cleared even when there are errors, so the next typecheck on this module does not report
		// these entries again.
		module.getErrors().clear(); 
		if (hasErrors) {
			return null;
		}
		
		// Reached only when no errors were reported. The operator is then expected to carry
		// typecheck info.
		return op.getTypecheckInfo().getOutputSchemas();
	}
	
	/** Using the typechecker, computes output streams for a module ref IR.
	 * @param moduleRefIR  A module ref IR to typecheck; <strong>(must not be {@code null})</strong>.
	 * @param problemType The problem type for errors (see {@link
	 *                    FlowValidationProblem.ProblemType}); <strong>(must not be {@code null})</strong>.
	 * @param entityType The entity type for warnings (see {@link
	 *                   FlowValidationProblem.EntityType}); <strong>(must not be {@code null})</strong>.
     * @param entityName The entity name for warnings; <strong>(must not be {@code null})</strong>.
	 * @param problems A problem list to which problems can be added; <strong>(must not 
	 *                 be {@code null})</strong>.  May be mutated by this call. 
	 * @return The output streams for the reference, or {@code null} if those streams could not
	 *         be computed or the reference has no sub-application.
	 */
	public Stream[] getOutputStreamsForModuleReference(ModuleRefIr moduleRefIR, ProblemType problemType,
			EntityType entityType, String entityName, FlowValidationProblemList problems)
	{
		assert moduleRefIR != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "moduleRefIR");
		assert problemType != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problemType");
		assert entityType != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "entityType");
		assert entityName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "entityName");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		
		ModuleReference ref;
		try {
			// A reference that cannot be created is reported here, under the module ref's IR name
			// and as a block instance generate error. The given problem type, entity type and
			// entity name are not used on this path.
			ref = EventFlowApplication.createAndTypecheckModuleReference(module, moduleRefIR, null);
		} catch (StreamBaseException e) {
			problems.add(new FlowValidationProblem(SeverityLevel.Error,
					ProblemType.BlockInstanceGenerateError, EntityType.BlockInstance, 
					moduleRefIR.name().get(), null, LoggingHelpers.throwableToString(e, true, null)));
			return null;
		}
		
		// As in getOutputSchemasForOperator, the module's error list is cleared after it is read, so
		// the next typecheck does not report these entries again.
		TypecheckUtils.addTypecheckWarnings(problemType, entityType, entityName,
				module.getErrors(), problems);
		boolean hasErrors = TypecheckUtils.addTypecheckErrors(problemType, entityType, entityName,
				module.getErrors(), problems);
		module.getErrors().clear();
		if (hasErrors) {
			return null;
		}

		// A null sub-application gives the same null result as a typecheck error. The problem list
		// is what tells the two apart.
		if (ref.getSubApp() != null) {
			return ref.getSubApp().getOutputStreams(false);
		} else {
			return null;
		}
	}

	/** Returns the output schema for an input stream IR.
	 * @param inputStreamIR  An input stream IR; <strong>(must not be {@code null})</strong>.
	 * @return The input stream's schema. 
	 */
	public Schema getOutputSchemaForInputStream(InputStreamIr inputStreamIR)
	{
		assert inputStreamIR != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputStreamIR");
		
		// Registers the stream with the module as a side effect. Later module lookups of this
		// stream by name depend on it.
		module.addInputStream(inputStreamIR);
		// The schema was attached as a concrete SchemaIr in createInputStreamIR, so the null
		// schema provider is passed.
		return inputStreamIR.schemaRef().getSchema(SchemaUtil.NULL_SCHEMA_PROVIDER);
	}
	
	/** Returns the error output schema for an error input stream IR.
	 * @param errorInputStreamIR  An error input stream IR; <strong>(must not be {@code null})</strong>.
	 * @return The error schema. 
	 */
	public Schema getOutputSchemaForErrorInputStream(ErrorInputStreamIr errorInputStreamIR)
	{
		assert errorInputStreamIR != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "errorInputStreamIR");

		// The stream is added under the error input stream's located name and description, then
		// marked as the error stream.
		Stream errorStream = module.addStream(errorInputStreamIR.name().getLocated(),
				errorInputStreamIR.description().get());

		try {
			// A failure here is turned into an unchecked internal error rather than a validation
			// problem.
			errorStream.setErrorStream(true);
		} catch (TypecheckException e) {
			throw new InternalErrorException(e.getMessage(), e);
		}

		// The same fixed error schema is returned for every error input stream.
		return Schema.getErrorSchema();
	}
	
	/** Set the schema for the stream attached to the specified output port.
	 * @param boxIR  An IR node belonging to a module ref. or operator;
	 * <strong>(must not be {@code null})</strong>. 
	 * @param portNumber  The port whose stream should be set with the specified schema.
	 * @param tupleSchema  The schema to set; <strong>(must not be {@code null})</strong>.
	 */
	public void setStreamSchema(BaseOperatorOrRefIr boxIR, int portNumber,
			Schema tupleSchema)
	{
		assert boxIR != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "boxIR");
		assert tupleSchema != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "tupleSchema");
		// The stream name comes from the output port at index portNumber - 1. For port 1, that is
		// the first output port added by addOutputPort.
		String streamName = boxIR.outputPorts().get(portNumber - 1).stream().get();
		Stream stream = module.getStream(streamName);
		// The stream must already exist in the module, for example after typechecking the box that
		// feeds it. A missing stream is an internal error, not a validation problem.
		if (stream == null) {
			throw new InternalErrorException(MessageFormat.format(
					BlockMessageBundle.BLOCK_MISSING_STREAM, streamName));
		}
		try {
			stream.setSchema(tupleSchema);
		} catch (TypecheckException e) {
			throw new InternalErrorException(e);
		}
	}
}
