// Stand-in for the engine's wrapper of an application item.
package com.streambase.sb.appwrapper;

public interface IAppItemWrapper {
}
