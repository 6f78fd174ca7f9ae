// Stand-in for Poolakey's BazaarNotSupportedException (see Payment).
package ir.cafebazaar.poolakey.exception;

public class BazaarNotSupportedException extends IllegalStateException {}
