// Stand-in for f0, a class the build merged into androidx.fragment.app from the ads SDK (not served
// in the version the app calls); BannerLoader only holds one, so it has no members.
package androidx.fragment.app;

public final class f0 {
}
