package com.gallatro.pets;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.Pet;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.util.ArrayList;

/**
 * Fragment listing the user's pets from the local SQLite store. It supports adding a pet, tapping
 * to open one and long-pressing to delete.
 */
public class PetsHome extends Fragment
{
	private PetListAdapter mPetListAdapter;
	private DBSqlite mDBSqlite;

	//UI
	private ListView mPetsList;

	//Max pets allowed
	private final static int MAX_PETS = 15;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.pets_home_view, container, false);
		setUpData();
		setUpUI(rootView);
		// The list and adapter are built only when the user has a pet. Otherwise updateList builds
		// them once the first pet is added.
		if (Utilities.hasPet(getActivity())) setUpList(rootView);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Any "com.gallatro.intent.refresh_pets" broadcast reloads the list from the database.
		// Registered once for the fragment's life, so onDestroy's single unregister matches it.
		getActivity().registerReceiver(broadcastReceiverRefreshPets, new IntentFilter("com.gallatro.intent.refresh_pets"));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered, so the error is only
		// logged.
		try
		{
			getActivity().unregisterReceiver(broadcastReceiverRefreshPets);
		}
		catch (Exception e)
		{
			Log.i(getString(R.string.error), e.toString());
		}
	}

	private BroadcastReceiver broadcastReceiverRefreshPets = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateList();
		}
	};

	private void setUpData()
	{
		mDBSqlite = new DBSqlite(getActivity());
	}

	public void setUpUI(View rootView)
	{
		ImageButton buttonAddPet = (ImageButton) rootView.findViewById(R.id.pets_home_view_imageButton_add_chat);
		buttonAddPet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<Pet> petsList = mDBSqlite.getPets();
				// A null list from the database counts as room for more pets.
				if (petsList != null && petsList.size() >= MAX_PETS){
					DialogUtilities.showMessage(getActivity(), getString(R.string.app_name),
																																									getString(R.string.add_pet_error_max_pets));}

				else Utilities.goToAddPet(getActivity());
			}
		});
	}

	/**
	 * This simple method will setUp the list
	 */
	private void setUpList(View rootView)
	{
		final ArrayList<Pet> petsListData = mDBSqlite.getPets();

		mPetsList = (ListView) rootView.findViewById(R.id.pets_home_list);
		// ArrayAdapter keeps this same list as its backing data. The clear and addAll in
		// updateList therefore also update petsListData, which keeps click positions in step.
		mPetListAdapter = new PetListAdapter(rootView.getContext(), petsListData);
		mPetsList.setAdapter(mPetListAdapter);
		mPetsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(getActivity(), PetData.class);
				// Only the name is passed, and PetData reloads the pet from the database.
				intent.putExtra(PetData.EXTRA_PET_NAME, petsListData.get(position).getName());
				startActivity(intent);
			}
		});
		mPetsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				showDeleteDialog(petsListData.get(position));
				// Returning true consumes the long press, so the normal click does not also fire.
				return true;
			}
		});
	}

	/**
	 * Show a confirmation dialog
	 */
	private void showDeleteDialog(final Pet pet)
	{
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.delete_pet))

				.setMessage(getString(R.string.delete_pet_message_1) +
						" " + pet.getName() +
						" " + getString(R.string.delete_pet_message_2))
				.setPositiveButton(getString(R.string.remove),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								try
								{
									ArrayList<Pet> pets = mDBSqlite.getPets();
									// The list is reread at confirm time. Deletion is refused
									// unless more than one pet remains, so at least one pet always
									// stays.
									if (pets != null && pets.size() > 1) deletePet(pet);
									else
									{
										DialogUtilities.showMessage(getActivity(),
												getString(R.string.error),
												getString(R.string.error_delete_all_pets));
									}
								}
								catch (Exception e)
								{
									// Any exception is logged with its cause and told to the user.
									Log.i(getString(R.string.error), getString(R.string.error_delete_pet), e);
									DialogUtilities.showMessage(getActivity(), getString(R.string.error),
											getString(R.string.error_delete_pet));
								}
							}
						}
				)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton) {}
						}
				).show();
	}

	/**
	 * Delete the pet from the server and update the pets list
	 * @param pet the pet to delete
	 */
	private void deletePet(final Pet pet)
	{
		Preferences preferences = new Preferences(getActivity());
		String userId = preferences.getUserId();
		if (userId != null) pet.setAccountsId(userId);
		// The answer may come after the user has left this screen, so the callback uses the
		// application context rather than the fragment's.
		final Context context = getActivity().getApplicationContext();

		// The server is called first. The local row is removed and the list refreshed only after
		// it reports success; on error the pet stays and the message is mapped through
		// ServerErrorCodes.
		Home.mClient.invokeApi("DeletePet", pet, Pet.class, new ApiOperationCallback<Pet>()
		{
			@Override
			public void onCompleted(Pet result, Exception error, ServiceFilterResponse response)
			{
				if (error == null)
				{
					mDBSqlite.deletePetByName(pet.getName(), context);
					updateList();
				}
				else
				{
					DialogUtilities.showMessage(context,
							context.getString(R.string.error),
							ServerErrorCodes.getError(error.getMessage(), context));
				}
			}
		});
	}

	/**
	 * Update the data of the list
	 */
	private void updateList()
	{
		// The first pet added builds the list that a user without pets was not given.
		if (mPetListAdapter == null && getView() != null && Utilities.hasPet(getActivity())) setUpList(getView());
		else if(mPetListAdapter != null && mDBSqlite != null)
		{
			ArrayList<Pet> petsListData = mDBSqlite.getPets();
			mPetListAdapter.clear();
			mPetListAdapter.addAll(petsListData);
			mPetListAdapter.notifyDataSetChanged();
		}
	}
}
