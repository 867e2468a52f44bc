/*
 * Builds a developer settings screen of switch rows grouped into five sections (server choice,
 * install-id actions, Google Drive photo mode, show/hide toggles and other flags), and applies the
 * choices when Apply is tapped. The screen's model is a list of ModeSection and ModeItem objects.
 * loadSections reads that list from the saved file or builds it from the name arrays,
 * renderSections turns it into views, and ItemCheckListener keeps it in step with the switches.
 * Apply saves the list, then applySection turns each section into preference writes, a server
 * change or resets before the activity finishes with a result code. Loading and rendering wait
 * until storage write access is granted.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.FPABTestHelper;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.push.PushRegistration;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ObjectFileStore;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.InstallIdHelper;
import com.alnoro.jallator.tools.PermissionHelper;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.jallator.workflow.pages.holidaycard.config.ServerConfig;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.alnoro.wrenda.commonlibrary.view.CommonToast;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ServerDevelopModeActivity extends FBYActivity {
    /**
     * Requested together in onCreate under request code 1; onRequestPermissionsResult closes the
     * screen unless both are granted.
     */
    public static final String[] storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private LinearLayout itemContainer;
    /**
     * Name of the last server row; addSectionView gives only the row with this name, in the
     * section titled SERVER, a domain editor.
     */
    public static String customKindName = "CUSTOM";
    public static Pattern urlPattern = Pattern.compile("^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\/])+$");
    /**
     * The screen's model: rebuilt by loadSections, written whole by saveSections, and changed in
     * place by the switch listeners and the custom domain editor.
     */
    private ArrayList<ModeSection> sections = new ArrayList<ModeSection>();
    /**
     * Order matters: addSection maps each title's index to a SectionKind, so index 0 must stay the
     * server section, index 1 the identifier section, and so on.
     */
    private String sectionTitles[] = new String[]{"SERVER", "UNIVERSALLY UNIQUE IDENTIFIER",
            "GOOGLEDRIVE OPTIONS", "SHOW/HIDE ACTION", "OTHER ACTION"};
    /**
     * Must list names in the same order as Preference.SERVER_KIND's constants. addSection looks up
     * the current kind here by ordinal, and applySection maps an enabled row's index back through
     * SERVER_KIND.values().
     */
    private String serverKindNames[] =
            new String[]{"STAGE", "PRE", "LIVE", "PATCH", customKindName};
    /**
     * applySection acts on these by position (0 reset, 1 copy, 2 deeplink clean, 3 full reset), so
     * reordering them changes which action each row runs.
     */
    private String uuidItemNames[] = new String[]{"Reset UUID", "Copy UUID", "Deeplink clean", "First Launch Reset"};
    /**
     * Row 0 turns local photo download on and row 1 turns it off; the switch listener lets only
     * one of them be on at a time.
     */
    private String driveItemNames[] = new String[]{"GoogleDrive Download Local", "GoogleDrive Upload URL"};
    /**
     * applySection writes each row into its own flag by position, so this order must match the
     * index checks there.
     */
    private String showHideItemNames[] = new String[]{"Debug Log", "Self Service Error Code", "Face Detection recognized area",
            "Show text border", "Show Address Debug Dialog"};
    /**
     * Row 1 is not handled by applySection; turning its switch on opens the domain dialog instead.
     */
    private String otherItemNames[] = new String[]{"FB Purchase Event Toast", "Set Server Domain", "Disable CC Luhn Test"};
    private boolean resultChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_switch_server_mode);
        itemContainer = (LinearLayout) findViewById(R.id.develop_item);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle("The Secret Lab");
        }
        // Asks only when write access is missing; until it is granted, onResume renders nothing
        // and the list stays empty.
        if (!PermissionHelper.getInstance().hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            PermissionHelper.getInstance().requestPermissions(this, storagePermissions, 1, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads from the saved file on every resume, so switch changes that were never applied
        // are dropped when the screen returns.
        if (PermissionHelper.getInstance().hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            loadSections();
            renderSections();
        }
    }

    private void renderSections() {
        // Removes the old rows first, so the renders from onResume and from the permission result
        // do not stack duplicate sections.
        itemContainer.removeAllViews();

        for (ModeSection section : sections) {
            addSectionView(section);
        }
    }

    private void addSectionView(final ModeSection section) {
        if (section == null) {
            return;
        }
        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.activity_server_mode_item, null);
        TextView titleView = (TextView) layout.findViewById(R.id.item_header);
        titleView.setText(section.title);
        LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.content_items);
        int len = section.items.size();
        for (int i = 0; i < len; i++) {
            ModeItem item = section.items.get(i);
            View view = View.inflate(this, R.layout.activity_server_mode_content_item, null);
            // Rows are added in item order, so a row's child index in contentLayout equals its
            // index in section.items; ItemCheckListener relies on this match.
            contentLayout.addView(view);
            TextView textView = (TextView) view.findViewById(R.id.item_name);
            textView.setText(item.name);
            SwitchCompat cbox = (SwitchCompat) view.findViewById(R.id.cbox_action);
            // The listener is attached before setChecked, so restoring an enabled item fires it;
            // for a server row this runs the single-choice logic over the rows added so far.
            cbox.setOnCheckedChangeListener(new ItemCheckListener(section, contentLayout, i, this));
            cbox.setChecked(item.enabled);

            if (section.kind == SectionKind.UNIVERSALLY_UNIQUE_IDENTIFIER) {
                if ("Copy UUID".equals(item.name)) {
                    // The copy row has no switch; tapping the row copies the install id at once
                    // instead of waiting for Apply.
                    cbox.setVisibility(View.GONE);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            copyUuid();
                        }
                    });
                }
            }

            // Only the CUSTOM row of the section whose title equals the enum constant's name gets
            // the domain field.
            if (TextUtils.equals(section.title, SectionKind.SERVER.toString()) && TextUtils.equals(section.items.get(i).name,
                    customKindName)) {
                EditText editText = (EditText) view.findViewById(R.id.item_domain);
                editText.setText(Preference.getCustomServerURL());
                // On every render the editor and the model's domain are reset from the stored
                // custom server URL, replacing any domain read from the saved list.
                section.items.get(i).domain = Preference.getCustomServerURL();
                editText.setVisibility(View.VISIBLE);
                // The field is editable only while its switch is on; checkOnlyThis and uncheckAll
                // keep it in step after that.
                editText.setEnabled(cbox.isChecked());
                final int index = i;
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Copies each edit straight into the model, so Apply sees the typed URL
                        // without reading the view.
                        section.items.get(index).domain = s.toString();
                    }

                });
            }
        }
        itemContainer.addView(layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BrowserInfo.hideSoftKeyboard(this);
    }

    private void loadSections() {
        // Cleared first, so a failed read leaves an empty list rather than stale rows.
        sections.clear();
        try {
            // A null result means nothing has been saved yet, so default sections are built from
            // the name arrays.
            Serializable savedSections = ObjectFileStore.readSerializableObjectFromFile("save_server_list");
            if (savedSections == null) {
                for (int i = 0; i < sectionTitles.length; i++) {
                    if (i == 0) {
                        addSection(i, serverKindNames);
                    } else if (i == 1) {
                        addSection(i, uuidItemNames);
                    } else if (i == 2) {
                        addSection(i, driveItemNames);
                    } else if (i == 3) {
                        addSection(i, showHideItemNames);
                    } else if (i == 4) {
                        addSection(i, otherItemNames);
                    }
                }
            } else {
                try {
                    // Unchecked cast: an object that is not an ArrayList throws here, and the
                    // catch leaves the list empty.
                    sections = (ArrayList<ModeSection>) savedSections;
                    // Identifier actions are one-shot: their saved flags are cleared so that a
                    // reload never re-arms a reset.
                    clearUuidChecks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearUuidChecks() {
        for (ModeSection section : sections) {
            if (section.kind == SectionKind.UNIVERSALLY_UNIQUE_IDENTIFIER) {
                for (ModeItem item : section.items) {
                    item.enabled = false;
                }
            }
        }
    }

    private void addSection(int index, String items[]) {
        ModeSection section = new ModeSection();

        if (index == 0) {
            section.kind = SectionKind.SERVER;
        } else if (index == 1) {
            section.kind = SectionKind.UNIVERSALLY_UNIQUE_IDENTIFIER;
        } else if (index == 2) {
            section.kind = SectionKind.GOOGLEDRIVE_OPTIONS;
        } else if (index == 3) {
            section.kind = SectionKind.SHOW_HIDE_ACTION;
        } else if (index == 4) {
            section.kind = SectionKind.OTHER_ACTION;
        } else {
            section.kind = SectionKind.NONE;
        }

        section.title = sectionTitles[index];

        for (String item : items) {
            ModeItem modeItem = new ModeItem();
            modeItem.name = item;

            if (section.kind == SectionKind.SERVER) {
                Preference.SERVER_KIND kind = Preference.serverKind();
                // Only the row whose name matches the current server kind, ignoring case, starts
                // enabled; e.g. a kind with ordinal 2 picks "LIVE", so only that row is on.
                modeItem.enabled = item.toLowerCase().equals(serverKindNames[kind.ordinal()].toLowerCase());
            } else {
                modeItem.enabled = false;
            }
            section.items.add(modeItem);
        }

        sections.add(section);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onOptionsItemSelected treats as Apply.
        MenuItem item = menu.add(0, 0, 0, "Apply");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves without saving or applying, just like the back key.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        } else if (item.getItemId() == 0) {
            applyAndExit();
        }
        return super.onOptionsItemSelected(item);
    }

    private void applyAndExit() {
        // Saved before applying, so the file holds the switch states as the user left them;
        // changes that applySection makes to the model afterwards are not written back to the
        // file.
        saveSections();
        int len = sections.size();
        // Sections are applied in list order, so a server switch, which logs out, runs before the
        // identifier actions.
        for (int i = 0; i < len; i++) {
            applySection(sections.get(i));
        }

        // resultChanged is only set by resetAppStateFully, so the reset result is returned only after "First
        // Launch Reset" has run.
        if (resultChanged) {
            setResult(StartActivity.RESULT_DEVELOP_RESET);
        } else {
            // Without a full reset, the fixed code 112 is returned instead.
            setResult(112);
        }

        finish();
    }

    /**
     * ServerApi and RetrofitManager read the server from the common library's saved server list
     * (AppContext): the server rows go there too, the enabled one active.
     */
    private void saveServerList(ModeSection section) {
        com.alnoro.wrenda.commonlibrary.data.ServerConfig config = new com.alnoro.wrenda.commonlibrary.data.ServerConfig();
        config.name = section.title;
        config.type = com.alnoro.wrenda.commonlibrary.data.ServerConfig.ServerType.SERVER;
        for (ModeItem item : section.items) {
            com.alnoro.wrenda.commonlibrary.data.ServerConfig.ServerEntry entry = new com.alnoro.wrenda.commonlibrary.data.ServerConfig.ServerEntry();
            entry.kind = item.name;
            entry.url = item.domain;
            // Each entry keeps its row's name, domain and enabled flag; only the CUSTOM row
            // normally has a domain.
            entry.active = item.enabled;
            config.entries.add(entry);
        }
        ArrayList<com.alnoro.wrenda.commonlibrary.data.ServerConfig> list = new ArrayList<>();
        list.add(config);
        com.alnoro.wrenda.commonlibrary.data.ServerConfig.saveServerDevelopModelInfoToFile(list);
        com.alnoro.wrenda.commonlibrary.data.ServerConfig.setServerInfo();
    }

    private void saveSections() {
        try {
            // A failed write is printed and otherwise ignored, so Apply still goes on to apply
            // every section.
            ObjectFileStore.saveSerializableObjectToFile(sections, "save_server_list");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applySection(ModeSection section) {
        if (section == null) {
            return;
        }

        if (section.kind == SectionKind.SERVER) {
            int len = section.items.size();
            // Only the first enabled row is applied, because of the break below; if no row is
            // enabled, the server settings are left as they are.
            for (int i = 0; i < len; i++) {
                ModeItem item = section.items.get(i);
                if (item.enabled) {
                    DebugLog.i("Change server kind", "" + Preference.SERVER_KIND.values()[i]);

                    // A custom server is used only when its typed domain is non-empty and matches
                    // urlPattern. Otherwise the row is switched off, the LIVE row is switched on
                    // and LIVE is stored.
                    if (TextUtils.equals(Preference.SERVER_KIND.CUSTOM.toString(), Preference.SERVER_KIND.values()[i].toString())) {
                        if (!TextUtils.isEmpty(section.items.get(i).domain)
                                && urlPattern.matcher(section.items.get(i).domain).matches()) {
                            Preference.setServerKind(Preference.SERVER_KIND.values()[i], section.items.get(i).domain);
                        } else {
                            item.enabled = false;
                            for (ModeItem modeItem : section.items) {
                                if (TextUtils.equals(modeItem.name, Preference.SERVER_KIND.LIVE.toString())) {
                                    modeItem.enabled = true;
                                }
                            }
                            Preference.setServerKind(Preference.SERVER_KIND.LIVE);
                        }
                    } else {
                        Preference.setServerKind(Preference.SERVER_KIND.values()[i]);
                    }
                    // Any server change, custom or fallback, logs the account out and drops the
                    // push and Facebook user ids before the list is handed to the common library.
                    logoutAccount();
                    PushRegistration.setRegisterID(null);
                    FacebookAppUserIdManager.shareInstance().saveUserId(null);
                    saveServerList(section);

                    break;
                }
            }
        } else if (section.kind == SectionKind.UNIVERSALLY_UNIQUE_IDENTIFIER) {
            // Unlike the server section, every enabled action runs, in row order; e.g. with rows 0
            // and 3 on, resetAppState runs first and then resetAppStateFully.
            int len = section.items.size();
            for (int i = 0; i < len; i++) {
                if (section.items.get(i).enabled) {
                    if (i == 0) {
                        resetAppState();
                    } else if (i == 1) {
                        copyUuid();
                    } else if (i == 2) {
                        clearDeepLink();
                    } else if (i == 3) {
                        resetAppStateFully();
                    }
                }
            }
        } else if (section.kind == SectionKind.GOOGLEDRIVE_OPTIONS) {
            int len = section.items.size();
            for (int i = 0; i < len; i++) {
                // Only the first enabled row counts: row 0 stores true and row 1 stores false.
                // With neither enabled, the flag is not written at all.
                if (section.items.get(i).enabled) {
                    PreferenceStore.instance().putBoolean("GoogleDriveDownloadLocalPhoto", i == 0 ? true : false);
                    break;
                }
            }
        } else if (section.kind == SectionKind.SHOW_HIDE_ACTION) {
            int len = section.items.size();
            // Every row is written whether on or off, so switching one off stores false.
            for (int i = 0; i < len; i++) {
                ModeItem item = section.items.get(i);
                // The first item ("Debug Log") shows or hides the home screen's debug log; it stores no setting
                if (i == 0) {
                    ScreenLog.debugEnabled = item.enabled;
                } else if (i == 1) {
                    PreferenceStore.instance().putBoolean("SelfServiceErrorCodeOption", item.enabled);
                } else if (i == 2) {
                    PreferenceStore.instance().putBoolean("ShowFaceRectOption", item.enabled);
                } else if (i == 3) {
                    PreferenceStore.instance().putBoolean("ShowTextBorder", item.enabled);
                } else if (i == 4) {
                    PreferenceStore.instance().putBoolean("ShowAddressDebugDialog", item.enabled);
                }
            }
        } else if (section.kind == SectionKind.OTHER_ACTION) {
            int len = section.items.size();
            // Rows 0 and 2 are written on or off; row 1 has no case here.
            for (int i = 0; i < len; i++) {
                ModeItem item = section.items.get(i);
                if (i == 0) {
                    savePurchaseToastFlag(item.enabled);
                } else if (i == 2) {
                    PreferenceStore.instance().putBoolean("DisableCCLuhnTest", item.enabled);
                }
            }
        }
    }

    /**
     * Keeps one section's enabled flags and domain editors in step with its switches. SERVER and
     * GOOGLEDRIVE_OPTIONS sections behave as a single choice, while the other sections toggle
     * their items independently.
     */
    private static class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
        ModeSection section;
        LinearLayout container;
        /**
         * The row index given at creation; the handlers below find the row by matching the switch
         * instead.
         */
        int index;
        /**
         * Used to build the domain dialog.
         */
        Context context;

        public ItemCheckListener(ModeSection section, LinearLayout container, int index, Context context) {
            this.section = section;
            this.container = container;
            this.index = index;
            this.context = context;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                if (section.kind == SectionKind.SERVER || section.kind == SectionKind.GOOGLEDRIVE_OPTIONS) {
                    // Order matters. setHasCheckBoxFalse turns the other switches off, and each
                    // one that was on fires its own listener with false, which runs uncheckAll and
                    // clears every flag. checkOnlyThis then re-enables only the tapped row.
                    setHasCheckBoxFalse();
                    checkOnlyThis(buttonView);
                } else {
                    setItemChecked(buttonView, true);
                }

            } else {
                if (section.kind == SectionKind.SERVER
                        || section.kind == SectionKind.GOOGLEDRIVE_OPTIONS) {
                    // Turning off the chosen row leaves the section with no choice: every flag is
                    // cleared and the domain editor is disabled.
                    uncheckAll();
                } else {
                    setItemChecked(buttonView, false);
                }

            }
        }

        /**
         * Finds the row by comparing switches, because the switch passed in is the only link to
         * its row, then copies the state into the item at that index.
         */
        private void setItemChecked(CompoundButton checkBoxView, boolean isChecked) {
            int len = container.getChildCount();
            for (int i = 0; i < len; i++) {
                View view = container.getChildAt(i);
                SwitchCompat cbox = (SwitchCompat) view.findViewById(R.id.cbox_action);
                if (checkBoxView.equals(cbox)) {
                    cbox.setChecked(isChecked);
                    ModeItem item = section.items.get(i);
                    item.enabled = isChecked;
                    // Turning on "Set Server Domain" opens the dialog, and both of its buttons
                    // turn the switch off again.
                    if (section.kind == SectionKind.OTHER_ACTION && item.name.equals("Set Server Domain") && checkBoxView.isChecked()) {
                        showDomainDialog(checkBoxView, context);
                    }
                    break;
                }
            }
        }

        /**
         * Sets every row's switch, flag and domain editor in one pass, and only the row holding
         * checkBoxView ends up on. Each row layout must contain the item_domain view, since it is
         * used without a null check.
         */
        private void checkOnlyThis(CompoundButton checkBoxView) {
            int len = container.getChildCount();
            for (int i = 0; i < len; i++) {
                View view = container.getChildAt(i);
                SwitchCompat cbox = (SwitchCompat) view.findViewById(R.id.cbox_action);
                cbox.setChecked(checkBoxView.equals(cbox));
                section.items.get(i).enabled = checkBoxView.equals(cbox);
                EditText editText = (EditText) view.findViewById(R.id.item_domain);
                editText.setEnabled(checkBoxView.equals(cbox));
            }
        }

        /**
         * Only the model and the editors change here; the switches are left as they are.
         */
        private void uncheckAll() {
            int len = container.getChildCount();
            for (int i = 0; i < len; i++) {
                View view = container.getChildAt(i);
                section.items.get(i).enabled = false;
                EditText editText = (EditText) view.findViewById(R.id.item_domain);
                editText.setEnabled(false);
            }
        }

        /**
         * Turns off each switch that is on; the switches' own listeners, not this loop, update the
         * model.
         */
        public void setHasCheckBoxFalse() {
            int len = container.getChildCount();
            for (int i = 0; i < len; i++) {
                View view = container.getChildAt(i);
                SwitchCompat cbox = (SwitchCompat) view.findViewById(R.id.cbox_action);
                if (cbox.isChecked()) {
                    cbox.setChecked(false);
                }
            }
        }
    }

    /**
     * Prompts for a stage domain: a non-empty entry goes to ServerConfig.setStageServerDomain, and
     * the resulting server name is shown in a toast. Both buttons switch the row off again, which
     * clears the item's flag through ItemCheckListener, so this row is never left enabled for
     * Apply. Any exception while building or showing the dialog is swallowed.
     */
    private static void showDomainDialog(final CompoundButton button, final Context context) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Change HC domain");
            final EditText domainInput = new EditText(context);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            domainInput.setLayoutParams(lp);
            alertDialogBuilder.setView(domainInput);

            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!TextUtils.isEmpty(domainInput.getText().toString())) {
                        ServerConfig.setStageServerDomain(domainInput.getText().toString());
                        CommonToast.makeText(context, ServerConfig.serverName(), Toast.LENGTH_LONG).show();
                    }
                    button.setChecked(false);
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    button.setChecked(false);
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } catch (Exception ignore) {
        }
    }

    private void savePurchaseToastFlag(boolean enable) {
        PreferenceStore.instance().putBoolean("FPPurchaseEventShowEnable", enable);
    }

    private void logoutAccount() {
        Account.logoutByUser();
    }

    /**
     * Copies Preference.getInstallID() as plain text labelled UUID; it runs both from the row tap
     * and from Apply when the row's flag is set.
     */
    private void copyUuid() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("UUID", Preference.getInstallID());
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Logs out and clears per-install state: the promo overlay, A/B values, the install id, the
     * push and Facebook ids, referral and promo data, the stored version code, the upsell card
     * flag, the saved order, the cart and the tile projects. It keeps the deep-link data and the
     * version-updated flag, and it does not set resultChanged.
     */
    private void resetAppState() {
        Account.logoutByUser();
        PreferenceStore.instance().remove("promo_overlay_info");
        FPABTest.clearABValues();
        FPABTestHelper.clearABValues();

        InstallIdHelper.writeInstalledId("");
        PushRegistration.setRegisterID(null);
        FacebookAppUserIdManager.shareInstance().saveUserId(null);

        DeepLinkManager.sharedController().setReferral("");

        PreferenceStore.instance().putString(DeepLinkManager.PREF_PROMO_DATA, "");

        PreferenceStore.instance().remove("app_version_code");
        MDCardCacheManager.getInstance().setPCUShown(false);
        SavedOrderManager.getInstance().discardSavedOrder();
        Cart.getInstance().clearAfterOrderPlaced();

        TileProjectManager.getInstance().clear();
    }

    /**
     * Does all that resetAppState does, and also clears all deep-link data and the version-updated
     * flag. It then sets resultChanged, so applyAndExit returns the reset result.
     */
    private void resetAppStateFully() {
        Account.logoutByUser();
        PreferenceStore.instance().remove("promo_overlay_info");
        FPABTest.clearABValues();
        FPABTestHelper.clearABValues();
        InstallIdHelper.writeInstalledId("");
        PushRegistration.setRegisterID(null);
        FacebookAppUserIdManager.shareInstance().saveUserId(null);

        DeepLinkManager.sharedController().setReferral("");

        PreferenceStore.instance().putString(DeepLinkManager.PREF_PROMO_DATA, "");

        DeepLinkManager.sharedController().clearAll();

        PreferenceStore.instance().remove("app_version_code");
        PreferenceStore.instance().remove("app_version_updated");

        MDCardCacheManager.getInstance().setPCUShown(false);
        SavedOrderManager.getInstance().discardSavedOrder();
        Cart.getInstance().clearAfterOrderPlaced();

        TileProjectManager.getInstance().clear();
        resultChanged = true;
    }

    /**
     * Clears all stored deep-link data; resetAppStateFully also runs this same step.
     */
    public void clearDeepLink() {
        DeepLinkManager.sharedController().clearAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the storage request made in onCreate; a denial closes the screen.
        if ( requestCode == 1 ) {
            if ( !PermissionHelper.getInstance().allGranted(grantResults) ) {
                finish();
            } else {
                // Once storage access is granted, checkOldIdExisted runs before the list is loaded
                // and drawn.
                InstallIdHelper.checkOldIdExisted();
                loadSections();
                renderSections();
            }
        }
    }

    /**
     * NONE is the default for a new ModeSection and matches no branch in applySection.
     */
    private enum SectionKind {
        SERVER, UNIVERSALLY_UNIQUE_IDENTIFIER, GOOGLEDRIVE_OPTIONS, SHOW_HIDE_ACTION, OTHER_ACTION, NONE
    }

    /**
     * Serializable so the whole list can be written to the saved file and read back; changing its
     * fields changes the serialized form that loadSections reads.
     */
    private static class ModeSection implements Serializable {
        public SectionKind kind = SectionKind.NONE;

        public String title;

        public List<ModeItem> items = new ArrayList<ModeItem>();
    }

    /**
     * One switch row: name is its label and the key for several lookups, enabled mirrors the
     * switch, and domain is set only for the CUSTOM server row.
     */
    private static class ModeItem implements Serializable {
        public String name;
        public boolean enabled;
        public String domain;
    }
}
