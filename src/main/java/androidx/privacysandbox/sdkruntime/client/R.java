package androidx.privacysandbox.sdkruntime.client;

public final class R {
    private R() {
    }
}
