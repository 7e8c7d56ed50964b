// Stand-in for the engine's base class of Java input adapters (operators that bring data into an application).
package com.streambase.sb.adapter;

import com.streambase.sb.operator.Operator;

public abstract class InputAdapter extends Operator {
}
