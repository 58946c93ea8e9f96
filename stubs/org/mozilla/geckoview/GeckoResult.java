// Stand-in for GeckoView (the renderer, which can't be had here): only what the app calls.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A value that arrives later; it is handed to each consumer once it is completed. */
public class GeckoResult<T> {
    private boolean done;
    private T value;
    private final List<Consumer<T>> consumers = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static GeckoResult<AllowOrDeny> allow() { return fromValue(AllowOrDeny.ALLOW); }

    public static GeckoResult<AllowOrDeny> deny() { return fromValue(AllowOrDeny.DENY); }

    public synchronized void complete(T value) {
        if (done) throw new IllegalStateException("already completed");
        done = true;
        this.value = value;
        for (Consumer<T> consumer : consumers) consumer.accept(value);
        consumers.clear();
    }

    public synchronized void accept(Consumer<T> consumer) {
        if (done) consumer.accept(value);
        else consumers.add(consumer);
    }
}
