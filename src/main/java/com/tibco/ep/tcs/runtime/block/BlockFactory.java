package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.BlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.CallFlowBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.DataInputBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.DataOutputBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.DependentBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.ErrorInputBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.ErrorOutputBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.ModuleBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.OperatorBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.StreamInputBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.StreamOutputBlockMetaDataConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Framework-internal creator of <code>BlockMetaData</code> instances.
 */
public final class BlockFactory {

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(BlockFactory.class);

	/**
	 * Create a <code>BlockMetaData</code> instance from a
	 * HOCON config URL.
	 * @param url the URL
	 * @param problems the problems list
	 * @param validator the HOCON schema validator for Block config
	 * @return the block meta data or <code>null</code> if the HOCON document was invalid
	 */
	static BlockMetaData fromURL(URL url, FlowValidationProblemList problems, Validator validator) {
		// These null checks run only with assertions enabled.
		assert url != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "url");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		assert validator != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "validator");
		DEBUG_LOGGER.debug("creating block from metadata at {}", url);
		// Opening or reading the URL never throws. An I/O failure is recorded as an Error problem
		// against the URL text, and null is returned.
		try (InputStream is = url.openStream()) {
			// No charset is given, so the platform default charset decodes the document.
			try (InputStreamReader isr = new InputStreamReader(is)) {
				return fromReader(isr, url.toString(), problems, validator);
			}
		} catch (IOException e) {
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidMetaData,
					FlowValidationProblem.EntityType.Block,
					url.toString(),
					null,
					LoggingHelpers.throwableToString(e, true, null)));
			return null;
		}
	}

	/**
	 * Create a <code>BlockMetaData</code> instance from a
	 * HOCON config classpath resource.
	 * @param classLoader the class loader used to load the resource
	 * @param resourceName the resource name
	 * @param problems the problems list
	 * @param validator the HOCON schema validator for Block config
	 * @return the block meta data or <code>null</code> if the HOCON document was invalid
	 */
	static BlockMetaData fromResource(ClassLoader classLoader, String resourceName,
			FlowValidationProblemList problems, Validator validator) {
		assert classLoader != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "classLoader");
		assert resourceName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "resourceName");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		assert validator != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "validator");
		DEBUG_LOGGER.debug("creating block from metadata at {} {}", classLoader, resourceName);
		InputStream is = classLoader.getResourceAsStream(resourceName);
		// A missing resource is reported as a problem under its name, and null is returned without
		// an exception.
		if (is == null) {
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidMetaData,
					FlowValidationProblem.EntityType.Block,
					resourceName,
					null,
					MessageFormat.format(BlockMessageBundle.BLOCK_FACTORY_NO_SUCH_RESOURCE, resourceName)));
			return null;
		}
		// The platform default charset is used here as well.
		try (InputStreamReader isr = new InputStreamReader(is)) {
			return fromReader(isr, resourceName, problems, validator);
		} catch (IOException e) {
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidMetaData,
					FlowValidationProblem.EntityType.Block,
					resourceName,
					null,
					LoggingHelpers.throwableToString(e, true, null)));
			return null;
		} finally {
			// Closing the reader has already closed is. A second close on a closed stream has no
			// effect, and errors from it are ignored.
			try { is.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Create a <code>BlockMetaData</code> instance from a HOCON config document,
	 * supplied as a <code>Reader</code> instance.
	 * @param reader the <code>Reader</code> instance
	 * @param resourceName the resource name
	 * @param problems the problems list
	 * @param validator the HOCON schema validator for Block config
	 * @return the block meta data or <code>null</code> if the document was invalid
	 */
	static BlockMetaData fromReader(Reader reader, String resourceName,
			FlowValidationProblemList problems, Validator validator) {
		assert reader != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "reader");
		assert resourceName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "resourceName");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		assert validator != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "validator");
		Config config;
		try {
			// The description built from resourceName shows where a HOCON syntax error came from.
			// A parse failure becomes a problem, not an exception.
			config = ConfigUtils.parseReader(reader, BlockMessageBundle.BLOCK_FACTORY_HOCON_METADATA_SOURCE_FLAVOR,
					MessageFormat.format(BlockMessageBundle.BLOCK_FACTORY_HOCON_METADATA_SOURCE_DESC, resourceName));
		} catch (ConfigException e) {
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidMetaData,
					FlowValidationProblem.EntityType.Block,
					resourceName,
					null,
					LoggingHelpers.throwableToString(e, true, null)));
			return null;
		}
		return fromConfig(config, resourceName, problems, validator);
	}

	/**
	 * Create a <code>BlockMetaData</code> instance from an HOCON <code>Config</code> instance.
	 * @param config the <code>Config</code> instance
	 * @param resourceName the resource name
	 * @param problems the problems list
	 * @param validator the HOCON schema validator for Block config
	 * @return the block meta data or <code>null</code> if the document was invalid
	 */
	static BlockMetaData fromConfig(Config config, String resourceName,
			FlowValidationProblemList problems, Validator validator) {
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");
		assert resourceName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "resourceName");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		assert validator != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "validator");
		BlockMetaDataConfig blockMetaDataConfig =
				BlockMetaDataConfig.makeBlockMetaDataConfig(config, resourceName, problems, validator);
		// A null config means the document was rejected, and that outcome is passed on as null.
		if (blockMetaDataConfig == null) {
			return null;
		}
		// The block ID is read from the config itself. resourceName is not used as the ID.
		return fromAnonymousBlockMetaData(blockMetaDataConfig,
				BlockMetaDataConfig.getIDFromConfig(config));
	}

	/**
	 * Create a <code>BlockMetaData</code> instance based on a <code>BlockMetaDataConfig</code>
	 * instance. Does not set the resource name on the returned <code>BlockMetaData</code> instance.
	 * @param source the meta data config
	 * @param blockID the ID of the returned meta data
	 * @return the block meta data
	 */
	public static BlockMetaData fromAnonymousBlockMetaData(BlockMetaDataConfig source, String blockID) {
		assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source");
		assert blockID != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockID");
		// instanceof takes the first match. If one config type ever extends another, test the
		// subtype before its supertype, or it will be built as the wrong metadata class.
		if (source instanceof CallFlowBlockMetaDataConfig)
			return new CallFlowBlockMetaData(blockID, (CallFlowBlockMetaDataConfig) source);
		else if (source instanceof DataInputBlockMetaDataConfig)
			return new DataInputBlockMetaData(blockID, (DataInputBlockMetaDataConfig) source);
		else if (source instanceof DataOutputBlockMetaDataConfig)
			return new DataOutputBlockMetaData(blockID, (DataOutputBlockMetaDataConfig) source);
		else if (source instanceof DependentBlockMetaDataConfig)
			return new DependentBlockMetaData(blockID, (DependentBlockMetaDataConfig) source);
		else if (source instanceof ErrorInputBlockMetaDataConfig)
			return new ErrorInputBlockMetaData(blockID, (ErrorInputBlockMetaDataConfig) source);
		else if (source instanceof ErrorOutputBlockMetaDataConfig)
			return new ErrorOutputBlockMetaData(blockID, (ErrorOutputBlockMetaDataConfig) source);
		else if (source instanceof ModuleBlockMetaDataConfig)
			return new ModuleBlockMetaData(blockID, (ModuleBlockMetaDataConfig) source);
		else if (source instanceof OperatorBlockMetaDataConfig)
			return new OperatorBlockMetaData(blockID, (OperatorBlockMetaDataConfig) source);
		else if (source instanceof StreamInputBlockMetaDataConfig)
			return new StreamInputBlockMetaData(blockID, (StreamInputBlockMetaDataConfig) source);
		else if (source instanceof StreamOutputBlockMetaDataConfig)
			return new StreamOutputBlockMetaData(blockID, (StreamOutputBlockMetaDataConfig) source);
		else {
			// With assertions disabled, an unknown config type returns null instead of failing.
			assert false : "unknown source block metadata type \"" + source.getClass().getName() + "\"";
			return null;
		}
	}
}
