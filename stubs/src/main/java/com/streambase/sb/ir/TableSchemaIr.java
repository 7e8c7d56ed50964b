// Stand-in for the engine's IR table schema (named only; no tables in this stand-in).
package com.streambase.sb.ir;

public class TableSchemaIr {
}
