package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Dependent Block MetaData.
 */
public interface IDependentBlockMetaData extends IBlockMetaDataWithSchema {

    /**
     * @return The parent block ID.
     */
    String getParentBlockID();

    /**
     * @return Parent configuration transformations.
     */
    ITransformation[] getParentConfigurationTransformations();
}
