// Stand-in for Poolakey's PurchaseState (see Payment).
package ir.cafebazaar.poolakey.entity;

public enum PurchaseState { PURCHASED, REFUNDED }
