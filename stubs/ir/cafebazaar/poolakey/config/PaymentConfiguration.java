// Stand-in for Poolakey's PaymentConfiguration (see Payment).
package ir.cafebazaar.poolakey.config;

public class PaymentConfiguration {
    /**
     * Keeps no security check.
     */
    public PaymentConfiguration(SecurityCheck localSecurityCheck) {}
}
