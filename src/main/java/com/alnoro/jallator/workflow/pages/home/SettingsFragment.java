/*
 * Builds a settings screen as one ListView whose rows are described by two parallel static arrays:
 * itemTypes holds a numeric row-kind code and itemTitles holds the string-array resource for the
 * same row. buildItems fills both arrays in onCreateView before SettingsAdapter is attached, and
 * the adapter reads them by position to pick each row's layout and click behaviour. The country
 * spinner's selection handler inserts or removes the language rows at run time and refreshes the
 * list. The Done menu item reads both spinners, applies the chosen country and locale through
 * LocaleManager, and returns to the home screen. Gallery service rows carry a switch that is
 * enabled while signed in and signs out when tapped.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.GalleryAuthManager;
import com.alnoro.jallator.tools.GalleryAuthManager.GallerySource;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.data.AppInfo;
import com.alnoro.wrenda.commonlibrary.tools.LocaleManager.Country;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SettingsFragment extends FBYBaseFragment {
    /**
     * Taken from getActivity() in onCreateView; every inflation and resource lookup in the adapter
     * and in createDivider depends on it being set first.
     */
    private Context context;
    private ListView aboutList;
    /**
     * Row-kind codes, one per list row, kept index-aligned with itemTitles; static, so every
     * instance shares them and each onCreateView rebuilds them from scratch.
     */
    private static int[] itemTypes;
    /**
     * String-array resource ids, one per row; element 0 of each array is the row's header text.
     * Every insert, append or remove on itemTypes is paired with the same change here so positions
     * keep matching.
     */
    private static int[] itemTitles;
    /**
     * Reassigned each time the adapter builds a language row, so it always points at the most
     * recently built spinner; null until one is built.
     */
    Spinner languageSpinner;
    Spinner countrySpinner;
    protected CountrySpinnerAdapter countryAdapter;
    protected LanguageSpinnerAdapter languageAdapter;
    /**
     * Spinner index of the chosen country, or -1 before any choice; the language row uses it to
     * pick which country's languages to list.
     */
    private int selectedCountryPosition = -1;
    /**
     * Index of the row just before the About section, set in buildItems; createRowWithDivider adds
     * a divider under a switch row only at this index.
     */
    private int lastItemIndex = 0;

    /**
     * Empty override; no resources are held that need freeing here.
     */
    @Override protected void release() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before the adapter is set, because getCount and getView read the static arrays
        // this fills.
        buildItems();
        context = getActivity();
        View rootView = inflater.inflate(R.layout.activity_about_list, container, false);
        aboutList = (ListView) rootView.findViewById(R.id.about_list);
        aboutList.setAdapter(new SettingsAdapter());
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Assembles the row arrays in display order: legal header and links, sign-out header with one
     * switch row per enabled gallery service, then About, app info and version. Finally it splices
     * the country and language rows in before About.
     */
    private void buildItems() {

        // Country and language rows only make sense when there is a choice, so each pair is added
        // only when its count is above one.
        boolean moreThanOneCountry = LocaleManager.sharedManager().getCountries().size() > 1;
        boolean moreThanOneLanguage = LocaleManager.sharedManager().getCurrentCountry().getLocales().size() > 1;
        // Reset so the country row starts from the current country again after a rebuild.
        selectedCountryPosition = -1;

        // Source list fallback order: the live preference, then the cached copy, then the bundled
        // default resource array.
        JSONArray test = DeveloperPreferences.getPhotoSources();
        if (test == null || test.length() < 1) {
            test = DeveloperPreferences.getCachedPhotoSources();
        }
        // A failure reading the default array is only logged; test then stays null or empty and no
        // service rows are added.
        if (test == null || test.length() < 1) {
            try {
                String[] sources = PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.default_photo_sources);
                test = new JSONArray(sources);

            } catch (Exception exception) {
                AppLogger.error(exception.toString());
            }
        }
        ArrayList photoSources = new ArrayList();
        // The list is parsed only when it has more than one entry; with zero or one entry
        // photoSources stays empty and no service switch rows appear.
        if (test != null && test.length() > 1) {
            for (int mpos = 0; mpos < test.length(); mpos++) {
                try {
                    String source = test.getString(mpos);
                    // Names are matched case-insensitively; unrecognised names are ignored, and a
                    // failure reading one entry is swallowed so the rest are still read.
                    if (source.compareToIgnoreCase(("Local")) == 0) {
                        photoSources.add(GallerySource.Local);
                    } else if (source.compareToIgnoreCase(("Facebook")) == 0) {
                        photoSources.add(GallerySource.Facebook);
                    } else if (source.compareToIgnoreCase(("Instagram")) == 0) {
                        photoSources.add(GallerySource.Instagram);
                    } else if (source.compareToIgnoreCase(("Dropbox")) == 0) {
                        photoSources.add(GallerySource.Dropbox);
                    } else if (source.compareToIgnoreCase(("Picasa")) == 0) {
                        photoSources.add(GallerySource.Picasa);
                    } else if (source.compareToIgnoreCase(("OneDrive")) == 0) {
                        photoSources.add(GallerySource.OneDrive);
                    } else if (source.compareToIgnoreCase(("GoogleDrive")) == 0) {
                        photoSources.add(GallerySource.GoogleDrive);
                    } else if (source.compareToIgnoreCase(("JallaTor")) == 0) {
                        // JallaTor counts only while logged in; no row below depends on it.
                        if (Account.hasLogin()) {
                            photoSources.add(GallerySource.JallaTor);
                        }
                    } else if (source.compareToIgnoreCase(("SnapFish")) == 0) {
                        photoSources.add(GallerySource.SnapFish);
                    }
                } catch (Exception exception) {
                }
            }
        }
        // Start from empty arrays so repeated calls do not accumulate rows.
        itemTypes = new int[0];
        itemTitles = new int[0];
        // Type 14 is a section header, 15, 16 and 17 are web-page links, and 22 and 23 are
        // optional links gated on region and developer flags.
        itemTypes = appendItemType(itemTypes, 14);
        itemTitles = appendItemType(itemTitles, R.array.settings_legal);
        itemTypes = appendItemType(itemTypes, 15);
        itemTitles = appendItemType(itemTitles, R.array.settings_privacy_policy);
        // California Privacy Rights only in the US on ET builds
        if (RegionHelper.isUS() && AppEdition.isET()) {
            itemTypes = appendItemType(itemTypes, 16);
            itemTitles = appendItemType(itemTitles, R.array.settings_california_privacy_rights);
        }
        itemTypes = appendItemType(itemTypes, 17);
        itemTitles = appendItemType(itemTitles, R.array.settings_terms_use);


        // These two checks must stay in step with the divider choice in getView, which uses the
        // same conditions to decide which legal row ends the section.
        if (RegionHelper.isUS() && DeveloperPreferences.isConductPolicyOn()) {
            itemTypes = appendItemType(itemTypes, 22);
            itemTitles = appendItemType(itemTitles, R.array.settings_conduct_policy);
        }
        if ((RegionHelper.isUS() || RegionHelper.isUK()) && DeveloperPreferences.iskSweepStakeSwitchOn()) {
            itemTypes = appendItemType(itemTypes, 23);
            itemTitles = appendItemType(itemTitles, R.array.settings_sweet_stake);
        }
        // Type 0 is the sign-out section header; the service switch rows follow it.
        itemTypes = appendItemType(itemTypes, 0);
        itemTitles = appendItemType(itemTitles, R.array.settings_signout);
        // Service rows use codes 1, 2, 13, 4, 3 and 6, which toServiceType maps back to a
        // GallerySource.
        if (photoSources.contains(GallerySource.Facebook)) {
            itemTypes = appendItemType(itemTypes, 1);
            itemTitles = appendItemType(itemTitles, R.array.settings_facebook);
        }
        if (!AppEdition.isET() && photoSources.contains(GallerySource.Instagram)) {
            itemTypes = appendItemType(itemTypes, 2);
            itemTitles = appendItemType(itemTitles, R.array.settings_instagram);
        }
        if (photoSources.contains(GallerySource.SnapFish)) {
            itemTypes = appendItemType(itemTypes, 13);
            itemTitles = appendItemType(itemTitles, R.array.settings_snapfish);
        }
        // Either GoogleDrive or Picasa produces one row of type 4, which toServiceType resolves to
        // Picasa.
        if (photoSources.contains(GallerySource.GoogleDrive) || photoSources.contains(GallerySource.Picasa)) {
            itemTypes = appendItemType(itemTypes, 4);
            itemTitles = appendItemType(itemTitles, R.array.settings_picasa);
        }
        if (photoSources.contains(GallerySource.Dropbox)) {
            itemTypes = appendItemType(itemTypes, 3);
            itemTitles = appendItemType(itemTitles, R.array.settings_dropbox);
        }
        if (photoSources.contains(GallerySource.OneDrive)) {
            itemTypes = appendItemType(itemTypes, 6);
            itemTitles = appendItemType(itemTitles, R.array.settings_onedrive);
        }

        // Captured before About is appended. With only Facebook enabled the array is
        // [14,15,17,0,1], so this is 4 and the Facebook row gets the section divider. With no
        // services it points at header 0, which gets none.
        lastItemIndex = itemTitles.length - 1;
        // Type 10 is the About header, 11 the app-info row and 12 the version row. Type 10 is the
        // anchor that country and language rows are inserted before.
        itemTypes = appendItemType(itemTypes, 10);
        itemTitles = appendItemType(itemTitles, R.array.about_about);

        itemTypes = appendItemType(itemTypes, 11);
        itemTitles = appendItemType(itemTitles, R.array.about_jallator);

        itemTypes = appendItemType(itemTypes, 12);
        itemTitles = appendItemType(itemTitles, R.array.about_version);

        // Inserts 18 and then 19 in front of 10, giving header, spinner, About. insertItemTypeBefore
        // skips codes that are already present, so repeating this does nothing.
        if (moreThanOneCountry) {
            itemTypes = insertItemTypeBefore(itemTypes, 18, 10);
            itemTypes = insertItemTypeBefore(itemTypes, 19, 10);

            itemTitles = insertItemTypeBefore(itemTitles, R.array.settings_country, R.array.about_about);
            itemTitles = insertItemTypeBefore(itemTitles, R.array.settings_country_detail, R.array.about_about);

        }
        // Language rows land after any country rows because both are inserted directly before 10.
        // For example [...,1,10,11,12] becomes [...,1,18,19,20,21,10,11,12].
        if (moreThanOneLanguage) {
            itemTypes = insertItemTypeBefore(itemTypes, 20, 10);
            itemTypes = insertItemTypeBefore(itemTypes, 21, 10);

            itemTitles = insertItemTypeBefore(itemTitles, R.array.settings_language, R.array.about_about);
            itemTitles = insertItemTypeBefore(itemTitles, R.array.settings_language_detail, R.array.about_about);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports entry to the settings screen each time the fragment resumes, not only on first
        // creation.
        TrackerHelper.sendEvent(getActivity(), StartActivity.class.getName(), "Android-Screen-Settings", "enter", 1l);

    }

    @Override
    public void onCreate(Bundle Icicle) {
        super.onCreate(Icicle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Done is offered only when there is a country or language choice to confirm; otherwise no
        // menu item is added.
        boolean has_muti_countries = LocaleManager.sharedManager().getCountries().size() > 1 ;
        boolean has_muti_languages = LocaleManager.sharedManager().getCurrentCountry().getLocales().size() > 1;
        if ( has_muti_languages || has_muti_countries ) {
            ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        }
    }

    /**
     * Applies the spinner choices when Done is tapped. Returns true for every item, so this
     * fragment consumes any menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean has_muti_countries = com.alnoro.jallator.LocaleManager.sharedManager().getCountries().size() > 1;
        boolean has_muti_languages = com.alnoro.jallator.LocaleManager.sharedManager().getCurrentCountry().getLocales().size() > 1;

        if (item.getItemId() == R.id.navigate_next && ( has_muti_languages || has_muti_countries ) ) {
            // Falls back to the current country's 1-based id minus one when no country spinner has
            // been built; the result is used as an index into getCountries().
            int country_id = com.alnoro.jallator.workflow.pages.home.CountryItem.getCurrentCountryID() -1;
            if( countrySpinner != null){
                country_id = countrySpinner.getSelectedItemPosition();
            }
            // Without a language spinner the country's first locale is used, unless the country
            // has several locales, in which case the current language's id minus one or the
            // spinner position picks one.
            Country selected_country = LocaleManager.sharedManager().getCountries().get(country_id);
            Locale selected_locale = selected_country.getLocales().get(0);
            if( selected_country.getLocales().size() > 1 ) {
                int pos = LanguageOption.getCurrentLanguageID(selected_country) - 1;
                if ( languageSpinner != null ) {
                    pos = languageSpinner.getSelectedItemPosition();
                }
                selected_locale = selected_country.getLocales().get(pos);
            }

            // Codes and language tags are compared case-insensitively, so a difference only in
            // case does not count as a change.
            boolean country_changed = !selected_country.getCode().equalsIgnoreCase(LocaleManager.sharedManager().getCurrentCountry().getCode());
            boolean language_changed = !selected_locale.getLanguage().equalsIgnoreCase(LocaleManager.sharedManager().getCurrentLanguage());
            if (country_changed || language_changed) {
                if( country_changed ){
                    // The account is logged out only when the country changes; a language-only
                    // change keeps the login.
                    Account.logoutByUserByLocale();
                }
                // setCountry is skipped when nothing changed, but the screen still returns home
                // below.
                LocaleManager.sharedManager().setCountry(selected_country, selected_locale);
            }
            // The cast is guarded, so in any other host activity Done applies the locale but does
            // not navigate.
            if( getActivity() != null && getActivity() instanceof StartActivity){
                ((StartActivity)getActivity()).returnToHome();
            }
        }
        return true;
    }

    // Row views are tagged by id: 1 = subject (reused), 2 = about item, 3 = switch row
    class SettingsAdapter extends BaseAdapter {

        /**
         * Holds no state of its own; all row data comes from the enclosing fragment's arrays, so
         * rebuilding or splicing them followed by notifyDataSetChanged is enough to refresh.
         */
        SettingsAdapter() {
        }

        @Override
        public int getCount() {
            // Length of itemTitles, which must equal itemTypes.length for getView's index lookups
            // to stay in range.
            return itemTitles.length;
        }

        @Override
        public Object getItem(int position) {
            return itemTitles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // No view-type count is declared, so convertView can be any earlier row; only the
            // header branches reuse it, after checking its id is 1.
            View returnView = convertView;

            // Legal link rows are inflated fresh on every call. Their position is stored as the
            // tag so the click handler can read the row's type when tapped.
            if (15 == itemTypes[position] || 16 == itemTypes[position] || 23 == itemTypes[position] || 17 == itemTypes[position] || 22 == itemTypes[position]) {

                returnView = LayoutInflater.from(context).inflate(R.layout.setting_legal_item, parent, false);
                TextView header = (TextView) returnView.findViewById(R.id.item_header);
                if (header != null) {
                    header.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }
                returnView.setTag(position);
                returnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads itemTypes at click time through the tag; the web-view title comes
                        // from RegionHelper strings rather than the row's title array.
                        int mposition = (int) view.getTag();
                        if (itemTypes[mposition] == 15) {
                            ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("privacy_policy.php"), RegionHelper.getString( R.string.TXT_TAB_PRIVACY) );
                        } else if (itemTypes[mposition] == 16) {
                            ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("cpr.php"), RegionHelper.getString( R.string.TXT_CALIFORNIA_PRIVACY_RIGHTS) );
                        } else if (itemTypes[mposition] == 17) {
                            ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("terms.php"), RegionHelper.getString( R.string.TXT_TAB_TERMS) );
                        } else if (itemTypes[mposition] == 22) {
                            ActivityNavigator.StartCommonWebViewActivity(getActivity(), DeveloperPreferences.getConductPolicyUrl(), RegionHelper.getString( R.string.TXT_TAB_CONDUCT_POLICY) );
                        } else if (itemTypes[mposition] == 23) {
                            ActivityNavigator.StartCommonWebViewActivity(getActivity(), DeveloperPreferences.getSweepStakeTermsUrl(), RegionHelper.getString( R.string.TXT_TAB_SWEET_STAKE) );
                        }
                    }
                });
                // Only one legal row gets a divider below it. It is chosen by the same region and
                // flag checks as in buildItems: sweepstake first, then conduct policy, otherwise
                // terms.
                if ((RegionHelper.isUK() || RegionHelper.isUS()) && DeveloperPreferences.iskSweepStakeSwitchOn()) {
                    if (23 == itemTypes[position]) {
                        LinearLayout rv = new LinearLayout(context);
                        rv.setOrientation(LinearLayout.VERTICAL);
                        rv.addView(returnView);
                        rv.addView(createDivider());
                        returnView = rv;
                    }
                } else if (RegionHelper.isUS() && DeveloperPreferences.isConductPolicyOn()) {
                    if (22 == itemTypes[position]) {
                        LinearLayout rv = new LinearLayout(context);
                        rv.setOrientation(LinearLayout.VERTICAL);
                        rv.addView(returnView);
                        rv.addView(createDivider());
                        returnView = rv;
                    }
                } else {
                    if (17 == itemTypes[position]) {
                        LinearLayout rv = new LinearLayout(context);
                        rv.setOrientation(LinearLayout.VERTICAL);
                        rv.addView(returnView);
                        rv.addView(createDivider());
                        returnView = rv;
                    }
                }
                // The privacy row sits directly under the header, so its own divider line is
                // hidden.
                if (itemTypes[position] == 15) {
                    View divider = returnView.findViewById(R.id.item_divider);
                    if (divider != null) {
                        divider.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (19 == itemTypes[position]) {
                // The country row is rebuilt on every getView call, so a new spinner and adapter
                // are made each time. selectedCountryPosition carries the user's choice across
                // rebuilds.
                View rv = LayoutInflater.from(context).inflate(R.layout.setting_select_country_item, parent, false);
                TextView header = (TextView) rv.findViewById(R.id.item_header);
                if (header != null) {
                    header.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }
                // Stored so onOptionsItemSelected can read the chosen position when Done is
                // tapped.
                countrySpinner = (Spinner) rv.findViewById(R.id.setting_country_spinner);

                // If this list is empty the spinner gets no adapter, but the row and divider are
                // still returned.
                List<CountryItem> countries = CountryItem.CountryList("");
                if (countries.size() > 0) {
                    countryAdapter = new CountrySpinnerAdapter(getActivity(), R.layout.sp_item_edit_text, countries, countrySpinner);
                    // Taps on the item's text field open the spinner's dropdown instead of
                    // editing.
                    countryAdapter.setTouchListener(new CountrySpinnerAdapter.OnSpinnerTouchListener() {
                        @Override
                        public void onEditTextTouched(EditText editText) {
                            countrySpinner.performClick();
                        }
                    });
                    try {
                        countrySpinner.setAdapter(countryAdapter);
                        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                try {
                                    // Returns early when the stored choice is unchanged, so the
                                    // initial selection set below and repeated rebuilds do not
                                    // splice the language rows again.
                                    if (id == selectedCountryPosition) {
                                        return;
                                    }
                                    // Stored before the rows change so the language row built by
                                    // notifyDataSetChanged lists the newly chosen country's
                                    // languages.
                                    selectedCountryPosition = pos;
                                    List<LanguageOption> languages = LanguageOption.LanguageList(com.alnoro.jallator.LocaleManager.sharedManager().getCountries().get(pos));
                                    // More than one language inserts the language header and
                                    // spinner before About (a no-op if already present). One
                                    // language or none removes both pairs so the list shrinks.
                                    if (languages.size() > 1) {
                                        itemTypes = insertItemTypeBefore(itemTypes, 20, 10);
                                        itemTypes = insertItemTypeBefore(itemTypes, 21, 10);

                                        itemTitles = insertItemTypeBefore(itemTitles, R.array.settings_language, R.array.about_about);
                                        itemTitles = insertItemTypeBefore(itemTitles, R.array.settings_language_detail, R.array.about_about);
                                        // Rebuilds all rows, including a fresh language row; the
                                        // existing language adapter is also refilled.
                                        notifyDataSetChanged();

                                        if (languageAdapter != null) {
                                            languageAdapter.replaceItems(languages);
                                        }
                                    } else {
                                        itemTypes = removeItemType(itemTypes, 20);
                                        itemTypes = removeItemType(itemTypes, 21);

                                        itemTitles = removeItemType(itemTitles, R.array.settings_language);
                                        itemTitles = removeItemType(itemTitles, R.array.settings_language_detail);
                                        notifyDataSetChanged();
                                    }

                                } catch (Exception Ex) {
                                    AppLogger.error(Ex.toString());
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        // On the first build the spinner starts at the current country, using its
                        // 1-based id minus one as the position. The stored position is then set to
                        // match, so the selection callback sees no change.
                        if (selectedCountryPosition == -1) {
                            countrySpinner.setSelection(CountryItem.getCurrentCountryID() - 1);
                            selectedCountryPosition = CountryItem.getCurrentCountryID() - 1;
                        } else {
                            // On later rebuilds the user's earlier choice is restored instead of
                            // the current country.
                            countrySpinner.setSelection(selectedCountryPosition);
                        }
                    } catch (Exception Ex) {
                        Ex.printStackTrace();
                    }
                }
                // The country row is wrapped with a divider below it, separating it from what
                // follows.
                LinearLayout rv2 = new LinearLayout(context);
                rv2.setOrientation(LinearLayout.VERTICAL);
                rv2.addView(rv);
                rv2.addView(createDivider());
                returnView = rv2;
            } else if (21 == itemTypes[position]) {
                View rv = LayoutInflater.from(context).inflate(R.layout.setting_select_country_item, parent, false);
                TextView header = (TextView) rv.findViewById(R.id.item_header);
                if (header != null) {
                    header.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }
                languageSpinner = (Spinner) rv.findViewById(R.id.setting_country_spinner);
                // Uses the country chosen in the spinner when there is one, so the list matches
                // the country the user is switching to.
                Country selected_country = com.alnoro.jallator.LocaleManager.sharedManager().getCurrentCountry();
                if (selectedCountryPosition != -1) {
                    selected_country = com.alnoro.jallator.LocaleManager.sharedManager().getCountries().get(selectedCountryPosition);
                }
                List<LanguageOption> languages = LanguageOption.LanguageList(selected_country);
                // With no languages the bare row is returned without a spinner adapter or divider.
                if (languages.size() < 1) {
                    returnView = rv;
                } else {
                    // The listener interface comes from CountrySpinnerAdapter, so both spinners
                    // forward taps on the item text the same way.
                    languageAdapter = new LanguageSpinnerAdapter(getActivity(), R.layout.sp_item_edit_text, languages, languageSpinner);
                    languageAdapter.setListener(new CountrySpinnerAdapter.OnSpinnerTouchListener() {
                        @Override
                        public void onEditTextTouched(EditText editText) {
                            languageSpinner.performClick();
                        }
                    });
                    try {
                        if (languageSpinner != null) {
                            languageSpinner.setAdapter(languageAdapter);
                            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            // The selection listener does nothing; the chosen position is only
                            // read when Done is tapped.
                            languageSpinner.setSelection(LanguageOption.getCurrentLanguageID(selected_country) - 1);
                        }
                    } catch (Exception Ex) {
                        Ex.printStackTrace();
                    }
                    LinearLayout rv2 = new LinearLayout(context);
                    rv2.setOrientation(LinearLayout.VERTICAL);
                    rv2.addView(rv);
                    rv2.addView(createDivider());
                    returnView = rv2;
                }
            } else if (14 == itemTypes[position] || 18 == itemTypes[position] || 20 == itemTypes[position]) {
                // Header rows (14, 18, 20) reuse convertView only if it was itself a header; the
                // layout's root is cast to TextView, so it must be one.
                if (returnView == null || returnView.getId() != 1) {
                    returnView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
                    returnView.setId(1);
                }
                TextView subjectView = (TextView) returnView;
                if (subjectView != null) {
                    subjectView.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }

            } else if (itemTypes[position] == 0 || 10 == itemTypes[position]) {

                // Same reuse rule for the sign-out header (0) and About header (10): reuse when
                // the id is 1, otherwise inflate and mark with id 1.
                if (returnView != null && returnView.getId() == 1) {

                } else {
                    returnView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
                    returnView.setId(1);
                }
                TextView subjectView = (TextView) returnView;
                if (subjectView != null) {
                    String strs[] = context.getResources().getStringArray(itemTitles[position]);
                    subjectView.setText(strs[0]);
                }
            } else if (11 == itemTypes[position] || 12 == itemTypes[position]) {
                {
                    // Info rows are always inflated fresh and marked id 2 so the header branches
                    // never reuse them.
                    returnView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item, parent, false);
                    returnView.setId(2);

                    String strs[] = context.getResources().getStringArray(itemTitles[position]);
                    TextView header = (TextView) returnView.findViewById(R.id.item_header);
                    header.setText(strs[0]);
                    TextView body = (TextView) returnView.findViewById(R.id.item_body);
                    body.setMovementMethod(LinkMovementMethod.getInstance());
                    // The second string in the title array is a format string filled with a fixed
                    // integer argument and rendered as HTML. LinkMovementMethod makes any links in
                    // it tappable.
                    body.setText(Html.fromHtml(String.format(strs[1], 2021)));
                    if (12 == itemTypes[position]) {

                        try {
                            // For the version row the formatted text is replaced by the app's full
                            // version; if that lookup throws, the formatted text stays.
                            String version = AppInfo.VersionHelper.getAppFullVersion(context);

                            body.setText(version);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        // The version row is the final row, so it hides its divider and shows the
                        // shadow view instead.
                        returnView.findViewById(R.id.item_divider).setVisibility(View.INVISIBLE);
                        TextView shadow = (TextView) returnView.findViewById(R.id.item_shdow);
                        if (shadow != null) {
                            shadow.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // Everything else reaching here is a gallery service row with a sign-out switch.
                returnView = createRowWithDivider(position, parent);
            }

            return returnView;

        }

        /**
         * Wraps the switch row with a divider only at lastItemIndex, which closes the sign-out
         * section before the country, language or About rows.
         */
        private View createRowWithDivider(int position, ViewGroup parent) {
            View returnView = null;
            if (position == lastItemIndex) {
                LinearLayout rv = new LinearLayout(context);
                rv.setOrientation(LinearLayout.VERTICAL);
                View row = createSwitchRow(position, parent);
                rv.addView(row);
                rv.addView(createDivider());
                returnView = rv;
            } else {
                returnView = createSwitchRow(position, parent);
            }
            return returnView;
        }

        /**
         * Builds a service row whose switch is enabled only while signed in to that row's service;
         * the row is marked id 3 so the header branches never reuse it.
         */
        private View createSwitchRow(int position, ViewGroup parent) {
            View rv = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item_switch, parent, false);
            rv.setId(3);

            String strs[] = context.getResources().getStringArray(itemTitles[position]);

            TextView header = (TextView) rv.findViewById(R.id.item_header);
            header.setText(strs[0]);
            Button switchButton = (Button) rv.findViewById(R.id.ctrl_switch);
            // The position tag lets the click handler find the row's type and thus its service.
            switchButton.setTag(position);
            switchButton.setEnabled(isSwitchEnabled(position));
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button) view;
                    // The button disables itself before signing out, so a second tap cannot start
                    // another sign-out for the same row.
                    if (button.isEnabled()) {
                        view.setEnabled(false);
                        int mposition = (int) view.getTag();
                        onSwitchClicked(mposition);
                    }
                }
            });
            // The Facebook row comes first under the sign-out header, so its own divider line is
            // hidden, matching the privacy row above.
            if (itemTypes[position] == 1) {
                View divider = rv.findViewById(R.id.item_divider);
                if (divider != null) {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
            return rv;
        }
    }

    /**
     * Returns a new array without every occurrence of itemType. An absent value yields an
     * equal-length copy, so removing rows that were never added is harmless.
     */
    private static int[] removeItemType(final int[] src, final int itemType) {
        // creating an ArrayList
        ArrayList<Integer> list = new ArrayList<Integer>();

        for (int i = 0; i < src.length; i++) {
            if (src[i] != itemType) {
                list.add(src[i]);
            }
        }
        int len = list.size();
        int[] dst = new int[len];
        for (int i = 0; i < len; i++) {
            // Unboxes each element into a plain int array; the same pattern appears in the other
            // two helpers.
            dst[i] = Integer.parseInt(list.get(i).toString());
        }
        return dst;
    }

    /**
     * Returns a new array one longer with newItem at the end; the input array is not modified.
     */
    private static int[] appendItemType(final int[] src, final int newItem) {
        // creating an ArrayList
        ArrayList<Integer> list = new ArrayList<Integer>();

        for (int i = 0; i < src.length; i++) {
            list.add(src[i]);
        }
        list.add(newItem);
        int len = list.size();
        int[] dst = new int[len];
        for (int i = 0; i < len; i++) {
            dst[i] = Integer.parseInt(list.get(i).toString());
        }
        return dst;
    }

    // Inserts newItem before the first occurrence of target, unless newItem is already present
    private static int[] insertItemTypeBefore(final int[] src, final int newItem, final int target) {
        // Stays at src.length when target is never found; in that case the loop below copies every
        // element without adding newItem.
        int len = src.length;
        int nextScan = src.length;

        // The early return hands back the same array object, so repeated inserts, such as each
        // time the country selection changes, leave the rows unchanged.
        for (int i = 0; i < src.length; i++) {
            if (src[i] == newItem) {
                return src;
            }
        }
        {

            // creating an ArrayList
            ArrayList<Integer> list = new ArrayList<Integer>();

            for (int i = 0; i < src.length; i++) {
                if (src[i] == target) {
                    list.add(newItem);
                    // The index of target is recorded so the tail copy below starts at target
                    // itself and keeps it after newItem. For example [1,10,11,12] with 18 before
                    // 10 gives [1,18,10,11,12].
                    nextScan = i;
                    break;
                } else {
                    list.add(src[i]);
                }
            }

            if (nextScan < src.length - 1) {
                for (int i = nextScan; i < src.length; i++) {
                    list.add(src[i]);
                }
            }
            len = list.size();
            int[] dst = new int[len];
            for (int i = 0; i < len; i++) {
                dst[i] = Integer.parseInt(list.get(i).toString());
            }
            return dst;
        }
    }

    /**
     * Builds a 10 dp spacer with the card background; used to separate sections by wrapping a row
     * and this spacer in a vertical LinearLayout.
     */
    private TextView createDivider() {
        TextView divider = new TextView(context);
        divider.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.back_card_metro));
        divider.setHeight(LegacyUtils.dipToPixels(10));
        return divider;
    }

    /**
     * Asks GalleryAuthManager whether the row's service is signed in; a row whose type maps to
     * Unknown is checked as Unknown.
     */
    private boolean isSwitchEnabled(int position) {
        return GalleryAuthManager.getInstance().isSignedIn(toServiceType(position));
    }

    /**
     * Signs out of the row's service, passing the activity and this fragment to
     * GalleryAuthManager.
     */
    private void onSwitchClicked(int position) {
        GalleryAuthManager.getInstance().signOut(toServiceType(position), getActivity(), this);
    }

    /**
     * Maps a row's type code back to the gallery service it was added for in buildItems; it must
     * stay in step with the codes used there.
     */
    private GallerySource toServiceType(int position) {
        GallerySource serviceType;
        switch (itemTypes[position]) {
            case 1:
                serviceType = GallerySource.Facebook;
                break;

            case 2:
                serviceType = GallerySource.Instagram;
                break;

            case 3:
                serviceType = GallerySource.Dropbox;
                break;

            // Type 4 always resolves to Picasa, even when the row was added only because
            // GoogleDrive was listed.
            case 4:
                serviceType = GallerySource.Picasa;
                break;

            case 6:
                serviceType = GallerySource.OneDrive;
                break;

            case 13:
                serviceType = GallerySource.SnapFish;
                break;

            // Any non-service row maps to Unknown.
            default:
                serviceType = GallerySource.Unknown;
        }
        return serviceType;
    }
}
