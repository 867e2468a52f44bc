/*
 * Gathers the module's Android resource ids into nested holder classes, so the module's code can
 * use the names here instead of naming R directly. Each field copies one generated R value, or one
 * platform attribute, when the class is initialized; nothing is computed. Several names point to
 * the same resource, so two fields can hold equal ints, and code that compares ids cannot tell
 * such names apart. The ints are only keys: turning them into colors, text, views or layouts
 * always goes through a Context, its Resources or an inflater.
 */
package com.jallator.shippingaddress;

/**
 * The resources of the shipping address module under the names its classes use.
 */
public final class ResourceIds {

    /**
     * textColor comes from the platform's android.R, not from this module, and is a theme
     * attribute rather than a color. It gives a color only after it is resolved against the
     * current theme, for example with Theme.resolveAttribute, so the result follows whichever
     * theme the screen runs under.
     */
    public static final class AttrIds {
        public static final int textColor = android.R.attr.textColorPrimary;
    }

    /**
     * Color resource ids, not color values; use ContextCompat.getColor or Resources.getColor with
     * a Context to get the ARGB int that a view setter expects.
     */
    public static final class ColorIds {
        public static final int dialogButton = R.color.dialog_button;
        public static final int disabledBackground = R.color.disabled_background;
        public static final int highlight = R.color.highlight;
        public static final int textNormal = R.color.text_normal;
    }

    public static final class ColorRes {
        /**
         * Holds the same R.color.highlight id as ColorIds.highlight, so either name yields the
         * same color.
         */
        public static final int highlight = R.color.highlight;
    }

