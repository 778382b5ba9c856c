/*
 * Shows a searchable, letter-indexed list of countries and opens a price detail bottom sheet for
 * the one the user taps. A static table gives each country an English name, a French name, an
 * alpha-2 code and an ISO3 code, indexed both by name and by alpha-2. onCreateView builds the
 * sorted display list in the device language, hands it to CountryAdapter for filtering and section
 * indexing, and wires the search field and row clicks. It also fills a row of suggested-country
 * chips from the user's contacts on a background thread, posting back to the main thread before
 * touching views.
 */
package org.linphone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.linphone.asycntasks.AppExecutors;
import org.linphone.utils.AnalyticsHelper;
import org.linphone.utils.Config;
import org.linphone.utils.ContactCountryAnalyzer;
import org.linphone.utils.Utils;

public class PriceFragment extends Fragment implements View.OnClickListener {

    /**
     * Immutable record of one country. The same instance is shared by both name keys in
     * COUNTRY_DATA and by its alpha-2 key in ALPHA2_TO_INFO, so all three lookups resolve to one
     * object.
     */
    private static class CountryInfo {
        final String nameEn, nameFr, alpha2, iso3;
        CountryInfo(String nameEn, String nameFr, String alpha2, String iso3) {
            this.nameEn = nameEn; this.nameFr = nameFr; this.alpha2 = alpha2; this.iso3 = iso3;
        }
    }

    /**
     * Country lookup indexed by both the EN and the FR name, all uppercase.
     */
    private static final Map<String, CountryInfo> COUNTRY_DATA = new ConcurrentHashMap<>();

    /**
     * Reverse lookup: alpha2 → CountryInfo.
     * Used to build the country list and by loadSuggestedCountries to resolve
     * country codes (from ContactCountryAnalyzer) to display names.
     * The main COUNTRY_DATA map keys by country name, so it cannot do
     * reverse lookup by alpha2 without iterating.
     */
    private static final Map<String, CountryInfo> ALPHA2_TO_INFO = new ConcurrentHashMap<>();

