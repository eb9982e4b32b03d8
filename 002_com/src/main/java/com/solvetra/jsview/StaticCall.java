/*
 * Holds the Method, its name and its parameter types for one static call, together with the
 * StaticSettings that owns it.
 */
package com.solvetra.jsview;

import java.lang.reflect.Method;

/**
 * One static core setting that StaticSettings forwards to by name. The method is looked up on the
 * first call.
 */
public class StaticCall {
    public final StaticSettings owner;
    public Method method;
    public String methodName;
    public Class[] paramTypes;

    public StaticCall(StaticSettings owner) {
        this.owner = owner;
    }
}