    /**
     * View ids and screen ids share this holder. Fields whose R name ends in Fragment are screen
     * ids, and several of them are stored under a different name than R uses.
     */
    public static final class IdRes {
        public static final int actionDone = R.id.action_done;
        public static final int action_save = R.id.action_save;
        public static final int addressLine1 = R.id.addressLine1;
        public static final int addressLine2 = R.id.addressLine2;
        /**
         * Same id as id.addressText below; both names find the same view.
         */
        public static final int addressText = R.id.address_text;
        public static final int address_address1_input = R.id.address_address1_input;
        public static final int address_address2_input = R.id.address_address2_input;
        public static final int address_edit_1 = R.id.address_edit_1;
        public static final int address_edit_2 = R.id.address_edit_2;
        public static final int address_edit_3 = R.id.address_edit_3;
        public static final int address_edit_4 = R.id.address_edit_4;
        public static final int address_edit_5 = R.id.address_edit_5;
        public static final int address_edit_6 = R.id.address_edit_6;
        public static final int address_edit_7 = R.id.address_edit_7;
        public static final int address_edit_8 = R.id.address_edit_8;
        public static final int address_edit_9 = R.id.address_edit_9;
        public static final int address_email_input = R.id.address_email_input;
        public static final int address_error_text = R.id.address_error_text;
        public static final int address_form_layout = R.id.address_form_layout;
        public static final int address_name_input = R.id.address_name_input;
        public static final int address_phone_input = R.id.address_phone_input;
        public static final int address_save_button = R.id.address_save_button;
        public static final int address_state_spinner = R.id.address_state_spinner;
        public static final int address_zip_code_input = R.id.address_zip_code_input;
        /**
         * changeAddress holds the selectAddressFragment id; no R id is named changeAddress.
         */
        public static final int changeAddress = R.id.selectAddressFragment;
        public static final int checkpointCheckBox = R.id.checkpoint_check_box;
        public static final int city = R.id.city;
        public static final int city_spinner = R.id.city_spinner;
        public static final int company = R.id.company;
        public static final int container = R.id.container;
        public static final int country = R.id.country;
        public static final int country_spinner = R.id.country_spinner;
        public static final int deleteButton = R.id.delete_button;
        public static final int dialog_cancel_button = R.id.dialog_cancel_button;
        public static final int dialog_confirm_button = R.id.dialog_confirm_button;
        public static final int dialog_message_text = R.id.dialog_message_text;
        public static final int dialog_title_text = R.id.dialog_title_text;
        /**
         * editAddress and smartStreetEdit both hold the editAddressFragment id, so the two names
         * lead to the same screen.
         */
        public static final int editAddress = R.id.editAddressFragment;
        public static final int editButton = R.id.edit_button;
        public static final int extraAddress = R.id.extraAddress;
        public static final int footer_layout = R.id.footer_layout;
        public static final int footer_text = R.id.footer_text;
        public static final int form_bottom_layout = R.id.form_bottom_layout;
        public static final int form_cancel_button = R.id.form_cancel_button;
        public static final int form_delete_button = R.id.form_delete_button;
        public static final int form_edit_button = R.id.form_edit_button;
        public static final int form_email_text = R.id.form_email_text;
        public static final int form_header_text = R.id.form_header_text;
        public static final int form_icon_image = R.id.form_icon_image;
        public static final int form_layout = R.id.form_layout;
        public static final int form_line1_text = R.id.form_line1_text;
        public static final int form_line2_text = R.id.form_line2_text;
        public static final int form_logo_image = R.id.form_logo_image;
        public static final int form_name_text = R.id.form_name_text;
        public static final int form_note_text = R.id.form_note_text;
        public static final int form_phone_text = R.id.form_phone_text;
        public static final int form_save_button = R.id.form_save_button;
        public static final int form_top_layout = R.id.form_top_layout;
        public static final int header_layout = R.id.header_layout;
        /**
         * inmateAddress resolves to the inmateAddressFragment id.
         */
        public static final int inmateAddress = R.id.inmateAddressFragment;
        public static final int knowFrom = R.id.knowFrom;
        public static final int know_from_spinner = R.id.know_from_spinner;
        public static final int leading_button = R.id.leading_button;
        public static final int list_button = R.id.list_button;
        public static final int nameText = R.id.name_text;
        /**
         * needEdit resolves to verifyAddressFragment and needSelect to smartAddressFragment.
         * Because these names differ from the R names, look up the R name when tracing where they
         * lead.
         */
        public static final int needEdit = R.id.verifyAddressFragment;
        public static final int needSelect = R.id.smartAddressFragment;
        public static final int newAddress = R.id.newAddressFragment;
        public static final int phone = R.id.phone;
        public static final int phone_input = R.id.phone_input;
        /**
         * primaryButton and primary_button are two distinct R ids, and so are secondaryButton and
         * secondary_button. findViewById with one of them does not find a view declared with the
         * other, so the layout has to use the exact name the code looks up.
         */
        public static final int primaryButton = R.id.primaryButton;
        public static final int primary_button = R.id.primary_button;
        public static final int recycler_view = R.id.recycler_view;
        public static final int region = R.id.region;
        public static final int secondaryButton = R.id.secondaryButton;
        public static final int secondary_button = R.id.secondary_button;
        public static final int selectedIcon = R.id.selected_icon;
        public static final int shipButton = R.id.ship_button;
        /**
         * Equal to editAddress above.
         */
        public static final int smartStreetEdit = R.id.editAddressFragment;
        public static final int state = R.id.state;
        public static final int state_spinner = R.id.state_spinner;
        public static final int street_input = R.id.street_input;
        public static final int subtitle_text = R.id.subtitle_text;
        public static final int title_text = R.id.title_text;
        public static final int zipCode = R.id.zipCode;
        public static final int zip_code_input = R.id.zip_code_input;
    }

    /**
     * Layout ids for LayoutInflater.inflate or setContentView. address_form and address_form2 are
     * separate files, so changing one does not change the other.
     */
    public static final class LayoutIds {
        public static final int addressItem = R.layout.address_item;
        public static final int address_form = R.layout.address_form;
        public static final int address_form2 = R.layout.address_form2;
        public static final int address_form_know_from = R.layout.address_form_know_from;
        public static final int basicAddressForm = R.layout.basic_address_form;
        public static final int checkpointItem = R.layout.checkpoint_item;
        public static final int city_state_form = R.layout.city_state_form;
        public static final int extendedAddressForm = R.layout.extended_address_form;
        public static final int fullAddressForm = R.layout.full_address_form;
        public static final int recycler_list = R.layout.recycler_list;
        public static final int scroll_form = R.layout.scroll_form;
        public static final int scrollable_address = R.layout.scrollable_address;
        public static final int spinnerItem = R.layout.spinner_item;
        public static final int two_button_dialog = R.layout.two_button_dialog;
    }

    public static final class MenuIds {
        /**
         * Menu resource, inflated with MenuInflater; its items carry ids such as action_save and
         * actionDone from IdRes.
         */
        public static final int addressMenu = R.menu.address_menu;
    }

