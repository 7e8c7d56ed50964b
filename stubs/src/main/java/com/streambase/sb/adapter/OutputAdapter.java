// Stand-in for the engine's base class of Java output adapters (operators that send data out of an application).
package com.streambase.sb.adapter;

import com.streambase.sb.operator.Operator;

public abstract class OutputAdapter extends Operator {
}
