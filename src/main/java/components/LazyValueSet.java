/*
 * Keeps providers in a hash set, so each provider is held once; the volatile values set stays null
 * until it is filled.
 */
package components;

import java.util.HashSet;
import java.util.Set;
import providers.ValueProvider;

/** Queues providers until {@code values} is set, then holds their values. */
public class LazyValueSet {
    public final Set<ValueProvider> providers = new HashSet<>();
    public volatile Set<Object> values;
}
