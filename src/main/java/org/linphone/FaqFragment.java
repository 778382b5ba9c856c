/*
 * Shows a searchable FAQ as an expandable list where each question is a group and its answer is
 * the group's single child. Each time the view is created, the question and answer lists are
 * cleared and refilled with either the French or the English set, chosen from the default locale,
 * and then bound to a new adapter. Each change to the search text calls filterFaq, which binds a
 * new adapter holding only the matching groups and expands all of them. Expand and collapse events
 * rotate an icon in the affected group row. onResume asks the shared activity, if it exists, to
 * mark the FAQ menu entry.
 */
package org.linphone;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.v2.africallshop.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.linphone.utils.AnalyticsHelper;
import org.linphone.utils.ExpandableListViewAdaptor;

public class FaqFragment extends Fragment {
	/**
	 * Set in onCreateView and reused by applyAdapter, updateExpandIcon and filterFaq, so those may
	 * only run after the view has been created.
	 */
	private ExpandableListView listView;
	private EditText searchField;

	/**
	 * Questions in the order addQ added them; this order is the group order shown when no filter
	 * is active.
	 */
	private final List<String> allHeaders = new ArrayList<>();
	/**
	 * Declared as a HashMap but built as a LinkedHashMap, so iteration follows insertion order
	 * like allHeaders. Keys are the question text, so a repeated question would appear twice in
	 * allHeaders while both entries map to the later answer list.
	 */
	private final HashMap<String, List<String>> allData = new LinkedHashMap<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.faq, container, false);

		listView = view.findViewById(R.id.faq_list);
		searchField = view.findViewById(R.id.faq_search);
		ImageView backBtn = view.findViewById(R.id.backbtn);
		backBtn.setOnClickListener(
				v -> {
					// The back button does nothing when the activity singleton is not
					// instantiated, which avoids a null instance.
					if (LinphoneActivity.isInstanciated()) {
						LinphoneActivity.instance().onBackPressed();
					}
				});

		// Logged on every view creation, including recreation from the back stack, not just once
		// per fragment.
		AnalyticsHelper.logFaqOpened(getActivity());

		// Both collections are final fields that live as long as the fragment, which can outlive
		// its view. Without these clears, a second onCreateView would append every question again
		// and leave duplicate groups.
		allHeaders.clear();
		allData.clear();
		buildFaqData();
		// The first binding shows every question, all collapsed.
		applyAdapter(allHeaders, allData);

		// Only afterTextChanged is used, so the filter runs once per edit, after the text has been
		// updated.
		searchField.addTextChangedListener(
				new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable s) {
						// Trimming makes a query of only spaces count as empty, which restores the
						// full list. For example, "  eSIM " is searched as "eSIM".
						filterFaq(s.toString().trim());
					}
				});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same guard as the back button applies: with no activity instance, resuming changes
		// no menu or tab state.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.FAQ);
			LinphoneActivity.instance().hideTabBar(false);
		}
	}

	/**
	 * Every call makes a fresh adapter, so the expansion state of the previous binding is lost.
	 * Setting the expand and collapse listeners again replaces the earlier ones rather than adding
	 * to them.
	 */
	private void applyAdapter(List<String> headers, HashMap<String, List<String>> data) {
		ExpandableListViewAdaptor adaptor = new ExpandableListViewAdaptor(headers, data);
		listView.setAdapter(adaptor);

		listView.setOnGroupExpandListener(groupPosition -> updateExpandIcon(groupPosition, true));
		listView.setOnGroupCollapseListener(groupPosition -> updateExpandIcon(groupPosition, false));
	}

	/**
	 * ListView children exist only for rows currently on screen, so the group position must be
	 * turned into a flat row index and then shifted by the first visible row.
	 */
	private void updateExpandIcon(int groupPosition, boolean expanded) {
		// For example, with group 3 expanded to show its one answer, group 5 has flat position 6:
		// the five group rows 0 to 4 plus one child row.
		long packedPos = ExpandableListView.getPackedPositionForGroup(groupPosition);
		int flatPos = listView.getFlatListPosition(packedPos);
		int firstVisible = listView.getFirstVisiblePosition();
		// Continuing the example, if the first visible row is 4, the group 5 row is child index 2
		// of the list view.
		int childIndex = flatPos - firstVisible;
		View groupView = listView.getChildAt(childIndex);
		// A group scrolled off screen has no child view here, and a row without the icon id is
		// also skipped. In both cases the event is ignored and no icon turns.
		if (groupView != null) {
			ImageView icon = groupView.findViewById(R.id.faq_expand_icon);
			if (icon != null) {
				// The icon animates to an absolute angle: 270 degrees when expanded and 90 degrees
				// when collapsed, over 200 milliseconds. Repeated events therefore settle on the
				// same angle.
				icon.animate()
						.rotation(expanded ? 270f : 90f)
						.setDuration(200)
						.start();
			}
		}
	}

	private void filterFaq(String query) {
		// An empty query rebinds the full lists directly, skipping the scan and the expand-all
		// step, so every group comes back collapsed.
		if (query.isEmpty()) {
			applyAdapter(allHeaders, allData);
			return;
		}

		// Both the query and the texts are lower-cased with the default locale, so matching is a
		// case-insensitive substring test. For example, "ESIM" finds "What is an eSIM?".
		String lowerQuery = query.toLowerCase(Locale.getDefault());
		List<String> filteredHeaders = new ArrayList<>();
		HashMap<String, List<String>> filteredData = new LinkedHashMap<>();

		for (String header : allHeaders) {
			List<String> items = allData.get(header);
			// Every header added by addQ has a map entry, so this skip only matters for a header
			// without answers, which is then left out.
			if (items == null) continue;

			// The header check runs first, but the answer scan still runs even when the header
			// already matches. The scan stops at the first answer that contains the query.
			boolean headerMatches = header.toLowerCase(Locale.getDefault()).contains(lowerQuery);
			boolean anyItemMatches = false;
			for (String item : items) {
				if (item.toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
					anyItemMatches = true;
					break;
				}
			}

			// A group is kept whole when either its question or any of its answers matches. It
			// keeps its original relative order, and the same answer list object from allData is
			// reused.
			if (headerMatches || anyItemMatches) {
				filteredHeaders.add(header);
				filteredData.put(header, items);
			}
		}

		// Expansion is applied after the new adapter is set because expandGroup acts on the groups
		// of the adapter now bound. Expanding every match shows the answers without extra taps.
		// With no matches the list is empty and the loop does not run.
		applyAdapter(filteredHeaders, filteredData);
		for (int i = 0; i < filteredHeaders.size(); i++) {
			listView.expandGroup(i);
		}
	}

	private void buildFaqData() {
		// getLanguage gives only the language code, so any French regional locale selects the
		// French set. Every other language gets English. The locale is read on each view creation,
		// so a language change shows up the next time the view is built.
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals("fr")) {
			buildFaqFr();
		} else {
			buildFaqEn();
		}
	}

	/**
	 * Each question becomes one group with exactly one child. The order of addQ calls is the
	 * display order.
	 */
	private void addQ(String question, String answer) {
		allHeaders.add(question);
		List<String> list = new ArrayList<>();
		list.add(answer);
		allData.put(question, list);
	}

	/**
	 * Adds 34 question and answer pairs, in the same topic order as buildFaqEn.
	 */
	private void buildFaqFr() {
		// Compte et inscription
		addQ("Comment créer un compte VoxLink ?",
				"Téléchargez l\u2019application, appuyez sur « Créer un compte », entrez votre email et un mot de passe, puis validez le code reçu par SMS. Vous pouvez aussi vous inscrire via Facebook ou Google.");

		addQ("Comment me connecter à mon compte ?",
				"Ouvrez l\u2019application et entrez votre email et mot de passe. Si vous avez oublié votre mot de passe, appuyez sur « Mot de passe oublié » sur l\u2019écran de connexion.");

		addQ("L\u2019application est-elle gratuite ?",
				"Oui, le téléchargement et l\u2019inscription sont gratuits. Vous ne payez que les appels, SMS et recharges que vous effectuez, au tarif affiché dans l\u2019application.");

		// Appels
		addQ("Comment passer un appel international ?",
				"Allez sur le clavier (onglet Dialer), composez le numéro avec l\u2019indicatif pays (ex : +221 pour le Sénégal), et appuyez sur le bouton d\u2019appel vert. Le prix s\u2019affiche en temps réel sous le numéro.");

		addQ("Comment voir le prix d\u2019un appel avant d\u2019appeler ?",
				"Dès que vous saisissez un numéro international, le prix par minute s\u2019affiche automatiquement sous le clavier. Vous pouvez aussi consulter tous les tarifs dans Menu > Tarifs.");

		addQ("La qualité des appels est-elle bonne ?",
				"VoxLink utilise la technologie VoIP avec des codecs audio avancés. Pour une qualité optimale, utilisez une connexion Wi-Fi stable ou un bon réseau 4G/5G.");

		addQ("Puis-je passer un appel sans connexion internet ?",
				"Non, VoxLink nécessite une connexion internet (Wi-Fi ou données mobiles) pour passer des appels. C\u2019est ce qui permet de proposer des tarifs très bas.");

		addQ("Comment appeler un contact de mon répertoire ?",
				"Allez dans l\u2019onglet Contacts, recherchez le contact souhaité, et appuyez dessus. Le détail du contact s\u2019affiche avec les boutons Appeler, SMS et Recharger.");

		// SMS / Messagerie
		addQ("Comment envoyer un SMS international ?",
				"Allez dans l\u2019onglet Chat, appuyez sur le bouton « + » pour démarrer une nouvelle conversation, entrez le numéro avec l\u2019indicatif pays, rédigez votre message et envoyez.");

		addQ("Combien coûte un SMS ?",
				"Le prix du SMS s\u2019affiche lorsque vous composez le numéro du destinataire. Les tarifs varient selon le pays de destination. Consultez Menu > Tarifs pour voir tous les prix.");

		// Recharges
		addQ("Comment recharger le téléphone d\u2019un proche ?",
				"Allez dans Menu > Recharge, entrez le numéro de téléphone du destinataire avec l\u2019indicatif pays, choisissez le type de recharge (crédit ou forfait data), sélectionnez le montant et confirmez. La recharge est envoyée instantanément.");

		addQ("Dans quels pays puis-je envoyer des recharges ?",
				"VoxLink couvre de nombreux pays en Afrique et dans le monde. Entrez le numéro du destinataire et l\u2019application détectera automatiquement si le service est disponible pour ce pays et cet opérateur.");

		addQ("Ma recharge n\u2019a pas été reçue, que faire ?",
				"Vérifiez que le numéro saisi est correct avec l\u2019indicatif pays. Si le problème persiste, contactez notre support via Paramètres > Nous contacter. Munissez-vous de votre numéro de transaction.");

		addQ("Puis-je envoyer un forfait data ?",
				"Oui ! Lors de la recharge, choisissez « Forfait data » au lieu de « Crédit téléphonique ». Les forfaits disponibles dépendent de l\u2019opérateur du destinataire.");

		// eSIM
		addQ("Qu\u2019est-ce qu\u2019une eSIM ?",
				"Une eSIM est une carte SIM numérique intégrée à votre téléphone. Elle vous permet d\u2019avoir une connexion mobile locale lorsque vous voyagez, sans avoir besoin d\u2019acheter une carte SIM physique.");

		addQ("Comment acheter une eSIM ?",
				"Allez dans Menu > eSIM, sélectionnez le pays de destination, choisissez un forfait (volume de données et durée), puis confirmez l\u2019achat. Le montant sera débité de votre solde VoxLink.");

		addQ("Comment installer une eSIM sur mon téléphone ?",
				"Après l\u2019achat, allez dans Historique > eSIM et appuyez sur « Installer l\u2019eSIM ». Un QR code s\u2019affiche. Allez dans les Paramètres de votre téléphone > Réseau > SIM > Ajouter une eSIM, puis scannez le QR code. Vous pouvez aussi copier le code d\u2019activation et le coller.");

		addQ("Mon téléphone est-il compatible eSIM ?",
				"L\u2019application détecte automatiquement si votre téléphone supporte l\u2019eSIM. Si ce n\u2019est pas le cas, un message d\u2019avertissement s\u2019affiche. La plupart des téléphones récents (iPhone XS+, Samsung S20+, Pixel 3+) sont compatibles eSIM.");

		addQ("Dans quels pays les eSIM sont-elles disponibles ?",
				"VoxLink propose des eSIM dans plus de 100 pays, dont la France, le Sénégal, le Maroc, la Côte d\u2019Ivoire, le Nigeria, les États-Unis, le Royaume-Uni et bien d\u2019autres. La liste complète est affichée dans l\u2019écran eSIM.");

		addQ("Puis-je utiliser mon eSIM depuis l\u2019étranger ?",
				"Oui, c\u2019est justement l\u2019intérêt de l\u2019eSIM ! Achetez un forfait avant de partir, installez l\u2019eSIM sur votre téléphone, et activez-la à votre arrivée. N\u2019oubliez pas d\u2019activer l\u2019itinérance des données dans vos paramètres.");

		// Answers take part in the search too, so a query such as "1,56" keeps this question in
		// the filtered list.
		addQ("Combien coûte une eSIM ?",
				"Les prix varient selon le pays et le volume de données. Par exemple, 1 Go pour 7 jours en France coûte environ 1,56 €. Les prix sont affichés dans votre devise dans l\u2019écran eSIM.");

		// Credit et paiement
		addQ("Comment acheter du crédit VoxLink ?",
				"Appuyez sur le bouton « Acheter du crédit » dans la barre de statut ou via Menu > Acheter du crédit. Vous serez redirigé vers notre site de paiement sécurisé pour finaliser l\u2019achat.");

		addQ("Quels moyens de paiement sont acceptés ?",
				"Nous acceptons les cartes bancaires (Visa, Mastercard), PayPal, et d\u2019autres moyens de paiement selon votre pays. Les détails sont affichés sur la page de paiement.");

		addQ("Comment voir mon solde ?",
				"Votre solde est affiché en permanence dans la barre de statut en haut de l\u2019écran. Vous pouvez aussi le consulter via Menu > Afficher votre solde.");

		addQ("Mon crédit a-t-il une date d\u2019expiration ?",
				"Votre crédit n\u2019expire pas tant que votre compte reste actif. Consultez les conditions générales pour plus de détails.");

		// Promotions et fidelité
		addQ("Comment voir les promotions en cours ?",
				"Les promotions actives sont affichées sous forme de bannière sur l\u2019écran de recharge. Appuyez sur la bannière pour voir les détails et les pays concernés.");

		addQ("Comment fonctionne le programme de fidélité ?",
				"Vous gagnez des points de fidélité à chaque achat (appels, recharges). Consultez vos points dans Menu > Fidélité. Les points peuvent être utilisés pour obtenir des avantages.");

		// Parametres
		addQ("Comment changer ma devise ?",
				"Allez dans Menu > Paramètres > Devise et sélectionnez votre devise préférée (EUR, USD, GBP, CAD). Tous les prix seront affichés dans cette devise.");

		addQ("Comment changer mon numéro de téléphone ?",
				"Allez dans Menu > Paramètres > Modifier le numéro de téléphone et suivez les instructions.");

		addQ("Comment supprimer mon compte ?",
				"Allez dans Menu > Paramètres > Supprimer mon compte. Attention, cette action est irréversible et toutes vos données seront perdues.");

		addQ("Comment contacter le support ?",
				"Allez dans Menu > Paramètres > Nous contacter. Un email pré-rempli avec les informations de votre appareil sera préparé pour faciliter le diagnostic.");

		// Permissions et securité
		addQ("Quelles permissions l\u2019application nécessite-t-elle ?",
				"VoxLink demande l\u2019accès au microphone (pour les appels), aux contacts (pour afficher vos contacts), et à internet (pour fonctionner). Toutes les permissions sont utilisées uniquement pour le fonctionnement de l\u2019app.");

		addQ("L\u2019application consomme-t-elle beaucoup de données ?",
				"Un appel VoIP consomme environ 0,5 à 1 Mo par minute, soit bien moins qu\u2019un appel vidéo. En Wi-Fi, la consommation de données mobiles est nulle.");

		// Problemes courants
		addQ("Pourquoi je n\u2019arrive pas à me connecter ?",
				"Vérifiez votre connexion internet, vos identifiants (email/mot de passe), et que l\u2019application est à jour. Si le problème persiste, contactez le support via Paramètres > Nous contacter.");
	}

	/**
	 * Adds the English set of 34 pairs, used for every default language except French.
	 */
	private void buildFaqEn() {
		// Account and registration
		addQ("How do I create an VoxLink account?",
				"Download the app, tap \"Create Account\", enter your email and a password, then verify with the SMS code you receive. You can also sign up with Facebook or Google.");

		addQ("How do I log in to my account?",
				"Open the app and enter your email and password. If you forgot your password, tap \"Forgot Password\" on the login screen.");

		addQ("Is the app free?",
				"Yes, downloading and signing up are free. You only pay for calls, SMS value, and top-ups you make, at the rates displayed in the app.");

		// Calls
		addQ("How do I make an international call?",
				"Go to the Dialer tab, enter the number with the country code (e.g., +221 for Senegal), and press the green call button. The price per minute is displayed in real time below the number.");

		addQ("How can I see call prices before calling?",
				"As soon as you enter an international number, the per-minute rate appears automatically below the keypad. You can also check all rates in Menu > Rates.");

		addQ("Is the call quality good?",
				"VoxLink uses VoIP technology with advanced audio codecs. For optimal quality, use a stable Wi-Fi connection or a good 4G/5G network.");

		addQ("Can I make calls without an internet connection?",
				"No, VoxLink requires an internet connection (Wi-Fi or mobile data) to make calls. This is what allows us to offer very low rates.");

		addQ("How do I call someone from my contacts?",
				"Go to the Contacts tab, search for the contact, and tap on them. The contact detail shows Call, SMS, and Top-up buttons.");

		// SMS / Messaging
		addQ("How do I send an international SMS?",
				"Go to the Chat tab, tap the \"+\" button to start a new conversation, enter the number with the country code, write your message and send.");

		// Because answers are searched, the query "rates" keeps this group through the "Menu >
		// Rates" text in its answer, even though the question never mentions rates.
		addQ("How much does an SMS cost?",
				"The SMS price is displayed when you enter the recipient's number. Rates vary by destination country. Check Menu > Rates for all prices.");

		// Top-ups
		addQ("How do I send airtime to someone?",
				"Go to Menu > Top-ups, enter the recipient's phone number with the country code, choose the recharge type (airtime or data bundle), select the amount and confirm. The top-up is sent instantly.");

		addQ("Which countries can I send top-ups to?",
				"VoxLink covers many countries in Africa and worldwide. Enter the recipient's number and the app will automatically detect if the service is available for that country and carrier.");

		addQ("My top-up was not received. What should I do?",
				"Check that the number you entered is correct with the country code. If the issue persists, contact our support via Settings > Contact Us. Have your transaction number ready.");

		addQ("Can I send a data bundle?",
				"Yes! When topping up, choose \"Data Bundle\" instead of \"Airtime\". Available bundles depend on the recipient's carrier.");

		// eSIM
		addQ("What is an eSIM?",
				"An eSIM is a digital SIM card built into your phone. It allows you to get a local mobile connection when traveling, without needing to buy a physical SIM card.");

		addQ("How do I buy an eSIM?",
				"Go to Menu > eSIM, select the destination country, choose a plan (data volume and duration), then confirm the purchase. The amount will be debited from your VoxLink balance.");

		addQ("How do I install an eSIM on my phone?",
				"After purchase, go to History > eSIM and tap \"Install eSIM\". A QR code will be displayed. Go to your phone Settings > Network > SIM > Add eSIM, then scan the QR code. You can also copy the activation code and paste it.");

		addQ("Is my phone eSIM compatible?",
				"The app automatically detects if your phone supports eSIM. If not, a warning message is displayed. Most recent phones (iPhone XS+, Samsung S20+, Pixel 3+) are eSIM compatible.");

		addQ("Which countries have eSIM available?",
				"VoxLink offers eSIMs in over 100 countries, including France, Senegal, Morocco, Ivory Coast, Nigeria, United States, United Kingdom and many more. The full list is shown on the eSIM screen.");

		addQ("Can I use my eSIM abroad?",
				"Yes, that's exactly the point of eSIM! Buy a plan before you leave, install the eSIM on your phone, and activate it when you arrive. Don't forget to turn on data roaming in your device settings.");

		addQ("How much does an eSIM cost?",
				"Prices vary by country and data volume. For example, 1 GB for 7 days in France costs about \u20ac1.56. Prices are displayed in your currency on the eSIM screen.");

		// Credit and payment
		addQ("How do I buy VoxLink credit?",
				"Tap \"Buy Credit\" in the status bar or via Menu > Buy Credit. You will be redirected to our secure payment page to complete the purchase.");

		addQ("What payment methods are accepted?",
				"We accept credit cards (Visa, Mastercard), PayPal, and other payment methods depending on your country. Details are shown on the payment page.");

		addQ("How do I check my balance?",
				"Your balance is permanently displayed in the status bar at the top of the screen. You can also check it via Menu > Display your balance.");

		addQ("Does my credit expire?",
				"Your credit does not expire as long as your account remains active. Check the terms and conditions for more details.");

		// Promotions and loyalty
		addQ("How do I see current promotions?",
				"Active promotions appear as a banner on the top-up screen. Tap the banner to see details and eligible countries.");

		addQ("How does the loyalty program work?",
				"You earn loyalty points with every purchase (calls, top-ups). Check your points in Menu > Loyalty. Points can be used for benefits and rewards.");

		// Settings
		addQ("How do I change my currency?",
				"Go to Menu > Settings > Currency and select your preferred currency (EUR, USD, GBP, CAD). All prices will be displayed in that currency.");

		// Short answers like this one still become a list with a single element, so the adapter
		// sees one child row for every group.
		addQ("How do I change my phone number?",
				"Go to Menu > Settings > Change your phone number and follow the instructions.");

		addQ("How do I delete my account?",
				"Go to Menu > Settings > Delete my account. Warning: this action is irreversible and all your data will be lost.");

		addQ("How do I contact support?",
				"Go to Menu > Settings > Contact Us. A pre-filled email with your device information will be prepared to help with diagnosis.");

		// Permissions and security
		addQ("What permissions does the app require?",
				"VoxLink requests access to the microphone (for calls), contacts (to display your contacts), and internet (to function). All permissions are used solely for the app's functionality.");

		addQ("Does the app use a lot of data?",
				"A VoIP call uses about 0.5 to 1 MB per minute, much less than a video call. On Wi-Fi, mobile data usage is zero.");

		// Common issues
		addQ("Why can't I connect?",
				"Check your internet connection, your credentials (email/password), and that the app is up to date. If the issue persists, contact support via Settings > Contact Us.");
	}
}
