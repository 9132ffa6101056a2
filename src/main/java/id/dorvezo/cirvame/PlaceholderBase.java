/*
 * Empty abstract base class with no members or behavior.
 */
package id.dorvezo.cirvame;

public abstract class PlaceholderBase {}
