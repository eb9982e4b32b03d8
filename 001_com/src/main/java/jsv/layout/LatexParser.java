/*
 * Turns a string with a small LaTeX-like markup into a flat list of text pieces, each carrying the
 * styles that enclose it. tokenize splits the characters into text, function, brace and newline
 * tokens, and parseLatex runs them through a stack where a style function followed by '{' opens a
 * group whose matching '}' makes the style node the parent of everything inside. Each TextNode
 * keeps only start and end offsets into the input, and its styles list is filled at the end by
 * walking up its parents. parseWithFallback falls back to line-by-line plain nodes when the markup
 * is rejected.
 */
package jsv.layout;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class LatexParser {
    public static class ParseException extends Exception {
        ParseException(String msg) {
            super(msg);
        }
    }

    /**
     * type holds one of the Token style constants; value holds the parameter text for color and
     * decoration and stays empty for the rest.
     */
    public static class Style {
        int type;
        String value = "";
    }

    /**
     * parent is set only when the node is moved into a style group, so it stays null for top-level
     * nodes.
     */
    public static class Node {
        Node parent;
        Style style = new Style();
        List<Node> children = new ArrayList<Node>();
    }

    private static class Token {
        // Token types
        static final int UNKNOWN_TEXT = 0;
        static final int LATEX_FUNC = 1;
        static final int NEWLINE = 2;
        static final int LEFT_CURLY_BRACE = 3;
        static final int RIGHT_CURLY_BRACE = 4;

        // Style types
        static final int LATEX_TEXT_PLAIN = 0;
        static final int LATEX_TEXT_COLOR = 1;
        static final int LATEX_TEXT_BOLD = 2;
        static final int LATEX_TEXT_ITALIC = 3;
        static final int LATEX_TEXT_DECORATION = 4;
        static final int LATEX_TEXT_SUPERSCRIPT = 5;
        static final int LATEX_TEXT_SUBSCRIPT = 6;

        int type;
        int start;
        int end;

        public Token(int type, int start, int end) {
            this.type = type;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Reads the array once from left to right, each branch adding one token. For "a\{b" it gives
     * text [0,1), text [2,3) for the escaped brace, then text [3,4); all ranges are end-exclusive.
     */
    private static List<Token> tokenize(char str[]) throws ParseException {
        int start = 0;
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;

        while (i < str.length) {
            if (str[i] == '\\') {
                // A backslash as the last character raises ParseException, which parseWithFallback
                // turns into plain parsing.
                if (i < str.length - 1) {
                    if (str[i + 1] == '\\' || str[i + 1] == '{' ||
                            str[i + 1] == '}') {
                        // An escaped backslash or brace becomes a one-character text token at the
                        // second character, so braces written this way never act as group
                        // delimiters.
                        i += 2;
                        tokens.add(new Token(Token.UNKNOWN_TEXT, i - 1, i));
                        continue;
                    } else {
                        i += 1;
                        // Everything after the backslash up to the next brace, including other
                        // words and newlines, is the function range; spaces before its first other
                        // character are kept in it, e.g. "\textb  {" yields "textb".
                        start = i;

                        int end = i;
                        boolean fetchedReal = false; // fetched real char

                        // The function name ends before the next brace; trailing spaces are dropped
                        while (i < str.length && str[i] != '{' && str[i] != '}') {
                            if (str[i] != ' ') {
                                fetchedReal = true;
                            }

                            if (str[i] == ' ' && fetchedReal) {
                                i++;
                            } else {
                                end = ++i;
                            }
                        }
                        tokens.add(new Token(Token.LATEX_FUNC, start, end));
                        continue;
                    }
                } else {
                    throw new ParseException("backslash at end.");
                }
            } else if (str[i] == '{') {
                tokens.add(new Token(Token.LEFT_CURLY_BRACE, i, ++i));
                continue;
            } else if (str[i] == '}') {
                tokens.add(new Token(Token.RIGHT_CURLY_BRACE, i, ++i));
                continue;
            } else if (str[i] == '\n') {
                // Newline tokens carry no range; parseLatex turns them into range-less newline
                // nodes.
                tokens.add(new Token(Token.NEWLINE, 0, 0));
                i++;
                continue;
            } else {
                // Plain text runs until the next backslash, brace or newline, so it always holds
                // at least one character.
                start = i;
                while (i < str.length && str[i] != '\\' && str[i] != '{' &&
                        str[i] != '}' && str[i] != '\n') {
                    i++;
                }
                tokens.add(new Token(Token.UNKNOWN_TEXT, start, i));
                continue;
            }
        }

        // Post-processing. Remove space-only text between curly braces
        for (i = tokens.size() - 1; i >= 0; --i) {
            Token t = tokens.get(i);
            if (t.type == Token.UNKNOWN_TEXT) {
                int j = t.start;

                boolean shouldRemove = true;

                while (j < t.end) {
                    if (str[j] != ' ') {
                        shouldRemove = false;
                        break;
                    }
                    j++;
                }

                if (shouldRemove) {
                    if (i > 0 && i < tokens.size() - 1
                            && (tokens.get(i - 1).type == Token.LEFT_CURLY_BRACE ||
                            tokens.get(i - 1).type == Token.RIGHT_CURLY_BRACE)
                            && (tokens.get(i + 1).type == Token.RIGHT_CURLY_BRACE ||
                            tokens.get(i + 1).type == Token.LEFT_CURLY_BRACE)) {
                        tokens.remove(i);
                    }
                }
            }
        }

        return tokens;
    }

    /**
     * start and end index the parsed string; newline nodes leave both at 0 and set newline
     * instead. styles is filled only by parseLatex, innermost style first.
     */
    public static class TextNode extends Node {
        int start;
        int end;

        List<Style> styles = new ArrayList<Style>();

        boolean newline = false;
    }

    public static class GroupStart extends Node {
        public GroupStart(int start, int end) {
        }
    }

    // Parse by split line.
    private static List<TextNode> parsePlain(String str) {
        List<TextNode> ret = new ArrayList<TextNode>();

        // split drops trailing empty strings, so trailing newlines add no nodes and a string of
        // only newlines splits to nothing, getting one newline node per character; an empty string
        // gives one empty node.
        String[] lines = str.split("\n");

        if (lines.length == 0) {
            // For a string made only of newlines
            for (int i = 0; i < str.length(); ++i) {
                TextNode t = new TextNode();
                t.newline = true;
                ret.add(t);
            }
        } else {
            int start = 0;
            for (int i = 0; i < lines.length; ++i) {
                TextNode t = new TextNode();

                t.start = start;
                // The running offset skips each line plus one for its newline: "ab\ncd" gives
                // [0,2), a newline node, then [3,5).
                start += lines[i].length();
                t.end = start;

                t.style.type = Token.LATEX_TEXT_PLAIN;
                ret.add(t);

                if (i != lines.length - 1) {
                    // Add newline as standalone text.
                    t = new TextNode();
                    t.newline = true;
                    ret.add(t);
                }

                start += 1; // Skip newline
            }
        }
        return ret;
    }

    /**
     * With latex set, any ParseException is logged and the same string is parsed plainly instead;
     * a null or empty string then yields null from parseLatex.
     */
    public static List<TextNode> parseWithFallback(String str, boolean latex) {
        if (latex) {
            try {
                return parseLatex(str);
            } catch (ParseException ex) {
                Log.e("LatexStrParser", "parse latex failed", ex);
                return parsePlain(str);
            }
        } else {
            return parsePlain(str);
        }
    }

    private static TextNode nodeFromToken(Token t) {
        TextNode tn = new TextNode();
        tn.start = t.start;
        tn.end = t.end;
        tn.style.type = Token.LATEX_TEXT_PLAIN;
        return tn;
    }

    /**
     * Returns null, not an empty list, for a null or empty string.
     */
    public static List<TextNode> parseLatex(String str) throws ParseException {
        if (str == null || str.isEmpty()) {
            return null;
        }

        char s[] = str.toCharArray();

        List<Token> tokens = tokenize(s);
        // Holds text nodes, style nodes and GroupStart markers; nothing is popped when a style has
        // no group, so earlier unrelated nodes can stay on it.
        Stack<Node> nodeStack = new Stack<Node>();
        List<TextNode> stringNodes = new ArrayList<TextNode>();

        for (int i = 0; i < tokens.size(); ++i) {
            Node backendNode;
            Token t = tokens.get(i);

            switch (t.type) {
                // Text is pushed as well, so a later '}' can collect it as a group child.
                case Token.UNKNOWN_TEXT:
                    backendNode = nodeFromToken(t);
                    stringNodes.add((TextNode) backendNode);

                    nodeStack.push(backendNode);
                    break;

                case Token.NEWLINE:
                    TextNode newline = new TextNode();
                    stringNodes.add(newline);
                    newline.newline = true;
                    break;

                case Token.LEFT_CURLY_BRACE:
                    boolean inserted = false;

                    // A '{' opens a group only when the top of the stack is a style node; any
                    // other '{', e.g. at the start or after text, is kept as a literal text node.
                    if (nodeStack.size() > 0) {
                        // After a style function, '{' opens a group.
                        Node n = nodeStack.get(nodeStack.size() - 1);
                        if (!(n instanceof TextNode) && !(n instanceof GroupStart)
                                && n.style.type != Token.LATEX_TEXT_PLAIN) {
                            GroupStart gs = new GroupStart(t.start, t.end);
                            nodeStack.push(gs);
                            inserted = true;
                        }
                    }

                    if (!inserted) {
                        backendNode = nodeFromToken(t);
                        stringNodes.add((TextNode) backendNode);
                        nodeStack.push(backendNode);
                    }
                    break;

                case Token.RIGHT_CURLY_BRACE:
                    // Pops back to the nearest GroupStart, collecting nodes on a second stack so
                    // they come out again in input order.
                    if (nodeStack.size() > 0) {
                        // Pop out those children
                        Stack<Node> children = new Stack<Node>();
                        Node n = nodeStack.pop();

                        while (!(n instanceof GroupStart)) {
                            children.push(n);

                            if (nodeStack.size() > 0) {
                                n = nodeStack.pop();
                            } else {
                                break;
                            }
                        }

                        // The node under the GroupStart is the style function, which adopts the
                        // children. It stays on the stack, so in "\textb{a}{b}" the second '{'
                        // also opens a bold group.
                        if (nodeStack.size() > 0) {
                            Node parent = nodeStack.get(nodeStack.size() - 1);
                            if (parent.style.type != Token.LATEX_TEXT_PLAIN) {
                                while (children.size() > 0) {
                                    Node child = children.pop();
                                    parent.children.add(child);
                                    child.parent = parent;
                                }
                            } else {
                                throw new ParseException("lack of function");
                            }
                        } else {
                            // No GroupStart was found: every popped node goes back in order and
                            // the '}' becomes literal text.
                            while (children.size() > 0) {
                                nodeStack.add(children.pop());
                            }
                            // Make '}' into a text node
                            TextNode usedAsText = nodeFromToken(t);
                            stringNodes.add(usedAsText);
                            nodeStack.push(usedAsText);
                        }
                    } else {
                        TextNode usedAsText = nodeFromToken(t);
                        stringNodes.add(usedAsText);
                        nodeStack.push(usedAsText);
                    }
                    break;

                case Token.LATEX_FUNC:
                    // Names are matched exactly, so any unlisted name, or one with leading spaces,
                    // raises ParseException.
                    String func = new String(s, t.start, t.end - t.start);

                    Node styleNode = new Node();
                    switch (func) {
                        case "textcolor":
                            // Needs three more tokens, '{', text and '}', for the parameter;
                            // "\textcolor{red}{hi}" tokenizes to function, {, red, }, {, hi, } and
                            // the value becomes "red". Skipping them with i += 3 leaves the style
                            // node on top when the next '{' arrives.
                            if (i >= tokens.size() - 3) {
                                throw new ParseException("textcolor param format error.");
                            } else {
                                styleNode.style.type = Token.LATEX_TEXT_COLOR;
                                Token leftCurly = tokens.get(i + 1);
                                Token param = tokens.get(i + 2);
                                Token rightCurly = tokens.get(i + 3);

                                if (leftCurly.type != Token.LEFT_CURLY_BRACE
                                        || param.type != Token.UNKNOWN_TEXT
                                        || rightCurly.type != Token.RIGHT_CURLY_BRACE) {
                                    throw new ParseException("textcolor param format error.");
                                }

                                styleNode.style.value = new String(s, param.start,
                                        param.end - param.start);
                                i += 3;
                            }
                            break;

                        case "textb":
                            styleNode.style.type = Token.LATEX_TEXT_BOLD;
                            break;

                        case "texti":
                            styleNode.style.type = Token.LATEX_TEXT_ITALIC;
                            break;

                        case "textdecoration":
                            // Same parameter rule as textcolor.
                            if (i >= tokens.size() - 3) {
                                throw new ParseException("textdecoration param format error.");
                            } else {
                                styleNode.style.type = Token.LATEX_TEXT_DECORATION;
                                Token leftCurly = tokens.get(i + 1);
                                Token param = tokens.get(i + 2);
                                Token rightCurly = tokens.get(i + 3);

                                if (leftCurly.type != Token.LEFT_CURLY_BRACE
                                        || param.type != Token.UNKNOWN_TEXT
                                        || rightCurly.type != Token.RIGHT_CURLY_BRACE) {
                                    throw new ParseException("textdecoration param format error.");
                                }

                                styleNode.style.value = new String(s, param.start,
                                        param.end - param.start);
                                i += 3;
                            }
                            break;

                        case "textsup":
                            styleNode.style.type = Token.LATEX_TEXT_SUPERSCRIPT;
                            break;

                        case "textsub":
                            styleNode.style.type = Token.LATEX_TEXT_SUBSCRIPT;
                            break;

                        default:
                            throw new ParseException("undefined style type: " + func);
                    }
                    // A function with no following '{' leaves a style node that styles nothing.
                    nodeStack.push(styleNode);
                    break;
            }
        }

        // Walks each text node's parent chain; for "\textb{\texti{x}}" the node x gets italic then
        // bold. Nodes outside any group keep an empty list.
        for (TextNode n : stringNodes) {
            Node raw = n;

            while (raw.parent != null) {
                n.styles.add(raw.parent.style);
                raw = raw.parent;
            }
        }
        return stringNodes;
    }
}
