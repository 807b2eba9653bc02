/*
 * Shows an about screen as a fragment: it picks a tablet or phone layout, enables the options menu
 * only on phones, and reveals the title bar when the arguments ask for it. Once the activity
 * exists it fills in the version text, adds a server version line for one OEM name, and for
 * another OEM replaces the company website link spans with ones drawn without underline. On phones
 * the home menu item closes the activity with a slide animation.
 */
package quatezo.android.app;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import quatezo.android.app.ecotel.R;

public class About extends Fragment {
    private static final String LOG_TAG = "About";

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "onCreateView() ");
        View v;
        // Only the phone layout registers an options menu, which lets onOptionsItemSelected
        // receive the home item there.
        if (AppUtility.isTablet()) {
            setHasOptionsMenu(false);
            v = inflater.inflate(R.layout.about_tablet, container, false);
        } else {
            setHasOptionsMenu(true);
            v = inflater.inflate(R.layout.about, container, false);
        }

        // show the title bar if requested by the arguments
        Bundle args = getArguments();
        // The default is false, so missing arguments or a missing key leave the title bar as the
        // layout inflated it.
        if (args != null && args.getBoolean("hasTitleBar", false)) {
            v.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
        }

        return (v);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ClientLog.v(LOG_TAG, "onActivityCreated() ");
        String aboutText;
        // Any exception in this block is only logged and swallowed, so the underline step below
        // still runs.
        try {
            String version = getString(R.string.version) + " ";
            aboutText = version + MobileClientApp.getMobileClientVersionName();
            TextView tv = (TextView) getView().findViewById(R.id.versionName);

            if (null != tv) {
                tv.setText(aboutText);
            }

            // for itctec set the server about version string
            if (getString(R.string.oem_name).equals("itctec")) {
                String serverAboutVersionString = ServerInfo.getServerAboutVersion();
                // An empty server string leaves the server field untouched; tv is reused for this
                // second view.
                if (serverAboutVersionString.length() > 0) {
                    tv = (TextView) getView().findViewById(R.id.versionNameServer);

                    if (null != tv) {
                        tv.setText("Server Version " + serverAboutVersionString);
                    }
                }
            }

        } catch (Exception e) {
            if (null != e.getMessage()) {
                ClientLog.e(LOG_TAG, "About oncreate :" + e.getMessage());
            } else {
                ClientLog.e(LOG_TAG, "About oncreate");
            }
        }
        // Disable underline for white labeled app
        if (getString(R.string.oem_name).equals("white_label")) {
            // The link view is found by a tag equal to a string resource rather than by id, and
            // its text must be a Spannable for the cast.
            TextView textView = (TextView) getView().findViewWithTag(getString(R.string.about_companywebsite));
            if (textView != null) {
                Spannable spannable = (Spannable) textView.getText();
                removeUnderlines(spannable);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.v(LOG_TAG, "onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Only the home item is acted on, yet true is returned for every item, so each selection
        // is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
        }

        return true;
    }

    private void removeUnderlines(Spannable spannable) {
        // Each URL span is replaced in place by a no-underline span with the same URL; start and
        // end are read before removal because a removed span no longer reports its position. A
        // span over 0..12 is re-added over 0..12.
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            spannable.setSpan(span, start, end, 0);
        }
    }

}
