package com.tibco.ep.tcs.runtime.config;

import com.streambase.sb.ir.OperatorIr;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.typesafe.config.Config;

import java.util.Map;

/**
 * Interface defining the required functions for custom operator producers.
 */
public interface ICustomOperatorProducer {

    /**
     * Return true if this operator producer can process configurations for the given operator type.
     * @param operatorType Operator type to check against.
     * @return True if this operator producer can process configurations for the given operator type
     * false otherwise.
     */
    boolean canProcessConfigurationsFor(String operatorType);

    /**
     * Validate the configuration.
     * @param operatorConfig Operator configuration.
     * @param problems Problem list to add problems to.
     */
    public void validate(Config operatorConfig, FlowValidationProblemList problems);

    /**
     * Returns the operator IR type to use this the custom operator referenced by the given
     * operator configuration.
     * @param operatorConfig Operator configuration.
     * @return Operator IR type to use.
     */
    public String getOperatorIRType(Config operatorConfig);

    /**
     * Update the operator IR with the required properties, inputs and outputs etc.
     * @param ir Operator IR to update.
     * @param operatorConfig Operator configuration.
     */
    public void configureOperatorIR(OperatorIr ir, Config operatorConfig);

    /**
     * Returns the input ports for the operator.
     * @param operatorConfig Operator configuration.
     * @param tupleSchemaFactory Tuple schema factory to use.
     * @param problems Problem list to add problems to.
     * @return The input ports for the operator.
     */
    public Map<String, DataInputPortConfig> getInputPorts(Config operatorConfig,
            TupleSchemaFactory tupleSchemaFactory, FlowValidationProblemList problems);

    /**
     * Returns the output ports for the operator.
     * @param operatorConfig Operator configuration.
     * @return The output ports for the operator.
     */
    public Map<String, DataOutputPortConfig> getOutputPorts(Config operatorConfig);
}
