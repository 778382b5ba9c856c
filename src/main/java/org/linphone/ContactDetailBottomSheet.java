/*
 * Shows one contact in an expandable bottom sheet with photo, name, organization and one row per
 * distinct phone number or SIP address, each row offering call, chat, airtime and eSIM actions.
 * newInstance packs the contact into the fragment arguments, onCreateView unpacks them and wires
 * edit and delete, and onViewCreated attaches the price and eSIM view models. onStart then
 * refreshes the contact and calls displayContact, which rebuilds the rows and starts a price
 * request for each number with an international prefix. Asynchronous results reach rows through
 * setPhonePrice, disableProgressBar and updateEsimButtons, all of which find rows by walking the
 * children of the controls layout and matching view tags.
 */
package org.linphone;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.v2.africallshop.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.linphone.core.LinphoneProxyConfig;
import org.linphone.utils.Utils;
import org.linphone.viewmodel.EsimViewModel;
import org.linphone.viewmodel.PriceViewModel;

public class ContactDetailBottomSheet extends BottomSheetDialogFragment {
    /**
     * Numbers whose price has already been requested for the current set of rows; displayContact
     * clears it on each rebuild, so each distinct number gets at most one request per build.
     */
    private final Set<String> priceFetchedNumbers = new HashSet<>();
    /**
     * When true, every row hides its call button; chat, airtime and eSIM stay available.
     */
    private boolean displayChatAddressOnly;
    private PriceViewModel priceViewModel;
    private LinphoneContact contact;
    private View rootView;
    /**
     * Kept so that displayContact, which runs later from onStart, can inflate number rows.
     */
    private LayoutInflater inflater;
    private View.OnClickListener dialListener;
    private EsimViewModel esimViewModel;
    /**
     * Stays null until the eSIM view model delivers its list; while null, updateEsimButtons does
     * nothing and every eSIM button remains hidden.
     */
    private List<String> esimSupportedCountries = null;

    public static final String TAG = "ContactDetailBottomSheet";

    /**
     * Puts the contact into the arguments bundle so the framework can recreate the fragment with
     * the same data; the keys "Contact" and "ChatAddressOnly" must match the ones read back in
     * onCreateView.
     */
    public static ContactDetailBottomSheet newInstance(LinphoneContact contact, boolean displayChatAddressOnly) {

        ContactDetailBottomSheet bottomSheet = new ContactDetailBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Contact", contact);
        bundle.putBoolean("ChatAddressOnly", displayChatAddressOnly);
        bottomSheet.setArguments(bundle);
        return bottomSheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        // Unwrap arguments
        contact = (getArguments() != null) ? (LinphoneContact) getArguments().getSerializable("Contact") : null;
        displayChatAddressOnly = getArguments() != null && getArguments().getBoolean("ChatAddressOnly");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.bottomsheet_contact_detail, container, false);

        // One listener is shared by all call buttons; it reads the tag displayContact set on the
        // pressed button (presence URI or full address) and passes it with the contact's name and
        // photo to the activity. The sheet is dismissed even when no activity or contact exists.
        dialListener = view -> {
            if (LinphoneActivity.isInstanciated() && contact != null) {
                String tag = view.getTag().toString();
                LinphoneActivity.instance().setAddresGoToDialerAndCall(tag, contact.getFullName(), contact.getPhotoUri());
            }
            dismiss();
        };

        ImageView edit = rootView.findViewById(R.id.editContact);

        // Asks for write-contacts permission, opens the editor, and dismisses only when an
        // activity instance exists.
        edit.setOnClickListener(view -> {
            if (LinphoneActivity.isInstanciated()) {
                LinphoneActivity activity = LinphoneActivity.instance();
                if (activity != null) {
                    activity.checkAndRequestWriteContactsPermission();
                    activity.editContact(contact);
                    dismiss();
                }
            }
        });

        ImageView delete = rootView.findViewById(R.id.deleteContact);

