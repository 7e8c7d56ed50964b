package com.tibco.ep.tcs.runtime;

import static com.tibco.ep.tcs.runtime.RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_EMPTY;
import static com.tibco.ep.tcs.runtime.RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_HEADER;
import static com.tibco.ep.tcs.runtime.RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_INVALID_ERROR_INDEX;
import static com.tibco.ep.tcs.runtime.RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_INVALID_WARNING_INDEX;
import static com.tibco.ep.tcs.runtime.RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED;
import static com.tibco.ep.tcs.runtime.RuntimeMessageBundle.TCS_NULL_VALUE;

import com.tibco.ep.tcs.runtime.FlowValidationProblem.SeverityLevel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** 
 * A class that describes a list of zero or more {@link FlowValidationProblem} objects.
 * <p>
 * Objects are stored in the order that they are added to this list.
 */
public class FlowValidationProblemList implements
	Iterable<FlowValidationProblem>,
	Collection<FlowValidationProblem>
{
    /** A list of problems which are <b>either warnings or errors</b>. */
    private final ArrayList<FlowValidationProblem> contents;

	/** Constructor for an empty list of problems. */
	public FlowValidationProblemList()
	{
		// Passing null takes the branch that creates a new empty backing list.
		this(null);
	}
    
    /**
     * Instantiate a new list from a collection of {@link FlowValidationProblem} objects.
     * 
     * @param problemListIn A list to copy from. this list can be <code>null</code> or empty.
     */
    public FlowValidationProblemList(FlowValidationProblemList problemListIn)
    {
    	// A null source gives an empty list. Otherwise the problem references are copied in their
    	// order, so later adds to either list do not affect the other.
    	if (problemListIn == null) {
    		contents = new ArrayList<FlowValidationProblem>();
    	} else {
    		contents = new ArrayList<FlowValidationProblem>(problemListIn);    		
    	}

    }
    
    /**
     * Test if the problem list has errors.
     * 
     * @return <code>true</code> if and only if this list has 1 or more errors.
     */
    public boolean hasErrors()
    {
    	// Counts every error with an O(n) scan rather than stopping at the first one.
    	return getErrorCount() > 0;
    }
    
    /**
     * Test if the problem list has warnings.
     * 
     * @return <code>true</code> if and only if this list has 1 or more warnings..
     */
    public boolean hasWarnings()
    {
    	return getWarningCount() > 0;
    }
    
    
    /** 
     * Get the number of errors that are present in the list.
     * 
     * @return Number of problems which have {@link FlowValidationProblem.SeverityLevel#Error} severity level. 
     *         Be aware that this method has O(n) time complexity.
     */
    public int getErrorCount()
    {
        // A problem with a null severity, possible only if it was built with assertions off, makes
        // this throw NullPointerException.
        int count = 0;
        for (FlowValidationProblem problem : this.contents)
        {
        	if (problem.getSeverityLevel().equals(SeverityLevel.Error)) {
                count++;        		
        	}
        }        
        return count;
    }

    /** 
     * Get the number of warnings that are present in the list.
     * 
     * @return Number of problems which have {@link FlowValidationProblem.SeverityLevel#Warning} severity level. 
     *         Be aware that this method has O(n) time complexity.
     */
    public int getWarningCount()
    {
        int count = 0;
        for (FlowValidationProblem problem : this.contents)
        {
        	if (problem.getSeverityLevel().equals(SeverityLevel.Warning)) {
                count++;        		
        	}
        }
        return count;
    }

    /**
     * Get a list of errors that are present in the list.
     * 
     * @return List of problems which have {@link FlowValidationProblem.SeverityLevel#Error} severity level.
     *         Be aware that this method has O(n) time complexity.
     */
    public List<FlowValidationProblem> getErrors()
    {
        // Returns a new list on each call, so changing it does not change this list. The problems
        // in it are the same objects.
        final List<FlowValidationProblem> errors = 
            new ArrayList<FlowValidationProblem>();
        for (final FlowValidationProblem problem : this.contents)
        {
            if (problem.getSeverityLevel().equals(SeverityLevel.Error)) {
                errors.add(problem);
            }
        }
        return errors;
    }

    /**
     * Get the error at the position specified by <code>index</code>.
     * 
     * @param index Index of the error to be returned.
     * 
     * @return The error at the specified position in this list.
     *         Be aware that this method has O(n) time complexity.
     */
    public FlowValidationProblem getError(int index)
    {
        // The index counts errors only, not positions in the whole list. With [Warning, Error,
        // Warning, Error], getError(1) returns the fourth element. A negative index, or one at or
        // past the error count, falls through to the exception.
        int i = 0;
        for (FlowValidationProblem problem : this.contents)
        {
        	if (problem.getSeverityLevel().equals(SeverityLevel.Error)) {
                if (i == index)
                {
                    return problem;
                }
                i++;
        	}
        }               
        throw new IndexOutOfBoundsException(
            MessageFormat.format(
                FLOW_VALIDATION_PROBLEM_LIST_INVALID_ERROR_INDEX,
                index));
    }
    
    /**
     * Get a list of warnings that are present in the list.
     * 
     * @return A list of problems which have {@link FlowValidationProblem.SeverityLevel#Warning} severity level.
     *         Be aware that this method has O(n) time complexity.
     */
    public List<FlowValidationProblem> getWarnings()
    {
        final List<FlowValidationProblem> warnings = 
            new ArrayList<FlowValidationProblem>();
        for (final FlowValidationProblem problem : this.contents)
        {
            if (problem.getSeverityLevel().equals(SeverityLevel.Warning)) {
                warnings.add(problem);
            }
        }
        return warnings;
    }
    
    /**
     * Get the warning at the position specified by <code>index</code>.
     * 
     * @param index Index of the warning to be returned.
     * 
     * @return The warning at the specified position in this list.
     *         Be aware that this method has O(n) time complexity.
     */
    public FlowValidationProblem getWarning(int index)
    {
        // The index counts warnings only. With [Error, Warning, Error, Warning], getWarning(1)
        // returns the fourth element. An index out of range, including a negative one, reaches the
        // exception.
        int i = 0;
        for (FlowValidationProblem problem : this.contents)
        {
        	if (problem.getSeverityLevel().equals(SeverityLevel.Warning)) {
                if (i == index)
                {
                    return problem;
                }
                i++;
        	}
        }                
        throw new IndexOutOfBoundsException(
                MessageFormat.format(
                    FLOW_VALIDATION_PROBLEM_LIST_INVALID_WARNING_INDEX,
                    index));
    }

    /** 
     * Get a formatted list of {@link FlowValidationProblem} objects. 
     * 
     * @return If this list is empty, then an empty list is returned. Otherwise,
     *         a list of formatted problems in the order in which they were 
     *         originally added to these list.
     */
    public List<String> getFormattedProblems()
    {
        // Each entry is FlowValidationProblem.toString(), in insertion order.
        final List<String> formattedProblems = new ArrayList<String>();
        for (final FlowValidationProblem problem : contents)
        {
            formattedProblems.add(problem.toString());
        }
        return formattedProblems;
    }
    
    /** 
     * Get a formatted list of {@link FlowValidationProblem} objects that have <code>ERROR</code>
     * severity level. 
     * 
     * @return If this list is empty, then an empty list is returned. Otherwise,
     *         a list of errors in the order in which they were originally added
     *         to this list.
     */
    public List<String> getFormattedErrors()
    {
        final List<String> formattedErrors = new ArrayList<String>();
        for (final FlowValidationProblem problem : contents)
        {
            if (problem.getSeverityLevel().equals(SeverityLevel.Error))
            {
                formattedErrors.add(problem.toString());
            }
        }
        return formattedErrors;
    }

    /** 
     * Get a formatted list of {@link FlowValidationProblem} objects that have <code>WARNING</code>
     * severity level. 
     * 
     * @return If this list is empty, then an empty list is returned. Otherwise,
     *         a list of warnings in the order in which they were originally 
     *         added to this list.
     */
    public List<String> getFormattedWarnings()
    {
        final List<String> formattedWarnings = new ArrayList<String>();
        for (final FlowValidationProblem problem : contents)
        {
            if (problem.getSeverityLevel().equals(SeverityLevel.Warning))
            {
                formattedWarnings.add(problem.toString());
            }
        }
        return formattedWarnings;
    }
    
    /**
     * Generate and return a string listing all problems from this
     * list.
     * 
     * @return A string composed of all problems in this list with each 
     *         problem delimited by a comma.
     */
    public String getProblemsAsString()
    {
        final StringBuilder sb = new StringBuilder();
        
        // The flag keeps ", " between entries only, so two problems give "A, B" and an empty list
        // gives "".
        boolean first = true;
        for (FlowValidationProblem problem : contents)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(", ");
            }
            sb.append(problem);            
        }
        
        return sb.toString();
    }
    
    /**
     * Generate and return a string listing of all errors from this list.
     * 
     * @return A string composed of all errors in this list with each 
     *         error delimited by a comma.
     */
    public String getErrorsAsString()
    {
        final StringBuilder sb = new StringBuilder();
        
        // The flag changes only on matching errors, so warnings between errors add no extra
        // separators.
        boolean first = true;
        for (FlowValidationProblem problem : contents)
        {
            if (problem.getSeverityLevel().equals(SeverityLevel.Error))
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    sb.append(", ");
                }
                sb.append(problem);            
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Generate and return a string listing of all warnings from this 
     * list.
     * 
     * @return A string composed of all warnings in this list with each 
     *         warning delimited by a comma.
     */
    public String getWarningsAsString()
    {
        final StringBuilder sb = new StringBuilder();
        
        boolean first = true;
        for (FlowValidationProblem problem : contents)
        {
            if (problem.getSeverityLevel().equals(SeverityLevel.Warning))
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    sb.append(", ");
                }
                sb.append(problem);            
            }
        }
        
        return sb.toString();
    }

    /**
     * Return a {@link FlowValidationException} for the problems in this list
     * formatted with the {@link RuntimeMessageBundle#FLOW_VALIDATION_PROBLEM_LIST_HEADER}
     * message and the problems' formatted representation.  The {@link FlowValidationProblem}
     * objects in this list are returned in the order which they were originally added.
     * 
     * @return An exception containing the problems in this list. 
     *         If the list is empty a <code>IllegalArgumentException</code>exception is thrown!
     */
    public FlowValidationException toException()
    {
    	// An exception with no problems is refused. IllegalArgumentException is unchecked, so
    	// callers should test isEmpty() or hasErrors() first.
    	if (this.size() == 0) {
    		throw new IllegalArgumentException(FLOW_VALIDATION_PROBLEM_LIST_EMPTY);
    	}
    	// The header's {0} is the total size, so warnings are counted as well as errors. The text
    	// is fixed here; problems added later do not appear in the message.
    	return 
            new FlowValidationException(
                new StringBuilder().append(
                    MessageFormat.format(
                        FLOW_VALIDATION_PROBLEM_LIST_HEADER, 
                        this.size()))
                    .append(this.getProblemsAsString()).toString());
    }

	/**
	 * {@inheritDoc}
	 * <p>The toString method for this class returns a list of its {@link FlowValidationProblem} objects
	 * in the order which they were originally added. It is provided primarily for debugging. In a production
	 * environment it might be more appropriate to use one of the other methods listed in the documentation to
	 * display the information in a more useful format. 
	 */
	@Override
	public String toString()
	{
		// Uses the ArrayList format, for example "[A, B]", with each element's toString.
		return this.contents.toString();
	}
	
	/**
	 * Return an iterator for the results contained in this object.
	 * 
	 * @return An iterator over the {@link FlowValidationProblem} objects in this list.  
	 */
	public Iterator<FlowValidationProblem> iterator() {
		// Returns the backing list's own iterator. Adding to this list while iterating makes the
		// next step throw ConcurrentModificationException.
		return this.contents.iterator();
	}
	
	/** {@inheritDoc} */
	public boolean add(FlowValidationProblem toAdd)
	{
		// Nulls are rejected only with assertions enabled; the backing ArrayList itself accepts
		// null.
		assert toAdd != null : MessageFormat.format(TCS_NULL_VALUE, "toAdd");
		return this.contents.add(toAdd);
	}
	
	/** {@inheritDoc} */
	public boolean addAll(Collection<? extends FlowValidationProblem> collectionIn)
	{
		// A null collection is ignored and returns false. An empty one also returns false.
		// Elements are added without the null check that add() makes.
		if (collectionIn != null)
		{
			return this.contents.addAll(collectionIn);
		}
		return false;
	}
	
	/** {@inheritDoc} */
	public int size() {
		return this.contents.size();
	}
	
	
	/** {@inheritDoc} */
	public boolean containsAll(Collection<?> c)
	{
        // Checked only with assertions enabled.
        assert c != null : MessageFormat.format(TCS_NULL_VALUE, "c");
		return this.contents.containsAll(c);
	}
	
	/** {@inheritDoc} */
	public boolean contains(Object o)
	{
		// FlowValidationProblem does not override equals, so this matches only the same problem
		// object, not an equal-looking one.
		assert o != null : MessageFormat.format(TCS_NULL_VALUE, "o");
		return this.contents.contains(o);
	}
	
	/** {@inheritDoc} */
	public boolean isEmpty() {
		return this.contents.isEmpty();
	}
	
	/** {@inheritDoc} */
	public Object[] toArray()
	{
		return this.contents.toArray();
	}
	
	
	/** {@inheritDoc} */
    public <T> T[] toArray(T[] a)
	{
		// Checked only with assertions enabled.
		assert a != null : MessageFormat.format(TCS_NULL_VALUE, "a");
		return this.contents.toArray(a);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean equals(Object object)
	{
		// Order matters, and elements compare by identity, so two lists are equal only if they
		// hold the same problem objects in the same order.
		if (object == this)
    		return true;

    	if (!(object instanceof FlowValidationProblemList)) {
    		return false;
    	}

    	FlowValidationProblemList list = (FlowValidationProblemList)object;
        return this.contents.equals(list.contents);
	}
		
	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Taken from the same backing list as equals, so equal lists always have equal hash codes.
		return this.contents.hashCode();
	}

	
	/** Unsupported method. */
	public void clear() throws UnsupportedOperationException
	{
		// Removal operations throw, so through these methods a list only ever grows.
		throw new UnsupportedOperationException(FLOW_VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED);
	}
	
	/** Unsupported method. */
	public boolean remove(Object o) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException(FLOW_VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED);
	}
	
	/** Unsupported method. */
	public boolean removeAll(Collection<?> c) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException(FLOW_VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED);
		}
	
	/** Unsupported method. */
	public boolean retainAll(Collection<?> c) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException(FLOW_VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED);
	}
	
	
    /**
     * Flow Validation Exception
     */
    public class FlowValidationException extends TCSRuntimeException {
        
        private static final long serialVersionUID = 
            5766626128488445138L;

        /**
         * Constructor
         * 
         * @param message The exception message
         */
        public FlowValidationException(final String message)
        {
            // Non-static inner class: each exception keeps a reference to the list that created
            // it.
            super(message);
        }
        
        /**
         * @return Returns the list of problems associated with the
         *         exception.
         */
        public FlowValidationProblemList getProblems()
        {
            // Returns the creating list itself, not a copy, so problems added after toException()
            // are visible here.
            return FlowValidationProblemList.this;
        }
    }

}
