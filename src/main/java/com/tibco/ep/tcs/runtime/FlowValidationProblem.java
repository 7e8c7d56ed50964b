package com.tibco.ep.tcs.runtime;

import static com.tibco.ep.tcs.runtime.RuntimeMessageBundle.TCS_NULL_VALUE;

import java.text.MessageFormat;

/**
 * A class that describes a single problem that was detected in a flow or one of its subflows. 
 * <p>
 * To facilitate grouping/sorting operations, if a problem can be associated with a specific "thing" that exists in a flow 
 * (such as a subflow, edge, block, block instance, etc), then you can specify a type for that "thing" as well as an
 * identifier (entityName).
 * In so far as is possible, this should the fully qualified name to avoid ambiguity.
 * For example, for a BlockInstance this would be flowName.subflowName.edgeId.blockInstanceId.
 * 
 */
public class FlowValidationProblem
{
	/** Severity level */
	public enum SeverityLevel
	{
		/** A serious problem. The "thing" for which this problem was reported may not function correctly if it is generated and deployed. */
		Error,

		/** A minor problem. Note that the reported problem may not be an issue if the user is aware of the fact that it exists. */
		Warning;
	}
	
	/** 
	 * The type of entity that this problem is associated with.
	 * This enum is used for grouping/sorting of problems.
	 * */
	public enum EntityType
	{
		Flow,
		Edge,
		Block,
		BlockInstance,
		TupleSchema,

		/** This value is used if the type is not known. */
		Unknown;
	}
	
	/** 
	 * The type of problem that was reported.
	 * This enum is used for grouping/sorting, or to handle a specific type of problem differently.
	 * */
	public enum ProblemType
	{
		/** Block has circular dependencies on other blocks. */
		BlockDependencyCycle,

		/** Block has a duplicate ID. */
		BlockDuplicateID,

		/** An error occured while attempting to generate the code for an instance of this block. */
		BlockInstanceGenerateError,

		/** Block instance has an invalid configuration. */
		BlockInstanceInvalidConfig,

		/** Block instance does not match block's input/output schemas. */
		BlockInstanceSchemaMismatch,

		/** Unknown ID referencing a block instance. */
		BlockInstanceUnknownID,

		/** Block has an invalid attached configuration, such as an invalid transform mapping. */
		BlockInvalidAttachedConfig,

		/** Block's configuration contains an invalid called flow. */
		BlockInvalidCalledFlow,

		/** Block's configuration schema is invalid. */
		BlockInvalidConfigSchema,

		/** Block's configuration contains an invalid converter class type. */
		BlockInvalidConverterClass,

		/** Block's configuration contains an invalid entry point module. */
		BlockInvalidEntryPointModule,

		/** Block's configuration contains an invalid exported endpoint. */
		BlockInvalidExportedEndpoint,
		
		/** Block has invalid metadata. */
		BlockInvalidMetaData,

		/** Block's parent type is not supported or is incompatible with the block's metadata. */
		BlockInvalidParentType,

		/** Block has invalid ports. */
		BlockInvalidPorts,

		/** Block has invalid streams. */
		BlockInvalidStreams,

		/** Block's configuration contains an invalid transform. */
		BlockInvalidTransform,

		/** Block's configuration contains an invalid transform's parent field. */
		BlockInvalidTransformParentField,

		/** Block's configuration contains an invalid transform's result type. */
		BlockInvalidTransformResultType,
		
		/** An error occured while attempting to rediscover the metadata for this block. */
		BlockMetaDataDiscoveryError,

		/** Unknown ID referencing a block. */
		BlockUnknownID,

		/** DTM configuration issue. */
		DTMConfigError,

		/** An error occured while attempting to generate an edge transform. */
		EdgeTransformGenerateError,

		/** An error occurred while trying to generate code for the flow. */
		FlowGenerateError,
		
		/** Flow has invalid metadata. */
		FlowInvalidMetaData,
		
		/** Graph error. */
		GraphError,

		/** Configuration issue detected by StreamBase server. */
		SBServerError,

		/** TupleSchema has invalid metadata. */
		TupleSchemaInvalidMetaData;
		
	}	
	
	/** 
	 * A string that describes the "thing" (such as a flow, edge, block, etc) that this problem is associated with.
	 * <p> 
	 * This string is expected to contain all the fields that uniquely identify the "thing" within the flow.
	 * For example, if the entityName is "<code>foo.bar.baz#qux:corge</code>" then
	 * <ul>
	 * <li> flow = <code>foo</code>
	 * <li> subflow = <code>bar</code>
	 * <li> edge = <code>baz</code>
	 * <li> blockId = <code>qux</code>
	 * <li> portId = <code>corge</code>
	 * </ul>
	 *	
	 */
	private final String entityName;
	
	/** Type of the "thing" that this problem is associated with. */
	private final EntityType entityType;

	/** 
	 * Type of problem. 
	 * The enum is meant to facilitate grouping of similar problem types. 
	 */
	private final ProblemType type;