        if (contact == null) {
            delete.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            rootView.findViewById(R.id.contactOrganization).setVisibility(View.GONE);
        } else {
            // Confirmation uses the activity's dialog, whose layout must contain delete_button and
            // cancel views, or the lookups below return null.
            delete.setOnClickListener(view -> {
                if (LinphoneActivity.isInstanciated()) {
                    LinphoneActivity activity = LinphoneActivity.instance();
                    if (activity != null) {
                        Dialog dialog = activity.displayDialog(getString(R.string.delete_text));
                        Button delete_button = dialog.findViewById(R.id.delete_button);
                        Button cancel = dialog.findViewById(R.id.cancel);

                        // On confirmation the contact is deleted, both the dialog and the sheet
                        // close, and the activity returns to the contacts list.
                        delete_button.setOnClickListener(v -> {
                            if (contact != null) {
                                contact.delete();
                            }
                            dialog.dismiss();
                            dismiss();
                            if (LinphoneActivity.isInstanciated()) {
                                LinphoneActivity linphoneActivity = LinphoneActivity.instance();
                                if (linphoneActivity != null) {
                                    linphoneActivity.displayContacts(false);
                                }
                            }
                        });

                        cancel.setOnClickListener(v -> dialog.dismiss());

                        dialog.show();
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inicializamos el ViewModel
        priceViewModel = new ViewModelProvider(this).get(PriceViewModel.class);
        observePriceViewModel();

        // Inicializamos EsimViewModel
        esimViewModel = new ViewModelProvider(this).get(EsimViewModel.class);
        // The list is stored before the buttons are refreshed, so it does not matter whether it
        // arrives before or after displayContact builds the rows: whichever happens last shows the
        // buttons.
        esimViewModel.esimCountries.observe(getViewLifecycleOwner(), event -> {
            if (event != null) {
                List<String> countries = event.consume();
                if (countries != null) {
                    esimSupportedCountries = countries;
                    updateEsimButtons();
                }
            }
        });
        // Loading starts only after the observer is registered, so a result delivered at once is
        // still seen.
        esimViewModel.loadCountries();
    }


    private void observePriceViewModel() {
        // Each price result is routed to the row whose tag equals data.number; isAdded skips
        // results that arrive after the fragment is detached.
        priceViewModel.phonePriceData.observe(getViewLifecycleOwner(), data -> {
            if (data != null && isAdded()) {
                setPhonePrice(data.number, data.price, data.filename, data.remaintime, data.passEnabled, data.passPrice);
            }
        });

        // An error event carries no number, so every row's spinner is hidden, not only the one
        // whose request failed.
        priceViewModel.priceNumberError.observe(getViewLifecycleOwner(), event -> {
            Log.d("ContactDetailBS", "priceNumberError received, event=" + (event != null));
            if (event != null) {
                Boolean error = event.peek();
                if (error != null) {
                    disableProgressBar();
                }
            }
        });

        priceViewModel.priceNetworkError.observe(getViewLifecycleOwner(), event -> {
            Log.d("ContactDetailBS", "priceNetworkError received, event=" + (event != null));
            if (event != null && event.peek() != null) disableProgressBar();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Forces the sheet fully open and skips the collapsed state, so dragging it down hides it
        // instead of stopping half-way.
        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetBehavior.setSkipCollapsed(true);
            }
        }

        // The contact is refreshed and the rows rebuilt on every start, so changes made in the
        // editor show when the user comes back.
        if (contact != null) {
            contact.refresh();
        }
        displayContact();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void displayContact() {
        // Nothing to fill before onCreateView has inflated the layout.
        if (rootView == null) return;

        ImageView picture = rootView.findViewById(R.id.contact_picture);
        if (contact != null && contact.hasPhoto()) {
            LinphoneUtils.setImagePictureFromUri(getActivity(), picture, contact.getPhotoUri(), contact.getThumbnailUri());
        } else {
            picture.setImageBitmap(ContactsManager.getInstance().getDefaultAvatarBitmap());
        }

        TextView name = rootView.findViewById(R.id.contact_name);
        if (contact != null && contact.getFullName() != null && !contact.getFullName().isEmpty()) {
            name.setText(contact.getFullName());
        } else {
            name.setText(getString(R.string.unknown_contact));
            name.setTextColor(Color.GRAY);
        }

        TextView organization = rootView.findViewById(R.id.contactOrganization);

        // The organization line appears only when the resource flag allows it and the contact has
        // a non-empty organization.
        boolean hideOrganization = !getResources().getBoolean(R.bool.display_contact_organization);

        String org = null;
        if (contact != null) {
            org = contact.getOrganization();
        }
        if (org != null && !org.isEmpty()  && !hideOrganization) {
            organization.setText(org);
            organization.setVisibility(View.VISIBLE);
        } else {
            organization.setVisibility(View.GONE);
        }

        LinearLayout numbers = rootView.findViewById(R.id.controls);
        // Rows are rebuilt from scratch on each call; clearing priceFetchedNumbers at the same
        // time lets the new rows request their prices again.
        numbers.removeAllViews();
        priceFetchedNumbers.clear();  // new rows: their prices are asked again

        if (contact != null) {
            List<LinphoneNumberOrAddress> numbersOrAddresses = new ArrayList<>(contact.getNumbersOrAddresses());
            // With no numbers or addresses the method returns early with a placeholder, so neither
            // updateEsimButtons nor the spinner timeout is scheduled.
            if (numbersOrAddresses.isEmpty()) {
                TextView noContactData = new TextView(getActivity());
                noContactData.setText(getString(R.string.no_contact_data));
                noContactData.setGravity(Gravity.CENTER);
                noContactData.setPadding(16, 16, 16, 16);
                noContactData.setTextColor(Color.GRAY);
                numbers.addView(noContactData);
                return;
            }

            // Dedupe keys already shown: phone numbers are keyed by their E.164 form and SIP
            // addresses by their raw value. For example, "0033 6 12 34 56 78" becomes
            // "0033612345678", then "+33612345678", which formats to "+33612345678", so it shares
            // a row with a stored "+33612345678".
            Set<String> displayedUris = new HashSet<>();
            for (LinphoneNumberOrAddress noa : numbersOrAddresses) {
                String fulldisplayAddress = noa.getValue();
                String cleanPhoneNumber = LinphoneUtils.getDisplayableUsernameFromAddress(fulldisplayAddress);
                String displayAddress = cleanPhoneNumber;
                String dedupeKey;

                // Parsing uses no default region, so only numbers that end up with a "+" prefix
                // can parse. A local form such as "0612345678" throws, the exception is logged,
                // and the number is shown and deduped in its space-stripped form.
                if (!noa.isSIPAddress()) {
                    displayAddress = displayAddress.replaceAll("\\s+","");
                    // Convert 00 format to +
                    if (displayAddress.startsWith("00")) {
                        displayAddress = "+" + displayAddress.substring(2);
                    }

                    try {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(displayAddress, null);

                        // Format in E.164 (+XXXXXXXXXX)
                        String formattedNumber = phoneUtil.format(
                                phoneNumber,
                                PhoneNumberUtil.PhoneNumberFormat.E164);

                        // Check if the number is valid
                        if (phoneUtil.isValidNumber(phoneNumber)) {
                            String region = phoneUtil.getRegionCodeForNumber(phoneNumber);

                            if (region != null && !region.equals("ZZ")) {
                                Locale countryLocale = new Locale("", region);
                                String countryName = countryLocale.getDisplayCountry(Locale.getDefault());

                                if (!countryName.isEmpty()) {

                                }

                                // getTimezoneIdForRegion returns null for regions outside its
                                // table, and then the time step is skipped.
                                String zoneId = getTimezoneIdForRegion(region);
                                if (zoneId != null) {
                                    try {
                                        TimeZone targetTimeZone = TimeZone.getTimeZone(zoneId);
                                        Date now = new Date();

                                        DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                                        sdf.setTimeZone(targetTimeZone);
                                        String formattedTime = sdf.format(now);

                                    } catch (Exception e) {
                                        Log.w("ContactDetailBS", "Local time format error", e);
                                    }
                                }
                            }
                        }
                        // The E.164 form replaces the display text whenever parsing succeeds, even
                        // if isValidNumber returned false.
                        displayAddress = formattedNumber;
                    } catch (Exception e) {
                        Log.w("ContactDetailBottomSheet", "Exception caught", e);
                    }
                    dedupeKey = displayAddress;
                } else {
                    dedupeKey = noa.getValue();
                }

                // Duplicates are dropped before a row is inflated, so they get neither a row nor a
                // price request.
                if (displayedUris.contains(dedupeKey)) continue;
                displayedUris.add(dedupeKey);

                View numberRow = inflater.inflate(R.layout.contact_control_row, null);

                // Prices are requested only for numbers that start with 00, + or 011, using the
                // unformatted cleaned text. setPhonePrice compares a result's number with the row
                // tag, which is this same text. Other rows hide their spinner at once because no
                // price will arrive for them.
                if (cleanPhoneNumber.startsWith("00") || cleanPhoneNumber.startsWith("+") || cleanPhoneNumber.startsWith("011")) {
                    if (priceFetchedNumbers.contains(cleanPhoneNumber) || priceViewModel == null) {
                        Log.d("ContactDetailBS", "Price already fetched or VM null for: " + cleanPhoneNumber);
                    } else {
                        priceFetchedNumbers.add(cleanPhoneNumber);
                        Log.d("ContactDetailBS", "Fetching price for: " + cleanPhoneNumber);
                        String appLang = Locale.getDefault().getLanguage();
                        priceViewModel.getPhonePrice(cleanPhoneNumber, appLang);
                    }
                } else {
                    ProgressBar progressBar = numberRow.findViewById(R.id.progressBar_Contact);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                }

                TextView addressLabel = numberRow.findViewById(R.id.address_label);

                // Resource flags can hide SIP or phone rows; a hidden row is still built and may
                // still request a price, but it is never added to the layout.
                boolean isSIPAddress = noa.isSIPAddress();
                boolean hideConctactNumbers = false;
                if (isSIPAddress) {
                    addressLabel.setText(R.string.sip_address);
                    hideConctactNumbers = getResources().getBoolean(R.bool.hide_contact_sip_addresses);
                } else {
                    addressLabel.setText(R.string.phone_number);
                    hideConctactNumbers = getResources().getBoolean(R.bool.hide_contact_phone_numbers);
                }

                TextView number = numberRow.findViewById(R.id.numeroOrAddress);
                number.setText(displayAddress);
                number.setSelected(true);

                // With a default proxy config, the cleaned number is normalized and turned into a
                // full address for the call, airtime and chat tags; otherwise the stored value is
                // used as is.
                LinphoneProxyConfig lpc = LinphoneManager.getLc().getDefaultProxyConfig();
                if (lpc != null) {
                    String normalizedPhoneNumber = lpc.normalizePhoneNumber(cleanPhoneNumber);
                    if (normalizedPhoneNumber != null) {
                        fulldisplayAddress = LinphoneUtils.getFullAddressFromUsername(normalizedPhoneNumber);
                    }
                }

                // A presence URI, when one exists, takes precedence over the address as the tag
                // for call, airtime and chat.
                String friendPresence = contact.getPresenceModelForUri(noa.getValue());
                if (friendPresence != null) {
                    numberRow.findViewById(R.id.friendLinphone).setVisibility(View.VISIBLE);
                }

                if (!displayChatAddressOnly) {
                    numberRow.findViewById(R.id.contact_call).setOnClickListener(dialListener);
                    numberRow.findViewById(R.id.contact_call).setTag(friendPresence != null ? friendPresence : fulldisplayAddress);
                } else {
                    numberRow.findViewById(R.id.contact_call).setVisibility(View.GONE);
                }

                // Airtime is wired even when displayChatAddressOnly hides the call button.
                numberRow.findViewById(R.id.airtime_contact).setOnClickListener(airtimeListener);
                numberRow.findViewById(R.id.airtime_contact).setTag(friendPresence != null ? friendPresence : fulldisplayAddress);
                // Setup eSIM button
                View esimButton = numberRow.findViewById(R.id.esim_contact);
                esimButton.setOnClickListener(esimClickListener);
                // The eSIM tag is the cleaned number rather than the normalized address, because
                // the country lookups parse it as a phone number.
                esimButton.setTag(cleanPhoneNumber);
                // Hide initially, will be shown when country list loads
                esimButton.setVisibility(View.GONE);
                numberRow.findViewById(R.id.contact_chat).setOnClickListener(chatListener);
                numberRow.findViewById(R.id.contact_chat).setTag(friendPresence != null ? friendPresence : fulldisplayAddress);

                boolean disableChat = getResources().getBoolean(R.bool.disable_chat);
                if (disableChat) {
                    numberRow.findViewById(R.id.contact_chat).setVisibility(View.GONE);
                }
                if (!(hideConctactNumbers)) {
                    // This tag is the key setPhonePrice matches against, so it must stay the same
                    // text that was sent in the price request.
                    numberRow.setTag(cleanPhoneNumber);
                    numbers.addView(numberRow);
                }
            }

            // Covers rows built after the country list has already arrived; if the list is still
            // null, the list observer shows the buttons later.
            updateEsimButtons();
            // Timeout fallback para evitar loading infinito
            numbers.postDelayed(this::disableProgressBar, 10000);
        }
    }

    /**
     * The tag is formatted with formatAddress before the airtime history opens, and the sheet is
     * dismissed in every case.
     */
    private final View.OnClickListener airtimeListener = view -> {
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().displayAirtimeHistory(LinphoneUtils.formatAddress(view.getTag().toString()));
        }
        dismiss();
    };

    /**
     * Updates every row whose tag equals number. The price string is split on "|": "0.10|0.02"
     * gives call "0.10" and chat "0.02", "0.10" gives an empty chat price, and a null price leaves
     * both empty. The -1 limit keeps trailing empty parts, so "0.10|" yields two parts.
     */
    public void setPhonePrice(String number,String price,  String flag, String remainTime, Integer passEnabled, String passPrice) {
        Activity activity = getActivity();
        if (activity == null || rootView == null) return;

        LinearLayout numbers = rootView.findViewById(R.id.controls);
        if (numbers == null) return;

        int childCount = numbers.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = numbers.getChildAt(i);
            if (child == null) continue;

            String tag = (String) child.getTag();
            if (tag == null || !tag.equals(number)) continue;

            // Split price into call and tchat values
            String[] values = price != null ? price.split("\\|", -1) : new String[0];
            String priceCall = values.length > 0 ? values[0] : "";
            String priceTchat = values.length > 1 ? values[1] : "";

            // Update call price
            TextView priceCallView = child.findViewById(R.id.price_call);
            // With a pass, the call price shows both lines; for example, passPrice "0.05" and call
            // "0.10" give "Pass: 0.05" above "Std: 0.10".
            if (passEnabled == 1) {
                priceCallView.setText("Pass: " + passPrice +  "\nStd: " + priceCall);
            } else {
                priceCallView.setText(priceCall);
            }

            // Price views are only ever made visible here, never hidden, so an empty price leaves
            // a view in its existing visibility.
            if (!priceCall.isEmpty() || passEnabled == 1) priceCallView.setVisibility(View.VISIBLE);

            // Update chat price
            TextView priceTchatView = child.findViewById(R.id.price_tchat);
            priceTchatView.setText(priceTchat);
            if (!priceTchat.isEmpty()) priceTchatView.setVisibility(View.VISIBLE);

            // Update flag
            ImageView flagView = child.findViewById(R.id.flag);
            flagView.setImageDrawable(null);
            // Every ".png" in the file name is removed before the lookup, so "fr.png" is passed as
            // "fr".
            String flagName = flag != null ? flag.replace(".png", "") : "";
            Utils.setFlag(flagView, flagName);

            // Ocultar ProgressBar
            ProgressBar pb = child.findViewById(R.id.progressBar_Contact);
            if (pb != null) pb.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the spinner in every row. It is called on price errors and by the delayed timeout, and
     * it returns without action when the view has not been created.
     */
    public void disableProgressBar() {
        if (rootView == null) return;
        LinearLayout numbers = rootView.findViewById(R.id.controls);
        if (numbers == null) return;
        int childCount = numbers.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = numbers.getChildAt(i);
            if (child == null) continue;
            ProgressBar pb = child.findViewById(R.id.progressBar_Contact);
            if (pb != null) pb.setVisibility(View.GONE);
        }
    }


    /**
     * Maps an ISO region code to one zone ID from the time zone database; countries spanning
     * several zones get a single one, such as US to America/New_York, CA to America/Toronto and BR
     * to America/Sao_Paulo. Unlisted codes return null.
     */
    private static String getTimezoneIdForRegion(String regionCode) {
        switch (regionCode) {
            // Zona horaria de África
            case "AO": return "Africa/Luanda";
            case "BF": return "Africa/Ouagadougou";
            case "BI": return "Africa/Bujumbura";
            case "BJ": return "Africa/Porto-Novo";
            case "BW": return "Africa/Gaborone";
            case "CD": return "Africa/Kinshasa";
            case "CF": return "Africa/Bangui";
            case "CG": return "Africa/Brazzaville";
            case "CI": return "Africa/Abidjan";
            case "CM": return "Africa/Douala";
            case "CV": return "Atlantic/Cape_Verde";
            case "DJ": return "Africa/Djibouti";
            case "DZ": return "Africa/Algiers";
            case "EG": return "Africa/Cairo";
            case "ER": return "Africa/Asmara";
            case "ET": return "Africa/Addis_Ababa";
            case "GA": return "Africa/Libreville";
            case "GH": return "Africa/Accra";
            case "GM": return "Africa/Banjul";
            case "GN": return "Africa/Conakry";
            case "GQ": return "Africa/Malabo";
            case "GW": return "Africa/Bissau";
            case "KE": return "Africa/Nairobi";
            case "KM": return "Indian/Comoro";
            case "LR": return "Africa/Monrovia";
            case "LS": return "Africa/Maseru";
            case "LY": return "Africa/Tripoli";
            case "MA": return "Africa/Casablanca";
            case "MG": return "Indian/Antananarivo";
            case "ML": return "Africa/Bamako";
            case "MR": return "Africa/Nouakchott";
            case "MU": return "Indian/Mauritius";
            case "MW": return "Africa/Blantyre";
            case "MZ": return "Africa/Maputo";
            case "NA": return "Africa/Windhoek";
            case "NE": return "Africa/Niamey";
            case "NG": return "Africa/Lagos";
            case "RE": return "Indian/Reunion";
            case "RW": return "Africa/Kigali";
            case "SD": return "Africa/Khartoum";
            case "SL": return "Africa/Freetown";
            case "SN": return "Africa/Dakar";
            case "SO": return "Africa/Mogadishu";
            case "SS": return "Africa/Juba";
            case "ST": return "Africa/Sao_Tome";
            case "SZ": return "Africa/Mbabane";
            case "TD": return "Africa/Ndjamena";
            case "TG": return "Africa/Lome";
            case "TN": return "Africa/Tunis";
            case "TZ": return "Africa/Dar_es_Salaam";
            case "UG": return "Africa/Kampala";
            case "ZA": return "Africa/Johannesburg";
            case "ZM": return "Africa/Lusaka";
            case "ZW": return "Africa/Harare";

            // Zonas horarias adicionales (Europa, América, Asia)
            case "AT": return "Europe/Vienna";
            case "BE": return "Europe/Brussels";
            case "BR": return "America/Sao_Paulo";
            case "CA": return "America/Toronto";
            case "CH": return "Europe/Zurich";
            case "CN": return "Asia/Shanghai";
            case "DE": return "Europe/Berlin";
            case "ES": return "Europe/Madrid";
            case "FR": return "Europe/Paris";
            case "GB": return "Europe/London";
            case "GR": return "Europe/Athens";
            case "IN": return "Asia/Kolkata";
            case "IT": return "Europe/Rome";
            case "JP": return "Asia/Tokyo";
            case "LB": return "Asia/Beirut";
            case "LU": return "Europe/Luxembourg";
            case "NL": return "Europe/Amsterdam";
            case "PT": return "Europe/Lisbon";
            case "SA": return "Asia/Riyadh";
            case "SE": return "Europe/Stockholm";
            case "SG": return "Asia/Singapore";
            case "AE": return "Asia/Dubai";
            case "US": return "America/New_York";

            default: return null;
        }
    }

    /**
     * Opens the chat for the row's tag (presence URI or full address) and dismisses the sheet even
     * when no activity exists.
     */
    private final View.OnClickListener chatListener = view -> {
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().displayChat(view.getTag().toString(), null);
        }
        dismiss();
    };

    /**
     * Update eSIM button visibility for all phone numbers
     */
    private void updateEsimButtons() {
        // Waits until both the view and the country list exist; both the list observer and
        // displayContact call this, so whichever runs last shows the buttons.
        if (rootView == null || esimSupportedCountries == null) return;

        LinearLayout controls = rootView.findViewById(R.id.controls);
        if (controls == null) return;

        int childCount = controls.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = controls.getChildAt(i);
            if (child == null) continue;

            View esimButton = child.findViewById(R.id.esim_contact);
            if (esimButton == null) continue;

            // The tag holds the cleaned number that displayContact set on the button.
            String number = esimButton.getTag() != null ? esimButton.getTag().toString() : "";
            boolean hasEsim = isEsimAvailableForNumber(number);
            esimButton.setVisibility(hasEsim ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Check if eSIM is available for a phone number
     */
    private boolean isEsimAvailableForNumber(String number) {
        // Converts the number to a region code and compares it, ignoring case, with each supported
        // country name converted through Utils.countryNameToAlpha2. It returns false when the
        // list, the number or the region is missing.
        if (esimSupportedCountries == null || number == null || number.isEmpty()) {
            return false;
        }

        String alpha2 = getAlpha2FromNumber(number);
        if (alpha2 == null) return false;

        for (String supportedCountry : esimSupportedCountries) {
            String supportedAlpha2 = Utils.countryNameToAlpha2(supportedCountry);
            if (supportedAlpha2 != null && supportedAlpha2.equalsIgnoreCase(alpha2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get ISO alpha-2 code from phone number
     */
    private String getAlpha2FromNumber(String number) {
        // Only a leading 00 is turned into "+" before parsing with an empty default region;
        // "0033612345678" becomes "+33612345678" and resolves to FR. A 011 prefix is not
        // converted, and parse failures are logged and return null.
        if (number == null || number.isEmpty()) return null;

        try {
            String cleaned = number.trim();
            if (cleaned.startsWith("00")) {
                cleaned = "+" + cleaned.substring(2);
            }

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(cleaned, "");
            String region = phoneUtil.getRegionCodeForNumber(phoneNumber);

            if (region != null && !"ZZ".equals(region)) {
                return region;
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception caught", e);
        }

        return null;
    }

    /**
     * Get country name from phone number for eSIM display
     */
    private String getCountryFromNumber(String number) {
        // Same parse as getAlpha2FromNumber, but returns the English country name, for example
        // "France" for FR, whatever the device locale. It returns an empty string when parsing
        // fails or the region is unknown.
        if (number == null || number.isEmpty()) return "";

        try {
            String cleaned = number.trim();
            if (cleaned.startsWith("00")) {
                cleaned = "+" + cleaned.substring(2);
            }

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(cleaned, "");
            String region = phoneUtil.getRegionCodeForNumber(phoneNumber);

            if (region != null && !region.isEmpty() && !"ZZ".equals(region)) {
                Locale countryLocale = new Locale("", region);
                return countryLocale.getDisplayCountry(Locale.ENGLISH);
            }
        } catch (Exception e) {
            Log.w("ContactDetailBS", "getCountryFromNumber: " + e.getMessage());
        }

        return "";
    }

    /**
     * eSIM click listener
     */
    private final View.OnClickListener esimClickListener = view -> {
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity activity = LinphoneActivity.instance();
            if (activity != null) {
                String number = view.getTag() != null ? view.getTag().toString() : "";
                String country = getCountryFromNumber(number);

                // Close this bottom sheet first
                dismiss();

                // Navigate with country if available
                if (country != null && !country.isEmpty()) {
                    activity.displayEsimForCountry(country);
                } else {
                    activity.displayEsim();
                }
            }
        }
    };
}
