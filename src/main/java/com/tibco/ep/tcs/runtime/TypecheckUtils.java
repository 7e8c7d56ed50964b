package com.tibco.ep.tcs.runtime;

import static com.tibco.ep.tcs.runtime.RuntimeMessageBundle.TCS_NULL_VALUE;

import com.streambase.sb.eventflow.TypecheckErrors;
import com.streambase.sb.operator.TypecheckException;
import com.streambase.sb.util.Warning;
import com.tibco.ep.dtm.logging.LoggingHelpers;

import java.text.MessageFormat;
import java.util.List;

/** Utility methods for working with Eventflow's TypecheckErrors and StreamBase-generated names. */
public final class TypecheckUtils
{

    /** Character used as a separator in endpoint names. */
    private static final char ENDPOINT_SEPARATOR_CHAR = ':';

    /**
     * Add typecheckErrors.getWarnings() as warnings to a problem list.
     * 
     * @param flowProblemTypeIn Problem type to use in new problems created.
     * @param flowEntityTypeIn The type of the top-level entity being reported.
     * @param flowEntityNameIn The name of the top-level entity being reported.
     * @param typecheckErrorsIn The StreamBase TypecheckErrors whose warnings are to be added.
     * @param problemsInOut The list of problems to which warnings will be appended.
     * 
     * @return True if any warnings were added, otherwise false. Note that false will always be returned if
     *         typecheckErrors.getWarnings() returns a empty list!
     */
    public static boolean addTypecheckWarnings(FlowValidationProblem.ProblemType flowProblemTypeIn,
                                               FlowValidationProblem.EntityType flowEntityTypeIn,
                                               String flowEntityNameIn, TypecheckErrors typecheckErrorsIn,
                                               FlowValidationProblemList problemsInOut)
    {
        // Unlike FlowValidationProblem, this requires an entity name, so every added problem is
        // tied to a named entity.
        assert flowProblemTypeIn != null : MessageFormat.format(TCS_NULL_VALUE, "flowProblemType");
        assert flowEntityTypeIn != null : MessageFormat.format(TCS_NULL_VALUE, "flowEntityType");
        assert flowEntityNameIn != null : MessageFormat.format(TCS_NULL_VALUE, "flowEntityName");
        assert typecheckErrorsIn != null : MessageFormat.format(TCS_NULL_VALUE, "typecheckErrors");
        assert problemsInOut != null : MessageFormat.format(TCS_NULL_VALUE, "problems");

        // Becomes true only when a warning is actually appended. An empty warnings list leaves it
        // false and adds nothing.
        boolean foundWarning = false;

        for (Warning warning : typecheckErrorsIn.getWarnings())
        {
            // Location is always null here, so the problem's toString has no " at " part. The text
            // comes from Warning.toString().
            problemsInOut.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Warning,
                                                        flowProblemTypeIn, flowEntityTypeIn, flowEntityNameIn, null,
                                                        warning.toString()));
            foundWarning = true;
        }
        return foundWarning;
    }

    /**
     * Add typecheckErrors.errors() as errors to a problem list.
     * 
     * @param flowProblemTypeIn Problem type to use in new problems created.
     * @param flowEntityTypeIn The type of the top-level entity being reported.
     * @param flowEntityNameIn The name of the top-level entity being reported.
     * @param typecheckErrorsIn The TypecheckErrors whose errors are to be added.
     * @param problemsInOut The list of problems to which errors will be appended.
     * 
     * @return True if any errors were added, otherwise false. Note that false will always be returned if
     *         typecheckErrors.errors() returns a empty list!
     */
    public static boolean addTypecheckErrors(FlowValidationProblem.ProblemType flowProblemTypeIn,
                                             FlowValidationProblem.EntityType flowEntityTypeIn, String flowEntityNameIn,
                                             TypecheckErrors typecheckErrorsIn,
                                             FlowValidationProblemList problemsInOut)
    {
        assert flowProblemTypeIn != null : MessageFormat.format(TCS_NULL_VALUE, "flowProblemType");
        assert flowEntityTypeIn != null : MessageFormat.format(TCS_NULL_VALUE, "flowEntityType");
        assert flowEntityNameIn != null : MessageFormat.format(TCS_NULL_VALUE, "flowEntityName");
        assert typecheckErrorsIn != null : MessageFormat.format(TCS_NULL_VALUE, "typecheckErrors");
        assert problemsInOut != null : MessageFormat.format(TCS_NULL_VALUE, "problems");

        // Checking the size first means an empty list returns false without touching
        // problemsInOut.
        List<TypecheckException> errors = typecheckErrorsIn.errors();
        if (errors.size() > 0)
        {
            for (TypecheckException error : errors)
            {
                // Each TypecheckException becomes its own Error problem, in list order, with text
                // built by LoggingHelpers.throwableToString.
                problemsInOut.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, flowProblemTypeIn,
                                                            flowEntityTypeIn, flowEntityNameIn, null,
                                                            LoggingHelpers.throwableToString(error, true, null)));
            }
            return true;
        }
        return false;
    }

    /**
     * Convert an identifier to a valid StreamBase identifier.
     * 
     * @param sbIdIn The input string whose occurences of {@link #ENDPOINT_SEPARATOR_CHAR} are replaced with an underscore.
     *          
     * @return A new string where each occurence of {@link #ENDPOINT_SEPARATOR_CHAR} is replaced with an underscore.
     */
    public static String toValidStreamBaseIdentifier(String sbIdIn)
    {
        assert sbIdIn != null : MessageFormat.format(TCS_NULL_VALUE, "input");
        // Replaces every ':' and nothing else. "foo:bar:baz" becomes "foo_bar_baz", and input
        // without ':' comes back unchanged.
        return sbIdIn.replace(ENDPOINT_SEPARATOR_CHAR, '_');
    }
  
}