	/** Severity level. */
	private final SeverityLevel severityLevel;
    
    /** 
     * Optional location within the entity.
     * It is not possible to parse this string. 
     * It is intended to provide additional information to the user to help them locate the problem within the entity.
     * */
    private final String location;
    
	/** Description of the problem. */
	private final String description;
	
	/**
	 * Instantiate a new flow problem of the specified type and either warning or error severity level, its EntityName is null.
	 * 
	 * @param severityLevelIn The problem's severity level
	 * @param typeIn Type of the problem.
	 * @param locationIn Optional location within the entity.
	 * @param descriptionIn Description of the problem.
	 * 
	 */
	public FlowValidationProblem(
		SeverityLevel severityLevelIn,
		ProblemType typeIn,
		String locationIn,
		String descriptionIn)
	{
		// Stores EntityType.Unknown and a null entity name, so toString leaves out the " from "
		// part and sorting by entity type puts these problems together.
		this(
			severityLevelIn,
			typeIn,
			EntityType.Unknown,
			null,
			locationIn,
			descriptionIn);
		
	}
	
	/**
	 * Instantiate a new flow problem of the specified type and either warning or error severity level, for the specified entity.
	 * 
	 * @param severityLevelIn The problem's severity level
	 * @param typeIn Type of the problem.
	 * @param entityTypeIn The entity type.
	 * @param entityNameIn A string that describes the "thing" (such as a flow, edge, block, etc) that this problem is associated with.
	 * @param locationIn Optional location within the entity.
	 * @param descriptionIn Description of the problem.
	 */
	public FlowValidationProblem(
		SeverityLevel severityLevelIn,
		ProblemType typeIn,
		EntityType entityTypeIn, 
		String entityNameIn,
		String locationIn,
		String descriptionIn
		)
	{
		// These checks run only when assertions are enabled (-ea); with them off, nulls are stored
		// as given. The message is formatted only if a check fails. Entity name and location are
		// never checked because null is a valid value for both.
		assert severityLevelIn != null : MessageFormat.format(TCS_NULL_VALUE, "severityLevel");
		assert typeIn != null : MessageFormat.format(TCS_NULL_VALUE, "type");
		assert entityTypeIn != null : MessageFormat.format(TCS_NULL_VALUE, "entityType");
		assert descriptionIn != null : MessageFormat.format(TCS_NULL_VALUE, "description");

		// All fields are final and hold enums or Strings, so a problem cannot change after it is
		// built and can be shared between lists.
		this.severityLevel = severityLevelIn;
		this.type = typeIn;
		this.entityType = entityTypeIn;		
		this.entityName = entityNameIn;		
		this.location = locationIn;
		this.description = descriptionIn;

	}

	/** 
	 * Get the severity level.
	 * 
	 * @return Severity level for the problem.
	 */
	public SeverityLevel getSeverityLevel() 
	{
		return this.severityLevel;
	}

	/** 
	 * Get the type of problem.
	 * 
	 * @return Type of problem.
	 */
	public ProblemType getType() 
	{
		return this.type;
	}
	
	/**
	 * Get the entity type.
	 * 
	 * @return The entity type.
	 */
	public EntityType getEntityType() {
		return entityType;
	}
	
	/** 
	 * Return a string that describes the "thing" (such as a flow, edge, block, etc) that this problem is associated with.
	 * <p> 
	 * This string is expected to contain all the fields that uniquely identify the "thing" within the flow.
	 * For example, if the entityName is "<code>foo.bar.baz#qux:corge</code>" then
	 * <ul>
	 * <li> flow = <code>foo</code>
	 * <li> subflow = <code>bar</code>
	 * <li> edge = <code>baz</code>
	 * <li> blockId = <code>qux</code>
	 * <li> portId = <code>corge</code>
	 * </ul>
	 * @return A string that describes the "thing" that this problem is reported for.
	 */
	public String getEntityName() {
		// Null when the problem was built with the constructor that takes no entity.
		return entityName;
	}	

	/** 
	 * Get the location of problem.
	 * 
	 * @return Location of problem.
	 */
	public String getLocation()
	{
		// May be null, since no constructor requires a location.
		return this.location;
	}
	
	/** 
	 * Get the description of the problem.
	 * 
	 * @return Description of the problem.
	 */
	public String getDescription() 
	{
		return this.description;
	}
		
	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// Builds "Severity[ from entity][ at location]: description". For example, Warning, entity
		// "foo.bar", no location and description "x" gives "Warning from foo.bar: x".
		StringBuilder sb = new StringBuilder();
		
		sb.append(this.severityLevel);
		
		// Only null is skipped. An empty entity name still adds " from ".
		if (this.entityName != null) {
			sb.append(" from ");
			sb.append(this.entityName);
		}
		
		if (this.location != null) {
			sb.append(" at ");
			sb.append(this.location);			
		}
		
		// Always appended; a null description, possible only with assertions off, prints as
		// "null".
		sb.append(": ");
		sb.append(this.description);
		
		return sb.toString();
		
	}
	
}
