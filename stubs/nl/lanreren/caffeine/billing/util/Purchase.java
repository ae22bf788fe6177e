/*
 * Part of the billing stand-in (see IabHelper): a finished purchase, which the stand-in
 * never makes, so the app reads none of its members.
 */
package nl.lanreren.caffeine.billing.util;

public class Purchase {
}
