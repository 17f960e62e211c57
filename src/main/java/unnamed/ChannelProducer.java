package unnamed;

/** A coroutine that produces into a channel. */
public interface ChannelProducer extends SendPort {
}
