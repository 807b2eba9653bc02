// Stand-in for androidx.fragment.app.FragmentActivity, which is not served here: the platform activity.
package androidx.fragment.app;

public class FragmentActivity extends android.app.Activity {
}
