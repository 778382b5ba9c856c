/*
 * Lists eSIM history entries fetched from a REST endpoint. Each onResume installs a fresh empty
 * adapter and runs a GetHistoryTask. The task shows a ProgressDialog, then on a worker thread
 * POSTs the stored login and password, parses the JSON array reply and sends a broadcast; back on
 * the main thread it hands the rows to the adapter. The task's constructor writes the adapter into
 * the fragment's mAdapter field, and onResume uses that field to know whether an earlier task
 * exists. Tapping a row or its detail icon opens the detail screen through LinphoneActivity.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsatro.RestClient.RequestMethod;
import com.pelsatro.RestClient;
import com.v2.africallshop.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.utils.Config;
import org.linphone.utils.EsimHistoryLog;
import org.linphone.utils.Utils;

public class EsimHistoryListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener { 
	private ListView historyList;
	/**
	 * Set only by GetHistoryTask's constructor. It stays null until the first task is created, so
	 * onResume treats null as "no task yet".
	 */
	HistoryListAdapter mAdapter;
	private ImageView missedCalls, allCalls;
	private View allCallsSelected;
	GetHistoryTask gethistorytask;
	private LayoutInflater mInflater;
	/**
	 * Created the first time onPreExecute runs and reused by later tasks. It is dismissed by
	 * onPostExecute or onDestroy.
	 */
	public ProgressDialog progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mInflater = inflater;
		View view = inflater.inflate(R.layout.history, container, false);	 
		historyList = view.findViewById(R.id.history_list);
		historyList.setOnItemClickListener(this);
		
		missedCalls = view.findViewById(R.id.missed_calls);
		missedCalls.setVisibility(View.GONE);
		allCalls = view.findViewById(R.id.all_calls);
		allCalls.setVisibility(View.GONE);
		allCallsSelected = view.findViewById(R.id.all_calls_select);
	 	allCallsSelected.setVisibility(View.GONE);
		TextView title = view.findViewById(R.id.historytitle);
		title.setText(R.string.history_title_esim);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.HISTORY_LIST);
			LinphoneActivity.instance().hideTabBar(false);
			LinphoneActivity.instance().displayMissedCalls(0);
		}
		
		// Each resume installs a new, empty adapter, so the list stays blank until the task
		// delivers rows.
		final HistoryListAdapter adapter = new HistoryListAdapter(getActivity().getApplicationContext());
		historyList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		historyList.setAdapter(adapter);
		// On the first resume a task is always started. Later, a running task is cancelled and
		// replaced and a finished one is replaced. A task still PENDING is left alone and no new
		// one starts.
		if (mAdapter == null) {
			gethistorytask = new GetHistoryTask(adapter, getActivity());
			gethistorytask.execute();
		} else {
			AsyncTask.Status stat = gethistorytask.getStatus();
			if (stat == AsyncTask.Status.RUNNING) {
				// A cancelled AsyncTask does not get onPostExecute, so the old task's result never
				// reaches any adapter.
				gethistorytask.cancel(true);
				gethistorytask = new GetHistoryTask(adapter, getActivity());
				gethistorytask.execute();
			} else if (stat == AsyncTask.Status.FINISHED) {
				gethistorytask = new GetHistoryTask(adapter, getActivity());
				gethistorytask.execute();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
  		super.onDestroy();
  		// Closes the dialog if the fragment is destroyed while a task is still showing it.
  		if ((progressBar != null) && (progressBar.isShowing())) {
			progressBar.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
	}


	/**
	 * Holds the raw JSON rows. Each getView wraps its row in an EsimHistoryLog to read the date
	 * and the number.
	 */
	class HistoryListAdapter extends BaseAdapter {
		private ArrayList<JSONObject> mEntries;

		HistoryListAdapter(Context ctx) {
			mEntries = new ArrayList<JSONObject>();
			
		}

		public int getCount() {
			return mEntries.size();
		}

		public Object getItem(int position) {
			return mEntries.get(position);
		}
		
		/**
		 * Returns the today or yesterday label, or otherwise the date formatted with
		 * history_date_format. For example, an entry dated one day before now gets the yesterday
		 * string.
		 */
		private String timestampToHumanDate(Calendar cal2) {
			if (isToday(cal2)) {
				return getString(R.string.today);
			} else if (isYesterday(cal2)) {
				return getString(R.string.yesterday);
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(getResources().getString(R.string.history_date_format));
				return formatter.format(cal2.getTime());
			}
		}
		
		private boolean isSameDay(Calendar cal1, Calendar cal2) {
			return LinphoneUtils.isSameDay(cal1, cal2);
		}

		private boolean isToday(Calendar cal) {
			return isSameDay(cal, Calendar.getInstance());
		}

		private boolean isYesterday(Calendar cal) {
			Calendar yestarday = Calendar.getInstance();
			// Calendar.add rolls across month ends, so on 1 March this gives the last day of
			// February.
			yestarday.add(Calendar.DAY_OF_MONTH, -1);
			return isSameDay(cal, yestarday);
		}

		/**
		 * Keeps the given list itself rather than a copy, then triggers a redraw.
		 */
		public void upDateEntries( ArrayList<JSONObject> entries ){
			mEntries = entries;
			notifyDataSetChanged();
		}
		
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, final ViewGroup parent) {
			final ViewHolder holder;
			final JSONObject entry = mEntries.get(position);
			final EsimHistoryLog log = new EsimHistoryLog(entry);
			
			boolean needSeparator = false;
			// A recycled row reuses the ViewHolder stored in its tag; a new row is inflated and
			// tagged once.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.history_cell, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			
			holder.contact.setSelected(true); // For animation
		
			LinearLayout separator = convertView.findViewById(R.id.separator);
			TextView separatorText = convertView.findViewById(R.id.separator_text);
			
			Calendar cal = log.getdate();
			String dateToDisplay = timestampToHumanDate(cal);
			// The separator text is set on every row; only its visibility below decides whether it
			// shows.
			separatorText.setText(dateToDisplay);
			// A separator shows on the first row and wherever the day differs from the row above.
			// Days therefore group only when the rows arrive sorted by date. For example, rows
			// dated today, today, yesterday show separators at positions 0 and 2.
			if (position > 0) {
				EsimHistoryLog previousLog = new EsimHistoryLog(mEntries.get(position - 1));
				if (isSameDay(previousLog.getdate(), cal)) {
					needSeparator = false;
				} else {
					needSeparator = true;
				}
			} else {
				needSeparator = true;
			}
				
			if (needSeparator) {
				separator.setVisibility(View.VISIBLE);
			} else {
				separator.setVisibility(View.GONE);
			}
			

			// Set on every bind, although the ViewHolder hides this view when it is created.
			holder.callDirection.setImageResource(R.drawable.call_status_outgoing);
			
			
			// The numero field of the log is the only text shown for the row.
			String sipUri = log.numero;

			holder.contact.setText(sipUri);
   
			holder.select.setVisibility(View.GONE);
			holder.detail.setVisibility(View.VISIBLE);
		
			// The detail icon and the whole row open the same screen. Listeners are replaced on
			// each bind so a recycled row refers to its current entry.
			holder.detail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (LinphoneActivity.isInstanciated()) {
						LinphoneActivity.instance().displayEsimHistoryDetail(log);
					} 
			   }
			});
			
			holder.CallContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (LinphoneActivity.isInstanciated()) {
						LinphoneActivity.instance().displayEsimHistoryDetail(log);
					} 

			   }
			});
		
			return convertView;
		}

		/**
		 * The position doubles as the item id, so ids are not stable across list updates.
		 */
		public long getItemId(int position) {
			return position;
		}


		private class ViewHolder {
			public TextView contact;
			public ImageView callDirection, contactPicture, detail;
			public CheckBox select;
			public RelativeLayout CallContact;

			public ViewHolder(View view) {
				contact = view.findViewById(R.id.sip_uri);
				detail = view.findViewById(R.id.detail);
				select=view.findViewById(R.id.delete);
				callDirection = view.findViewById(R.id.icon);
				// Hidden once when the holder is created; recycled rows keep these views hidden.
				callDirection.setVisibility(View.GONE);
				contactPicture = view.findViewById(R.id.contact_picture);
				contactPicture.setVisibility(View.GONE);
				CallContact = view.findViewById(R.id.history_click);
				
			}
		}
	}
	
	/**
	 * Returns null when any exception occurs. It returns an empty list when the status is not 200
	 * or the body is "KO", and the parsed rows otherwise.
	 */
	public class GetHistoryTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {
	    Context context;
	    private final Intent broadcastIntent;
	    private String  login, password;
		
	    public GetHistoryTask(HistoryListAdapter mAdapter, Context context) {
	        // Writes the adapter into the outer fragment's field, the state that onResume checks.
	        EsimHistoryListFragment.this.mAdapter = mAdapter;
	        this.context = context;
	        // The intent action and the action extra use the literal 4000; a receiver must match
	        // these values.
	        broadcastIntent = new Intent("4000");
	    }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressBar == null) {
				progressBar=new ProgressDialog(getActivity());
			}
			progressBar.setMessage(getActivity().getString(R.string.task_status_processing));
			// Touching outside the dialog does not close it; only the code paths that call dismiss
			// do.
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.show();
		}

	    @Override
	    protected ArrayList<JSONObject> doInBackground(Void... params) {
	      // Credentials are read from preferences on the worker thread at each run.
	      login =  Utils.getStringFromPreference(context, Config.USER);
	      password = Utils.getStringFromPreference(context, Config.PWD);
	      
	      ArrayList<JSONObject> historyList = new ArrayList<JSONObject>();
	      RestClient client = new RestClient(Config.HISTORY_ESIM_URL);
	      client.addParam("login", login);
	      client.addParam("password", password);
	      try {
	          client.execute(RequestMethod.POST);
	          int responseCode = client.getResponseCode();

	          String response = client.getResponse();

	          if (responseCode == 200) {
	            	// The body is trimmed and compared without regard to case. A "KO" reply leaves
	            	// the list empty, which onPostExecute treats as success.
	            	if (response.trim().equalsIgnoreCase("KO")) {
	            	} else {
			          
			          	// Every array element must be a JSON object. A parse error jumps to the
			          	// catch block and discards any rows added so far.
			          	JSONArray arr = new JSONArray(response);

			            for (int i = 0; i < arr.length(); i++) {
			                historyList.add(arr.getJSONObject(i));
			            }
	            	}
              }
	        } catch (Exception e) {
	            // null tells onPostExecute the request failed, so it shows the no_data toast and
	            // leaves the adapter untouched.
	            historyList = null;
	        }
	        
		     // The broadcast is sent after every attempt, whether it succeeded or failed, and it
		     // is sent from the worker thread.
		     broadcastIntent.putExtra("action", 4000);
		     broadcastIntent.putExtra("message", "");
			 context.sendBroadcast(broadcastIntent);
		    
		    return historyList;
	    }
	    
	    @Override
	    protected void onPostExecute(ArrayList<JSONObject> result) {
	        // An empty result clears the list through upDateEntries.
	        if (result != null) {
	        	mAdapter.upDateEntries(result);
	        } else {
            	Toast.makeText(context, context.getString(R.string.no_data), Toast.LENGTH_LONG).show();
	        }
	        
	        // The dialog is not dismissed here once the fragment is detached or its activity is
	        // finishing.
	        if (getActivity() == null) return;
	        if (getActivity().isFinishing()) return;
	        
	        if ((progressBar != null) && (progressBar.isShowing())) {
				progressBar.dismiss();
			}
	        
	        

	    }
	}
}
