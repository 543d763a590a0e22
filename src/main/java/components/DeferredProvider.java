/*
 * Holds a handler and a volatile delegate. The delegate starts as EMPTY_PROVIDER, which yields
 * null, so reads made before a value is supplied get null and do not fail.
 */
package components;

import providers.ValueProvider;

/** A provider whose value is supplied later, once; the handler is told when it is. */
public class DeferredProvider {
    public static final ValueProvider EMPTY_PROVIDER = () -> null;
    public Handler handler;
    public volatile ValueProvider delegate = EMPTY_PROVIDER;

    public DeferredProvider(Handler handler) {
        this.handler = handler;
    }

    public interface Handler {
        void handle(ValueProvider provider);
    }
}
