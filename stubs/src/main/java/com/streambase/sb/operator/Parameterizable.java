// Stand-in for the engine's marker interface of Java operators whose bean properties are parameters.
package com.streambase.sb.operator;

public interface Parameterizable {
}
