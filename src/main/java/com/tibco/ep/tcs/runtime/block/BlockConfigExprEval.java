/*
 * Evaluates expressions against one block's configuration and flow element info. Both are
 * converted to tuples once, at construction. Each result is returned converted back to a HOCON
 * value through the given BlockConfigConverter.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Tuple;
import com.streambase.sb.codegen.CompilationException;
import com.streambase.sb.runtime.Evaluator;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;

/**
 * Framework-internal evaluation utility for block configuration expressions.
 */
public final class BlockConfigExprEval {

	private final Tuple configTuple;

	private final Tuple flowInfoTuple;

	private final Config config;

	private final BlockConfigConverter converter;

	BlockConfigExprEval(FlowElementInfo flowElementInfo, Config config, BlockConfigConverter converter) {
		assert flowElementInfo != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowInfoTuple");
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "configTuple");
		assert converter != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "converter");
		flowInfoTuple = flowElementInfo.toTuple();
		this.config = config;
		configTuple = converter.toTuple(config);
		this.converter = converter;
	}

	ConfigValue evaluate(String expression) throws TCSRuntimeException {
		assert expression != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "expression");
		// The converter is rebound to this instance's tuples on every call rather than once in the
		// constructor, so anything set on it in the meantime is replaced before evaluating.
		converter.setBlockConfig(configTuple, config);
		converter.setFlowInfo(flowInfoTuple);
		try {
			// A single expression is passed as a one-element array, so index 0 is its only result.
			Evaluator.Result result = Evaluator.evaluate(new String[] { expression }, converter.getExprCtx())[0];
			// A null result value yields a null ConfigValue rather than a HOCON null value.
			if (result.getValue() == null) {
				return null;
			} else if (result.getValue() instanceof Throwable) {
				throw new TCSRuntimeException(BlockMessageBundle.BLOCK_CONFIG_EVAL_ERROR, (Throwable) result.getValue());
			} else {
				return converter.toHOCONConfigValue(result.getType(), result.getValue());
			}
		} catch (CompilationException e) {
			throw new InternalErrorException(e);
		}
	}
}
