/*
 * Lists recently used servers from default shared preferences and, when the search menu item is
 * chosen, broadcasts a UDP search packet and shows the servers that reply. Each recent IP is
 * stored in a string set, and its display name sits under a preference keyed by that IP.
 * SearchTask clears the new-host list and sends 50 broadcasts from a helper thread. Meanwhile the
 * task's own thread reads replies until a 5-second receive timeout. onPostExecute then drops
 * servers already in mHostSet, ticking their recent rows, and lists the rest. Tapping a row in
 * either list opens ClassLoginActivity with that IP and name. mHostSet is read by view creation,
 * menu preparation and search filtering, and replaced by the clear action.
 */
package com.dordenor.teachrec.ui.classroom;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.socket.entity.res.ResSearchServerEntity;
import com.dordenor.teachrec.ui.BaseFragment;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *
 * Fragment for searching servers.
 *
 */
public class ClassroomFragment extends BaseFragment {
	
	// Broadcast address to search hosts
	private final static String MULTICAST_HOST = System.getProperty("teachrec.search.host", "255.255.255.255");
	// Port number for server listener
	private static final int PORT = 59527;
	// Tag for search messages, which server uses to judge whether the message is sent by a client or not.
	private static final int SEARCH_TAG = 9527;
	// Maximum length for client to receive
	private static final int RECEIVE_LENGTH = 1024;

	private Activity mActivity;
	private SearchTask mSearchTask;
	private Animator mAnimator;
	private SharedPreferences mPref;
	private ProgressBar mProgressBar;
	private TextView mTxtScanDesc;
	private LinearLayout mNewHostList;
	private View mItemViewScan;
	private View mRecentView;
	/**
	 * IPs of recent hosts. It is read by onCreateView, onPrepareOptionsMenu and onPostExecute, and
	 * replaced with an empty set when the list is cleared.
	 */
	private Set<String> mHostSet;
	
