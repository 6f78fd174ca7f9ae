// Stand-in for Poolakey's DisconnectException (see Payment).
package ir.cafebazaar.poolakey.exception;

public class DisconnectException extends IllegalStateException {}
