package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.TupleSchemaFactory;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCS DSL Blocks management. Handles configuration loading and dependency/integrity checks.
 */
public final class BlockManager {

	/**
	 * Built-in block definitions.
	 */
	static final String[] BUILTIN_BLOCK_RESOURCES = { "com/tibco/ep/tcs/runtime/block/builtin/ErrorInput.conf",
			"com/tibco/ep/tcs/runtime/block/builtin/ErrorOutput.conf",
			"com/tibco/ep/tcs/runtime/block/builtin/GenericInputAdapter.conf",
			"com/tibco/ep/tcs/runtime/block/builtin/GenericOutputAdapter.conf",
			"com/tibco/ep/tcs/runtime/block/builtin/Filter.conf",
			"com/tibco/ep/tcs/runtime/block/builtin/Java.conf",
			"com/tibco/ep/tcs/runtime/block/builtin/StreamInput.conf",
			"com/tibco/ep/tcs/runtime/block/builtin/StreamOutput.conf",
			};

	/**
	 * Debug logger
	 */
	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(BlockManager.class);

	/**
	 * Predefined resource name for standard block metadata resource.
	 */
	private static final String METADATA_RESOURCE_NAME = "META-INF/tcs/block-metadata.conf";

	/**
	 * Unvalidated blocks: map of name (resource name, metadata URL or inline block ID) to metadata
	 */
	private final Map<String, BlockMetaData> unvalidatedBlocks;

	/**
	 * Validated blocks: map of block ID's to metadata
	 */
	private final Map<String, BlockMetaData> validatedBlocks;

	/**
	 * Associated class loader. Null for nested
	 */
	private final ClassLoader classLoader;

	/**
	 * Schema validator. Null for nested
	 */
	private final Validator schemaValidator;

	/**
	 * Tuple schema factory. Null for nested
	 */
	private final TupleSchemaFactory tupleSchemaFactory;

	/**
	 * Parent manager to use for data. Null for top-level
	 */
	private final BlockManager parent;

	/**
	 * Create top-level block manager with class loader and schema validator.
	 *
	 * @param classLoader
	 *            Class loader to use. Must not be null.
	 */
	public BlockManager(final ClassLoader classLoader) {

		assert classLoader != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "classLoader");

		// Insertion order is kept so the duplicate scan in validate() sees blocks in the order
		// they were added, and the first block with a given ID wins. A key already present is
		// replaced silently, with no duplicate warning.
		unvalidatedBlocks = new LinkedHashMap<>();
		// Keyed by block ID. Order does not matter here because validate() builds its own ordered
		// work list.
		validatedBlocks = new HashMap<>();