	/**
	 * Used on the search task's background thread to turn each reply's JSON payload into a
	 * ResSearchServerEntity.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// A single animator, retargeted to the progress bar or the no-server text, and cloned for
		// each new host row.
		mAnimator = AnimatorInflater.loadAnimator(mActivity,
				R.animator.fragment_alpha_enter);

		// Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_classroom, container, false);
		
		// Set padding to make room for Toolbar and TabLayout
		int toolbarSize = Utils.getToolbarHeight(mActivity);
		int tabsSize = Utils.getTabsHeight(mActivity);
		View scrollView = rootView.findViewById(R.id.scrollView);
		scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + toolbarSize + tabsSize,
				scrollView.getPaddingRight(), scrollView.getPaddingBottom());

		mNewHostList = (LinearLayout) rootView.findViewById(R.id.new_host_list);
		// Inflated once and kept, because the search task clears mNewHostList and adds this same
		// view back.
		mItemViewScan = mActivity.getLayoutInflater().inflate(R.layout.view_item_host_scaning, container, false);
		mNewHostList.addView(mItemViewScan, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		mProgressBar = (ProgressBar) mItemViewScan.findViewById(R.id.progress);
		mTxtScanDesc = (TextView) mItemViewScan.findViewById(R.id.text); 
		String strText = getString(R.string.tap_to_scan_server);
		// The icon span replaces exactly one character, the "$" placeholder in the string.
		int tapPosition = strText.indexOf("$");
		SpannableStringBuilder ssb= new SpannableStringBuilder(strText);
		ImageSpan is = new ImageSpan(mActivity, R.drawable.ic_search_host_black_24dp, ImageSpan.ALIGN_BOTTOM);
		ssb.setSpan(is, tapPosition, tapPosition + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		mTxtScanDesc.setText(ssb);

		// Show recently used host servers
		mRecentView = rootView.findViewById(R.id.recent_view);
		mPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Defaults to an empty set, so mHostSet is never null when onPrepareOptionsMenu calls
		// size().
		mHostSet = mPref.getStringSet(Constants.SharedPreference.PREF_RECENT_HOST, new HashSet<String>());
		if (mHostSet.size() > 0) {
			mRecentView.setVisibility(View.VISIBLE);
			LinearLayout recentList = (LinearLayout) mRecentView.findViewById(R.id.recent_list);
			int i = 0;
			for (final String ipAddr : mHostSet) {
				final String hostName = mPref.getString(ipAddr, ipAddr);
				View itemView = inflater.inflate(R.layout.view_item_host, container, false);
				// Only the last row gets the rounded-corner background: with 3 hosts, i takes 0, 1
				// and 2, and only i == 2 matches size() - 1.
				itemView.setBackgroundResource(i == mHostSet.size() - 1 ? R.drawable.selector_primary_sub_back_corners : 
					R.drawable.selector_primary_sub_back);
				((TextView) itemView.findViewById(R.id.host_name)).setText(hostName);
				((TextView) itemView.findViewById(R.id.ip_addr)).setText(ipAddr);
				// The IP tag lets onPostExecute find this row with findViewWithTag and show its
				// check icon.
				itemView.setTag(ipAddr);
				
				// Add a thin divider before each item
				View divider = new View(mActivity);
				divider.setBackgroundColor(mActivity.getResources().
						getColor(R.color.primary_sub_divider));
				// Dividers here are 2 pixels high; the new-host list uses 1.
				recentList.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, 2);
				recentList.addView(itemView);
				
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startLoginActivity(ipAddr, hostName);
					}
				});
				i++;
			}
		}
		return rootView;
	}

	@Override
	public void refreshData() {
	}
	
	// Start login activity
	private void startLoginActivity(String ip, String hostName) {
		// The login screen receives the server under the extras "ip" and "hostName".
		Intent intent = new Intent(getActivity(), ClassLoginActivity.class);
		intent.putExtra("ip", ip);
		intent.putExtra("hostName", hostName);
		getActivity().startActivity(intent);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_classroom, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// If there isn't any recent host, hide the "clear" option
		menu.findItem(R.id.action_clear).setVisible(mHostSet.size() != 0);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancel(true) interrupts the task's thread, and AsyncTask then skips onPostExecute, which
		// would otherwise touch views of the destroyed layout.
		if (mSearchTask != null)
			mSearchTask.cancel(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.action_clear:
			new AlertDialog.Builder(mActivity)
			.setMessage(getString(R.string.clear_recent_list_confirm))
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the set key is removed; the per-IP name entries stay in preferences.
					mPref.edit().remove(Constants.SharedPreference.PREF_RECENT_HOST).apply();
					// The recent rows, the set they were built from and the clear item go as well.
					mHostSet = new HashSet<String>();
					((LinearLayout) mRecentView.findViewById(R.id.recent_list)).removeAllViews();
					mRecentView.setVisibility(View.GONE);
					// Makes onPrepareOptionsMenu run again, which hides the clear item now that
					// mHostSet is empty.
					mActivity.invalidateOptionsMenu();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
			break;
		case R.id.action_search:
			// Search for servers
			mSearchTask = new SearchTask();
			mSearchTask.execute("");
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Async task for searching.
	 */
	private class SearchTask extends AsyncTask<String, Integer, List<ResSearchServerEntity>> {

		private DatagramSocket datagramSocket;
		private List<ResSearchServerEntity> list = new ArrayList<ResSearchServerEntity>(); 

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the search starts: it resets the list to the scan row,
			// swaps the hint text for the progress bar, and fades it in.
			mNewHostList.removeAllViews();
			mNewHostList.addView(mItemViewScan);
			mTxtScanDesc.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mAnimator.setTarget(mProgressBar);
			mAnimator.start();
			ConnectivityManager connManager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			// A missing Wi-Fi connection only shows a warning; the search still runs.
			if (wifi != NetworkInfo.State.CONNECTED) {
				Toast.makeText(getActivity(), getText(R.string.check_wifi_enabled),
						Toast.LENGTH_LONG).show();
			}

		}

		@Override
		protected List<ResSearchServerEntity> doInBackground(String... params) {
			try {
				datagramSocket = new DatagramSocket();
				// Broadcast must be enabled for sends to the broadcast address to succeed. The
				// timeout applies to each receive call, so the loop ends 5 seconds after the last
				// reply.
				datagramSocket.setBroadcast(true);
				datagramSocket.setSoTimeout(5000);

				// Start a thread to send search message 50 times, sleeping 50ms between each
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream daos = new DataOutputStream(baos);
							// The request payload is just the 4-byte big-endian tag.
							daos.writeInt(SEARCH_TAG);

							byte[] sendMSG = baos.toByteArray();
							for (int i = 0; i < 50; i++) {
								datagramSocket.send(new DatagramPacket(sendMSG,
										sendMSG.length, InetAddress
										.getByName(MULTICAST_HOST), PORT));
								Thread.sleep(50);
							}
							baos.close();
							daos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

				// Receive server search reply messages until the socket times out
				while (true) {
					// A fresh 1024-byte buffer per packet; a reply longer than that is cut off.
					DatagramPacket packet = new DatagramPacket(new byte[RECEIVE_LENGTH], RECEIVE_LENGTH);
					datagramSocket.receive(packet);
					setData(packet.getData());
				}
			} catch (Exception e) {
				Log.e("SearchTask", "Read search message timeout!");
			} finally {
				datagramSocket.close();
			}
			
			return list;
		}

