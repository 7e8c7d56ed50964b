/*
 * Defines the data input block, whose metadata adds only its type and per-instance state creation
 * to the shared data input/output base. Creating an instance builds a state and validates its
 * ports, with the input block's cardinality arguments, against the port names used by the flow.
 * The state is handed back only when that validation added no errors.
 */
package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.DataInputBlockMetaDataConfig;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.Set;

public final class DataInputBlockMetaData
        extends DataInputOutputBlockMetaData
{

    /**
     * State for one use of a data input block; it adds nothing to the base state except the
     * cardinality arguments it passes to the base class's validate.
     */
    final class DataInputBlockInstanceState
            extends DataInputOutputBlockInstanceState
    {

        /**
         * Construct a state instance for a data input block instance.
         * 
         * @param blockInstanceConfig the configuration for the block instance associated with this state.
         */
        protected DataInputBlockInstanceState(BlockManager blockMgr,
                                              FlowElementInfo flowElementInfo,
                                              Config blockInstanceConfig)
        {
            super(blockMgr,
                  flowElementInfo,
                  blockInstanceConfig);
        }

        /**
         * Validate the state of this block instance using the data input block's port cardinality. Any problems are
         * added to <code>problems</code>.
         * 
         * @param problems list where any problems will be added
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
            // The base validate receives -1 and 1 as the port cardinality arguments; these are the
            // only values this class supplies itself, while the port names and the problem list
            // are passed straight through.
            super.validate(inputPortNames,
                           outputPortNames,
                           -1,
                           1,
                           problems);
        }

    }

    /**
     * Construct Data Input Block MetaData object using config parsed from HOCON flow
     * 
     * @param id block ID
     * @param config data input block configuration
     */
    public DataInputBlockMetaData(String id,
                                  DataInputBlockMetaDataConfig config)
    {
        super(id,
              config);
    }

    @Override
    public String getType()
    {
        return DataInputBlockMetaDataConfig.DATA_INPUT_TYPE;
    }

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
        final DataInputBlockInstanceState state = new DataInputBlockInstanceState(blockMgr,
                                                                                  flowElementInfo,
                                                                                  blockInstanceConfig);
        // Baseline taken just before validation, so only errors added by state.validate decide the
        // result; warnings and earlier errors already in the list do not count here.
        final int startProblemCount = problems.getErrorCount();
        state.validate(inputPortNames,
                       outputPortNames,
                       problems);
        // Returns null when validation added at least one error, e.g. 0 errors before and 1 after;
        // callers therefore get either a fully validated state or nothing.
        return startProblemCount < problems.getErrorCount() ? null : state;
    }

}
