/*
 * Stand-in for the outside class com.ibm.misc.Debug, which no registry serves: tracing is
 * never on here, getInstance returns null and the trace members do nothing.
 */
package com.ibm.misc;

public class Debug {

    public static Debug getInstance(String name) {
        return null;
    }

    public void entry(long type, String className, String method) {
    }

    public void entry(long type, String className, String method, Object[] args) {
    }

    public void entry(long type, String className, String method, Object arg1, Object arg2) {
    }

    public void exit(long type, String className, String method) {
    }

    public void exit(long type, String className, String method, int value) {
    }

    public void exit(long type, String className, String method, Object value) {
    }

    public void text(long type, String className, String method, String text) {
    }

    public void exception(long type, String className, String method, Throwable t) {
    }
}