    static {
        // Each row: EN name, FR name, alpha2, iso3
        String[][] countries = {
                {"ANDORRA","ANDORRE","AD","AND"},
                {"UNITED ARAB EMIRATES","EMIRATS ARABES UNIS","AE","ARE"},
                {"AFGHANISTAN","AFGHANISTAN","AF","AFG"},
                {"ANTIGUA & BARBUDA","ANTIGUA-ET-BARBUDA","AG","ATG"},
                {"ANGUILLA","ANGUILLA","AI","AIA"},
                {"ALBANIA","ALBANIE","AL","ALB"},
                {"ARMENIA","ARMENIE","AM","ARM"},
                {"ANGOLA","ANGOLA","AO","AGO"},
                {"ANTARCTICA","ANTARCTIQUE","AQ","ATA"},
                {"ARGENTINA","ARGENTINE","AR","ARG"},
                {"AUSTRIA","AUTRICHE","AT","AUT"},
                {"AUSTRALIA","AUSTRALIE","AU","AUS"},
                {"ARUBA","ARUBA","AW","ABW"},
                {"AZERBAIJAN","AZERBAIDJAN","AZ","AZE"},
                {"BOSNIA & HERZEGOVINA","BOSNIE-HERZEGOVINE","BA","BIH"},
                {"BARBADOS","BARBADE","BB","BRB"},
                {"BANGLADESH","BANGLADESH","BD","BGD"},
                {"BELGIUM","BELGIQUE","BE","BEL"},
                {"BURKINA FASO","BURKINA FASO","BF","BFA"},
                {"BULGARIA","BULGARIE","BG","BGR"},
                {"BAHRAIN","BAHREIN","BH","BHR"},
                {"BURUNDI","BURUNDI","BI","BDI"},
                {"BENIN","BENIN","BJ","BEN"},
                {"BERMUDA","BERMUDES","BM","BMU"},
                {"BRUNEI","BRUNEI DARUSSALAM","BN","BRN"},
                {"BOLIVIA","BOLIVIE","BO","BOL"},
                {"BRAZIL","BRESIL","BR","BRA"},
                {"BAHAMAS","BAHAMAS","BS","BHS"},
                {"BOTSWANA","BOTSWANA","BW","BWA"},
                {"BELARUS","BIELORUSSIE","BY","BLR"},
                {"BELIZE","BELIZE","BZ","BLZ"},
                {"CANADA","CANADA","CA","CAN"},
                {"CONGO - KINSHASA","CONGO-KINSHASA","CD","COD"},
                {"CENTRAL AFRICAN REPUBLIC","REPUBLIQUE CENTRAFRICAINE","CF","CAF"},
                {"CONGO - BRAZZAVILLE","CONGO-BRAZZAVILLE","CG","COG"},
                {"SWITZERLAND","SUISSE","CH","CHE"},
                {"COTE DIVOIRE","COTE DIVOIRE","CI","CIV"},
                {"COOK ISLANDS","ILES COOK","CK","COK"},
                {"CHILE","CHILI","CL","CHL"},
                {"CAMEROON","CAMEROUN","CM","CMR"},
                {"CHINA","CHINE","CN","CHN"},
                {"COLOMBIA","COLOMBIE","CO","COL"},
                {"COSTA RICA","COSTA RICA","CR","CRI"},
                {"CUBA","CUBA","CU","CUB"},
                {"CAPE VERDE","CAP-VERT","CV","CPV"},
                {"CURACAO","CURACAO","CW","CUW"},
                {"CHRISTMAS ISLAND","ILE CHRISTMAS","CX","CXR"},
                {"CYPRUS","CHYPRE","CY","CYP"},
                {"CZECHIA","TCHEQUIE","CZ","CZE"},
                {"GERMANY","ALLEMAGNE","DE","DEU"},
                {"DJIBOUTI","DJIBOUTI","DJ","DJI"},
                {"DENMARK","DANEMARK","DK","DNK"},
                {"DOMINICA","DOMINIQUE","DM","DMA"},
                {"DOMINICAN REPUBLIC","REPUBLIQUE DOMINICAINE","DO","DOM"},
                {"ALGERIA","ALGERIE","DZ","DZA"},
                {"ECUADOR","EQUATEUR","EC","ECU"},
                {"ESTONIA","ESTONIE","EE","EST"},
                {"EGYPT","EGYPTE","EG","EGY"},
                {"WESTERN SAHARA","SAHARA OCCIDENTAL","EH","ESH"},
                {"ERITREA","ERYTHREE","ER","ERI"},
                {"SPAIN","ESPAGNE","ES","ESP"},
                {"ETHIOPIA","ETHIOPIE","ET","ETH"},
                {"FINLAND","FINLANDE","FI","FIN"},
                {"FIJI","FIDJI","FJ","FJI"},
                {"FALKLAND ISLANDS","ILES FALKLAND","FK","FLK"},
                {"MICRONESIA","MICRONESIE","FM","FSM"},
                {"FAROE ISLANDS","ILES FEROE","FO","FRO"},
                {"FRANCE","FRANCE","FR","FRA"},
                {"GABON","GABON","GA","GAB"},
                {"UNITED KINGDOM","ROYAUME-UNI","GB","GBR"},
                {"GRENADA","GRENADE","GD","GRD"},
                {"GEORGIA","GEORGIE","GE","GEO"},
                {"FRENCH GUIANA","GUYANE FRANCAISE","GF","GUF"},
                {"GUERNSEY","GUERNESEY","GG","GGY"},
                {"GHANA","GHANA","GH","GHA"},
                {"GIBRALTAR","GIBRALTAR","GI","GIB"},
                {"GREENLAND","GROENLAND","GL","GRL"},
                {"GAMBIA","GAMBIE","GM","GMB"},
                {"GUINEA","GUINEE","GN","GIN"},
                {"GUADELOUPE","GUADELOUPE","GP","GLP"},
                {"EQUATORIAL GUINEA","GUINEE EQUATORIALE","GQ","GNQ"},
                {"GREECE","GRECE","GR","GRC"},
                {"GUATEMALA","GUATEMALA","GT","GTM"},
                {"GUAM","GUAM","GU","GUM"},
                {"GUINEA-BISSAU","GUINEE-BISSAU","GW","GNB"},
                {"GUYANA","GUYANA","GY","GUY"},
                {"HONDURAS","HONDURAS","HN","HND"},
                {"CROATIA","CROATIE","HR","HRV"},
                {"HAITI","HAITI","HT","HTI"},
                {"HUNGARY","HONGRIE","HU","HUN"},
                {"INDONESIA","INDONESIE","ID","IDN"},
                {"IRELAND","IRLANDE","IE","IRL"},
                {"ISRAEL","ISRAEL","IL","ISR"},
                {"INDIA","INDE","IN","IND"},
                {"IRAQ","IRAK","IQ","IRQ"},
                {"IRAN","IRAN","IR","IRN"},
                {"ICELAND","ISLANDE","IS","ISL"},
                {"ITALY","ITALIE","IT","ITA"},
                {"JERSEY","JERSEY","JE","JEY"},
                {"JAMAICA","JAMAIQUE","JM","JAM"},
                {"JORDAN","JORDANIE","JO","JOR"},
                {"JAPAN","JAPON","JP","JPN"},
                {"KENYA","KENYA","KE","KEN"},
                {"KYRGYZSTAN","KIRGHIZISTAN","KG","KGZ"},
                {"CAMBODIA","CAMBODGE","KH","KHM"},
                {"KIRIBATI","KIRIBATI","KI","KIR"},
                {"COMOROS","COMORES","KM","COM"},
                {"ST. KITTS & NEVIS","SAINT-CHRISTOPHE-ET-NEVIS","KN","KNA"},
                {"NORTH KOREA","COREE DU NORD","KP","PRK"},
                {"SOUTH KOREA","COREE DU SUD","KR","KOR"},
                {"KUWAIT","KOWEIT","KW","KWT"},
                {"CAYMAN ISLANDS","ILES CAIMANS","KY","CYM"},
                {"KAZAKHSTAN","KAZAKHSTAN","KZ","KAZ"},
                {"LAOS","LAOS","LA","LAO"},
                {"LEBANON","LIBAN","LB","LBN"},
                {"ST. LUCIA","SAINT-LUCIE","LC","LCA"},
                {"LIECHTENSTEIN","LIECHTENSTEIN","LI","LIE"},
                {"SRI LANKA","SRI LANKA","LK","LKA"},
                {"LIBERIA","LIBERIA","LR","LBR"},
                {"LESOTHO","LESOTHO","LS","LSO"},
                {"LITHUANIA","LITUANIE","LT","LTU"},
                {"LUXEMBOURG","LUXEMBOURG","LU","LUX"},
                {"LATVIA","LETTONIE","LV","LVA"},
                {"LIBYA","LIBYE","LY","LBY"},
                {"MOROCCO","MAROC","MA","MAR"},
                {"MONACO","MONACO","MC","MCO"},
                {"MOLDOVA","MOLDAVIE","MD","MDA"},
                {"MONTENEGRO","MONTENEGRO","ME","MNE"},
                {"ST. MARTIN","SAINT-MARTIN","MF","MAF"},
                {"MADAGASCAR","MADAGASCAR","MG","MDG"},
                {"MARSHALL ISLANDS","ILES MARSHALL","MH","MHL"},
                {"MACEDONIA","MACEDOINE","MK","MKD"},
                {"MALI","MALI","ML","MLI"},
                {"MYANMAR (BURMA)","MYANMAR (BIRMANIE)","MM","MMR"},
                {"MONGOLIA","MONGOLIE","MN","MNG"},
                {"MACAU SAR CHINA","MACAO (CHINE)","MO","MAC"},
                {"NORTHERN MARIANA ISLANDS","ILES MARIANNES DU NORD","MP","MNP"},
                {"MARTINIQUE","MARTINIQUE","MQ","MTQ"},
                {"MAURITANIA","MAURITANIE","MR","MRT"},
                {"MONTSERRAT","MONTSERRAT","MS","MSR"},
                {"MALTA","MALTE","MT","MLT"},
                {"MAURITIUS","MAURICE","MU","MUS"},
                {"MALDIVES","MALDIVES","MV","MDV"},
                {"MALAWI","MALAWI","MW","MWI"},
                {"MEXICO","MEXIQUE","MX","MEX"},
                {"MALAYSIA","MALAISIE","MY","MYS"},
                {"MOZAMBIQUE","MOZAMBIQUE","MZ","MOZ"},
                {"NAMIBIA","NAMIBIE","NA","NAM"},
                {"NEW CALEDONIA","NOUVELLE-CALEDONIE","NC","NCL"},
                {"NIGER","NIGER","NE","NER"},
                {"NORFOLK ISLAND","ILE NORFOLK","NF","NFK"},
                {"NIGERIA","NIGERIA","NG","NGA"},
                {"NICARAGUA","NICARAGUA","NI","NIC"},
                {"NETHERLANDS","PAYS-BAS","NL","NLD"},
                {"NORWAY","NORVEGE","NO","NOR"},
                {"NEPAL","NEPAL","NP","NPL"},
                {"NAURU","NAURU","NR","NRU"},
                {"NIUE","NIUE","NU","NIU"},
                {"NEW ZEALAND","NOUVELLE-ZELANDE","NZ","NZL"},
                {"OMAN","OMAN","OM","OMN"},
                {"PANAMA","PANAMA","PA","PAN"},
                {"PERU","PEROU","PE","PER"},
                {"FRENCH POLYNESIA","POLYNESIE FRANCAISE","PF","PYF"},
                {"PAPUA NEW GUINEA","PAPOUASIE-NOUVELLE-GUINEE","PG","PNG"},
                {"PHILIPPINES","PHILIPPINES","PH","PHL"},
                {"PAKISTAN","PAKISTAN","PK","PAK"},
                {"POLAND","POLOGNE","PL","POL"},
                {"PITCAIRN ISLANDS","ILES PITCAIRN","PN","PCN"},
                {"PUERTO RICO","PORTO RICO","PR","PRI"},
                {"PALESTINIAN TERRITORIES","TERRITOIRES PALESTINIENS","PS","PSE"},
                {"PORTUGAL","PORTUGAL","PT","PRT"},
                {"PALAU","PALAOS","PW","PLW"},
                {"PARAGUAY","PARAGUAY","PY","PRY"},
                {"QATAR","QATAR","QA","QAT"},
                {"REUNION","LA REUNION","RE","REU"},
                {"ROMANIA","ROUMANIE","RO","ROU"},
                {"SERBIA","SERBIE","RS","SRB"},
                {"RUSSIA","RUSSIE","RU","RUS"},
                {"RWANDA","RWANDA","RW","RWA"},
                {"SAUDI ARABIA","ARABIE SAOUDITE","SA","SAU"},
                {"SOLOMON ISLANDS","ILES SALOMON","SB","SLB"},
                {"SEYCHELLES","SEYCHELLES","SC","SYC"},
                {"SUDAN","SOUDAN","SD","SDN"},
                {"SWEDEN","SUEDE","SE","SWE"},
                {"SINGAPORE","SINGAPOUR","SG","SGP"},
                {"ST. HELENA","SAINTE-HELENE","SH","SHN"},
                {"SLOVENIA","SLOVENIE","SI","SVN"},
                {"SVALBARD ET JAN MAYEN","SVALBARD ET JAN MAYEN","SJ","SJM"},
                {"SLOVAKIA","SLOVAQUIE","SK","SVK"},
                {"SIERRA LEONE","SIERRA LEONE","SL","SLE"},
                {"SAN MARINO","SAINT-MARIN","SM","SMR"},
                {"SENEGAL","SENEGAL","SN","SEN"},
                {"SOMALIA","SOMALIE","SO","SOM"},
                {"SURINAME","SURINAME","SR","SUR"},
                {"SOUTH SUDAN","SOUDAN DU SUD","SS","SSD"},
                {"SAO TOME & PRINCIPE","SAO TOME-ET-PRINCIPE","ST","STP"},
                {"EL SALVADOR","SALVADOR","SV","SLV"},
                {"SINT MAARTEN","SAINT-MARTIN (PARTIE NEERLANDAISE)","SX","SXM"},
                {"SYRIA","SYRIE","SY","SYR"},
                {"SWAZILAND","SWAZILAND","SZ","SWZ"},
                {"CHAD","TCHAD","TD","TCD"},
                {"TOGO","TOGO","TG","TGO"},
                {"THAILAND","THAILANDE","TH","THA"},
                {"TAJIKISTAN","TADJIKISTAN","TJ","TJK"},
                {"TOKELAU","TOKELAOU","TK","TKL"},
                {"TIMOR-LESTE","TIMOR ORIENTAL","TL","TLS"},
                {"TURKMENISTAN","TURKMENISTAN","TM","TKM"},
                {"TUNISIA","TUNISIE","TN","TUN"},
                {"TONGA","TONGA","TO","TON"},
                {"TRINIDAD & TOBAGO","TRINITE-ET-TOBAGO","TT","TTO"},
                {"TURKEY","TURQUIE","TR","TUR"},
                {"TUVALU","TUVALU","TV","TUV"},
                {"TAIWAN","TAIWAN","TW","TWN"},
                {"TANZANIA","TANZANIE","TZ","TZA"},
                {"UKRAINE","UKRAINE","UA","UKR"},
                {"UGANDA","OUGANDA","UG","UGA"},
                {"UNITED STATES","ETATS-UNIS","US","USA"},
                {"URUGUAY","URUGUAY","UY","URY"},
                {"UZBEKISTAN","OUZBEKISTAN","UZ","UZB"},
                {"VATICAN CITY","ETAT DE LA CITE DU VATICAN","VA","VAT"},
                {"VENEZUELA","VENEZUELA","VE","VEN"},
                {"VIETNAM","VIETNAM","VN","VNM"},
                {"VANUATU","VANUATU","VU","VUT"},
                {"WALLIS & FUTUNA","WALLIS-ET-FUTUNA","WF","WLF"},
                {"SAMOA","SAMOA","WS","WSM"},
                {"YEMEN","YEMEN","YE","YEM"},
                {"MAYOTTE","MAYOTTE","YT","MYT"},
                {"SOUTH AFRICA","AFRIQUE DU SUD","ZA","ZAF"},
                {"ZAMBIA","ZAMBIE","ZM","ZMB"},
                {"ZIMBABWE","ZIMBABWE","ZW","ZWE"}
        };

        // Runs once when the class loads, so both maps are full before any fragment instance reads
        // them.
        for (String[] row : countries) {
            // Locale.ROOT keeps the uppercasing independent of the device locale, so keys match
            // the Locale.ROOT uppercasing done at lookup time in the row click handler.
            String nameEn = row[0].toUpperCase(Locale.ROOT);
            String nameFr = row[1].toUpperCase(Locale.ROOT);
            String alpha2 = row[2];
            String iso3 = row[3];
            CountryInfo ci = new CountryInfo(nameEn, nameFr, alpha2, iso3);
            // Each row is stored under both names so a lookup succeeds whichever language the list
            // is shown in. Where both names are the same, as with "CANADA", the second put
            // replaces the entry with the same object.
            COUNTRY_DATA.put(nameEn, ci);
            COUNTRY_DATA.put(nameFr, ci);
            // One entry per alpha-2 code, so iterating this map's values visits each country once.
            // COUNTRY_DATA would yield most countries twice.
            ALPHA2_TO_INFO.put(alpha2, ci);
        }
    }

