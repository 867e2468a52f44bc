/*
 * Shows an about screen as a ListView, with an inner adapter that turns each entry of
 * aboutSections into one row by reading that string array from the resources. Row 0 uses the
 * subject layout and shows only the array's first string; every other row shows string 0 as a
 * header and string 1, parsed as HTML with tappable links, as its body. For row 2, the body is
 * then replaced by the installed package's version name. The fragment asks for an options menu
 * only so that it can clear the menu.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.jallator.FBYBaseFragment;
import com.zalrolix.fptiles.ww.R;

/**
 * Shows the about_about, about_jallator and about_version string-array resources as rows. Row 0
 * is a subject heading and the other rows are header/body items.
 */
public class AboutFragment extends FBYBaseFragment {

    /**
     * The order of this array sets the row positions: index 0 gets the subject layout, and index 2
     * gets the version-name override in getView.
     */
    private int[] aboutSections = {R.array.about_about, R.array.about_jallator, R.array.about_version};
    private ListView listView;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter reads its context from this field when inflating rows and loading strings,
        // so the field must be set before the adapter is attached below.
        context = getActivity();

        View rootView = inflater.inflate(R.layout.activity_about_list, container, false);

        listView = rootView.findViewById(R.id.about_list);
        listView.setAdapter(new AboutListAdapter());

        // Without this call, onCreateOptionsMenu is never called and the menu would not be cleared
        // while this fragment is shown.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    protected void release() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This removes every item already in the menu passed in, including items added by the
        // hosting activity, so the menu stays empty.
        menu.clear();
    }

    class AboutListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return aboutSections.length;
        }

        @Override
        public Object getItem(final int i) {
            // Returns the array resource id, boxed as an Integer, and not the strings themselves.
            return aboutSections[i];
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @Override
        public View getView(final int i, final View view, final ViewGroup viewGroup) {
            View listItem;
            switch (i) {
                case 0:
                    // The view ids 1 and 2 record which layout a recycled view was inflated from,
                    // so a subject view is never reused for an item row or the reverse. A matching
                    // recycled view is returned as it is, without its text being set again.
                    if (view != null && view.getId() == 1) {
                        listItem = view;
                    } else {
                        listItem = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, viewGroup, false);
                        TextView tw = listItem.findViewById(R.id.list_subject);
                        listItem.setId(1);
                        tw.setText(context.getResources().getStringArray(aboutSections[i])[0]);
                    }
                    break;
                default:
                    if (view != null && view.getId() == 2) {
                        listItem = view;
                    } else {
                        listItem = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item, viewGroup, false);
                        listItem.setId(2);
                        String[] texts = context.getResources().getStringArray(aboutSections[i]);
                        TextView tw = listItem.findViewById(R.id.item_header);
                        tw.setText(texts[0]);
                        tw = listItem.findViewById(R.id.item_body);
                        // The movement method is what makes the links in the HTML body respond to
                        // taps.
                        tw.setMovementMethod(LinkMovementMethod.getInstance());
                        tw.setText(Html.fromHtml(texts[1]));

                        // If the package lookup throws NameNotFoundException, the stack trace is
                        // printed and the HTML body from the array stays in place.
                        if (i == 2) {
                            // Special handling for version info
                            PackageManager manager = context.getPackageManager();
                            try {
                                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                                tw.setText(info.versionName);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }

            return listItem;
        }
    }
}
