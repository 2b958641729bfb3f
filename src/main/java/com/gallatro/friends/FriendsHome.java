/*
 * Shows the user's friend list and a friend-request badge, and handles adding, deleting and
 * inviting friends. When the user has a pet, onCreateView registers two broadcast receivers, reads
 * the user's id and nickname, loads the friend list from the local SQLite store through
 * LoadFriendList, and syncs pending requests with the server. Without a pet it only offers the
 * add-pet dialog. The static listAdapter and bd let the static updateList reload the list from
 * receivers and server callbacks. Server calls go through Home.mClient, and their success
 * callbacks write to the local store before the UI is refreshed.
 */
package com.gallatro.friends;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.Friend;
import com.gallatro.database.FriendRequest;
import com.gallatro.database.Pet;
import com.gallatro.database.Usuario;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Params;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.WipetServer;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.util.ArrayList;

public class FriendsHome extends Fragment {
	/**
	 * Static so that the static updateList, called from the refresh receiver and the delete
	 * callback, can reach the list. setUpList sets it and onDestroy clears it, and updateList does
	 * nothing while it is null.
	 */
	public static FriendListAdapter listAdapter;
	/**
	 * Static for the same reason. setUpData creates it and both the static helpers and the
	 * instance methods share it, so a later instance replaces it.
	 */
	private static DBSqlite bd;
	private ListView friendsList;
	private String userId;
	private String userNickname;
	private TextView textRequestsNumber;
	private ProgressBar mProgressBar;
	private ImageButton requestsIcon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.friends_home_view,
				container, false);
		mProgressBar = (ProgressBar) rootView
				.findViewById(R.id.friends_home_view_progress_bar);
		// Without a pet, this instance never registers receivers, reads preferences or looks up
		// the request badge views, and the add button only repeats the add-pet prompt.
		if (Utilities.hasPet(getActivity())) {
			registerReceivers();
			setUpData();
			// The list loads once the drawer has closed, on the thread pool, and the progress bar
			// stays visible until that load finishes.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					new LoadFriendList().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, rootView);
				}
			}, Params.NAVIGATION_DRAWER_CLOSING_TIME);
			ImageButton buttonAddFriend = (ImageButton) rootView
					.findViewById(R.id.friends_home_view_imageButton_add_chat);
			buttonAddFriend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View marker) {
					showAddFriendDialog();
				};
			});

			textRequestsNumber = (TextView) rootView
					.findViewById(R.id.friends_home_view_textView_friend_requests_number);
			requestsIcon = (ImageButton) rootView
					.findViewById(R.id.friends_home_view_imageButton_friend_requests);
			// setUpData and the two lookups above must come first, because this reads bd,
			// userNickname, textRequestsNumber and requestsIcon. It shows the count already stored
			// locally, and checkFriendRequests then syncs with the server asynchronously.
			updateFriendRequests();
			setHasOptionsMenu(true);
			checkFriendRequests();

		} else {
			showAddPetDialog();
			mProgressBar.setVisibility(View.INVISIBLE);
			ImageButton buttonAddFriend = (ImageButton) rootView
					.findViewById(R.id.friends_home_view_imageButton_add_chat);
			buttonAddFriend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View marker) {
					showAddPetDialog();
				};
			});
		}
		return rootView;
	}

	/**
	 * Both receivers are tied to the activity and are removed in onDestroy.
	 * "refreshFriendRequests" redraws the badge and "refreshFriends" reloads the list.
	 */
	private void registerReceivers() {
		getActivity().registerReceiver(broadcastReceiverRefreshRequests,
				new IntentFilter("refreshFriendRequests"));
		getActivity().registerReceiver(broadcastReceiverRefreshFriends,
				new IntentFilter("refreshFriends"));
	}

	private void setUpData() {
		bd = new DBSqlite(getActivity());
		Preferences preferences = new Preferences(getActivity());
		userId = preferences.getUserId();
		userNickname = preferences.getUserNickname();
	}

	private BroadcastReceiver broadcastReceiverRefreshRequests = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateFriendRequests();
		}
	};

	private BroadcastReceiver broadcastReceiverRefreshFriends = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FriendsHome.updateList();
		}
	};
	
		/**
		 * Runs setUpList off the main thread, which reads friends from the database, looks up
		 * friendsList and builds the adapter and its listeners. onPostExecute, back on the main
		 * thread, attaches that adapter and hides the progress bar. The single parameter must be
		 * the fragment's root view.
		 */
		class LoadFriendList extends AsyncTask<Object, Void, FriendListAdapter> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
	
			}
	
			@Override
			protected FriendListAdapter doInBackground(Object... params) {
				View rootView = (View) params[0];
				return setUpList(rootView);
			}
	
			@Override
			protected void onPostExecute(FriendListAdapter result) {
				friendsList.setAdapter(result);
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}

	/**
	 * Sends the app user's id and nickname plus the friend's nickname to the DeleteFriend API.
	 * Only after the server succeeds are the friend and the stored messages for that pair removed
	 * locally and the list reloaded. On failure, ServerErrorCodes maps the exception message to
	 * readable text.
	 */
	private void deleteFriend(final String username) {
		Friend friendToDelete = new Friend();
		friendToDelete.setIdAppUser(userId);
		friendToDelete.setNicknameAppUser(userNickname);
		friendToDelete.setNickname(username);

		Home.mClient.invokeApi("DeleteFriend", friendToDelete, Friend.class,
				new ApiOperationCallback<Friend>() {
					public void onCompleted(Friend result, Exception exception,
							ServiceFilterResponse response) {
						if (exception == null) {
							bd.deleteFriendByUsername(username);
							bd.deleteMessages(userNickname, username);
							FriendsHome.updateList();
						} else {
							DialogUtilities
									.showMessage(
											getActivity(),
											getString(R.string.error),
											ServerErrorCodes.getError(
													exception.getMessage(),
													getActivity()
															.getApplicationContext()));
						}
					}
				});
	}

	/**
	 * Reads the received-request count from the local store. With 3, the badge shows "+3" and the
	 * icon opens the received-requests screen, while 0 hides both and clears the text.
	 */
	private void updateFriendRequests() {
		int requests = bd.getFriendRequestsReceivedNumber(userNickname);
		if (requests > 0) {
			textRequestsNumber.setVisibility(View.VISIBLE);
			textRequestsNumber.setText("+" + requests);
			requestsIcon.setVisibility(View.VISIBLE);
			requestsIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View marker) {
					goToFriendRequestsReceived();
				};
			});

		} else {
			requestsIcon.setVisibility(View.INVISIBLE);
			textRequestsNumber.setText("");
			textRequestsNumber.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.friends_home_actions, menu);
	}

	/**
	 * The three app items return true once handled, and any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_friend_request:
			goToFriendRequestsReceived();
			break;

		case R.id.action_friend_requests_sended:
			goToFriendRequestsSended();
			break;

		case R.id.action_friend_invite:
			showInviteFriends();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void goToFriendRequestsSended() {
		Intent intent = new Intent(getActivity(), FriendRequestsSended.class);
		startActivity(intent);
	}

	private void goToFriendRequestsReceived() {
		Intent intent = new Intent(getActivity(), FriendRequestsReceived.class);
		startActivity(intent);
	}

	private void showAddFriendDialog() {
		final EditText input = new EditText(getActivity());
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.send_friend_request_dialog_title))
				.setMessage(
						getString(R.string.send_friend_request_dialog_message))
				.setView(input)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								sendFriendRequest(input.getText().toString());
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * FriendRequest.isValid checks the input before any network call, and a failure shows getError
	 * with an empty title. On server success the request is also stored locally with NO_RESPONSE
	 * status, so the local store holds it as a pending sent request.
	 */
	private void sendFriendRequest(final String to) {
		FriendRequest friendRequest = new FriendRequest(userId, to);

		if (friendRequest.isValid(getActivity())) {
			Home.mClient.invokeApi("SendFriendRequestV2", friendRequest,
					FriendRequest.class,
					new ApiOperationCallback<FriendRequest>() {
						public void onCompleted(FriendRequest result,
								Exception exception,
								ServiceFilterResponse response) {
							if (exception == null) {
								DialogUtilities.showMessage(
										getActivity(),
										getString(R.string.friend_request_sent_title),
										getString(R.string.friend_request_sent));
								bd.addFriendRequest(userNickname, to,
										FriendRequest.NO_RESPONSE);
							} else {
								DialogUtilities
										.showMessage(
												getActivity(),
												"Error",
												ServerErrorCodes.getError(
														exception.getMessage(),
														getActivity()
																.getApplicationContext()));
							}
						}
					});
		} else {
			DialogUtilities.showMessage(getActivity(), "",
					friendRequest.getError());
		}
	}

	/**
	 * Reloads every friend from the local store, appends the trailing blank entry and replaces the
	 * adapter's contents. It does nothing before setUpList has run or after onDestroy, when
	 * listAdapter is null.
	 */
	public static void updateList() {
		if (listAdapter != null && bd != null) {
			ArrayList<Friend> friendsListData = bd.getAllFriends();
			friendsListData = addOptions(friendsListData);
			listAdapter.clear();
			listAdapter.addAll(friendsListData);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows a dialog with no title whose add button closes it and opens the add-pet screen, while
	 * the other button only closes it.
	 */
	public void showAddPetDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_pet_dialog_notice_view);

		ImageView addPetButton = (ImageView) dialog
				.findViewById(R.id.add_pet_dialog_notice_view_button_add);
		addPetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				Utilities.goToAddPet(getActivity());
			}
		});

		Button dimissButton = (Button) dialog
				.findViewById(R.id.add_pet_dialog_notice_view_button_dimiss);
		dimissButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * The confirmation text is two strings with the nickname between them. The confirm button
	 * calls deleteFriend, whose server errors arrive later in its callback, so the catch here only
	 * sees exceptions thrown while starting the call.
	 */
	private void showDeleteFriendDialog(final String nickname) {
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.delete_friend_dialog_title))
				.setMessage(
						getString(R.string.delete_friend_dialog_text_1) + " "
								+ nickname + " "
								+ getString(R.string.delete_friend_dialog_text_2))
				.setPositiveButton(getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									deleteFriend(nickname);

								} catch (Exception e) {
									Log.i(getString(R.string.error),
											getString(R.string.error_delete_friend));
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Appends one blank Friend as the trailing invite entry: with two friends the list holds three
	 * items, and position 2 invites. The list passed in is changed and returned.
	 */
	private static ArrayList<Friend> addOptions(
			ArrayList<Friend> friendsListData) {
		Friend whitePosition = new Friend();
		friendsListData.add(whitePosition);
		return friendsListData;
	}

	/**
	 * Opens the system chooser with a plain-text invitation ending in the user's nickname. The
	 * analytics event is sent as soon as the chooser is launched, whether or not anything is
	 * shared.
	 */
	private void showInviteFriends() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.send_friend_invitation_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				getString(R.string.send_friend_invitation_text) + " "
						+ userNickname);
		Intent chooserIntent = Intent.createChooser(sendIntent,
				getString(R.string.send_friend_invitation_sharer));
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooserIntent);

		Home.getTracker().send(
				new HitBuilders.EventBuilder().setCategory("Share")
						.setAction("ShareOK").setLabel("showInviteFriends")
						.build());
	}

	/**
	 * The receivers are registered only when the user had a pet, and unregistering one that was
	 * never registered throws, so the catch logs that case. Clearing listAdapter stops the static
	 * updateList from refreshing this destroyed list.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(broadcastReceiverRefreshFriends);
			getActivity().unregisterReceiver(broadcastReceiverRefreshRequests);
		} catch (Exception e) {
			Log.i(getString(R.string.error), e.toString());
		}
		listAdapter = null;
	}

	/**
	 * Asks the server for the friend requests of Home.USER_ID, then wipes the local friend-request
	 * table and rebuilds it from the response. Errors are shown in dialogs, with the server's
	 * message mapped by ServerErrorCodes.
	 */
	private void checkFriendRequests() {

		Usuario user = new Usuario();
		user.id = Home.USER_ID;

		Home.mClient.invokeApi("GetFriendRequests", user,
				FriendRequest[].class,
				new ApiOperationCallback<FriendRequest[]>() {

					public void onCompleted(FriendRequest[] result,
							Exception exception, ServiceFilterResponse response) {
						if (exception == null) {
							bd.deleteAllFriendRequests();

							// A request addressed to Home.USER_NICKNAME is incoming, and
							// WipetServer fetches the sender's info and stores it as a received
							// request. Any other request counts as one the user sent and is stored
							// with NO_RESPONSE. Either kind is skipped when it is already recorded
							// or the other user is already a friend.
							for (FriendRequest friendRequest : result) {
								if (friendRequest.getTo().equals(
										Home.USER_NICKNAME)) {
									String from = friendRequest
											.getFromUserNickname();
									if (from != null) {
										if (!bd.isRequestReceived(from)) {
											// New friend request
											if (bd.getFriendByNickname(from) == null) {
												// If is already a friend don't
												// bother
												WipetServer
														.getUserInfoFromServerAndStoreRequest(
																getActivity(),
																friendRequest
																		.getFromUserNickname(),
																friendRequest
																		.getTo());
											}
										}
									}

								} else {
									String to = friendRequest.getTo();
									if (to != null) {
										if (!bd.isRequestSent(to)) {
											// New friend request
											if (bd.getFriendByNickname(to) == null) {
												// If is already a friend don't
												// bother
												bd.addFriendRequest(
														Home.USER_NICKNAME, to,
														FriendRequest.NO_RESPONSE);
											}
										}
									}
								}
							}
						} else {
							DialogUtilities
									.showMessage(
											getActivity(),
											getString(R.string.error),
											ServerErrorCodes.getError(
													exception.getMessage(),
													getActivity()
															.getApplicationContext()));
						}
					}
				});

	}

	/**
	 * Runs on the LoadFriendList worker thread: it builds the data list and adapter and attaches
	 * the click listeners, but leaves setting the adapter to onPostExecute. Both listeners index
	 * friendsListData, whose last item is the blank invite entry.
	 */
	private FriendListAdapter setUpList(View rootView) {
		ArrayList<Friend> friendsListFromDB;

		// If reading the database throws, an empty list is used, so the view still shows just the
		// invite entry.
		try {
			friendsListFromDB = bd.getAllFriends();
		} catch (Exception e) {
			friendsListFromDB = new ArrayList<Friend>();
		}

		final ArrayList<Friend> friendsListData = addOptions(friendsListFromDB);
		friendsList = (ListView) rootView
				.findViewById(R.id.friends_home_view_list);

		listAdapter = new FriendListAdapter(rootView.getContext(),
				friendsListData);

		friendsList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Long-pressing the invite entry does nothing, but true is still returned,
						// so the press is consumed either way.
						if (position != friendsListData.size() - 1) {
							showDeleteFriendDialog(friendsListData.get(position)
									.getNickname());
						}
						return true;
					}
				});

		friendsList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> listView, View itemView,
					int position, long id) {
				// If is the last option
				if (position == friendsListData.size() - 1) {
					showInviteFriends();
				} else {
					// A normal friend
					Intent intent = new Intent(getActivity(), FriendInfo.class);
					intent.putExtra("friendname",
							friendsListData.get(position).getNickname());
					intent.putExtra("nickname", userNickname);

					// The friend's pets are read from the local store and travel in the intent
					// with both nicknames.
					ArrayList<Pet> pets = bd.getPetsFromFriend(friendsListData
							.get(position));
					intent.putExtra("pets", pets);
					startActivity(intent);
				}
			}
		});
		return listAdapter;
	}
}
