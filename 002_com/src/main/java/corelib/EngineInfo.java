/*
 * A plain data holder with no logic; its fields start as null and false.
 */
package corelib;

/**
 * The JS engine (V8) the core runs on: its revision, and whether its libraries are the system's.
 */
public class EngineInfo {
    public String revision;
    public boolean fromSystemLib;
}
