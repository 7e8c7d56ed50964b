package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for flow edge definitions.
 */
public interface IEdge {

    /**
     * @return From specification
     */
    public String getFrom();

    /**
     * @return To specification
     */
    public String getTo();

    /**
     * @return Label (may be null).
     */
    public String getLabel();

    /**
     * @return Description (may be null).
     */
    public String getDescription();

    /**
     * @return Input transformations (may be null).
     */
    public IInputTransformations getInputTransformations();

    /**
     * @return Additional tranformations (may be null).
     */
    public IAdditionalTransformation[] getAdditionalTransformations();

}
