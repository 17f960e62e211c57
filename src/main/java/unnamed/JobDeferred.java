/*
 * Ties a coroutine's lifecycle to a channel buffer. Normal completion closes the buffer with no
 * cause, cancellation closes it with the cancellation exception, and sends go straight to the
 * buffer.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import sun.misc.Unsafe;

/**
 * A coroutine that produces into the channel {@link #channel}: completing closes the channel and
 * cancelling cancels it.
 */
public final class JobDeferred extends BaseCoroutine implements ChannelProducer, SendPort {
    public JobDeferred(ExecutionContext context, ChannelBuffer channel) {
        super(context, true);
        this.channel = channel;
    }

    public final ChannelBuffer channel;

    @Override
    public final void onCancelled(Throwable cause, boolean handled) {
        // Close the channel with the cause; if that fails and nobody handled it, report it.
        if (!this.channel.close(cause, false)) {
            if (handled) {
                return;
            }
            // The cause is reported through this coroutine's own context.
            HttpClient.logError(this.context, cause);
        }
    }

    @Override
    public final void onCompleted(Object value) {
        // Completion closes with a null cause and false as the second argument, whereas
        // cancelInternal passes true.
        channel.close(null, false);
    }

    @Override
    public final Object trySend(Object element) {
        return channel.trySend(element);
    }

    /** Registers {@code handler} to run once the channel is closed; only one handler is allowed. */
    public final void attachHandler(CloseHandler handler) {
                // The close-handler slot moves from null to the handler by CAS; a failed CAS is retried
        // while the slot still reads null, and any non-null value leads to the closed-channel path
        // below.
        long offset = ChannelBuffer.CLOSE_HANDLER_OFFSET;
        Unsafe unsafe;
        do {
            unsafe = UnsafeHolder.UNSAFE;
            if (unsafe.compareAndSwapObject(channel, ChannelBuffer.CLOSE_HANDLER_OFFSET, null, handler)) {
                return;
            }
        } while (unsafe.getObjectVolatile(channel, offset) == null);

        // Already closed: claim the slot as invoked and run the handler right away.
        Object current;
        while (true) {
            current = UnsafeHolder.UNSAFE.getObjectVolatile(channel, offset);
            Marker closed = ChannelSymbols.CLOSE_HANDLER_CLOSED;
            // Once the slot holds anything other than CLOSE_HANDLER_CLOSED, the loop exits to
            // report what occupies it.
            if (current != closed) {
                break;
            }
            Marker invoked = ChannelSymbols.CLOSE_HANDLER_INVOKED;
            Unsafe unsafe2;
            do {
                unsafe2 = UnsafeHolder.UNSAFE;
                // Only the thread whose CAS turns CLOSED into INVOKED runs the handler, so it runs
                // at most once, with the channel's close cause.
                if (unsafe2.compareAndSwapObject(channel, ChannelBuffer.CLOSE_HANDLER_OFFSET, closed, invoked)) {
                    handler.invoke(channel.closeCause());
                    return;
                }
            } while (unsafe2.getObjectVolatile(channel, offset) == closed);
        }
        // An INVOKED slot means an earlier handler already ran, and any other value is a handler
        // still registered.
        if (current == ChannelSymbols.CLOSE_HANDLER_INVOKED) {
            Logger.error("Another handler was already registered and successfully invoked");
            return;
        }
        Logger.errorWith("Another handler is already registered: ", current);
    }

    @Override
    public final void cancel(CancellationException cancellationException) {
        Object current = currentState();
        // An ExceptionHolder state, or a finishing state that is already cancelling, makes this
        // call do nothing.
        if (current instanceof ExceptionHolder || ((current instanceof FinishingState) && ((FinishingState) current).isCancelling())) {
            // Already failed or being cancelled.
        } else {
            if (cancellationException == null) {
                // A null argument is replaced by a JobCancelledException built from this
                // coroutine's cancellation message, with this coroutine as its job.
                cancellationException = new JobCancelledException(this.cancellationMessage(), null, this);
            }
            this.cancelInternal(cancellationException);
        }
    }

    @Override
    public final void cancelInternal(CancellationException exception) {
        // The buffer is closed with the exception before the coroutine itself is cancelled.
        this.channel.close(exception, true);
        cancelCoroutine(exception);
    }
}
