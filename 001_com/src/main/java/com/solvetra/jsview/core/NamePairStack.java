/*
 * Keeps a stack of (name, previous name) pairs so the caller can step back through names.
 */
package com.solvetra.jsview.core;

import java.util.Stack;

public class NamePairStack {
    private Stack<NamePair> entries = new Stack<NamePair>();

    public void push(String currentName, String prevName) {
        entries.push(new NamePair(currentName, prevName));
    }

    /**
     * Returns the previous name of the popped pair, or null when empty; for example, after
     * push("b", "a"), peek gives "b" and pop gives "a".
     */
    public String pop() {
        if (entries.size() == 0) {
            return null;
        }
        return entries.pop().prev;
    }

    /**
     * Does not remove anything; returns null when empty.
     */
    public String peek() {
        if (entries.size() == 0) {
            return null;
        }
        return entries.peek().name;
    }

    private static class NamePair {
        String name;
        String prev;
        NamePair(String n, String p) {
            this.name = n;
            this.prev = p;
        }
    }
}