		/**
		 * Set search reply messages to entity
		 */
		private void setData(byte[] bytes) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dais = new DataInputStream(bais);

				// Expected reply: the tag as an int, then a length int, then that many bytes of
				// JSON. After the two ints, a 1024-byte buffer has 1016 bytes left, so any length
				// from 0 to 1016 is accepted. A negative length, or one running past the buffer,
				// makes the packet be skipped.
				if (dais.readInt() == SEARCH_TAG) {
					int dataLength = dais.readInt();
					if (dataLength >= 0 && dataLength <= dais.available()) {
						byte[] bytesRec = new byte[dataLength];
						dais.read(bytesRec);

						// The bytes are decoded with the platform default charset; a parse error
						// is caught below and the packet is ignored.
						ResSearchServerEntity entity = mapper.readValue(new String(bytesRec), ResSearchServerEntity.class);

						// Repeated broadcasts bring repeated replies, so duplicates are dropped
						// using the entity's equals; entries without an IP are dropped too.
						if (entity != null && !list.contains(entity) && entity.getIpAddr() != null)
							list.add(entity);
					}
				}
				
				bais.close();
				dais.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(List<ResSearchServerEntity> result) {
			super.onPostExecute(result);
			
			// The iterator's remove lets known hosts be taken out during the loop; each one
			// instead ticks the recent row tagged with its IP.
			Iterator<ResSearchServerEntity> it = result.iterator();
			ResSearchServerEntity entity;
			while (it.hasNext()) {
				entity = it.next();
				if (mHostSet.contains(entity.getIpAddr())) {
					it.remove();
					mRecentView.findViewWithTag(entity.getIpAddr()).findViewById(R.id.icon_check).
						setVisibility(View.VISIBLE);
				}
			}
			
			// Clears the scan row; it is re-added below only when nothing new was found.
			mNewHostList.removeAllViews();
			if (result.size() != 0) {
				for (int i = 0; i < result.size(); i++) {
					final String ip = result.get(i).getIpAddr();
					final String hostName = result.get(i).getServerName();
					
					View newItem = mActivity.getLayoutInflater().inflate(R.layout.view_item_host, mNewHostList, false); 
					// Same last-row corner rule as the recent list.
					newItem.setBackgroundResource(i == result.size() - 1 ? R.drawable.selector_primary_sub_back_corners : 
						R.drawable.selector_primary_sub_back);
					// Each item fades in with its own copy: retargeting the running animator would
					// cancel the fade of the item before.
					Animator itemAnimator = mAnimator.clone();
					itemAnimator.setTarget(newItem);
					itemAnimator.start();
					((TextView)newItem.findViewById(R.id.host_name)).setText(hostName);
					((TextView)newItem.findViewById(R.id.ip_addr)).setText(ip);
					newItem.setTag(ip);

					View divider = new View(mActivity);
					divider.setBackgroundColor(mActivity.getResources().
							getColor(R.color.primary_divider));
					mNewHostList.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, 1);
					mNewHostList.addView(newItem);
					
					newItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startLoginActivity(ip, hostName);
						}
					});
				}
			}
			else {
				// Nothing new found: the hint row comes back with a no-server message, and the
				// progress bar is hidden.
				mTxtScanDesc.setVisibility(View.VISIBLE);
				mTxtScanDesc.setText(getString(R.string.no_server_found));
				mProgressBar.setVisibility(View.GONE);
				mNewHostList.addView(mItemViewScan, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// The shared animator is retargeted from the progress bar to the message so the
				// message fades in.
				mAnimator.setTarget(mTxtScanDesc);
				mAnimator.start();
			}
		}
	}
}
