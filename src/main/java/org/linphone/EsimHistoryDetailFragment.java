/*
 * Shows one eSIM history entry from the values passed in the fragment arguments (CallStatus,
 * CallDate, PriceCall, Description, PinInfo). onCreateView inflates the history_detail layout,
 * hides every contact, call, chat and airtime control, shows the esim drawable, and draws PinInfo
 * as a QR code. It then hands the text values to displayHistory, which sets the direction icon,
 * the date, the price and the description. The back button pops the back stack on phones; on
 * tablets it is hidden.
 */
package org.linphone;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import com.v2.africallshop.R;

public class EsimHistoryDetailFragment extends Fragment implements View.OnClickListener {
	private ImageView contactPicture, callDirection, addToContacts,goToContact;
	private TextView contactName, contactAddress, time, date, price_call, description;
	Bitmap bitmap;
	private String pictureUri, sipUri, displayName, pinInfo;
	private LinphoneContact contact;
	private View view;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must have been set by the caller, since getArguments() returns null otherwise
		// and these calls would throw.
		String CallStatus = getArguments().getString("CallStatus");
		String CallDate = getArguments().getString("CallDate");
		String PriceCall = getArguments().getString("PriceCall");
		String Description = getArguments().getString("Description");

		
		view = inflater.inflate(R.layout.history_detail, container, false);
		view.findViewById(R.id.call).setOnClickListener(this);
		view.findViewById(R.id.airtime_contact).setOnClickListener(this);
		
		ImageView back = view.findViewById(R.id.back);
		// On tablets the back button is hidden and gets no listener, so onClick never receives
		// R.id.back there.
		if (getResources().getBoolean(R.bool.isTablet)) {
			back.setVisibility(View.INVISIBLE);
		} else {
			back.setOnClickListener(this);
		}

		//download QRcode layout
		View linearLayoutDownloadQRCode = view.findViewById(R.id.esimDownloadQRcode);
		
		linearLayoutDownloadQRCode.setOnClickListener(this);
		
		ImageView chat = view.findViewById(R.id.chat);
		chat.setOnClickListener(this);
		
		if (getResources().getBoolean(R.bool.disable_chat)) {
			view.findViewById(R.id.chat).setVisibility(View.GONE);
		}
		
		addToContacts = view.findViewById(R.id.add_contact);
		addToContacts.setOnClickListener(this);
		goToContact = view.findViewById(R.id.goto_contact);
		goToContact.setOnClickListener(this);
		
		contactPicture = view.findViewById(R.id.contact_picture);
		contactName = view.findViewById(R.id.contact_name);
		contactAddress = view.findViewById(R.id.contact_address);
		callDirection = view.findViewById(R.id.direction);
		time = view.findViewById(R.id.time);
		date = view.findViewById(R.id.date);
		price_call = view.findViewById(R.id.price_call);
		description = view.findViewById(R.id.description);
		
		// These controls are hidden no matter what disable_chat says, so the listeners attached
		// above have nothing visible to receive clicks.
		addToContacts.setVisibility(View.GONE);
		contactName.setVisibility(View.GONE);
		goToContact.setVisibility(View.GONE);
		contactAddress.setVisibility(View.GONE);
		contactAddress.setVisibility(View.GONE);
		view.findViewById(R.id.airtime_contact).setVisibility(View.GONE);
		view.findViewById(R.id.call).setVisibility(View.GONE);
		view.findViewById(R.id.chat).setVisibility(View.GONE);
		contactPicture.setImageResource(R.drawable.esim);
		pinInfo = getArguments().getString("PinInfo");
		
		// The QR code is drawn only when PinInfo has at least six characters. A missing or shorter
		// value leaves the qrcode image as the layout defines it.
		if(null != pinInfo && !pinInfo.isEmpty() && pinInfo.length() > 5){
			ImageView qrcodeimage = view.findViewById(R.id.qrcode);
			// Passed to QRGEncoder as the dimension of the generated bitmap.
			int smallerDimension = 600;
	
			QRGEncoder qrgEncoder = new QRGEncoder(pinInfo, null,
			        QRGContents.Type.TEXT, smallerDimension);
			
			// inverted colours: white code on black background
			qrgEncoder.setColorBlack(Color.WHITE);
			qrgEncoder.setColorWhite(Color.BLACK);
			
			// The generated image is kept in the bitmap field as well as shown.
			bitmap = qrgEncoder.getBitmap();
			qrcodeimage.setImageBitmap(bitmap);
		}
		
		
		
		// After this concatenation Description is never null when it reaches displayHistory.
		Description += "\n\n" + getString(R.string.esim_simple_manual);
		displayHistory(CallStatus, CallDate , PriceCall, Description);
		return view;
	}
	
	/**
	 * CallStatus must be non-null. It is compared with the localised missed, incoming and outgoing
	 * strings, and any other value leaves the direction icon as the layout set it.
	 */
	public void displayHistory(String CallStatus, String CallDate, String PriceCall, String Description) {
		if (CallStatus.equals(getResources().getString(R.string.missed))) {
			callDirection.setImageResource(R.drawable.call_missed);
		} else if (CallStatus.equals(getResources().getString(R.string.incoming))) {
			callDirection.setImageResource(R.drawable.call_incoming);
		} else if (CallStatus.equals(getResources().getString(R.string.outgoing))) {
			callDirection.setImageResource(R.drawable.call_outgoing);
		}
		 
		// A missing price is shown as empty text rather than left unset.
		if(null == PriceCall){
			PriceCall = "";
		}
		date.setText(LinphoneUtils.timestampToHumanDateAfricall(getActivity(), CallDate, getString(R.string.history_detail_date_format)));
		if(null != Description){
			price_call.setText(PriceCall);
		}
		description.setText(Description);
	}
	 
	/**
	 * Fills displayName from sipUri only when it is still unset, then redraws exactly as
	 * displayHistory does.
	 */
	public void changeDisplayedHistory(String CallStatus, String CallDate, String PriceCall, String Description) {

		if (displayName == null)
			displayName = LinphoneUtils.getUsernameFromAddress(sipUri);
		displayHistory(CallStatus, CallDate, PriceCall, Description);
		
	}
 

	@Override
	public void onResume() {
		super.onResume();
		// The menu selection and the tab bar are updated only while the main activity instance
		// exists.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.HISTORY_DETAIL);
			LinphoneActivity.instance().hideTabBar(false);
		}		
	}

	@Override
	public void onClick(View v) {
		// Only the back button id triggers an action; clicks from any other view are ignored.
		int id = v.getId();
		if (id == R.id.back) {
			getFragmentManager().popBackStackImmediate();
		}
	}
	
	 
}