    private ListView countryListView;
    /**
     * Sorted display names in the current language. It is the same list object the adapter keeps
     * as its unfiltered source.
     */
    private List<String> countryList;
    private SearchView searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, because the Fragment framework attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.price, container, false);

        // Chosen once per view creation. Every later name choice, lookup and bottom sheet language
        // for this view follows this flag.
        boolean isFrench = Locale.getDefault().getLanguage().equals("fr");

        searchView = view.findViewById(R.id.priceSearchField);
        countryListView = view.findViewById(R.id.priceSearchFieldLV);
        ImageView backButton = view.findViewById(R.id.backbtn);
        LinearLayout suggestedSection = view.findViewById(R.id.suggested_section);
        LinearLayout suggestedChipsContainer = view.findViewById(R.id.suggested_chips_container);

        // On tablets the back button stays in the layout, invisible and with no listener, so
        // onClick only ever sees it on phones.
        if (getResources().getBoolean(R.bool.isTablet)) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setOnClickListener(this);
        }

        setupSearchViewStyle(searchView);
        // Clears any focus the search field took during setup so the screen does not open with the
        // field focused.
        searchView.clearFocus();

        // Maps each display name back to its alpha-2 code so the adapter can draw a flag from the
        // name alone.
        Map<String, String> countryToAlpha2 = new HashMap<>();

        // Build country list from ALPHA2_TO_INFO (one display name per country)
        java.util.List<String> sortedCountries = new java.util.ArrayList<>(ALPHA2_TO_INFO.size());
        // Only one of the two names is used per country. With isFrench true, Germany appears as
        // "ALLEMAGNE" and is keyed to "DE".
        for (CountryInfo ci : ALPHA2_TO_INFO.values()) {
            String name = isFrench ? ci.nameFr : ci.nameEn;
            sortedCountries.add(name);
            countryToAlpha2.put(name, ci.alpha2);
        }
        // ConcurrentHashMap gives no iteration order, so the list is sorted here. Natural String
        // order on uppercase names puts spaces and hyphens before letters, so "CONGO -
        // BRAZZAVILLE" comes before "CONGO - KINSHASA".
        Collections.sort(sortedCountries);
        countryList = sortedCountries;
        // Falls back to an empty map so the adapter is never built with a null flag map.
        Map<String, Integer> flags = Utils.flagIcons;
        if (flags == null) flags = new HashMap<>();

        // The adapter receives countryList itself, not a copy. It keeps its own filtered list and
        // leaves this one untouched.
        CountryAdapter adapter = new CountryAdapter(
                getActivity(), countryList, flags, countryToAlpha2);
        countryListView.setAdapter(adapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting filters the same way as typing, then also jumps to the top of the
                // results.
                adapter.filter(query);
                showNoResult(adapter.getCount() == 0);
                countryListView.smoothScrollToPosition(0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke. An empty query restores the full list, and an empty
                // result shows the no-result label.
                adapter.filter(newText);
                showNoResult(adapter.getCount() == 0);
                return true;
            }
        });

        // Uses the adapter's current filtered list, so the position maps to what is on screen, not
        // to the full list.
        countryListView.setOnItemClickListener((parent, row, position, id) -> {
            if (getActivity() == null) return;
            String countryName = adapter.getItem(position);
            if (countryName == null) return;

            // Display names are already uppercase table keys, so this lookup finds French and
            // English names alike. A miss shows a short toast with the name and stops.
            CountryInfo ci = COUNTRY_DATA.get(countryName.toUpperCase(Locale.ROOT));
            if (ci == null) {
                Toast.makeText(getActivity(), "Pays non reconnu : " + countryName, Toast.LENGTH_SHORT).show();
                return;
            }

            // The analytics event is logged before the sheet opens and carries the displayed name,
            // which can be French.
            AnalyticsHelper.logRatesViewed(getActivity(), countryName);

            showPriceBottomSheet(ci, countryName, isFrench);
        });

        // Contact suggestions
        loadSuggestedCountries(isFrench, suggestedSection, suggestedChipsContainer, flags);

        return view;
    }

    /**
     * Launches the Price Detail Bottom Sheet for a given country.
     */
    private void showPriceBottomSheet(CountryInfo ci, String countryName, boolean isFrench) {
        // The click may arrive after the fragment is detached. Without an activity there is no
        // preference store or fragment manager to use.
        if (getActivity() == null) return;
        String lang = isFrench ? "fr" : "en";
        // Reads the currency preference and passes it on to the sheet without checking it.
        String currency = Utils.getStringFromPreference(getActivity(), Config.DEVISE);
        // Passes both codes, the displayed name and a two-letter language tag, "fr" or "en", taken
        // from the same isFrench flag as the list.
        PriceDetailBottomSheet sheet = PriceDetailBottomSheet.newInstance(
                ci.iso3, ci.alpha2, countryName, currency, lang);
        sheet.show(getParentFragmentManager(), "price_detail");
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener. It reaches the dialer through the
        // activity's static instance, and does nothing if that instance is absent.
        if (v.getId() == R.id.backbtn) {
            if (LinphoneActivity.isInstanciated()) {
                LinphoneActivity instance = LinphoneActivity.instance();
                if (instance != null) instance.goToDialerFragment();
            }
        }
    }

    /**
     * Custom adapter with section indexer enabling the side index.
     */
    private static class CountryAdapter extends BaseAdapter implements SectionIndexer {
        /**
         * Caches the two child views of a recycled row so getView skips findViewById on reuse.
         */
        private static class ViewHolder {
            ImageView flag;
            TextView name;
        }

        private final Context context;
        private final List<String> countryList;
        private final Map<String, Integer> flagMap;
        private final Map<String, String> countryToAlpha2;
        /**
         * The rows currently shown. It is cleared and refilled in place by filter, and getCount,
         * getItem and the section index all read it.
         */
        private final List<String> filteredList;
        /**
         * Parallel arrays: sections[i] is a first letter and sectionPositions[i] is the index in
         * filteredList of the first row starting with it. Both start empty so lookups before the
         * first rebuild stay in range.
         */
        private String[] sections = new String[0];
        private int[] sectionPositions = new int[0];

        CountryAdapter(Context context, List<String> countryList,
                       Map<String, Integer> flagMap, Map<String, String> countryToAlpha2) {
            this.context = context;
            this.countryList = countryList;
            this.flagMap = flagMap;
            this.countryToAlpha2 = countryToAlpha2;
            // Starts unfiltered, and the section index is built at once so the side index works
            // before any search.
            this.filteredList = new ArrayList<>(countryList);
            rebuildSections();
        }

        @Override
        public int getCount() {
            return filteredList.size();
        }

        @Override
        public String getItem(int position) {
            return filteredList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the filter changes and do not identify a
            // country.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A null convertView means nothing can be recycled, so a row is inflated and its
            // holder stored as the view's tag. Otherwise the tag set earlier is read back.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.price_cell_with_flag, parent, false);
                holder = new ViewHolder();
                holder.flag = convertView.findViewById(R.id.country_flag);
                holder.name = convertView.findViewById(R.id.country_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String countryName = getItem(position);
            holder.name.setText(countryName);

            // Names come from the same map the fragment built, so lookups normally hit. On a miss
            // the image is made transparent, so a recycled row does not keep the previous
            // country's flag.
            String alpha2 = countryToAlpha2.get(countryName);
            if (alpha2 != null) {
                Utils.setFlag(holder.flag, alpha2);
            } else {
                holder.flag.setImageResource(android.R.color.transparent);
            }

            return convertView;
        }

        /** Filter list based on query, then rebuild section index. */
        public void filter(String query) {
            // Clears and refills in place so the list reference stays fixed while its content
            // changes.
            filteredList.clear();
            if (query == null || query.isEmpty()) {
                filteredList.addAll(countryList);
            } else {
                // Case-insensitive substring match anywhere in the name. The query "an" keeps
                // "FRANCE" and "JAPAN" and drops "BELGIUM".
                String lowerQuery = query.toLowerCase(Locale.ROOT);
                for (String country : countryList) {
                    if (country.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                        filteredList.add(country);
                    }
                }
            }
            // The index has to be rebuilt before notifying, because the ListView may ask for
            // sections while it redraws.
            rebuildSections();
            notifyDataSetChanged();
        }

        /** Rebuild alphabetical section index from the current filteredList. */
        private void rebuildSections() {
            List<String> secList = new ArrayList<>();
            List<Integer> posList = new ArrayList<>();
            String prevLetter = null;

            // Relies on filteredList being sorted, which holds because filtering keeps the order
            // of the sorted source. For ["ALBANIA", "ALGERIA", "BELGIUM"] this gives sections
            // ["A", "B"] and positions [0, 2].
            for (int i = 0; i < filteredList.size(); i++) {
                String letter = filteredList.get(i).substring(0, 1).toUpperCase(Locale.ROOT);
                if (!letter.equals(prevLetter)) {
                    secList.add(letter);
                    posList.add(i);
                    prevLetter = letter;
                }
            }

            // The arrays are swapped in only after the scan, so readers see either the old or the
            // new index, never a half-built one.
            this.sections = secList.toArray(new String[0]);
            this.sectionPositions = new int[posList.size()];
            for (int i = 0; i < posList.size(); i++) {
                sectionPositions[i] = posList.get(i);
            }
        }

        // ── SectionIndexer ──

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Out-of-range indices, including every index when the filter leaves no rows, go to
            // position 0.
            if (sectionIndex >= 0 && sectionIndex < sectionPositions.length) {
                return sectionPositions[sectionIndex];
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Scans from the last section back and returns the first one starting at or before the
            // position. With positions [0, 2], position 1 fails 1 >= 2 and matches 1 >= 0, giving
            // section 0.
            for (int i = sections.length - 1; i >= 0; i--) {
                if (position >= sectionPositions[i]) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * getView() is null once the view is destroyed, so a late query callback does nothing instead
     * of failing.
     */
    private void showNoResult(boolean show) {
        View v = getView();
        if (v != null) {
            TextView noResult = v.findViewById(R.id.no_result);
            if (noResult != null) noResult.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to this screen to set the activity chrome, using the static instance
        // only when it exists.
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity activity = LinphoneActivity.instance();
            if (activity != null) {
                activity.showStatusBar();
                activity.hideTabBar(false);
            }
        }
    }

    // ─── Contact Suggestions ───────────────────

    /**
     * Loads top countries from the user's contacts and shows them as
     * tappable chips above the country list. Runs on a background thread
     * and does nothing if contacts access is missing or there are no contacts.
     */
    private void loadSuggestedCountries(boolean isFrench,
                                         LinearLayout suggestedSection,
                                         LinearLayout chipsContainer,
                                         Map<String, Integer> flags) {
        // Returns before any thread work if the manager is missing, access is not granted or there
        // are no contacts. The chip section then keeps whatever visibility the layout gives it.
        ContactsManager cm = ContactsManager.getInstance();
        if (cm == null || !cm.hasContactsAccess() || !cm.hasContacts()) return;

        // Contact analysis runs off the main thread. Up to 5 codes are requested, and the result
        // is handed to the main thread for all view work.
        AppExecutors.runOnBackground(() -> {
            List<String> topCountries = ContactCountryAnalyzer.getSuggestedCountryCodes(cm.getContacts(), 5);

            AppExecutors.runOnMain(() -> {
                // By the time this runs the fragment may be gone or its view replaced. Checking
                // both getView() and isAdded() keeps chips from being added to a detached view. An
                // empty result leaves the section as it was.
                if (getView() == null || !isAdded() || topCountries.isEmpty()) return;

                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (String alpha2 : topCountries) {
                    // Codes missing from the table are skipped, so fewer chips than codes can
                    // appear.
                    CountryInfo ci = ALPHA2_TO_INFO.get(alpha2);
                    if (ci == null) continue;

                    String name = isFrench ? ci.nameFr : ci.nameEn;
                    View chip = inflater.inflate(R.layout.price_suggested_chip, chipsContainer, false);
                    ImageView flag = chip.findViewById(R.id.chip_flag);
                    TextView label = chip.findViewById(R.id.chip_name);

                    label.setText(name);
                    Utils.setFlag(flag, alpha2);

                    // The chip opens the sheet directly with its captured CountryInfo, skipping
                    // the name lookup the list click does.
                    chip.setOnClickListener(v -> {
                        if (getActivity() == null) return;
                        showPriceBottomSheet(ci, name, isFrench);
                    });

                    chipsContainer.addView(chip);
                }
                // Shown after the loop runs over a non-empty code list.
                suggestedSection.setVisibility(View.VISIBLE);
            });
        });
    }

    /**
     * The platform SearchView exposes no setter for its text colors, so its inner text field is
     * found by the framework id "search_src_text".
     */
    private void setupSearchViewStyle(SearchView searchView) {
        int searchSrcTextId = searchView.getContext().getResources()
                .getIdentifier("search_src_text", "id", "android");
        // getIdentifier returns 0 when the id does not exist, and the activity is needed for
        // colors, so either case leaves the default style.
        if (searchSrcTextId != 0 && getActivity() != null) {
            TextView searchEditText = searchView.findViewById(searchSrcTextId);
            if (searchEditText != null) {
                searchEditText.setTextColor(
                        ContextCompat.getColor(getActivity(), R.color.colorB));
                searchEditText.setHintTextColor(
                        ContextCompat.getColor(getActivity(), R.color.colorD));
            }
        }
    }
}
