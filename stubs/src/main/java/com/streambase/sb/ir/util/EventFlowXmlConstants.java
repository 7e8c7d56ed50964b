// Stand-in for the engine's application XML constants: the target list actions and selections.
package com.streambase.sb.ir.util;

public class EventFlowXmlConstants {
    public static class TargetListParams {
        public enum Action { DECLARE, INCLUDE, REMOVE, REPLACE }

        public enum Selection { ALL, NONE }
    }
}
