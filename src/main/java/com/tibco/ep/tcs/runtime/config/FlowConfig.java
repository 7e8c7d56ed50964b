/*
 * Models a whole flow: its identification, exported endpoints, block instances keyed by instance
 * ID, and the edges between them. It can be copied from an IFlow, built with chained setters, or
 * parsed from a Config after that Config is checked against the bundled flow schema. Each schema
 * problem is reported into a FlowValidationProblemList, tagged with the flow's ID. When validation
 * finds any error, parsing stops and every field stays null. fillMap serializes the parts into
 * nested maps by calling each part's own fillMap.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FlowConfig extends BaseConfig {

	/**
	 * Built once when the class initializes and shared by every validating constructor call.
	 */
	private static final SchemaReference FLOW_SCHEMA_REFERENCE;

	private static final String SCHEMA = "classpath:/com/tibco/ep/tcs/runtime/config/Flow.schema"; //$NON-NLS-1$

	private static final String BLOCK_INSTANCES_PROP = "blockInstances"; //$NON-NLS-1$

	private static final String EDGES_PROP = "edges"; //$NON-NLS-1$

	private static final String EXPORTED_ENDPOINTS_PROP = "exportedEndpoints"; //$NON-NLS-1$

	private static final String IDENTIFICATION_PROP = "identification"; //$NON-NLS-1$

	static {
		// A ValidationException here is rethrown as InternalErrorException, so a bad schema
		// reference makes class initialization fail instead of leaving the reference unset.
		try {
			FLOW_SCHEMA_REFERENCE = new SchemaReference(SCHEMA);
		} catch (ValidationException e) {
			throw new InternalErrorException(e);
		}
	}

	private IdentificationConfig identification;

	private ExportedEndpointsConfig exportedEndpoints;

	/**
	 * Keyed by block instance ID. The constructors and addBlockInstance create a LinkedHashMap, so
	 * iteration follows insertion order.
	 */
	private Map<String, BlockInstanceConfig> blockInstances;

	private List<EdgeConfig> edges;

	public FlowConfig() {
	}

	public FlowConfig(IFlow source) {
		assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source"); //$NON-NLS-1$
		IIdentification sourceIdentification = source.getIdentification();
		if (sourceIdentification != null) {
			identification = new IdentificationConfig(sourceIdentification);
		} else {
			identification = null;
		}
		IExportedEndpoints sourceExportedEndpoints = source.getExportedEndpoints();
		if (sourceExportedEndpoints != null) {
			exportedEndpoints = new ExportedEndpointsConfig(sourceExportedEndpoints);
		} else {
			exportedEndpoints = null;
		}
		Map<String, IBlockInstance> sourceBlockInstances = source.getBlockInstances();
		if (sourceBlockInstances != null) {
			// LinkedHashMap keeps the source map's iteration order. The merge function that keeps
			// the first value is only there to fit toMap's signature, since keys from one map's
			// entry set are already distinct.
			blockInstances = sourceBlockInstances.entrySet().stream()
					.collect(Collectors.toMap(ent -> ent.getKey(), ent -> new BlockInstanceConfig(ent.getValue()),
							(a, b) -> a, LinkedHashMap::new));
		} else {
			blockInstances = null;
		}
		IEdge[] sourceEdges = source.getEdges();
		if (sourceEdges != null) {
			edges = Arrays.stream(sourceEdges).map(e -> new EdgeConfig(e))
					.collect(Collectors.toCollection(ArrayList::new));
		} else {
			edges = null;
		}
	}

	public FlowConfig(Config config, FlowValidationProblemList problems, Validator validator) {
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config"); //$NON-NLS-1$
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$
		assert validator != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "validator"); //$NON-NLS-1$

		// The ID is read before validation so that problems can be labelled even when the config
		// fails the schema. A null ID is shown as "[unknown]" in those labels.
		String flowID = getIDFromConfig(config);

		ValidationResult res = validator.validate(config, FLOW_SCHEMA_REFERENCE);
		// Each schema problem becomes a flow problem: Error severity maps to Error and every other
		// severity to Warning, and the problem's origin and description are carried over.
		res.stream()
				.forEach(p -> problems.add(new FlowValidationProblem(
						p.getSeverityLevel() == ValidationProblem.SeverityLevel.Error
								? FlowValidationProblem.SeverityLevel.Error
								: FlowValidationProblem.SeverityLevel.Warning,
						FlowValidationProblem.ProblemType.FlowInvalidMetaData, FlowValidationProblem.EntityType.Flow,
						flowID == null ? "[unknown]" : flowID,
						p.getOrigin().toString(), p.getDescription()))); //$NON-NLS-1$
		// Warnings alone do not stop parsing. One or more errors return here with every field
		// still null.
		if (res.getErrorCount() > 0) {
			// If a schema error occurs, the rest of the config is not parsed.
			return;
		}

		Config sourceExportedEndpoints = ConfigUtils.getConfig(config, EXPORTED_ENDPOINTS_PROP);
		if (sourceExportedEndpoints != null) {
			exportedEndpoints = new ExportedEndpointsConfig(sourceExportedEndpoints);
		} else {
			exportedEndpoints = null;
		}
		Config sourceIdentification = ConfigUtils.getConfig(config, IDENTIFICATION_PROP);
		if (sourceIdentification != null) {
			identification = new IdentificationConfig(sourceIdentification);
		} else {
			identification = null;
		}
		// Block instances are read from the root object by literal key. Each value is cast to
		// ConfigObject, so a non-object entry throws ClassCastException.
		if (config.hasPath(BLOCK_INSTANCES_PROP)) {
			blockInstances = ((ConfigObject)config.root().get(BLOCK_INSTANCES_PROP)).entrySet().stream().collect(Collectors.toMap(ent -> ent.getKey(), ent -> new BlockInstanceConfig(((ConfigObject)ent.getValue()).toConfig()),
					(a, b) -> a, LinkedHashMap::new));
		} else {
			blockInstances = null;
		}
		List<? extends Config> sourceEdges = ConfigUtils.getConfigList(config, EDGES_PROP);
		if (sourceEdges != null) {
			edges = sourceEdges.stream().map(e -> new EdgeConfig(e))
					.collect(Collectors.toCollection(ArrayList::new));
		} else {
			edges = null;
		}
	}

	public IdentificationConfig getIdentification() {
		return identification;
	}

	public FlowConfig setIdentification(IdentificationConfig identification) {
		this.identification = identification;
		return this;
	}

	public ExportedEndpointsConfig getExportedEndpoints() {
		return exportedEndpoints;
	}

	public FlowConfig setExportedEndpoints(ExportedEndpointsConfig exportedEndpoints) {
		this.exportedEndpoints = exportedEndpoints;
		return this;
	}

	public Map<String, BlockInstanceConfig> getBlockInstances() {
		return blockInstances;
	}

	public FlowConfig setBlockInstances(Map<String, BlockInstanceConfig> blockInstances) {
		this.blockInstances = blockInstances;
		return this;
	}

	/**
	 * Creates a LinkedHashMap on first use. Putting an instance ID that already exists replaces
	 * the earlier block instance.
	 */
	public FlowConfig addBlockInstance(String instanceID, BlockInstanceConfig blockInstance) {
		assert instanceID != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "instanceID"); //$NON-NLS-1$
		assert blockInstance != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockInstance"); //$NON-NLS-1$
		if (blockInstances == null) {
			blockInstances = new LinkedHashMap<>();
		}
		blockInstances.put(instanceID, blockInstance);
		return this;
	}

	public List<EdgeConfig> getEdges() {
		return edges;
	}

	public FlowConfig setEdges(List<EdgeConfig> edges) {
		this.edges = edges;
		return this;
	}

	/**
	 * Starts a new list on first use; edges keep the order in which they were added.
	 */
	public FlowConfig addEdge(EdgeConfig edge) {
		assert edge != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "edge"); //$NON-NLS-1$
		if (edges == null) {
			edges = new ArrayList<>();
		}
		edges.add(edge);
		return this;
	}

	/**
	 * Each part is written only when non-null. Edges become a list of maps in list order. Block
	 * instances go into a HashMap keyed by instance ID, so props does not keep the LinkedHashMap's
	 * order.
	 */
	@Override
	protected void fillMap(Map<String, Object> props) {
		if (identification != null) {
			Map<String, Object> idProps = new HashMap<>();
			identification.fillMap(idProps);
			props.put(IDENTIFICATION_PROP, idProps);
		}
		if (exportedEndpoints != null) {
			Map<String, Object> epProps = new HashMap<>();
			exportedEndpoints.fillMap(epProps);
			props.put(EXPORTED_ENDPOINTS_PROP, epProps);
		}
		if (edges != null) {
			List<Map<String, Object>> propList = new ArrayList<>();
			for (EdgeConfig e : edges) {
				Map<String, Object> edgeProps = new HashMap<>();
				e.fillMap(edgeProps);
				propList.add(edgeProps);
			}
			props.put(EDGES_PROP, propList);
		}
		if (blockInstances != null) {
			Map<String, Map<String, Object>> blockInstanceMaps = new HashMap<>();
			for (Map.Entry<String, BlockInstanceConfig> ent : blockInstances.entrySet()) {
				Map<String, Object> blockInstanceMap = new HashMap<>();
				ent.getValue().fillMap(blockInstanceMap);
				blockInstanceMaps.put(ent.getKey(), blockInstanceMap);
			}
			props.put(BLOCK_INSTANCES_PROP, blockInstanceMaps);
		}
	}

	/**
	 * Extracts the flow ID used to label problems. It returns null when there is no identification
	 * section or when looking it up throws ConfigException. The call to
	 * IdentificationConfig.getIDFromConfig is outside the try block, so its own exceptions are not
	 * caught here.
	 */
	public static String getIDFromConfig(Config config) {
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config"); //$NON-NLS-1$

		Config identification;
		// Note that we should not throw any exception from this method.
		try {
			identification = ConfigUtils.getConfig(config, IDENTIFICATION_PROP);
			if (identification == null) {
				return null;
			}
		} catch (ConfigException e) {
			return null;
		}
		return IdentificationConfig.getIDFromConfig(identification);
	}

}
