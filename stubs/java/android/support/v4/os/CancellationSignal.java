// Stand-in for the support library's CancellationSignal: wraps the platform android.os.CancellationSignal.
package android.support.v4.os;

public final class CancellationSignal {
    private final android.os.CancellationSignal mSignal = new android.os.CancellationSignal();

    public boolean isCanceled() {
        return mSignal.isCanceled();
    }

    public void cancel() {
        mSignal.cancel();
    }

    /** The platform signal this one drives. */
    public Object getCancellationSignalObject() {
        return mSignal;
    }
}
