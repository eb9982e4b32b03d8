/*
 * Keeps a last-in-first-out history of page url and info pairs. push adds a pair, peekUrl reads
 * the top url without removing it, and pop removes the top pair but returns only its info.
 */
package com.solvetra.jsview.core;

import java.util.Stack;

/**
 * Stack of page url and info pairs saved from JS.
 */
public class PageHistory
{
    public PageHistory()
    {
        entries = new Stack();
    }

    private Stack<PageHistoryEntry> entries;

    public void push(String pageUrl, String info)
    {
        entries.push(new PageHistoryEntry(pageUrl, info));
    }

    public String pop()
    {
        // An empty history returns null here rather than letting Stack throw EmptyStackException.
        if (entries.size() == 0)
        {
            return null;
        }
        PageHistoryEntry entry = entries.pop();
        return entry.info;
    }

    public String peekUrl()
    {
        if (entries.size() == 0)
        {
            return null;
        }
        PageHistoryEntry entry = entries.peek();
        return entry.url;
    }

    private static class PageHistoryEntry
    {
        PageHistoryEntry(String pageUrl, String info)
        {
            url = pageUrl;
            this.info = info;
        }

        String url;
        String info;
    }
}
