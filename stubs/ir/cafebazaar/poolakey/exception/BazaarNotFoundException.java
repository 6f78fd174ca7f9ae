// Stand-in for Poolakey's BazaarNotFoundException (see Payment).
package ir.cafebazaar.poolakey.exception;

public class BazaarNotFoundException extends IllegalStateException {}
