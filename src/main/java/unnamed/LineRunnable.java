package unnamed;

import com.garberio.helper.GuardService;

/** The periodic check of GuardService: evaluates now and comes back every LINE. */
public final class LineRunnable implements Runnable {

    private final GuardService svc;

    public LineRunnable(GuardService svc) {
        this.svc = svc;
    }

    @Override
    public void run() {
        svc.later(0L);
        svc.h.postDelayed(this, GuardService.LINE);
    }
}