    /**
     * smartStreet and verify both hold R.xml.shipping_address. Choosing between the two names
     * therefore loads the same XML file.
     */
    public static final class PageIds {
        public static final int smartStreet = R.xml.shipping_address;
        public static final int verify = R.xml.shipping_address;
    }

    public static final class StringIds {
        /**
         * StringIds, StringRes, Strings and the lowercase string holder all hold string resource
         * ids. Read them with Context.getString or Resources.getString, which pick the translation
         * for the current locale.
         */
        public static final int cancel = R.string.address_cancel;
        public static final int delete = R.string.address_delete;
        public static final int deleteAddressMessage = R.string.delete_address_message;
        public static final int inmateAddressTitle = R.string.inmate_address_title;
        public static final int inmateCheckpointTitle = R.string.inmate_checkpoint_title;
        public static final int invalidAddressMessage = R.string.invalid_address_message;
        public static final int invalidAddressTitle = R.string.invalid_address_title;
        public static final int newAddressTitle = R.string.new_address_title;
        /**
         * Same id as string.ok further down.
         */
        public static final int ok = R.string.address_ok;
        public static final int other_option = R.string.other_option;
    }

    public static final class StringRes {
        public static final int address2_error_hint = R.string.address2_error_hint;
        public static final int verify_address_notice = R.string.verify_address_notice;
        public static final int verify_highlight_text = R.string.verify_highlight_text;
        public static final int verify_region_notice = R.string.verify_region_notice;
    }

    public static final class Strings {
        public static final int knowFromHint = R.string.know_from_hint;
        public static final int nonPrisonMessage = R.string.non_prison_message;
        public static final int nonPrisonNewAddress = R.string.non_prison_new_address;
        public static final int nonPrisonStartOver = R.string.non_prison_start_over;
        public static final int nonPrisonTitle = R.string.non_prison_title;
    }

    public static final class StyleableIds {
        /**
         * AddressEditView is the array of attribute ids to pass to obtainStyledAttributes.
         * AddressEditView_readOnly is the position of the readOnly attribute inside that array,
         * not an attribute id. Use it as the index for TypedArray getters such as getBoolean, and
         * recycle the TypedArray afterwards. Both fields must come from the same styleable, or the
         * index points at the wrong attribute.
         */
        public static final int[] AddressEditView = R.styleable.AddressEditView;
        public static final int AddressEditView_readOnly = R.styleable.AddressEditView_readOnly;
    }

    /**
     * The lowercase holders from here on (color, drawable, id, layout, string, style) copy R's own
     * class names. They hold the same kind of ids as the holders above.
     */
    public static final class color {
        public static final int requiredHint = R.color.required_hint;
    }

    public static final class drawable {
        /**
         * Drawable id; ContextCompat.getDrawable turns it into a Drawable for an image view or end
         * icon.
         */
        public static final int helpIcon = R.drawable.help_icon;
    }

    public static final class id {
        /**
         * Equal to IdRes.addressText.
         */
        public static final int addressText = R.id.address_text;
        public static final int cancelButton = R.id.cancel_button;
        public static final int okButton = R.id.ok_button;
        public static final int referralInput = R.id.referral_input;
        public static final int separator = R.id.separator;
        /**
         * Lets code look up the end-icon view of a text input by this id.
         */
        public static final int textInputEndIcon = R.id.text_input_end_icon;
    }

    public static final class layout {
        /**
         * Row layouts for adapters: the auto-complete dropdown and the state spinner.
         * referralOtherDialog is the content of a dialog.
         */
        public static final int autoCompleteItem = R.layout.auto_complete_item;
        public static final int referralOtherDialog = R.layout.referral_other_dialog;
        public static final int stateSpinnerItem = R.layout.state_spinner_item;
    }

    public static final class string {
        /**
         * Same R.string.address_ok as StringIds.ok.
         */
        public static final int ok = R.string.address_ok;
        public static final int phoneHelpMessage = R.string.phone_help_message;
        public static final int phoneHelpTitle = R.string.phone_help_title;
        public static final int stateHint = R.string.state_hint;
    }

    public static final class style {
        /**
         * Style resource id. Applied as a theme, it supplies the attributes that
         * AddressDialogTheme defines.
         */
        public static final int dialogTheme = R.style.AddressDialogTheme;
    }
}