		this.classLoader = classLoader;
		this.schemaValidator = new Validator(classLoader);
		this.tupleSchemaFactory = new TupleSchemaFactory(classLoader, this.schemaValidator);
		this.parent = null;
	}

	/**
	 * Create nested block manager with parent manager.
	 *
	 * @param parent
	 *            Parent manager to use. Must not be null.
	 */
	public BlockManager(final BlockManager parent) {

		assert parent != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "parent");

		unvalidatedBlocks = new LinkedHashMap<>();
		validatedBlocks = new HashMap<>();

		// A nested manager holds no loader, validator or factory of its own. The getters below
		// walk up to the top-level manager for them.
		this.classLoader = null;
		this.schemaValidator = null;
		this.tupleSchemaFactory = null;
		this.parent = parent;
	}

	/**
	 * Initialize the block manager by clearing all added and validated blocks
	 */
	public void init() {

		DEBUG_LOGGER.debug("initializing block manager");

		unvalidatedBlocks.clear();
		validatedBlocks.clear();
	}

	/**
	 * Add built-in blocks. Not validated until {@link #validate(FlowValidationProblemList)} is called.
	 *
	 * @param problems
	 *            Container for reporting problems. Must not be null.
	 */
	public void addBuiltins(final FlowValidationProblemList problems) {

		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		DEBUG_LOGGER.debug("adding all built-in blocks");

		// Built-ins go in array order. If this runs before other adds, a later block reusing a
		// built-in ID is the one skipped as a duplicate.
		Arrays.stream(BUILTIN_BLOCK_RESOURCES).forEach(builtinResource -> addFromResource(builtinResource, problems));
	}

	/**
	 * Add all blocks at standard resource location
	 */
	public void addAllFromStandardLocation(final FlowValidationProblemList problems) {

		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		DEBUG_LOGGER.debug("adding all blocks with metadata at {}", METADATA_RESOURCE_NAME);

		int count = 0;

		try {

			// This returns every copy of the metadata file on the class path, so each jar can
			// contribute blocks. Each copy is keyed by its URL string, so copies never overwrite
			// each other.
			final Enumeration<URL> e = this.getClassLoader().getResources(METADATA_RESOURCE_NAME);

			while (e.hasMoreElements()) {

				final URL metaDataURL = e.nextElement();

				final BlockMetaData block = BlockFactory.fromURL(metaDataURL, problems, this.getSchemaValidator());

				// When the factory returns null, nothing is added.
				if (block != null) {

					unvalidatedBlocks.put(metaDataURL.toString(), block);
					++count;
				}
			}

		} catch (final IOException e) {

			// Entries put before the failure stay in the map. Only the failure itself is reported,
			// against the metadata resource name.
			problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidMetaData, FlowValidationProblem.EntityType.Unknown,
					METADATA_RESOURCE_NAME, null, LoggingHelpers.throwableToString(e, true, null)));
		}

		DEBUG_LOGGER.debug("added {} blocks", count);
	}

	/**
	 * Add predefined block from classpath located at passed resource name.
	 *
	 * @param resourceName
	 *            Resource name/path. Must not be null.
	 * @param problems
	 *            Container to store problems. Must not be null.
	 */
	public void addFromResource(final String resourceName, final FlowValidationProblemList problems) {

		assert resourceName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "resourceName");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		final BlockMetaData block = BlockFactory.fromResource(this.getClassLoader(), resourceName, problems,
				this.getSchemaValidator());

		// When the factory returns null, nothing is added.
		if (block != null) {

			unvalidatedBlocks.put(resourceName, block);
		}
	}

	/**
	 * Add inline block. Not validated until {@link #validate(FlowValidationProblemList)} is called. ID must be unique block FQID.
	 *
	 * @param block
	 *            Block to add. Must not be null.
	 */
	public void add(final BlockMetaData block) {

		assert block != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "block");

		DEBUG_LOGGER.debug("adding block {} with inline ID {}", block, block.getID());

		// Keyed by ID, so adding a second inline block with the same ID replaces the first one
		// instead of reporting a duplicate.
		unvalidatedBlocks.put(block.getID(), block);

		DEBUG_LOGGER.debug("added 1 block");
	}

	/**
	 * Attempt to validate fully-added blocks.
	 *
	 * @param problems
	 *            Container to store problems. Must not be null.
	 */
	public void validate(final FlowValidationProblemList problems) {

		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		DEBUG_LOGGER.debug("validating {} blocks", unvalidatedBlocks.size());

		// Validation starts over each time, so calling validate() again after more adds rebuilds
		// the result from every added block.
		validatedBlocks.clear();

		/*
		 * First stage, scan for duplicate names
		 */
		unvalidatedBlocks.entrySet().stream().forEach(ent -> {

			final String blockResourceName = ent.getKey();
			final BlockMetaData block = ent.getValue();

			// getBlock() also searches the parent managers. A block whose ID already exists in a
			// parent is therefore skipped here as a duplicate.
			if (this.getBlock(block.getID()) != null) {

				/*
				 * Duplicate IDs are reported and the later block is skipped
				 */
				problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Warning,
						FlowValidationProblem.ProblemType.BlockDuplicateID, FlowValidationProblem.EntityType.Block,
						block.getID(), null, MessageFormat.format(BlockMessageBundle.BLOCK_MGR_DUPLICATE_ID,
								block.getID(), blockResourceName)));

			} else {

				validatedBlocks.put(block.getID(), block);
			}
		});

		/*
		 * Second stage, scan for dependency ordering/cycles
		 */
		final LinkedHashSet<BlockMetaData> workList = new LinkedHashSet<>();

		// Each root gets a fresh path set, but the work list is shared. Each block lands once,
		// after its parent chain.
		validatedBlocks.values().stream()
				.forEach(block -> orderByParent(block, workList, new LinkedHashSet<>(), problems));

		/*
		 * Third stage, full validation
		 */
		workList.stream().forEach(block -> block.validate(this, problems));

		// The work list can also hold blocks from a parent manager that were reached as parents,
		// so it may be larger than validatedBlocks.
		assert workList.size() >= validatedBlocks.size() : MessageFormat
				.format(BlockMessageBundle.BLOCK_MGR_VALIDATE_MISMATCH, workList.size(), validatedBlocks.size());

		DEBUG_LOGGER.debug("validated {} blocks", workList.size());
	}

	/**
	 * Order given block by parent dependencies, reporting cycles and unknown parents.
	 *
	 * @param block
	 *            The current block we're looking at. Must not be null.
	 * @param workList
	 *            The work list. Must not be null.
	 * @param cycleDetect
	 *            Set to detect cycles, must not be null.
	 * @param problems
	 *            Container to store problems. Must not be null.
	 */
	private void orderByParent(final BlockMetaData block, final LinkedHashSet<BlockMetaData> workList,
			final LinkedHashSet<String> cycleDetect, final FlowValidationProblemList problems) {

		// The path set holds the IDs along the current parent chain. A failed add means the chain
		// has come back to a block already on it.
		if (!cycleDetect.add(block.getID())) {
			/*
			 * Block ID already visited on this path
			 */
			if (!workList.contains(block)) {

				/*
				 * Not ordered yet, so this is a dependency cycle
				 */
				final String cycleInfo = cycleDetect.stream()
						.collect(Collectors.collectingAndThen(Collectors.joining(" -> "),
								s -> s + " -> " + block.getID()));

				problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
						FlowValidationProblem.ProblemType.BlockDependencyCycle, FlowValidationProblem.EntityType.Block,
						block.getID(), null, MessageFormat.format(BlockMessageBundle.BLOCK_MGR_BLOCK_CYCLE, cycleInfo)));
			}

			return;
		}

		if (block instanceof DependentBlockMetaData) {

			final String parentID = ((DependentBlockMetaData) block).getParentBlockID();

			final BlockMetaData parentBlock = this.getBlock(parentID);

			// An unknown parent is reported, but the block is still queued and validated.
			if (parentBlock == null) {

				problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
						FlowValidationProblem.ProblemType.BlockUnknownID, FlowValidationProblem.EntityType.Block,
						block.getID(), null, MessageFormat.format(BlockMessageBundle.BLOCK_MGR_UNKNOWN_ID, parentID)));
			} else {

				// The parent is ordered first so it appears before its child in the work list.
				orderByParent(parentBlock, workList, cycleDetect, problems);
			}
		}

		// Adding an element the set already holds leaves its position unchanged.
		workList.add(block);
	}

	/**
	 * Look up block by ID
	 *
	 * @param blockID
	 *            The ID to look up. Must not be null.
	 * @return Block, may be null.
	 */
	public BlockMetaData getBlock(final String blockID) {

		assert blockID != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockID");

		// Only validated blocks are found here. Blocks that were added but not yet validated are
		// invisible until validate() runs.
		final BlockMetaData b = validatedBlocks.get(blockID);

		if (b == null && this.parent != null) {

			return this.parent.getBlock(blockID);
		}

		return b;
	}

	/**
	 * Get class loader.
	 *
	 * @return Class loader. Not null.
	 */
	public ClassLoader getClassLoader() {

		// This delegates up the parent chain, so every nested manager shares the top-level
		// manager's class loader.
		return (this.parent != null ? this.parent.getClassLoader() : this.classLoader);
	}

	/**
	 * Get schema validator
	 *
	 * @return Schema validator. Not null.
	 */
	public Validator getSchemaValidator() {

		return (this.parent != null ? this.parent.getSchemaValidator() : this.schemaValidator);
	}

	/**
	 * Get tuple schema factory
	 *
	 * @return Tuple schema factory. Not null.
	 */
	public TupleSchemaFactory getTupleSchemaFactory() {

		return (this.parent != null ? this.parent.getTupleSchemaFactory() : this.tupleSchemaFactory);
	}
}
