/*
 * Shows the library settings screen: it restores and saves the sort order, and it starts a
 * background delete of the library. The chosen order is written to the view model's
 * SharedPreferences under key_sorting_order and also posted to mSortOrder on the activity-scoped
 * LibraryViewModel, so other screens that share that view model can react. Deleting takes three
 * steps. confirmDelete shows a dialog targeted at this fragment with request code 3,
 * onActivityResult enqueues a DeleteDirWorker on RESULT_OK, and an observer on that work returns
 * to the library once the worker reports -1 under key_worker_status. The host activity must
 * implement HomeActivityInterface for the back button and for that final navigation.
 */
package com.RK.voiceover.library.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.RK.voiceover.R;
import app.dialog.SessionDeleteDialog;
import com.RK.voiceover.library.viewmodels.LibraryViewModel;
import com.RK.voiceover.voInterface.HomeActivityInterface;
import com.RK.voiceover.worker.DeleteDirWorker;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LibrarySettings#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LibrarySettings extends Fragment {

    private HomeActivityInterface mListener;
    public static final String TAG = "VO_LIBRARY";

    private LibraryViewModel mLibraryViewModel;

    public LibrarySettings() {
        // Required empty public constructor
    }

    public static LibrarySettings newInstance() {
        return new LibrarySettings();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.fragment_library_settings, container, false);
        // Taken from the activity scope so the sort order posted below reaches every fragment that
        // observes the same view model.
        mLibraryViewModel = ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);

        rootLayout.findViewById(R.id.back).setOnClickListener(v -> {
            mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY");
        });

        // The same preferences object is read here to restore the selection and written by the
        // listener below, so both use one key.
        final SharedPreferences sharedPreferences = mLibraryViewModel.getSharedPreferences();
        // Sorting
        RadioGroup sortedByRadioGroup = rootLayout.findViewById(R.id.sorting_radio_group);
        RadioButton sortByNameRadio = rootLayout.findViewById(R.id.sort_by_name_asc);
        RadioButton sortByDateRadio = rootLayout.findViewById(R.id.sort_by_date_added_desc);

        // With no stored value the name order is assumed; a stored value matching neither case
        // leaves both radio buttons unchecked.
        String sortBy = sharedPreferences.getString("key_sorting_order", "title ASC");
        switch (sortBy) {
            case "title ASC":
                sortByNameRadio.setChecked(true);
                break;
            case "date_added DESC":
                sortByDateRadio.setChecked(true);
                break;
        }

        // The listener is attached only after the initial setChecked call, so restoring the saved
        // choice does not write it back or post it again.
        sortedByRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // One editor is created when the listener is built and reused for every change; apply
            // commits each put asynchronously.
            SharedPreferences.Editor sortingEditor = sharedPreferences.edit();
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.sort_by_name_asc:
                        sortingEditor.putString("key_sorting_order", "title ASC");
                        sortingEditor.apply();
                        // postValue delivers the new order to observers on the main thread, which
                        // also works when the change is not made on that thread.
                        mLibraryViewModel.mSortOrder.postValue("title ASC");
                        break;
                    case R.id.sort_by_date_added_desc:
                        sortingEditor.putString("key_sorting_order", "date_added DESC");
                        sortingEditor.apply();
                        mLibraryViewModel.mSortOrder.postValue("date_added DESC");
                        break;
                }
            }
        });

        rootLayout.findViewById(R.id.delete_all).setOnClickListener(v -> confirmDelete());

        return rootLayout;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    // Handle delete library confirmation
    private void confirmDelete() {
        // Without an attached activity there is no fragment manager to host the dialog, so nothing
        // is shown.
        if (getActivity() == null) {
            return;
        }
        SessionDeleteDialog deleteLibDialog = SessionDeleteDialog.newInstance();
        // Request code 3 is what onActivityResult checks to recognise this dialog's result.
        deleteLibDialog.setTargetFragment(this, 3);
        deleteLibDialog.show(getParentFragmentManager(), "deleteLibrary");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to the request code 3 dialog starts the deletion; any other
        // result is ignored.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // Delete Library here
            WorkManager workManager = WorkManager.getInstance(getContext());

            // An empty Constraints object puts no conditions on the work, so it may run as soon as
            // WorkManager schedules it.
            Constraints workerConstraints = new Constraints.Builder().build();

            final OneTimeWorkRequest deleteDirWorker =
                    new OneTimeWorkRequest.Builder(DeleteDirWorker.class)
                            .setConstraints(workerConstraints)
                            .build();

            workManager
                    .enqueue(deleteDirWorker);

            LiveData<WorkInfo> workInfoLiveData = workManager.getWorkInfoByIdLiveData(deleteDirWorker.getId());
            // Bound to the view's lifecycle, so the observer is removed when this screen's view is
            // destroyed and cannot navigate afterward.
            workInfoLiveData.observe(getViewLifecycleOwner(), workInfo -> {
                if (workInfo != null) {
                    // While the work is still enqueued or running, its output data is empty, so
                    // the default 0 keeps this screen in place until the worker writes -1.
                    final boolean deleteSuccess = workInfo.getOutputData().getInt("key_worker_status", 0) == -1;
                    if (deleteSuccess) {
                        mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY");
                    }
                }
            });

        }
    }
}
