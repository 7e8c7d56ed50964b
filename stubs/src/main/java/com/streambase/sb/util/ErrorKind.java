// Stand-in for the engine's error kinds: the kinds of container errors a caller may suppress.
package com.streambase.sb.util;

public enum ErrorKind {
    INVALID_DIRECTORY_PATH, INVALID_FILE_NAME, INVALID_FILE_SUFFIX
}
