/*
 * Runs the library settings screen, where the user can go back, change the library sort order, or
 * confirm a delete of the whole library. The back button and a finished delete both call
 * setName("FRAGMENT_TAG_LIBRARY") on the host, so onAttach must have stored the ProgressListener
 * before any click arrives. The sort radio group shows the order stored in the view model's
 * SharedPreferences, then writes each change back to them and to viewModel.sortOrder. Delete first
 * shows a SessionDeleteDialog targeted at this fragment, and only a confirmed result enqueues the
 * DeleteLibrary worker, whose WorkInfo updates come back to onDeleteResult.
 */
package app.audio;

import app.viewmodel.LibraryViewModel;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Constraints;
import androidx.work.WorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.dialog.SessionDeleteDialog;
import app.callbacks.ProgressListener;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.DeleteLibrary;

import java.util.UUID;

public class LibraryFragment extends Fragment{
	/**
	 * Host activity, set in onAttach and used by the back button and by onDeleteResult to change
	 * screens.
	 */
	private ProgressListener listener;
	private LibraryViewModel viewModel;

	private void showDeleteDialog(){
		if(getActivity() == null)
			return;

		// set up the dialog
		SessionDeleteDialog dialog = SessionDeleteDialog.newInstance();
		// Request code 3 routes the dialog's answer back to this fragment's onActivityResult,
		// which ignores every other code.
		dialog.setTargetFragment(this, 3);
		dialog.show(getParentFragmentManager(), "deleteLibrary");
	}

	/**
	 * Runs for every WorkInfo update of the delete request, and LiveData can deliver null before
	 * the work is known. A missing "key_worker_status" reads as 0, so only an update carrying -1
	 * leaves the screen.
	 */
	private void onDeleteResult(WorkInfo workResult){
		if (workResult == null)
			return;
		int workerStatus = workResult.getOutputData().getInt("key_worker_status", 0);
		if (workerStatus == -1)
			listener.setName("FRAGMENT_TAG_LIBRARY");
	}

	private void onBackClicked(View view){
		listener.setName("FRAGMENT_TAG_LIBRARY");
	}

	private void onDeleteClicked(View view){
		showDeleteDialog();
	}

	@Override
	public void onActivityResult(int i, int i1, Intent intent) {
		// Only the delete dialog's request code matters here, and -1 is Activity.RESULT_OK, so a
		// cancelled dialog deletes nothing.
		if(i != 3)
			return;

		if(i1 != -1)
			return;

		//delete the library in the background
		WorkManager workScheduler = WorkManager.getInstance(getContext());
		// An empty Constraints builder sets no requirements, so WorkManager may start the work as
		// soon as it is enqueued.
		Constraints constraints = new Constraints.Builder()
			.build();

		WorkRequest workRequest = new OneTimeWorkRequest.Builder(DeleteLibrary.class)
			.setConstraints(constraints)
			.build();
		workScheduler.enqueue(workRequest);

		UUID request = workRequest.getId();

		// The result is tracked by the request id against getViewLifecycleOwner(), so every status change for this
		// one request reaches onDeleteResult.
		workScheduler.getWorkInfoByIdLiveData(request)
			.observe(getViewLifecycleOwner(), workInfo -> {
				onDeleteResult(workInfo);
			});

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement ProgressListener fails at attach time instead of at the
		// first navigation call.
		if (context instanceof ProgressListener) {
			listener = (ProgressListener) context;
		} else {
			throw new RuntimeException(context.toString()
				+ " must implement OnFragmentInteractionListener");
		}

		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_library, container, false);
			viewModel = new ViewModelProvider(this).get(LibraryViewModel.class);

		view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {
                    onBackClicked(v);
                }
    });

		//display the sort order
		SharedPreferences prefs = viewModel.getPreferences();
		RadioGroup sortGroup = (RadioGroup)view.findViewById(R.id.library_sort_group);
		RadioButton sortByTitle = (RadioButton)view.findViewById(R.id.library_sort_title);
		RadioButton sortByDate = (RadioButton)view.findViewById(R.id.library_sort_date);

		// "title ASC" is used when nothing is stored yet, and a stored value that matches neither
		// case leaves both buttons unchecked.
		String sortOrder = prefs.getString("key_sorting_order", "title ASC");
		switch (sortOrder) {
			case "title ASC":
				sortByTitle.setChecked(true);
				break;
			case "date_added DESC":
				sortByDate.setChecked(true);
				break;
			default:
		}

		//save and apply the sort order when it changes
		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
			// The editor is created once with the listener and reused for every change, and
			// apply() writes to storage asynchronously.
			private SharedPreferences.Editor editor = prefs.edit();

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// Each recognised button both stores the order and sets viewModel.sortOrder, so
				// observers of that LiveData see the new order at once. Unknown ids change
				// nothing.
				switch (i) {
					case R.id.library_sort_title:
						editor.putString("key_sorting_order", "title ASC");
						editor.apply();
						viewModel.sortOrder.setValue("title ASC");
						break;
					case R.id.library_sort_date:
						editor.putString("key_sorting_order", "date_added DESC");
						editor.apply();
						viewModel.sortOrder.setValue("date_added DESC");
						break;

					default: break;
				}
			}
		};

		// The listener is attached only after the initial setChecked, so restoring the stored
		// order does not write it back or set sortOrder again.
		sortGroup.setOnCheckedChangeListener(listener);

		//set a click listener on the delete button
		view.findViewById(R.id.delete_library).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDeleteClicked(view);
			}
		});

		return view;
	}
	
}
