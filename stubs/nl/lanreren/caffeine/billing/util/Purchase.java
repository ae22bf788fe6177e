package nl.lanreren.caffeine.billing.util;

/**
 * Part of the billing stand-in (see {@link IabHelper}): a finished purchase, which the stand-in
 * never makes, so the app reads none of its members.
 */
public class Purchase {
}
