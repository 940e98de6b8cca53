package selveria.cfmu.chmi.desktop;

/**
 * Listener of a FrameAdapter; override what is needed.
 */
public abstract class FrameAdapterAdapter {

    public void frameClosingRequested(final FrameAdapter frame) {
    }
}
