package unnamed;

/** The coroutine a completion belongs to. */
public interface CoroutineScopeHolder {
}
