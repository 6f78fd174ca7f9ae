// Stand-in for Poolakey's IAPNotSupportedException (see Payment).
package ir.cafebazaar.poolakey.exception;

public class IAPNotSupportedException extends IllegalStateException {}
