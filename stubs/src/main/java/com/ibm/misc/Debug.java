/*
 * Stand-in for the outside class com.ibm.misc.Debug, which no registry serves:
 * trace lines to System.err, on only when the system property racf.stub.trace is "true".
 */
package com.ibm.misc;

import java.util.Arrays;

public class Debug {

    private final String name;

    private Debug(String name) {
        this.name = name;
    }

    public static Debug getInstance(String name) {
        return Boolean.getBoolean("racf.stub.trace") ? new Debug(name) : null;
    }

    public void entry(long type, String className, String method) {
        print(className, method, "entry", "");
    }

    public void entry(long type, String className, String method, Object[] args) {
        print(className, method, "entry", Arrays.deepToString(args));
    }

    public void entry(long type, String className, String method, Object arg1, Object arg2) {
        print(className, method, "entry", arg1 + ", " + arg2);
    }

    public void exit(long type, String className, String method) {
        print(className, method, "exit", "");
    }

    public void exit(long type, String className, String method, int value) {
        print(className, method, "exit", String.valueOf(value));
    }

    public void exit(long type, String className, String method, Object value) {
        print(className, method, "exit", String.valueOf(value));
    }

    public void text(long type, String className, String method, String text) {
        print(className, method, "text", text);
    }

    public void exception(long type, String className, String method, Throwable t) {
        print(className, method, "exception", String.valueOf(t));
    }

    private void print(String className, String method, String kind, String text) {
        System.err.println("[" + name + "] " + className + "." + method + " " + kind + " " + text);
    }
}
