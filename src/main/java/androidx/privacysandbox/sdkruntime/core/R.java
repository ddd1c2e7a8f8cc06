package androidx.privacysandbox.sdkruntime.core;

public final class R {
    private R() {
    }
}
