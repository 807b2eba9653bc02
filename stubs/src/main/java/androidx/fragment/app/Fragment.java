// Stand-in for androidx.fragment.app.Fragment, which is not served here: the platform fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
