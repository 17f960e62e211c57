package unnamed;

/** Values of a channel's close-handler slot besides null and the handler itself. */
public final class ChannelSymbols {
   public static final Marker CLOSE_HANDLER_CLOSED = new Marker("CLOSE_HANDLER_CLOSED");
   public static final Marker CLOSE_HANDLER_INVOKED = new Marker("CLOSE_HANDLER_INVOKED");
}
