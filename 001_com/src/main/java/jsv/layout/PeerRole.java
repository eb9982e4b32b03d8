/*
 * Names one of two roles, CLIENT or SERVER.
 */
package jsv.layout;

public enum PeerRole {
    CLIENT,

    SERVER
}
